// Stand-in for Google Play services' class of the same name, which no public registry serves.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
