/*
 * Routes NaverIAPActivity's two native result callbacks into ShadowGameActivity.record, so Naver
 * store tests read them from the same calls list in the same "[name, result, data]" form.
 */
package kr.co.cyravex.msdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the game's native library on NaverIAPActivity's side: records its native callbacks with GameActivity's. */
@Implements(NaverIAPActivity.class)
public class ShadowNaverIAPActivity extends ShadowActivity {
    @Implementation
    protected void onItemDetail(int nResult, String data) {
        ShadowGameActivity.record("onItemDetail", nResult, data);
    }

    @Implementation
    protected void onPurchaseItem(int nResult, String data) {
        ShadowGameActivity.record("onPurchaseItem", nResult, data);
    }
}
