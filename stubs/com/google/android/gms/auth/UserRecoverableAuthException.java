// Stand-in for Google Play services' UserRecoverableAuthException (a sign-in service, not rebuilt): the user has not granted the token yet.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
