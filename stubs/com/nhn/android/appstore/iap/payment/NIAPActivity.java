// Stand-in for the Naver store IAP SDK's NIAPActivity (a billing SDK, not rebuilt): answers product requests from the
// catalogue that putProduct fills, and payments unpaid. Only a test's own call approves payments; their receipts are
// signed with a key pair of the stand-in's own, never the app's.
package com.nhn.android.appstore.iap.payment;

import static com.nhn.android.appstore.iap.result.NIAPResult.RequestType.REQUEST_PAYMENT;
import static com.nhn.android.appstore.iap.result.NIAPResult.RequestType.REQUEST_PRODUCT_DETAIL;

import android.app.Activity;

import com.nhn.android.appstore.iap.result.NIAPResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class NIAPActivity extends Activity {
    // product code -> {product name, sell price}
    private static final Map<String, Object[]> sCatalogue = new ConcurrentHashMap<>();
    private static volatile boolean sPaymentsApproved;
    private static KeyPair sKeyPair;
    private static int sPaymentSeq;

    private String mAppCode;

    public static void putProduct(String code, String name, int sellPrice) {
        sCatalogue.put(code, new Object[] {name, sellPrice});
    }

    /** For tests only: payments are answered unpaid unless approved here. */
    public static void approvePayments(boolean approved) {
        sPaymentsApproved = approved;
    }

    public abstract void onReceivedProductInfos(NIAPResult result);

    public abstract void onPaymentCompleted(NIAPResult result);

    public abstract void onPaymentCanceled(NIAPResult result);

    public abstract void onError(NIAPResult result);

    protected void initialize(String appCode, String iapKey) {
        mAppCode = appCode;
    }

    /**
     * Product details are looked up in the static catalogue that putProduct fills, where the SDK
     * asks the Naver store; an unknown code is put in the "invalid" array, and the request still
     * succeeds.
     */
    protected void requestProductInfos(ArrayList<String> productCodes) {
        if (mAppCode == null || productCodes.isEmpty()) {
            onError(error(REQUEST_PRODUCT_DETAIL, "INVALID_REQUEST", "no product codes, or not initialized"));
            return;
        }
        JSONArray valid = new JSONArray();
        JSONArray invalid = new JSONArray();
        for (String code : productCodes) {
            Object[] product = sCatalogue.get(code);
            if (product == null)
                invalid.put(code);
            else
                valid.put(new JSONObject(Map.of("productCode", code, "productName", product[0], "sellPrice", product[1])));
        }
        onReceivedProductInfos(new NIAPResult(REQUEST_PRODUCT_DETAIL,
                new JSONObject(Map.of("valid", valid, "invalid", invalid)).toString(), null));
    }

    protected void requestPayment(String productCode, int price, String extra) {
        Object[] product = sCatalogue.get(productCode);
        if (mAppCode == null || product == null || !product[1].equals(price)) {
            onError(error(REQUEST_PAYMENT, "INVALID_PRODUCT", "unknown product code or price"));
        } else if (!sPaymentsApproved) {
            onPaymentCanceled(new NIAPResult(REQUEST_PAYMENT, "{}", extra));
        } else {
            String receipt = new JSONObject(Map.of("receipt", new JSONObject(Map.of("productCode", productCode,
                    "paymentSeq", String.valueOf(++sPaymentSeq))))).toString();
            onPaymentCompleted(new NIAPResult(REQUEST_PAYMENT, receipt,
                    new JSONObject(Map.of("signature", sign(receipt))).toString()));
        }
    }

    private static NIAPResult error(NIAPResult.RequestType type, String code, String message) {
        return new NIAPResult(type, new JSONObject(Map.of("code", code, "message", message)).toString(), null);
    }

    private static synchronized String sign(String data) {
        try {
            if (sKeyPair == null)
                sKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sKeyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
