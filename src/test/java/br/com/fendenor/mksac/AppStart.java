package br.com.fendenor.mksac;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.geofences.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README): the stand-in MK server on this machine, the
 * app's server setting pointed at it, then MainActivity launched as the launcher would.
 * Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.useServer(RuntimeEnvironment.getApplication());
        System.out.println("MK server stand-in at " + TestSupport.server().url() + "/mk/");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.conteudo_wbv);
        System.out.println("MainActivity opened " + shadowOf(web).getLastLoadedUrl());

        TestSupport.await(() -> !Constants.ZONE_CENTERS.isEmpty());
        System.out.println("Zones loaded: " + Constants.ZONE_CENTERS.keySet());
        for (String record : TestSupport.server().records()) {
            System.out.println("MK server received: " + record);
        }
    }
}
