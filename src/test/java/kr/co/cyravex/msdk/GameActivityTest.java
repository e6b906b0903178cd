/*
 * Runs GameActivity under Robolectric with its native library replaced by ShadowGameActivity,
 * whose calls list each test reads to see what native code would have received. start binds the
 * stub Play Store billing service under the intent the activity binds to, takes the activity
 * through its life cycle and drains the main looper. Sign-in answers arrive from another thread,
 * so those tests poll with awaitCall or awaitConsentScreen instead of reading calls at once. The
 * other tests drive leaderboards, cloud save, pop-up and activity web views, billing and sharing
 * through the activity's public methods.
 */
package kr.co.cyravex.msdk;

import static kr.co.cyravex.msdk.ShadowGameActivity.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gem\",\"description\":\"a gem\"}";
    static final String COIN = "{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"Coin\",\"description\":\"a coin\"}";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The catalogue holds only gem and coin, so the billing test's "none" is unknown to the store.
     */
    PlayStoreBillingService store = new PlayStoreBillingService(app, Map.of("gem", GEM, "coin", COIN));
    ActivityController<GameActivity> controller;
    GameActivity activity;

    @Before
    public void start() {
        // calls is static, so it is emptied before each test; otherwise entries from earlier tests
        // would show up.
        calls.clear();
        // the Play Store's billing service, bound as Android binds it
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Work posted to the main looper during setup runs here, before any test looks at state.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // onSignIn comes from a thread of its own
    static String awaitCall(int count) throws InterruptedException {
        // Waits up to 500 × 10 ms, about five seconds, for count entries, then returns entry
        // number count; if too few arrived, calls.get throws and the test fails.
        for (int i = 0; i < 500 && calls.size() < count; i++)
            Thread.sleep(10);
        return calls.get(count - 1);
    }

    // a Google account on the device, holding a token for GameActivity's scopes
    void addGoogleAccount(String token) {
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token is stored under getScopes() as its type, which is what the GoogleAuthUtil stub
        // peeks; a null token leaves the account without one, so getToken asks for consent.
        AccountManager.get(app).setAuthToken(account, activity.getScopes(), token);
    }

    @Test
    public void startsAndStopsAsAndroidRunsIt() {
        // GameActivity turns connect-on-start off, so signing in waits for its own calls.
        assertFalse(activity.mHelper.mConnectOnStart);
        assertNotNull(activity.mHelper.getApiClient());
        assertSame(store, activity.mService);
        assertNotNull(activity.mShareActionProvider);

        controller.pause().stop().destroy();
        // Destroying the activity unbinds the billing connection it bound during start.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.mServiceConn));
    }

    @Test
    public void callJavaThreadReachesNativeCode() {
        activity.callJavaThread();
        assertEquals(List.of("[onJavaThread]"), calls);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceInfo() {
        assertEquals("ko-KR", GameActivity.getLocale());
        assertEquals("ko", GameActivity.getLanguage());
        assertEquals("1.0.0", activity.getVersionName());
    }

    @Test
    public void silentSignInWithTheDevicesAccount() throws Exception {
        addGoogleAccount("token-1");

        activity.silentSignIn();
        // States seen here: 2 while signing in, 3 once signed in, 1 after signing out.
        assertEquals(2, activity.getState());
        idle();
        assertEquals("[onSignIn, true, token-1]", awaitCall(1));
        assertEquals(3, activity.getState());

        activity.signOut();
        assertEquals(1, activity.getState());
    }

    @Test
    public void signInWithoutAnAccountGoesThroughTheChooser() throws Exception {
        // With no account on the device, the silent attempt fails without opening a chooser.
        activity.silentSignIn();
        idle();
        assertEquals(List.of("[onSignIn, false, null]"), calls);

        activity.beginUserInitiatedSignIn();
        idle();
        // The user-initiated attempt opens the account chooser under RC_RESOLVE; cancelling it
        // reports a second failure.
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertEquals("[onSignIn, false, null]", calls.get(1));

        activity.beginUserInitiatedSignIn();
        idle();
        // the user adds an account in the chooser
        addGoogleAccount("token-2");
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        idle();
        assertEquals("[onSignIn, true, token-2]", awaitCall(3));
    }

    @Test
    public void signInAsksForTheTokenNotGrantedYet() throws Exception {
        // A null token makes getToken throw UserRecoverableAuthException, so the activity starts
        // the consent screen under REQUEST_AUTH.
        addGoogleAccount(null);
        activity.silentSignIn();
        idle();
        assertEquals("com.google.android.gms.auth.CONSENT", awaitConsentScreen().getAction());
        activity.onActivityResult(GameActivity.REQUEST_AUTH, Activity.RESULT_CANCELED, null);
        assertEquals("[onSignIn, false, null]", awaitCall(1));

        activity.silentSignIn();
        awaitConsentScreen();
        // The token is stored before RESULT_OK, so the retry after consent succeeds with token-3
        // as the second recorded call.
        addGoogleAccount("token-3");
        activity.onActivityResult(GameActivity.REQUEST_AUTH, Activity.RESULT_OK, null);
        assertEquals("[onSignIn, true, token-3]", awaitCall(2));
    }

    // the consent screen comes from the sign-in thread
    Intent awaitConsentScreen() throws InterruptedException {
        // Polls for about five seconds, like awaitCall, because the consent screen is started off
        // the main thread.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++)
            Thread.sleep(10);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameActivity.REQUEST_AUTH, started.requestCode);
        return started.intent;
    }

    @Test
    public void leaderboards() {
        activity.submitScoreImmediate("board", 100);
        activity.submitScoreImmediate("board", 50);
        activity.submitScore("board2", 100);
        activity.submitScoreImmediate("board2", 50);
        // Four submissions give three reports: board twice, with 4 and then 0, and board2 only
        // once, with 0.
        assertEquals(List.of("[onReportScore, 4, board]", "[onReportScore, 0, board]", "[onReportScore, 0, board2]"),
                calls);

        activity.showLeaderboard("board");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen is started for a result under request code 1500, with the board
        // id as an extra.
        assertEquals(1500, started.requestCode);
        assertEquals("board", started.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void cloudSave() {
        activity.updateState(2, new byte[] {1, 2, 3});
        activity.loadState(2);
        activity.clearState(2);
        activity.loadState(2);
        // clearState removes the key, so the second load reports null instead of the stored bytes.
        assertEquals(List.of("[onLoadState, 2, [1, 2, 3]]", "[onLoadState, 2, null]"), calls);
    }

    @Test
    public void popUpWebViewsCloseNewestFirst() {
        activity.showWebView("https://example.com/a");
        activity.showWebViewPost("https://example.com/b", "x=1".getBytes());
        // listPopupView keeps the newest pop-up first, so index 0 is the posting view, which was
        // opened second.
        PopupWindow posting = activity.listPopupView.get(0);
        PopupWindow loading = activity.listPopupView.get(1);
        assertEquals("https://example.com/a", shadowOf((WebView) loading.getContentView()).getLastLoadedUrl());
        // ShadowPostingWebView is the shadow installed for WebView, so Shadow.extract returns the
        // one that recorded the post.
        ShadowPostingWebView post = Shadow.extract(posting.getContentView());
        assertEquals("https://example.com/b", post.postedUrl);
        assertEquals("x=1", new String(post.postedData));

        // Each back press closes only the newest pop-up; only the third press, with none left
        // open, finishes the activity.
        activity.onBackPressed();
        assertFalse(posting.isShowing());
        assertTrue(loading.isShowing());
        activity.onBackPressed();
        assertFalse(loading.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewActivityPostsOrLoads() {
        activity.showWebViewByActivity("https://example.com/c", "x=2".getBytes());
        // showWebViewByActivity starts WebViewActivity; webViewActivity builds that activity from
        // the started intent and returns its web view.
        ShadowPostingWebView posting = Shadow.extract(webViewActivity());
        assertEquals("https://example.com/c", posting.postedUrl);
        assertEquals("x=2", new String(posting.postedData));
        activity.showWebViewByActivity("https://example.com/d", null);
        ShadowPostingWebView loading = Shadow.extract(webViewActivity());
        assertEquals("https://example.com/d", loading.getLastLoadedUrl());
        assertNull(loading.postedUrl);
    }

    WebView webViewActivity() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return (WebView) shadowOf(Robolectric.buildActivity(WebViewActivity.class, started).setup().get()).getContentView();
    }

    @Test
    public void billing() throws Exception {
        // The unknown "none" is left out, and the details keep the requested order, joined as a
        // JSON array.
        assertEquals("[" + GEM + "," + COIN + "]", activity.getItemDetail(new String[] {"gem", "coin", "none"}));

        activity.buy("none", "payload");
        // The store answers 4 for an unknown SKU, so no purchase screen is started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        activity.buy("gem", "payload");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // the purchase screen's unpaid answer
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // The RESPONSE_CODE extra of 1 reaches native code unchanged, with no purchase data.
        assertEquals(List.of("[onPurchase, 1, null]"), calls);

        assertEquals("[]", activity.getBuyPurchases());
        store.recordPurchase("gem", "token-1");
        store.recordPurchase("coin", "token-2");
        JSONArray purchases = new JSONArray(activity.getBuyPurchases());
        assertEquals(2, purchases.length());
        // Purchases come back in the order they were recorded, because the store keeps them in
        // insertion order.
        assertEquals("token-2", purchases.getJSONObject(1).getString("purchaseToken"));
        assertEquals(0, activity.consumePurchase("token-1"));
        // Consuming removes the purchase, so a second consume of the same token gets 8.
        assertEquals(8, activity.consumePurchase("token-1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareStoresTheImageAndStartsTheShareIntent() throws Exception {
        File jpeg = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A real 4×4 JPEG is written; native graphics mode lets compress produce actual bytes.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.share("my score", jpeg.getPath());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The image is copied into the media store, and the share intent, started under 2000,
        // carries its content URI.
        assertEquals(2000, started.requestCode);
        assertEquals("image/jpeg", started.intent.getType());
        assertEquals("my score", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        activity.share("my score", new File(app.getCacheDir(), "none.jpg").getPath());
        // A file that does not exist starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the media store cannot write the next image
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(image) + 1),
                new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        activity.share("my score", jpeg.getPath());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
