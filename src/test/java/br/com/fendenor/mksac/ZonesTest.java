/*
 * Robolectric tests of the geofenced zones the app loads from the MK server: registering and
 * removing them, staying off without zones or a started activity, the notifications and server
 * reports on entering a zone, error logging, and Wi-Fi auto-login. zonesOn gives a started
 * activity with both zones registered. LocationServices.GeofencingApi then hands out enter or
 * error events, each of which starts GeofenceTransitionsIntentService, and
 * runStartedGeofenceService runs that service by hand, since Robolectric only records the start.
 */
package br.com.fendenor.mksac;

import static br.com.fendenor.mksac.TestSupport.await;
import static br.com.fendenor.mksac.TestSupport.notifications;
import static br.com.fendenor.mksac.TestSupport.opens;
import static br.com.fendenor.mksac.TestSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.geofences.GeofenceTransitionsIntentService;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The zones loaded from the server stand-in into a started MainActivity, then registered. */
    private JavascriptBridge zonesOn() throws Exception {
        TestSupport.useServer(app);
        JavascriptBridge jbA = TestSupport.launch();
        await(() -> jbA.getGeofenceList().size() == 2);
        jbA.initGeofences();
        // This drops the services started during launch, so the next started service is the one
        // that a later delivery caused.
        shadowOf(app).clearStartedServices();
        return jbA;
    }

    /** Runs the service that the location stand-in's delivery started. */
    private void runStartedGeofenceService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
    }

    private boolean logged(String text) {
        // Matches only ERROR entries whose message equals the text exactly.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && text.equals(l.msg));
    }

    @Test
    public void geofencesGoOnAndOff() throws Exception {
        JavascriptBridge jbA = zonesOn();

        assertTrue(jbA.getStatusGeofences());
        List<Geofence> registered = LocationServices.GeofencingApi.getGeofences();
        assertEquals(2, registered.size());
        // Zone 20 is picked by request ID; its longitude and radius must come from the zone data
        // and from GEOFENCE_RADIUS_IN_METERS unchanged, with delta 0.
        Geofence wifi = registered.stream().filter(g -> g.getRequestId().equals("20")).findFirst().get();
        assertEquals(-42.8110, wifi.getLongitude(), 1e-9);
        assertEquals(Constants.GEOFENCE_RADIUS_IN_METERS, wifi.getRadius(), 0);

        jbA.removeGeofences();
        assertFalse(jbA.getStatusGeofences());
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void geofencesStayOffWithoutClientOrZonesAndFailuresAreLogged() throws Exception {
        TestSupport.newProcess();
        JavascriptBridge noZones = TestSupport.launch();
        // The count is taken first and compared afterwards, so only geofences added by this
        // initGeofences call would fail the check.
        int registered = LocationServices.GeofencingApi.getGeofences().size();
        noZones.initGeofences();
        assertFalse(noZones.getStatusGeofences());
        assertEquals(registered, LocationServices.GeofencingApi.getGeofences().size());

        TestSupport.useServer(app);
        // This activity is created but never started: with zones loaded, initGeofences must show
        // the not_connected toast and leave geofencing off.
        JavascriptBridge notStarted = TestSupport.bridge(Robolectric.buildActivity(MainActivity.class).create().get());
        await(() -> notStarted.getGeofenceList().size() == 2);
        notStarted.initGeofences();
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(notStarted.getStatusGeofences());

        // A failing Status given to the bridge's result callback must be logged at ERROR level as
        // the matching geofence_not_available string.
        noZones.onResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertTrue(logged(app.getString(R.string.geofence_not_available)));
    }

    @Test
    public void enteringAZoneNotifiesAndTellsTheServer() throws Exception {
        zonesOn();

        // Each delivery is run before the next one, because runStartedGeofenceService takes only
        // the next started intent.
        assertTrue(LocationServices.GeofencingApi.deliverEnter(app, "10"));
        runStartedGeofenceService();
        assertTrue(LocationServices.GeofencingApi.deliverEnter(app, "20"));
        runStartedGeofenceService();

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        // The notifications are told apart by their tap intents: zone 10's carries PROMOCAO with
        // code and link, and zone 20's carries MAPA_ZONA with ID, code, auto-login flag and start
        // site.
        Notification promocao = shown.stream().filter(n -> opens(n).hasExtra(MainActivity.PROMOCAO)).findFirst().get();
        assertEquals("Fibra 300 Mega com desconto na loja do centro!", shadowOf(promocao).getContentText());
        assertEquals("PROMO10", opens(promocao).getStringExtra("cod"));
        assertEquals("http://loja.example/oferta-fibra", opens(promocao).getStringExtra("linkPromocao"));
        Intent wifi = shown.stream().map(TestSupport::opens).filter(i -> i.hasExtra(MainActivity.MAPA_ZONA)).findFirst().get();
        assertEquals("20", wifi.getStringExtra("ID"));
        assertEquals("WIFI20", wifi.getStringExtra("cod"));
        assertEquals("S", wifi.getStringExtra("auto_login"));
        assertEquals("loja.example/bem-vindo", wifi.getStringExtra("site_inicial"));

        // Reports to the server go out in the background, so both are awaited, one per zone code.
        await(() -> recorded("WSSacAnunciosDivulgado ok", "cod=PROMO10")
                && recorded("WSSacAnunciosDivulgado ok", "cod=WIFI20"));
    }

    @Test
    public void geofencingErrorIsLoggedAndShowsNothing() throws Exception {
        zonesOn();

        // An error event goes through the same service; it must log the
        // geofence_too_many_geofences text and post no notification.
        LocationServices.GeofencingApi.deliverError(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);
        runStartedGeofenceService();

        assertTrue(logged(app.getString(R.string.geofence_too_many_geofences)));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void autoLoginJoinsTheNetworkAndLogsInAtTheHotspot() throws Exception {
        JavascriptBridge jbA = zonesOn();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // Joining zone 20 must add a network with the SSID in quotes, as WifiConfiguration stores
        // SSIDs, and enable it; get(0) takes that network as the first configured one.
        jbA.autoLogin("20", "joao", "segredo123");
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"G6-Praca\"", joined.SSID);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(joined.networkId));
        // The hotspot login must carry the zone's token_hotspot and code from the zone data.
        await(() -> recorded("login ok", "login=joao", "token=hs-praca-20", "cod=WIFI20"));

        jbA.autoLogin("20", "joao", "errada");
        await(() -> recorded("login refused", "senha=errada"));

        jbA.definirUsuario("joao", "segredo123", "tk", "86999990000");
        Intent tapped = new Intent(app, MainActivity.class).putExtra(MainActivity.MAPA_ZONA, true)
                .putExtra("ID", "20").putExtra("cod", "WIFI20").putExtra("auto_login", "S")
                .putExtra("site_inicial", "loja.example/bem-vindo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals("http://loja.example/bem-vindo", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> recorded("login ok", "login=joao", "cod=20"));
        // No exception may have been logged under the HotSpotHelper tag during these logins.
        assertNull(ShadowLog.getLogs().stream().filter(l -> l.throwable != null
                && l.tag.equals("HotSpotHelper")).findFirst().orElse(null));
    }
}
