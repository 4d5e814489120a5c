// Stand-in for the Facebook SDK's FacebookSdk (sign-in service, not rebuilt): keeps the request
// code that the sign-in screen is started with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static int callbackRequestCodeOffset;

    public static synchronized void sdkInitialize(Context applicationContext, int requestCodeOffset) {
        callbackRequestCodeOffset = requestCodeOffset;
    }

    public static synchronized int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }
}
