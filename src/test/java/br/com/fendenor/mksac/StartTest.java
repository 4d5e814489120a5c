/*
 * One Robolectric test that follows a launch of MainActivity against the test server. It checks
 * the start page and hidden action bar, the first-run flag, the crash report URL, the
 * WSSacAnuncios request sent with the saved token, push registration with its topic, and the
 * not_connected toast that removeGeofences shows only once the activity is stopped.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.gcm.MKRegistrationIntentService;

import com.google.android.gms.gcm.GcmPubSub;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsIndexRegistersForPushAndConnectsWhileStarted() throws Exception {
        TestSupport.useServer(RuntimeEnvironment.getApplication());
        // setup drives the activity through create, start and resume, so the toast checks below
        // begin from a started activity.
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();

        WebView web = activity.findViewById(R.id.conteudo_wbv);
        assertEquals("file:///android_asset/htmls/index.html", shadowOf(web).getLastLoadedUrl());
        JavascriptBridge jbA = (JavascriptBridge) shadowOf(web).getJavascriptInterface("jbA");
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isAppInstalled", false));
        assertTrue(ACRA.getConfig().formUri().startsWith("https://"));
        TestSupport.await(() -> TestSupport.recorded("WSSacAnuncios ok", TestSupport.TOKEN));

        // The registration service is only recorded as started, not run, so the GCM token stays
        // empty until the test runs it by hand.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals(MKRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        assertEquals("", jbA.getGcmToken());
        Robolectric.buildIntentService(MKRegistrationIntentService.class, registration).create().handleIntent();
        assertFalse(jbA.getGcmToken().isEmpty());
        assertTrue(GcmPubSub.getInstance(activity).getTopics().contains("/topics/global"));

        jbA.removeGeofences();
        assertEquals(0, ShadowToast.shownToastCount());
        // After pause and stop the same call must show the not_connected toast, tying the
        // connection to the started state.
        launched.pause().stop();
        jbA.removeGeofences();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }
}
