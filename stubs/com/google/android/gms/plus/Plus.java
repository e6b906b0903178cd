// Stand-in for Google Play services' Plus (a sign-in service, not rebuilt): the signed-in account's name.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api();

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
