// Stand-in for Google Play services' PendingResult (a sign-in service, not rebuilt): the result is there at once and goes to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // This stub calls back at once on the caller's thread, whereas Play services posts the
        // result to the main thread.
        callback.onResult(mResult);
    }
}
