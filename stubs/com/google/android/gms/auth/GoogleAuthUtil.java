// Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not rebuilt): the token is the one the device's
// AccountManager holds for the Google account and scope; without one, the user is to grant it on a consent screen.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // There is no main-thread check here; the real getToken throws IllegalStateException on
        // the main thread.
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null)
            throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT"));
        return token;
    }
}
