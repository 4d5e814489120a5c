/*
 * Checks MainActivity's screens under Robolectric: which bundled HTML page each launch intent
 * opens, how links and the back key are handled, and small JavascriptBridge calls such as
 * clipboard copy, alerts, confirms, version, opening another app and finishing. Pages are compared
 * by the last URL loaded into the conteudo_wbv web view, where bridge callbacks also appear as
 * javascript: URLs.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String PAGES = "file:///android_asset/htmls/";

    @Before
    public void noServer() throws Exception {
        TestSupport.newProcess();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.conteudo_wbv);
    }

    @Test
    public void intentExtrasOpenTheirScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each row pairs launch extras with the expected page and query: a zone map opens
        // conectar.html with the zone ID, and a promotion passes its link URL-encoded (:// becomes
        // %3A%2F%2F) followed by the cod. A rating passes cd_integracao, cd_os and the message,
        // and no extras open index.html.
        Object[][] cases = {
                { new Intent().putExtra(MainActivity.NOTIFICACAO_KEY, 0), "notificacao.html" },
                { new Intent().putExtra(MainActivity.MAPA_ZONA, true).putExtra("ID", "20").putExtra("auto_login", "N"),
                        "conectar.html?id=20" },
                { new Intent().putExtra(MainActivity.PROMOCAO, true).putExtra("cod", "PROMO10")
                        .putExtra("linkPromocao", "http://loja.example/oferta"),
                        "promocao.html?link=http%3A%2F%2Floja.example%2Foferta&cod=PROMO10" },
                { new Intent().putExtra(MainActivity.AVALIAR, 0).putExtra("cd_os", "OS-5")
                        .putExtra("cd_integracao", "INT9").putExtra("mensagem", "Avalie"),
                        "avaliar.html?cd=INT9&tipo=OS-5&msg=Avalie" },
                { new Intent(), "index.html" } };
        for (Object[] screen : cases) {
            Intent intent = ((Intent) screen[0]).setClass(app, MainActivity.class);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertEquals(PAGES + screen[1], shadowOf(web(activity)).getLastLoadedUrl());
            // Opening the asset with the query cut off shows that the page file is packaged; a
            // missing file throws.
            activity.getAssets().open("htmls/" + ((String) screen[1]).replaceAll("\\?.*", "")).close();
        }
        // No intent here opens main.html, so its file is checked on its own.
        app.getAssets().open("htmls/main.html").close();
    }

    @Test
    public void outsideLinksLeaveTheWebViewForTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // The app's own asset pages stay in the web view (false), while an outside URL returns
        // true and is handed to a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), PAGES + "main.html"));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "http://outro.example/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://outro.example/", opened.getDataString());
    }

    /** Back on a page: pages visited go into the web view's history as the WebView records them. */
    private static MainActivity back(String... visited) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String page : visited) {
            // Entries are pushed in order, so the last argument is the current page.
            shadowOf(web(activity)).pushEntryToHistory(PAGES + page);
        }
        activity.onBackPressed();
        return activity;
    }

    @Test
    public void backKeyFollowsThePageRules() {
        // On the notification page with history behind it, the web view goes back once to index
        // and the activity stays open.
        MainActivity history = back("index.html", "notificacao.html");
        assertEquals(1, shadowOf(web(history)).getGoBackInvocations());
        assertEquals(PAGES + "index.html", web(history).getUrl());
        assertFalse(history.isFinishing());

        // lista.html does not go back but loads main.html instead.
        MainActivity list = back("index.html", "lista.html?length=1");
        assertEquals(PAGES + "main.html", shadowOf(web(list)).getLastLoadedUrl());
        assertEquals(0, shadowOf(web(list)).getGoBackInvocations());
        assertFalse(list.isFinishing());

        // On main.html or login.html, or with no history at all, back closes the activity.
        assertTrue(back("index.html", "main.html").isFinishing());
        assertTrue(back("index.html", "login.html").isFinishing());
        assertTrue(back().isFinishing());
    }

    @Test
    public void definirUsuarioReplacesTheUser() throws Exception {
        JavascriptBridge jbA = TestSupport.launch();

        // Two calls in a row leave one user holding the second call's four fields, so
        // definirUsuario replaces the user instead of adding one.
        jbA.definirUsuario("joao", "segredo123", "tk-1", "86999990000");
        jbA.definirUsuario("maria", "outra", "tk-2", "86988880000");

        JSONObject usuario = new JSONObject(jbA.getUsuario());
        assertEquals(4, usuario.length());
        assertEquals("maria", usuario.getString("login_usuario"));
        assertEquals("outra", usuario.getString("senha_usuario"));
        assertEquals("tk-2", usuario.getString("token_usuario"));
        assertEquals("86988880000", usuario.getString("telefone"));
    }

    @Test
    public void smallBridgeCalls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JavascriptBridge jbA = TestSupport.bridge(activity);

        // copy puts the text on the clipboard and confirms with a toast.
        jbA.copy("23790.12345 60000.000001");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("23790.12345 60000.000001", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Linha digitável copiada", ShadowToast.getTextOfLatestToast());

        jbA.showAlert("Olá");
        // A one-argument alert is titled with the app name.
        assertEquals(activity.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        jbA.showAlert("Pronto", "depoisDoAlerta");
        // The positive button of an alert given a callback name runs that callback in the page.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:try{depoisDoAlerta()}catch(error){console.error(error.message);}",
                shadowOf(web(activity)).getLastLoadedUrl());
        jbA.dialogConfirm("Confirma?", "confirmado");
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button of a confirm loads nothing, so the last URL is still the alert's
        // callback.
        assertTrue(shadowOf(web(activity)).getLastLoadedUrl().contains("depoisDoAlerta"));
        jbA.dialogConfirm("Confirma?", "confirmado");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:try{confirmado()}catch(error){console.error(error.message);}",
                shadowOf(web(activity)).getLastLoadedUrl());

        assertEquals("1.0", jbA.getAppVersion());
        // openOtherApp starts a VIEW intent with the URL as its data.
        jbA.openOtherApp("http://loja.example/oferta");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://loja.example/oferta", opened.getDataString());
        jbA.finishAPP();
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks a button of the newest dialog, then idles the main looper so the callbacks posted by
     * the click run before the assertions.
     */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
