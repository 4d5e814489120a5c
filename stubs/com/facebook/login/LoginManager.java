// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): starts the sign-in
// screen for result and turns its result into onSuccess, onCancel or onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /**
     * The SDK's version throws a FacebookException when a publish permission is passed; this one
     * forwards any permissions unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }

    /** Called by the CallbackManager that the sign-in screen's result was handed to. */
    public boolean onActivityResult(CallbackManager from, int requestCode, int resultCode, Intent data) {
        if (from != callbackManager || requestCode != FacebookSdk.getCallbackRequestCodeOffset()) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.hasExtra(FacebookActivity.EXTRA_ERROR)
                || data.getStringExtra(FacebookActivity.EXTRA_TOKEN) == null) {
            callback.onError(new FacebookException(data == null ? "No sign-in result."
                    : String.valueOf(data.getStringExtra(FacebookActivity.EXTRA_ERROR))));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(
                    data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                    data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                    data.getStringExtra(FacebookActivity.EXTRA_NAME),
                    data.getStringExtra(FacebookActivity.EXTRA_EMAIL))));
        }
        return true;
    }
}
