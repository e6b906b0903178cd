// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt): connects with the device's first
// Google account from Android's AccountManager; with none it fails with SIGN_IN_REQUIRED, resolved by the account chooser.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            mClient = new GoogleApiClient(context, callbacks, listener);
        }

        public Builder addApi(Api api) {
            // This stub ignores the api, whereas Play services connects only the APIs added
            // through the builder.
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mListener;
    private volatile Account mAccount;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        mContext = context;
        mCallbacks = callbacks;
        mListener = listener;
    }

    // answers on the main thread, as the services do
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
            if (accounts.length > 0) {
                mAccount = accounts[0];
                mCallbacks.onConnected(null);
            } else {
                Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                        null, null, null, null);
                mListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(mContext, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
            }
        });
    }

    public void disconnect() {
        mAccount = null;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    /** The connected account's name, for Plus.AccountApi. */
    public String getAccountName() {
        return mAccount.name;
    }
}
