// Stand-in for Google Play services' Scopes (a sign-in service, not rebuilt): the OAuth 2.0 scopes GameActivity asks for.
package com.google.android.gms.common;

public final class Scopes {
    public static final String GAMES = "https://www.googleapis.com/auth/games";
    public static final String APP_STATE = "https://www.googleapis.com/auth/appstate";
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
