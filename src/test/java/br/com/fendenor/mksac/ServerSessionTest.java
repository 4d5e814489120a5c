/*
 * Robolectric tests of the app's session with the MK server: setting a server URL and access token
 * through the jbA JavaScript bridge, refusing a token the server does not know, sending nothing
 * when no server is set, and the call-me request. Each test first resets state with
 * TestSupport.newProcess or useServer, which clear the Preferences singleton and the zone centers
 * that outlive an application. await pumps the main looper until background work lands, and
 * recorded searches the request log of the shared test server.
 */
package br.com.fendenor.mksac;

import static br.com.fendenor.mksac.TestSupport.TOKEN;
import static br.com.fendenor.mksac.TestSupport.await;
import static br.com.fendenor.mksac.TestSupport.recorded;
import static br.com.fendenor.mksac.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.Preferences;
import br.com.fendenor.mksac.helper.WebrunConnector;

import com.google.android.gms.gcm.GcmPubSub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setTokenAcessoSavesSessionAndLoadsZones() throws Exception {
        // This only resets state and sets no server, so the URL and token below reach the app
        // through the bridge, as the web page would send them.
        TestSupport.newProcess();
        JavascriptBridge jbA = TestSupport.launch();

        jbA.setURLServer(server().url());
        // setURLServer gets the bare URL, and the getter must give it back with /mk/ appended, the
        // same form useServer writes directly.
        assertEquals(server().url() + "/mk/", jbA.getURLServer());
        assertEquals("OK", jbA.setTokenAcesso(jbA.getURLServer(), TOKEN, "42"));

        assertTrue(GcmPubSub.getInstance(app).getTopics().contains("/topics/provedor42"));
        // Zones arrive in the background, so this polls for up to 10 s until both zones of the
        // server data are listed.
        await(() -> jbA.getGeofenceList().size() == 2);
        assertEquals(-5.0892, Constants.ZONE_CENTERS.get("10").latitude, 1e-9);
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals("hs-praca-20", db.dadosAutoLoginZone("20").getString("token_hotspot"));
        // Zone 10 is stored with a promotion and zone 20 only with auto-login data, both read back
        // after setTokenAcesso.
        assertTrue(db.isPromotionZone("10"));
        assertEquals("PROMO10", db.getZoneCodClicked());
        assertFalse(db.isPromotionZone("20"));

        WebrunConnector session = new WebrunConnector(app);
        // A new WebrunConnector must see the saved login, and a logOut on one instance must show
        // in a fresh one.
        assertTrue(session.isLogged());
        session.logOut();
        assertFalse(new WebrunConnector(app).isLogged());
    }

    @Test
    public void unknownTokenIsRefusedAndCleared() throws Exception {
        TestSupport.useServer(app);
        Preferences.getInstance(app).setTokenAcesso("tk-desconhecido");
        Preferences.getInstance(app).save();

        assertNull(new WebrunConnector(app).obterListaDeSinalWIFISync());
        assertTrue(recorded("WSSacAnuncios refused", "tk-desconhecido"));
        assertNull(Preferences.getInstance(app).getTokenAcesso());
    }

    @Test
    public void noServerConfiguredAsksNothingAndStoresNothing() throws Exception {
        TestSupport.newProcess();
        // The server object is static and keeps records from earlier tests, so this baseline lets
        // the last assertion prove that no request went out.
        int asked = server().records().size();

        JavascriptBridge jbA = TestSupport.launch();
        String answer = new WebrunConnector(app).obterListaDeSinalWIFISync();

        assertTrue(answer, answer.contains("Servidor não configurado"));
        await(() -> jbA.getGeofenceList().isEmpty() && Constants.ZONE_CENTERS.isEmpty());
        assertEquals("{}", new DatabaseHelper(app).dadosAutoLoginZone("10").toString());
        assertEquals(asked, server().records().size());
    }

    @Test
    public void callMeQueuesTheCallOrTellsOfTheFailure() throws Exception {
        TestSupport.useServer(app);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Preferences.getInstance(app).setCallMeServerUrl(server().url());
        Preferences.getInstance(app).save();

        new WebrunConnector(activity).callMeExecute(activity, "86999990000");
        await(() -> "Solicitação enviada com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(recorded("ura_inicia_ligacao_ligue_me_agora ok", "dst=86999990000"));

        new WebrunConnector(activity).callMeExecute(activity, "");
        await(() -> "Falha ao tentar contactar a central.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
