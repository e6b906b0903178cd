// Stand-in for Google Play services' Api (a sign-in service, not rebuilt): names a service a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
