/*
 * Drives the Facebook sign-in through JavascriptBridge under Robolectric. fbStartLogin must start
 * FacebookActivity for a result, that result is handed back to MainActivity, and the outcome is
 * read from the javascript: URL the bridge loads into the web view. A cancel, or a result without
 * email, calls back with an empty string. A full result passes the account fields, and linking
 * sends them to the server set up by TestSupport.useServer.
 */
package br.com.fendenor.mksac;

import static br.com.fendenor.mksac.TestSupport.await;
import static br.com.fendenor.mksac.TestSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Extras of a successful sign-in; the no-email case copies them and drops the email.
     */
    private static final Intent ACCOUNT = new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "1001")
            .putExtra(FacebookActivity.EXTRA_TOKEN, "fb-token").putExtra(FacebookActivity.EXTRA_NAME, "Maria Souza")
            .putExtra(FacebookActivity.EXTRA_EMAIL, "maria@example.com");

    private MainActivity main;

    /** jbA.fbStartLogin(callback), then the sign-in screen's result handed back to MainActivity. */
    private void signIn(String callback, int resultCode, Intent result) {
        TestSupport.bridge(main).fbStartLogin(callback);
        // Handing the recorded intent back keeps the request code that fbStartLogin used.
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(screen.intent, resultCode, result);
    }

    private String lastCall() {
        // Bridge callbacks arrive as javascript: URLs, so the last loaded URL is the latest
        // callback.
        WebView web = main.findViewById(R.id.conteudo_wbv);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void signInCallsBackWithTheAccountOrEmptyOnCancelOrNoEmail() throws Exception {
        TestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        signIn("onFacebook", Activity.RESULT_CANCELED, null);
        // The cancel callback only shows after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:try{onFacebook('')}catch(error){console.error(error.message);}", lastCall());

        signIn("onFacebook", Activity.RESULT_OK, ACCOUNT);
        // The successful path is checked through await rather than a single idle; the callback
        // arguments are id, email, token, name and a trailing null.
        await(() -> lastCall().startsWith("javascript:try{onFacebook('1001'"));
        assertEquals("javascript:try{onFacebook('1001','maria@example.com','fb-token','Maria Souza',null)}"
                + "catch(error){console.error(error.message);}", lastCall());

        Intent noEmail = new Intent(ACCOUNT);
        noEmail.removeExtra(FacebookActivity.EXTRA_EMAIL);
        signIn("onFacebook", Activity.RESULT_OK, noEmail);
        // A missing email ends like a cancel: the callback gets an empty string.
        await(() -> lastCall().equals("javascript:try{onFacebook('')}catch(error){console.error(error.message);}"));
    }

    /** Stops short of JavascriptBridge.restart (System.exit): its runnable waits in the main looper, never idled here. */
    @Test
    public void linkSendsTheAccountToTheServer() throws Exception {
        TestSupport.useServer(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        signIn("facebookLinkSuccess", Activity.RESULT_OK, ACCOUNT);
        // Polls every 20 ms for up to 10 s until the server has recorded the call with
        // id_face=1001; the assertion below fails if that never happens.
        long end = System.currentTimeMillis() + 10000;
        while (!recorded("WSSacAssociaFace ok", "id_face=1001") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(recorded("WSSacAssociaFace ok", "nome_facebook=Maria Souza", "token_facebook=fb-token",
                "id_face=1001", "email=maria@example.com"));
    }
}
