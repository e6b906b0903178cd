/*
 * Bridges a native game loop to Android services. On creation it loads the native library named in
 * the activity's metadata, sets up the Play Games sign-in helper when Play Services is available,
 * and binds the in-app billing service. Native code calls the public methods to sign in, submit
 * scores, load and save cloud state, open web popups, query and buy items, and share images.
 * Results flow back through the private native callbacks. Activity results are routed by request
 * code, and shared state is the helper, the billing binder set by the service connection, and a
 * stack of open popups that the back key consumes.
 */
package kr.co.cyravex.msdk;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ShareActionProvider;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class GameActivity extends NativeActivity implements GameHelper.GameHelperListener {
    /**
     * CLIENT_ALL is the bitwise OR of the other three flags: 1 | 2 | 4 = 7.
     */
    public static final int CLIENT_ALL = 7;
    public static final int CLIENT_APPSTATE = 4;
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;

    static String TAG = "GameActivity";
    /**
     * These request codes, together with the literal 1001 used for purchases, must stay distinct,
     * because onActivityResult picks its branch by request code alone.
     */
    static int REQUEST_LEADERBOARD = 1500;
    static int REQUEST_GPLUS = 2000;
    static int REQUEST_AUTH = 2001;

    /**
     * Created lazily by getGameHelper; the lifecycle callbacks and every sign-in, score and state
     * method go through it.
     */
    GameHelper mHelper;

    // Requested clients. By default, all of them.
    protected int mRequestedClients = CLIENT_ALL;

    // Popup web views, most recent first; back key dismisses them one by one.
    LinkedList<PopupWindow> listPopupView = new LinkedList<PopupWindow>();

    // whether to show debug logs
    protected boolean mDebugLog = false;

    String iap_rsakey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Starts null and is set asynchronously once the bind issued in onCreate completes; it is
     * cleared again if the service disconnects.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // asInterface wraps the raw binder in a proxy for the billing AIDL, so the billing
            // methods below become cross-process calls.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    // 네이티브에서 java로 callback은함수 
    public void callJavaThread() {
        // Runs the native callback on whichever thread called this method.
        onJavaThread();
    }

    public static String getLocale(){
        // Joins language and country with a hyphen, for example "ko" and "KR" give "ko-KR"; a
        // locale with no country yields a string ending in the hyphen.
        Locale sysLocale = Locale.getDefault();

        String lang = sysLocale.getLanguage();
        String country = sysLocale.getCountry();

        return lang + "-" + country;
    }

    public static String getLanguage(){
        Locale sysLocale = Locale.getDefault();

        String lang = sysLocale.getLanguage();

        return lang;
    }


    public GameHelper getGameHelper() {
        // The helper reads mRequestedClients and mDebugLog only when it is first built, so
        // changing those fields afterwards has no effect on it.
        if (mHelper == null) {
            mHelper = new GameHelper(this, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library name comes from the activity's "android.app.lib_name" metadata; loading it
        // makes the native methods declared in this class resolvable.
        String lib_name = "";
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            lib_name = ai.metaData.getString("android.app.lib_name");
            System.loadLibrary(lib_name);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());
        // The helper is set up only when Play Services reports success.
        if (resultCode == ConnectionResult.SUCCESS) {
            if (mHelper == null) {
                getGameHelper();
            }
            // With connect-on-start off, onStart does not sign in by itself; native code must call
            // silentSignIn or beginUserInitiatedSignIn.
            mHelper.setConnectOnStart(false);
            mHelper.setup(this);
        } else{
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
        }

        // Binding needs an explicit package because the platform does not allow implicit intents
        // for bindService.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mShareActionProvider = new ShareActionProvider(this);
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only once a connection has delivered a binder.
        if (mService != null) {
            unbindService(mServiceConn);
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    public void onBackPressed() {
        // push and pop both work on the head of the list, so the most recently opened popup closes
        // first.
        if(listPopupView.size() > 0) {
            PopupWindow popupWindow = listPopupView.pop();
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        // 1001 is the request code passed by buy(); a missing RESPONSE_CODE extra reads as 0.
        if(request == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            onPurchase(responseCode, purchaseData);

        } else if(request == REQUEST_LEADERBOARD) {
            // nothing to handle after the leaderboard UI closes
        } else if(request == REQUEST_AUTH) {
            // the user was asked to grant the token of the signed-in account
            if(response == RESULT_OK)
                onSignInSucceeded();
            else
                onSignIn(false, null);
        } else{
            // Any other code, including REQUEST_GPLUS from share(), goes to the helper, which
            // handles its own sign-in resolution results.
            mHelper.onActivityResult(request, response, data);
        }
    }

    //// implement GameHelper.GameHelperListener

    @Override
    public void onSignInFailed() {
        // Native code sees a failed sign-in as onSignIn(false, null), the same report used for
        // token errors.
        onSignIn(false, null);
    }

    @Override
    public void onSignInSucceeded() {

        // The token fetch runs on a new thread because GoogleAuthUtil.getToken blocks on the
        // network and must not run on the main thread; onSignIn is therefore called from this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strAccountName = Plus.AccountApi.getAccountName(mHelper.getApiClient());
                String strScopes     = getScopes();

                try {
                    String token = GoogleAuthUtil.getToken(GameActivity.this, strAccountName, strScopes);

                    onSignIn(true, token);
                } catch (UserRecoverableAuthException e) {
                    // The user must grant consent first: the consent screen is launched, and its
                    // result comes back as REQUEST_AUTH, where RESULT_OK re-enters this method to
                    // fetch the token again.
                    e.printStackTrace();
                    startActivityForResult(e.getIntent(), REQUEST_AUTH);
                } catch (IOException e) {
                    e.printStackTrace();
                    onSignIn(false, null);
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    onSignIn(false, null);
                }
            }
        }).start();
    }

    /**
     * The first scope gets the "oauth2:" prefix and later ones are separated by spaces, so the
     * three calls in getScopes give "oauth2:" followed by the games, app-state and plus-login
     * scopes.
     */
    void addToScope(StringBuilder scopeStringBuilder, String scope) {
        if (scopeStringBuilder.length() == 0) {
            scopeStringBuilder.append("oauth2:");
        } else {
            scopeStringBuilder.append(" ");
        }
        scopeStringBuilder.append(scope);
    }

    public String getScopes() {
        StringBuilder scopeStringBuilder = new StringBuilder();
        addToScope(scopeStringBuilder, Scopes.GAMES);
        addToScope(scopeStringBuilder, Scopes.APP_STATE);
        addToScope(scopeStringBuilder, Scopes.PLUS_LOGIN);

        return scopeStringBuilder.toString();
    }

    public String getVersionName() {
        // Returns an empty string if the package lookup fails.
        String strVersionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return strVersionName;
    }

    /**
     * Implemented in the library loaded in onCreate; they may be called from the main thread, the
     * token worker thread or Play Services result callbacks.
     */
    native private void onJavaThread();

    native private void onSignIn(boolean bSuccess, String token);

    native private void onReportScore(int leaderboardScope, String strLeaderboardId);

    native private void onLoadState(int key, byte[] data);

    native private void onPurchase(int responseCode, String purchaseData);

    //// implement interface
    public void silentSignIn() {
        // An already connected client skips connecting and goes straight to the token fetch;
        // otherwise the helper connects and reports the outcome through the listener methods
        // above.
        if(mHelper.getApiClient().isConnected())
            onSignInSucceeded();
        else
            mHelper.connect();
    }

    public void beginUserInitiatedSignIn() {
        if(mHelper.getApiClient().isConnected())
            onSignInSucceeded();
        else
            mHelper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        mHelper.signOut();
    }

    public int getState() {
        // State codes: 2 while connecting, 3 when signed in, 1 otherwise; connecting is checked
        // first, so it wins over signed-in.
        return mHelper.isConnecting() ? 2 : mHelper.isSignedIn() ? 3 : 1;
    }

    public boolean isConnecting() {
        return mHelper.isConnecting();
    }

    // submit score
    public void submitScore(String leaderboardId, long score) {
        // Nothing is reported back to native code for this call.
        Games.Leaderboards.submitScore(mHelper.getApiClient(),
                leaderboardId,
                score);
    }

    // immediate submit score
    public void submitScoreImmediate(final String leaderboardId, long score) {
        // The result callback reports which time span, if any, the score is a new best for.
        PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(
                mHelper.getApiClient(),
                leaderboardId,
                score);

        result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
            @Override
            public void onResult(Leaderboards.SubmitScoreResult submitResult) {
                // getScoreResult indexes 0, 1 and 2 are the daily, weekly and all-time spans.
                // Later spans overwrite earlier ones rather than being combined, so a new daily
                // and weekly best gives 2, not 3, and no new best gives 0.
                ScoreSubmissionData pData = submitResult.getScoreData();
                int nScope = 0;
                ScoreSubmissionData.Result r = pData.getScoreResult(0);
                if (r != null && r.newBest)
                    nScope = 1;
                r = pData.getScoreResult(1);
                if (r != null && r.newBest)
                    nScope = 2;
                r = pData.getScoreResult(2);
                if (r != null && r.newBest)
                    nScope = 4;

                onReportScore(nScope, leaderboardId);
            }
        });
    }

    // show leaderboard UI
    public void showLeaderboard(String strLeaderboardId) {
        startActivityForResult(
                Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), strLeaderboardId),
                REQUEST_LEADERBOARD);
    }

    // loadState
    public void loadState(final int stateKey) {
        // The load completes asynchronously, and the callback built by updatedLoadStateResult
        // delivers the bytes to native code.
        AppStateManager.load(mHelper.getApiClient(), stateKey).setResultCallback(updatedLoadStateResult(stateKey));
    }

    // On conflict the server data wins and is reported to native code.
    private ResultCallback<AppStateManager.StateResult> updatedLoadStateResult(final int stateKey) {
        return new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult result) {
                AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
                AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();

                // Loaded data takes priority. A conflict is resolved at its resolved version with
                // the server bytes before they are reported. If neither result is present, native
                // code is never called.
                if (loadedResult != null) {
                    final byte[] data = loadedResult.getLocalData();
                    onLoadState(stateKey, data);
                } else if(conflictResult != null) {
                    final byte[] data = conflictResult.getServerData();
                    AppStateManager.resolve(mHelper.getApiClient(), conflictResult.getStateKey(), conflictResult.getResolvedVersion(), data);
                    onLoadState(stateKey, data);
                }
            }
        };
    }

    public void updateState(final int stateKey, final byte[] data) {
        Log.i(TAG, "updateState 0");
        // The update is queued without waiting for its result; the two log lines only show that
        // the call returned.
        AppStateManager.update(mHelper.getApiClient(), stateKey, data);
        Log.i(TAG, "updateState 1");
    }

    public void clearState(int stateKey) {
        AppStateManager.delete(mHelper.getApiClient(), stateKey);
    }

    // webview
    public void showWebView(String url) {
        showWebViewByPopupWindow(url);
    }

    public void showWebViewPost(String url, byte[] post) {
        showWebViewByPopupWindow(url, post);
    }

    protected void showWebViewByActivity(String url, byte[] post) {
        // Passes the URL and, when present, the POST body to WebViewActivity as intent extras.
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("url", url);
        if(post != null)
            i.putExtra("post", post);
        startActivity(i);
    }

    protected void showWebViewByPopupWindow(final String url) {
        // View creation must happen on the UI thread, while native code calls in from its own
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebView webView = new WebView(GameActivity.this);
                webView.getSettings().setJavaScriptEnabled(true);
                // Overriding the URL loading keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                webView.loadUrl(url);
                PopupWindow popupWebWindow = new PopupWindow(webView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWebWindow.showAtLocation(webView, Gravity.LEFT, 0, 0);
                // Pushing the popup onto the list lets onBackPressed close it.
                listPopupView.push(popupWebWindow);
            }
        });
    }

    protected void showWebViewByPopupWindow(final String url, final byte[] post) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebView webView = new WebView(GameActivity.this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                // The post bytes are sent as the body of a POST request to the URL.
                webView.postUrl(url, post);

                PopupWindow popupWebWindow = new PopupWindow(webView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWebWindow.showAtLocation(webView, Gravity.LEFT, 0, 0);
                listPopupView.push(popupWebWindow);
            }
        });
    }

    // iab v3
    public String getItemDetail(String[] skuList) {

        // The SKU array is copied into an ArrayList because Bundle.putStringArrayList only accepts
        // that type.
        ArrayList<String> skuIds = new ArrayList<String>();
        for (String sku:skuList)
            skuIds.add(sku);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuIds);
        try {
            // Billing API version 3 is used throughout. A response code of 0 means success, and
            // any other code falls through to the empty-string return.
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                //0 : 성공
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                // Each detail is already a JSON object string, so joining them with commas inside
                // brackets makes a JSON array; two details give "[{...},{...}]".
                StringBuilder sb = new StringBuilder();
                sb.append("[");

                boolean bFirst = true;
                for (String thisResponse : responseList) {
                    if(bFirst) bFirst = false;
                    else
                        sb.append(",");

                    sb.append(thisResponse);
                }
                sb.append("]");

                return sb.toString();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void buy(String strSku, String strPayload) {
        try {
            // The payload is passed to the billing service together with the SKU.
            Bundle buyIntentBundle = mService.getBuyIntent(
                    3,
                    getPackageName(),
                    strSku,
                    "inapp",    //인앱상품(inapp), 구독상품(subs)
                    strPayload);

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // When no BUY_INTENT is returned, nothing is launched and onPurchase is never called
            // for this request.
            if (pendingIntent != null) {
                // Request code 1001 routes the purchase result to onPurchase in onActivityResult.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(),
                        0, 0, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public int consumePurchase(String purchaseToken) {
        // Returns the service's own code, or 10 when the remote call throws.
        int response = -1;
        try {
            response = mService.consumePurchase(3, getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            e.printStackTrace();
            response = 10;
        }
        //0 : 성공
        return response;
    }


    public String getBuyPurchases() {
        try {
            StringBuilder sbPurchases = new StringBuilder();
            sbPurchases.append('[');

            // Purchases are fetched page by page. Each page is requested with the token returned
            // by the previous one, and the loop ends when no non-empty token comes back.
            String continuationToken = null;
            do {
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
                // The token is cleared before the response is checked, so a page with a nonzero
                // response ends the loop instead of repeating the same request.
                continuationToken = null;

                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {    //0 : 성공
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

                    continuationToken =
                            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        // A length above 1 means something follows the opening bracket, so the
                        // first item gets no leading comma; with nothing owned the result is "[]".
                        if(sbPurchases.length() > 1)
                            sbPurchases.append(',');
                        sbPurchases.append(purchaseData);
                    }
                }
            } while (continuationToken != null && continuationToken.isEmpty() == false);
            sbPurchases.append(']');
            return sbPurchases.toString();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        // null is returned only when a remote call throws, which distinguishes it from an empty
        // "[]".
        return null;
    }

    ShareActionProvider mShareActionProvider;

    public void share(String strText, String pathImage) {
        try {
            // insertImage copies the file into the media store and returns its content URI as a
            // string, or null, in which case nothing is shared.
            String photoUri = MediaStore.Images.Media.insertImage(getContentResolver(),
                    pathImage, null, null);

            Log.i(TAG, "photoUri:" + photoUri);
            if (photoUri == null)
                return;
            // The share intent carries the image stream and the text.
            Intent shareIntent =
            new PlusShare.Builder(this)
                    .setType("image/jpeg")
                    .setStream(Uri.parse(photoUri))
                    .setText(strText)
                    .getIntent();

            // Its result arrives as REQUEST_GPLUS and is passed on to the helper.
            startActivityForResult(shareIntent, REQUEST_GPLUS);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

}
