// Stand-in for Google Play services' class of the same name, which no public registry serves. It
// hands out an access token for the account, which the Drive stand-in in stubs/ accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        if (account == null || account.name == null || account.name.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        byte[] grant = (account.name + " " + scope).getBytes(StandardCharsets.UTF_8);
        return "ya29." + Base64.encodeToString(grant, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
