// Stand-in for Google Play services' PendingResult (not served as a jar): the stand-in services
// answer at once, so the callback gets the result when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
