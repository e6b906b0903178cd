// Stand-in for Google Play services' UserRecoverableAuthException (a sign-in service, not rebuilt): the user has not granted the token yet;
// getIntent() starts the screen that asks for it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
