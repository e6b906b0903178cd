// Stand-in for the Play Store's billing service (a billing service, not rebuilt): sells from the catalogue it is given and
// answers unpaid; nothing is owned unless a test's own call records a purchase. The purchase screen is not rebuilt.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mCatalogue; // sku -> SKU details JSON
    private final Map<String, String> mOwned = new LinkedHashMap<>(); // purchase token -> purchase data JSON

    public PlayStoreBillingService(Context context, Map<String, String> catalogue) {
        mContext = context;
        mCatalogue = catalogue;
    }

    /** Records a purchase of sku as the store would once it is paid: for tests only. */
    public synchronized void recordPurchase(String sku, String purchaseToken) {
        mOwned.put(purchaseToken, new JSONObject(Map.of("productId", sku, "purchaseToken", purchaseToken,
                "purchaseState", 0)).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // The type argument is ignored here; the store answers only for SKUs of the type asked
        // for.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (mCatalogue.containsKey(sku))
                details.add(mCatalogue.get(sku));
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku))
            return response(4); // item unavailable
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle response = response(0);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = response(0);
        // Only the data list is returned; the store's answer also carries the SKU and signature
        // lists, and a continuation token when more remain.
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        return response;
    }

    private static Bundle response(int code) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }
}
