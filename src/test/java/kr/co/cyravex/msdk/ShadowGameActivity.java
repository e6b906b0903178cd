/*
 * Replaces GameActivity's native callbacks with recorders that append to one static, thread-safe
 * list; tests clear it before each run and read it in order. ShadowNaverIAPActivity writes to the
 * same list through record, so the callbacks of both activities share one sequence.
 */
package kr.co.cyravex.msdk;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the game's native library on GameActivity's side: records each native callback with its arguments,
 * as "[name, arg, ...]", in the order native code would receive them.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {
    /**
     * A CopyOnWriteArrayList is used because sign-in callbacks are added from another thread while
     * tests poll the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static void record(Object... call) {
        // deepToString prints byte arrays by content, e.g. ("onLoadState", 2, {1,2,3}) becomes
        // "[onLoadState, 2, [1, 2, 3]]"; null prints as null.
        calls.add(Arrays.deepToString(call));
    }

    @Implementation
    protected void onJavaThread() {
        record("onJavaThread");
    }

    @Implementation
    protected void onSignIn(boolean bSuccess, String token) {
        record("onSignIn", bSuccess, token);
    }

    @Implementation
    protected void onReportScore(int leaderboardScope, String strLeaderboardId) {
        record("onReportScore", leaderboardScope, strLeaderboardId);
    }

    @Implementation
    protected void onLoadState(int key, byte[] data) {
        record("onLoadState", key, data);
    }

    @Implementation
    protected void onPurchase(int responseCode, String purchaseData) {
        record("onPurchase", responseCode, purchaseData);
    }
}
