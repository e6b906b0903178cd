// Stand-in for the Naver store IAP SDK's NIAPResult (a billing SDK, not rebuilt): what a store request answered.
package com.nhn.android.appstore.iap.result;

public class NIAPResult {
    public enum RequestType {
        REQUEST_PRODUCT_DETAIL("product detail"),
        REQUEST_PAYMENT_SEQ("payment sequence"),
        REQUEST_PAYMENT("payment");

        private final String mDesc;

        RequestType(String desc) {
            mDesc = desc;
        }

        public String getDesc() {
            return mDesc;
        }
    }

    private final RequestType mRequestType;
    private final String mResult;
    private final String mExtraValue;

    public NIAPResult(RequestType requestType, String result, String extraValue) {
        mRequestType = requestType;
        mResult = result;
        mExtraValue = extraValue;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public String getResult() {
        return mResult;
    }

    public String getExtraValue() {
        return mExtraValue;
    }
}
