/*
 * Wraps one GoogleApiClient, built from a bit mask of requested APIs, and turns its connection
 * callbacks into a sign-in succeeded or failed event for a single listener. setup has to run
 * before onStart, connect or any query, because they all use the client it builds. A connect
 * started by beginUserInitiatedSignIn may, on failure, launch a resolution screen under
 * RC_RESOLVE; onActivityResult then either reconnects or reports failure. mConnecting and
 * mUserInitiatedSignIn are set when an attempt starts and are cleared on every success or failure.
 */
package kr.co.cyravex.msdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Keeps the GoogleApiClient of the requested clients and its sign-in flow, and reports the outcome
 * to its listener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /** Listener for sign-in success or failure events. */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    static String TAG = "GameHelper";

    // request code of the sign-in resolution (e.g. the account chooser)
    static int RC_RESOLVE = 9001;

    Activity mActivity;
    int mRequestedClients;
    GoogleApiClient mGoogleApiClient;
    GameHelperListener mListener;

    boolean mDebugLog = false;
    /**
     * Read only by onStart; when false, the owner has to call connect or beginUserInitiatedSignIn
     * itself.
     */
    boolean mConnectOnStart = true;
    boolean mConnecting = false;
    /**
     * Only a sign-in the user started may open a resolution screen; a silent connect that fails
     * goes straight to signInFailed.
     */
    boolean mUserInitiatedSignIn = false;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    void debugLog(String message) {
        if (mDebugLog)
            Log.d(TAG, message);
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        // Passing this as both listeners sends the client's outcome to onConnected or
        // onConnectionFailed below. Each set bit then adds one API, e.g. CLIENT_GAMES |
        // CLIENT_PLUS gives Games and Plus but not AppStateManager.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        if ((mRequestedClients & GameActivity.CLIENT_GAMES) != 0)
            builder.addApi(Games.API);
        if ((mRequestedClients & GameActivity.CLIENT_PLUS) != 0)
            builder.addApi(Plus.API);
        if ((mRequestedClients & GameActivity.CLIENT_APPSTATE) != 0)
            builder.addApi(AppStateManager.API);
        mGoogleApiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void onStart(Activity activity) {
        // Kept current because onConnectionFailed starts the resolution from mActivity.
        mActivity = activity;
        if (mConnectOnStart)
            connect();
    }

    public void onStop() {
        mConnecting = false;
        mGoogleApiClient.disconnect();
    }

    public void connect() {
        debugLog("connecting");
        mConnecting = true;
        mGoogleApiClient.connect();
    }

    public void beginUserInitiatedSignIn() {
        mUserInitiatedSignIn = true;
        connect();
    }

    public void signOut() {
        // Signing out reuses onStop: the client disconnects and mConnecting is cleared.
        onStop();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Other request codes are ignored, so the activity can pass every result here.
        if (requestCode != RC_RESOLVE)
            return;
        if (responseCode == Activity.RESULT_OK)
            connect();
        else
            signInFailed();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("connected");
        mConnecting = false;
        mUserInitiatedSignIn = false;
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("connection failed: " + result.getErrorCode());
        if (mUserInitiatedSignIn && result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                // A resolution that cannot be started falls through and is reported as a failure.
                e.printStackTrace();
            }
        }
        signInFailed();
    }

    void signInFailed() {
        mConnecting = false;
        mUserInitiatedSignIn = false;
        mListener.onSignInFailed();
    }
}
