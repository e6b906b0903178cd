// Stand-in for Google Play services' GoogleAuthException (a sign-in service, not rebuilt).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
