// Stand-in for the Facebook SDK's sign-in screen (sign-in service, not rebuilt): no Facebook
// service can be reached here, so it ends at once as a cancelled sign-in. A signed-in account is
// returned as RESULT_OK with the EXTRA_* extras below.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
