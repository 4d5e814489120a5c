package br.com.fendenor.mksac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.Preferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import mkserver.MKServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the stand-in MK server on a free port, and the app's settings pointed at it. */
public final class TestSupport {

    public static final String TOKEN = "tk-cliente-42";

    private static MKServerStandIn server;

    public static synchronized MKServerStandIn server() throws Exception {
        if (server == null) {
            server = new MKServerStandIn(0, MKServerStandIn.DATA_FILE);
        }
        return server;
    }

    /** Forgets the Preferences and zones of an earlier test's application, as a new process would. */
    public static void newProcess() throws Exception {
        Constants.ZONE_CENTERS.clear();
        Field instance = Preferences.class.getDeclaredField("_preferences");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Points the app at the stand-in server, logged in with a token the server knows. */
    public static void useServer(Context context) throws Exception {
        newProcess();
        Preferences preferences = Preferences.getInstance(context);
        preferences.setServerUrl(server().url() + "/mk/");
        preferences.setTokenAcesso(TOKEN);
        preferences.save();
    }

    /** Launches MainActivity as the launcher does and gives its bridge jbA. */
    public static JavascriptBridge launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return bridge(activity);
    }

    public static JavascriptBridge bridge(Activity activity) {
        WebView web = activity.findViewById(R.id.conteudo_wbv);
        return (JavascriptBridge) shadowOf(web).getJavascriptInterface("jbA");
    }

    /** Runs the main looper until the condition holds (background work included), or fails. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    /** The notifications posted so far. */
    public static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent that a tap on the notification opens. */
    public static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Whether the server recorded a line with all the given parts. */
    public static boolean recorded(String... parts) throws Exception {
        for (String record : server().records()) {
            boolean all = true;
            for (String part : parts) {
                all &= record.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
