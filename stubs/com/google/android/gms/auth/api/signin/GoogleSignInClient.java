// Stand-in for Google Play services' class of the same name, which no public registry serves. Its
// sign-in screen is the system's account chooser for Google accounts.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(
                null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public Task<Void> revokeAccess() {
        return new Task<>(true, null);
    }
}
