/*
 * Runs a blank, title-less activity that reads store keys and an item table from its own manifest
 * meta-data, then sends either a product-detail request or a payment request, chosen by the
 * "method" extra that getItemDetail or buy put in the intent. The in-app purchase library answers
 * through the onReceived, onPayment and onError methods. These translate store product codes back
 * to item_table ids, build JSON for the native side, record the outcome in m_finish and finish the
 * activity. onDestroy then switches on m_finish to send any native callback not yet sent. The
 * static code and price maps outlive each instance, so the price used for a purchase comes from an
 * earlier detail response in the same process.
 */
package kr.co.cyravex.msdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaverIAPActivity extends NIAPActivity {
	/**
	 * Records which library outcome reached this activity; NONE means none arrived before
	 * destruction.
	 */
	public enum FINISH {
		NONE,
		DETAIL_OK,
		DETAIL_ERROR,
		PURCHASE_OK,
		PURCHASE_CANCEL,
		PURCHASE_ERROR
	}
	
	private static final String TAG = "NaverIAPActivity";
	
	/**
	 * Matched in onCreate's switch; any other value, including the default 0 when the extra is
	 * absent, sends no request at all.
	 */
	private static final int METHOD_REQUEST_DETAIL = 10;
	public static final int METHOD_PURCHASE = 11;
	
	private FINISH m_finish = FINISH.NONE;
	
	/**
	 * Filled in onCreate from each item_table entry's "code" field. A duplicate code keeps
	 * whichever id was iterated last, and because the map is static, entries from earlier
	 * instances stay.
	 */
	private static HashMap<String, String> m_mapCodeToId = new HashMap<String, String>();
	/**
	 * Written only by onReceivedProductInfos, then read by onCreate's purchase path as the payment
	 * amount.
	 */
	private static HashMap<String, Integer> m_mapIdToPrice = new HashMap<String, Integer>();
	
	private static JSONArray m_jsonItemsDetail;
	private JSONObject m_jsonItemTable;
	/**
	 * Built by onPaymentCompleted and delivered to native code only from onDestroy.
	 */
	private String strPurchaseData;
	
	/** Naver IAP key */
	private String public_key;

	// implemented in native code
	private native void onItemDetail(int nResult, String data);
	/**
	 * Result codes passed here: 0 on success, 1 on cancel or when no outcome was recorded, 4 on a
	 * detail error, and 6 on a purchase error or a failed signature check.
	 */
	private native void onPurchaseItem(int nResult, String data);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which is why it precedes the empty view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = new View(this);
		setContentView(view);
		
		ActivityInfo aInfo;
		try {
			// If either exception below is thrown, it is only printed, so no request is sent and
			// the activity stays open.
			aInfo = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			Bundle bundle = aInfo.metaData;
			public_key = bundle.getString("naver.iap.public_key");
			
			// The library is initialised with the app code and IAP key before any request is
			// issued.
			initialize(
					bundle.getString("naver.iap.app_code"),
					bundle.getString("naver.iap.iap_key"));
			
			String item_table = bundle.getString("naver.iap.item_table");
			m_jsonItemTable = new JSONObject(item_table);
			
			if (m_mapCodeToId != null) {
				Iterator<String> iterator = m_jsonItemTable.keys();
				while (iterator.hasNext()) {
					String id = iterator.next();
					JSONObject jsonObj = m_jsonItemTable.getJSONObject(id);
					m_mapCodeToId.put(jsonObj.getString("code"), id);
				}
			}
			
			Intent intent = getIntent();
			int nMethod = intent.getIntExtra("method", 0);
			switch (nMethod) {
			case METHOD_REQUEST_DETAIL:
				String[] itemIds = intent.getStringArrayExtra("item_ids");
				ArrayList<String> arrCodes = new ArrayList<String>();
				// Each item id is swapped for its store code. For example, ids {"a"} with the
				// table {"a":{"code":"C"}} send ["C"] to requestProductInfos.
				for (String strId : itemIds) {
					JSONObject jsonObj = m_jsonItemTable.getJSONObject(strId);
					String strCode = jsonObj.getString("code");
					arrCodes.add(strCode);
				}
				requestProductInfos(arrCodes);
				break;
			case METHOD_PURCHASE:
				// METHOD_PURCHASE
				String itemId = intent.getStringExtra("item_id");
				JSONObject jsonObj = m_jsonItemTable.getJSONObject(itemId);
				if (jsonObj != null) {
					String strCode = jsonObj.getString("code");
					// Uses the price saved from a detail response; the third argument is passed as
					// an empty string.
					requestPayment(strCode, m_mapIdToPrice.get(itemId), "");
				}
				break;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		super.onDestroy();

		// PURCHASE_OK is the only case that sends a deferred callback here. NONE always reports
		// onItemDetail with code 1, whichever method was requested.
		switch(m_finish) {
		case NONE:
			// 강제로 끝난 경우
			onItemDetail(1, "");
			break;
		case DETAIL_OK:
			// 이미 콜백을 받은 경우
			break;
		case DETAIL_ERROR:
			// 이미 콜백을 받은 경우
			break;
		case PURCHASE_OK:
			onPurchaseItem(0, strPurchaseData);
			break;
		case PURCHASE_CANCEL:
			// 이미 콜백을 받은 경우
			break;
		case PURCHASE_ERROR:
			// 이미 콜백을 받은 경우
			break;
		}
	}

	public void onReceivedProductInfos(NIAPResult result) {
		DecimalFormat formatter = new DecimalFormat("#,###");
		try {
			// Reset on every call, so it holds only the latest response.
			m_jsonItemsDetail = new JSONArray();
			// Only the "valid" array of the result is read.
			JSONArray jsonArr = new JSONObject(result.getResult()).getJSONArray("valid");
			for(int i=0; i<jsonArr.length(); i++) {
				// 결과로부터 상품 정보
				JSONObject jsonProduct = jsonArr.getJSONObject(i);
				String productCode = jsonProduct.getString("productCode");
				// 코드로 아이디 변환
				String productId = m_mapCodeToId.get(productCode);
				int nSellPrice = jsonProduct.getInt("sellPrice");
				// item_table 에서 설명을 가져옴
				JSONObject jsonItemOnTable = m_jsonItemTable.getJSONObject(productId);
				// 새로 만든 jsonItem
				JSONObject jsonItem = new JSONObject();
				// item_table 의 id 를 넣음
				jsonItem.put("productId", productId);
				jsonItem.put("price", "\u20A9" + (formatter.format(nSellPrice)));
				jsonItem.put("title", jsonProduct.getString("productName"));
				jsonItem.put("description", jsonItemOnTable.getString("desc"));
				// 결과 조합
				m_jsonItemsDetail.put(jsonItem);
				// 상품 id 에 대한 상품 가격 맵을 만드는 부분
				m_mapIdToPrice.put(productId, nSellPrice);
			}
		
			// If a JSONException stops the loop, this call is skipped and m_finish stays NONE, so
			// onDestroy reports code 1 instead.
			onItemDetail(0, m_jsonItemsDetail.toString());
			m_finish = FINISH.DETAIL_OK;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Outside the try block, so the activity closes on both success and parse failure.
		finish();
	}

	public void onReceivedPaymentSeq(NIAPResult result) {
	}

	public void onPaymentCompleted(NIAPResult result) {
		// The signature is checked before the receipt is parsed; a failure is reported at once
		// with code 6.
		if (!isSignatureValid(result)) {
			Log.e(TAG, "receipt signature verifying failure");
			onPurchaseItem(6, "");
			m_finish = FINISH.PURCHASE_ERROR;
			finish();
			return;
		}
		
		try {
			// 받은 결과로부터 receipt json 을 따냄
			JSONObject jsonRcpt = new JSONObject(result.getResult()).getJSONObject("receipt");
			
			// receipt 에서 product code 와 payment seq 를 따냄
			String code = jsonRcpt.getString("productCode");
			String token = jsonRcpt.getString("paymentSeq");
			
			// 결과에 대한 인스턴스 생성
			JSONObject jsonPurchaseData = new JSONObject();
			jsonPurchaseData.put("productId", m_mapCodeToId.get(code));
			jsonPurchaseData.put("purchaseToken", token);
			
			strPurchaseData = jsonPurchaseData.toString();
				
			// No native call is made here; onDestroy sends strPurchaseData once finish() tears the
			// activity down. A parse failure leaves m_finish at NONE.
			m_finish = FINISH.PURCHASE_OK;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		finish();
	}

	public void onReceivedReceipt(NIAPResult result) {
	}

	public void onPaymentCanceled(NIAPResult result) {
		onPurchaseItem(1, "");
		m_finish = FINISH.PURCHASE_CANCEL;
		
		finish();
	}

	public void onReceivedLicenses(NIAPResult result) {
	}

	public void onError(NIAPResult result) {
		printErrorResult(result);
		
		// Payment and payment-sequence errors report code 6, and detail errors report code 4.
		// Other request types leave m_finish at NONE, so onDestroy sends onItemDetail(1, "").
		switch (result.getRequestType()) {
			case REQUEST_PAYMENT_SEQ:
				onPurchaseItem(6, "");
				m_finish = FINISH.PURCHASE_ERROR;
				break;
			case REQUEST_PRODUCT_DETAIL:
				onItemDetail(4, "");
				m_finish = FINISH.DETAIL_ERROR;
				break;
			case REQUEST_PAYMENT:
				onPurchaseItem(6, "");
				m_finish = FINISH.PURCHASE_ERROR;
				break;
			default:
				break;
		}
			
		finish();
	}
	
	/******************************************************************************************
	 * 상품 상세 정보를 클라이언트에 전송
	 * 
	 * @param activity - 대상 액티비시티
	 * @param itemIds - 상품 아이디 스트링 배열 (상품 코드가 아닌 item_table 의 상품명)
	 *****************************************************************************************/
	public static void getItemDetail(Activity activity, String[] itemIds) {
		// The result does not come back to the caller here; it arrives later through the native
		// onItemDetail callback.
		Intent i = new Intent(activity, NaverIAPActivity.class);
		i.putExtra("method", METHOD_REQUEST_DETAIL);
		i.putExtra("item_ids", itemIds);
		activity.startActivity(i);
	}

	/******************************************************************************************
	 * 구입 요청
	 * 
	 * @param activity - 대상 액티비티
	 * @param itemId - 상품 아이디 스트링 (상품 코드가 아닌 item_table 의 상품명)
	 *****************************************************************************************/
	public static void buy(Activity activity, String itemId) {
		// The purchase result is delivered through native onPurchaseItem, not to the calling
		// activity.
		Intent i = new Intent(activity, NaverIAPActivity.class);
		i.putExtra("method", METHOD_PURCHASE);
		i.putExtra("item_id", itemId);
		activity.startActivity(i);
	}
	
	private boolean isSignatureValid(NIAPResult result) {
		// Returns false without calling verify when the result, its extra value or the public key
		// is missing.
		if (result == null || result.getExtraValue() == null || TextUtils.isEmpty(public_key)) {
			return false;
		}
		try {
			// The "signature" field of the extra-value JSON is checked against the raw result
			// string using the manifest public key.
			String signature = new JSONObject(result.getExtraValue()).getString("signature");
			return !TextUtils.isEmpty(signature)
					&& AppstoreSecurity.verify(public_key, result.getResult(), signature);
		} catch (JSONException e) {
			Log.e(TAG, "error has occred while parsing json!");
			return false;
		}
	}
	
	/**
	 * Reports the verification outcome only as a toast. It returns nothing and changes no purchase
	 * state.
	 */
	private void verifySignature(NIAPResult result) {
		String signedData = result.getResult();
		String signedString = "";

		try {
			JSONObject jsonObject = new JSONObject(result.getExtraValue());
			signedString = jsonObject.getString("signature");
		} catch (JSONException e) {
			Log.e(TAG, "error has occred while parsing json!");
			return;
		}

		if (TextUtils.isEmpty(signedString)) {
			Log.e(TAG, "empty signature data");
			return;
		}

		boolean result_boolean = AppstoreSecurity.verify(public_key, signedData, signedString);
		if (true == result_boolean) {
			Toast.makeText(this, "signature verifying success", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "signature verifying failure", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Logs and toasts the request type, result and extra value; a null result does nothing.
	 */
	private void printResult(String strTitle, NIAPResult result) {
		if (result != null) {
			String strResult = "[ " + strTitle + " ]";
			String strType = "Request Type : " + result.getRequestType().getDesc();
			String strResultDesc = "Result Detail : " + result.getResult();
			String strExtraValueDesc = "Extra Value : " + result.getExtraValue();
			
			Log.i(TAG, strResult + "\n" + strType + "\n" + strResultDesc + "\n"
					+ strExtraValueDesc);
			Toast.makeText(this, strResult + "\n" + strType + "\n" + strResultDesc + "\n"
					+ strExtraValueDesc, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void printErrorResult(NIAPResult result) {
		String strType = "";
		String strCode = "";
		String strDesc = "";
		
		if (result != null) {
			strType = result.getRequestType().getDesc();

			strDesc = "unknown error has occured";
			// Any parse failure sets the code to "ERS999". The description keeps the generic text
			// unless "message" was read, and a null result logs empty fields.
			try {
				JSONObject resultJson = new JSONObject(result.getResult());
				strCode = resultJson.getString("code");
				strDesc = resultJson.getString("message");
			} catch (Exception e) {
				strCode = "ERS999";
			}

			Toast.makeText(this, strDesc, Toast.LENGTH_SHORT).show();
		}
		
		Log.i(TAG, "Request Type : " + strType + ",\n" + "Error Code : " + strCode
				+ ",\n" + "Error Description " + strDesc);
	}
}
