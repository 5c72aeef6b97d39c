// Stand-in for Google Play services' class of the same name, which no public registry serves.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
