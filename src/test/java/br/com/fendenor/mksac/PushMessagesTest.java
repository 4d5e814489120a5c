/*
 * Feeds push messages straight into MKGcmListenerService and checks three outcomes. Every message
 * is stored and counted through the bridge, only some types raise a notification whose intent
 * carries the right extras, and an event message is confirmed to the server. Another case follows
 * a rating message to the page MainActivity loads, and the last checks that a token refresh starts
 * MKRegistrationIntentService.
 */
package br.com.fendenor.mksac;

import static br.com.fendenor.mksac.TestSupport.await;
import static br.com.fendenor.mksac.TestSupport.notifications;
import static br.com.fendenor.mksac.TestSupport.opens;
import static br.com.fendenor.mksac.TestSupport.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.gcm.MKInstanceIDListenerService;
import br.com.fendenor.mksac.gcm.MKRegistrationIntentService;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push message as the GCM stand-in does: key/value pairs as the intent's extras. */
    private void push(String... pairs) {
        Intent message = new Intent(app, MKGcmListenerService.class).putExtra("from", "/topics/global");
        // pairs is read as key, value, key, value; an odd count runs past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        // The results are checked right after push returns, with no waiting, except for the server
        // confirmation.
        Robolectric.buildService(MKGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messagesAreStoredShownByTypeAndConfirmed() throws Exception {
        TestSupport.useServer(app);
        JavascriptBridge jbA = TestSupport.launch();

        push("tipo", "tn", "titulo", "Nova OS", "mensagem", "Visita agendada", "cd_os", "OS-1");
        push("tipo", "ta", "titulo", "OS alterada", "mensagem", "Visita remarcada", "cd_os", "OS-2");
        push("tipo", "aa", "titulo", "Aviso", "mensagem", "Manutenção hoje", "tipo_msg", "", "cd_evento", "E77");
        push("tipo", "np", "titulo", "Parada", "mensagem", "Sem aviso");
        push("tipo", "tn", "titulo", "", "mensagem", "Sem título", "cd_os", "OS-3");

        // All five are stored, including the type and the empty title that raise no notification.
        assertEquals("{\"total\": 5}", jbA.countNotifications());
        JSONArray stored = new JSONArray(jbA.getNotifications());
        // Newest first: index 0 is the last push and index 4 the first.
        assertEquals("Sem título", stored.getJSONObject(0).getString("mensagem"));
        assertEquals("Visita agendada", stored.getJSONObject(4).getString("mensagem"));

        List<Notification> shown = notifications();
        // Only tn, ta and aa notify here; np, and the tn with an empty title, are stored but not
        // shown.
        assertEquals(3, shown.size());
        assertEquals("OS-1", opens(shown.get(0)).getStringExtra("cd_os"));
        assertEquals("OS-2", opens(shown.get(1)).getStringExtra("cd_os"));
        assertEquals("Manutenção hoje", shadowOf(shown.get(2)).getContentText());
        // The aa message with an empty tipo_msg opens the notification screen and carries its
        // cd_evento as msg_id.
        assertEquals("E77", opens(shown.get(2)).getStringExtra("msg_id"));
        assertTrue(opens(shown.get(2)).hasExtra(MainActivity.NOTIFICACAO_KEY));

        // The confirmation reaches the server asynchronously, so it is awaited.
        await(() -> recorded("WSMobileGcmConfirma ok", "cd_evento=E77"));
    }

    @Test
    public void ratingMessageOpensTheRatingScreen() throws Exception {
        // With tipo_msg avaliacao, an aa message notifies with a link to the rating page.
        TestSupport.newProcess();
        push("tipo", "aa", "titulo", "Avalie", "mensagem", "Como foi a visita?", "tipo_msg", "avaliacao",
                "cd_os", "OS-5", "cd_integracao", "INT9");

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opens(shown.get(0))).setup().get();
        WebView web = screen.findViewById(R.id.conteudo_wbv);
        // cd comes from cd_integracao and tipo from cd_os, and msg is the message percent-encoded,
        // with the space as %20 and ? as %3F.
        assertEquals("file:///android_asset/htmls/avaliar.html?cd=INT9&tipo=OS-5&msg=Como%20foi%20a%20visita%3F",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshRestartsRegistration() {
        Robolectric.buildService(MKInstanceIDListenerService.class).create().startCommand(0, 1);

        // Only the class of the next started service is checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MKRegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}
