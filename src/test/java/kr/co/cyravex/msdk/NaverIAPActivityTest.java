/*
 * Drives NaverIAPActivity's static item-detail and buy requests against the NIAPActivity stub,
 * whose products and payment approval each test sets. Each request starts NaverIAPActivity through
 * the game; serve builds that activity from the started intent and tears it down if it has
 * finished. Results reach calls through ShadowNaverIAPActivity.
 */
package kr.co.cyravex.msdk;

import static kr.co.cyravex.msdk.ShadowGameActivity.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nhn.android.appstore.iap.payment.NIAPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NaverIAPActivityTest {
    GameActivity game;

    @Before
    public void start() {
        calls.clear();
        // the Naver store's products of the manifest's item_table
        NIAPActivity.putProduct("1000000001", "Gem pack 10", 1200);
        NIAPActivity.putProduct("1000000002", "Gem pack 50", 5500);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // Payment approval is static in the stub, so it is reset after each test.
        NIAPActivity.approvePayments(false);
    }

    // Starts the activity the game asked for as Android would, and closes it when it finishes.
    ActivityController<NaverIAPActivity> serve() {
        ActivityController<NaverIAPActivity> controller =
                Robolectric.buildActivity(NaverIAPActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // An activity that is still open is returned, and the caller decides when to close it.
        if (controller.get().isFinishing())
            controller.pause().stop().destroy();
        return controller;
    }

    void requestItemDetails() {
        NaverIAPActivity.getItemDetail(game, new String[] {"gem_10", "gem_50"});
        serve();
    }

    @Test
    public void itemDetails() {
        requestItemDetails();
        assertEquals(List.of("[onItemDetail, 0, [{\"productId\":\"gem_10\",\"price\":\"\u20A91,200\",\"title\":\"Gem pack 10\","
                + "\"description\":\"10 gems\"},{\"productId\":\"gem_50\",\"price\":\"\u20A95,500\",\"title\":\"Gem pack 50\","
                + "\"description\":\"50 gems\"}]]"), calls);
    }

    @Test
    public void itemDetailsErrors() {
        NaverIAPActivity.getItemDetail(game, new String[0]);
        serve();
        // An empty request reports 4 with empty data.
        assertEquals(List.of("[onItemDetail, 4, ]"), calls);

        NaverIAPActivity.getItemDetail(game, new String[] {"gem_10", "none"});
        // With an unknown id the activity stays open and reports nothing until it is closed; then
        // it reports 1.
        ActivityController<NaverIAPActivity> open = serve();
        assertEquals(1, calls.size());
        open.pause().stop().destroy();
        assertEquals("[onItemDetail, 1, ]", calls.get(1));
    }

    @Test
    public void purchaseIsUnpaid() {
        // Details are loaded first, and their calls cleared, before buying.
        requestItemDetails();
        calls.clear();
        NaverIAPActivity.buy(game, "gem_10");
        serve();
        assertEquals(List.of("[onPurchaseItem, 1, ]"), calls);
    }

    @Test
    public void purchaseFailsWithoutAVerifiedReceiptOrOnAStoreError() {
        requestItemDetails();
        calls.clear();
        NIAPActivity.approvePayments(true);
        NaverIAPActivity.buy(game, "gem_10");
        serve();
        // Even with payment approved, the purchase fails with 6 when no verified receipt comes
        // back.
        assertEquals(List.of("[onPurchaseItem, 6, ]"), calls);

        NIAPActivity.putProduct("1000000002", "Gem pack 50", 6600); // the store's price changed
        NaverIAPActivity.buy(game, "gem_50");
        serve();
        // After the store's price changes, buying gem_50 also fails with 6, reported only once.
        assertEquals("[onPurchaseItem, 6, ]", calls.get(1));
        assertTrue(calls.size() == 2);
    }
}
