/*
 * Keeps the app's server URLs, access token and client id in the default SharedPreferences so they
 * survive between sessions, through one shared instance that is created on first use. Setters only
 * stage values in a single editor, and nothing is written until save() commits them. Each getter
 * returns the stored value or a fallback: the server URL falls back to the webrun_url resource (or
 * to DEFAULT_SERVER_URL when that is blank), the call-me URL to DEFAULT_SERVER_URL, and the token
 * and client id to null. isEmpty uses the shared instance to decide whether a real server has been
 * configured.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.fendenor.mksac.g6internet.R;

/**
 * User preferences
 * Classe responsavel pela persistencia entre sessoes
 * recupera e salva informacoes de configuracao padrao
 *
 */
public class Preferences {

    private static final String DEFAULT_SERVER_URL = "http://ip do servidor:porta/mk/";
    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String KEY_ID_CLIENTE = "ID_CLIENTE";
    public static final String KEY_SERVER_URL = "SERVER_URL";

    public static final String KEY_CALLME_SERVER_URL = "CALLME_SERVER_URL";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Shared instance, built by the first getInstance call with the Context given then; later
     * calls return it and ignore their Context.
     */
    private static Preferences _preferences;

    private String webrunUrl;

    /**
     * Resolves the fallback server URL once, so a change to the webrun_url resource is seen only
     * by a new instance.
     */
    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // busca url do webrun no arquivo de configuracao e caso seja null
        // usara o DEFAULT_SERVER_URL
        String webrunUrlConfig = context.getString(R.string.webrun_url);
        if (null != webrunUrlConfig && !"".equals(webrunUrlConfig)) {
            webrunUrl = webrunUrlConfig;
        } else {
            webrunUrl = DEFAULT_SERVER_URL;
        }
    }

    private static void setupPreferences(Context context) {
        _preferences = new Preferences(context);
    }

    public static Preferences getInstance(Context context) {
        if (_preferences == null) {
            setupPreferences(context);
        }
        return _preferences;
    }

    /**
     * All puts staged by the setters stay pending in this one editor until this synchronous commit
     * writes them together.
     */
    public void save() {
        editor.commit();
    }

    public void setServerUrl(String url) {
        editor.putString(KEY_SERVER_URL, url);
    }

    public void setCallMeServerUrl(String url) {
        editor.putString(KEY_CALLME_SERVER_URL, url);
    }

    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, webrunUrl);
    }

    public String getCallMeServerUrl() {
        return prefs.getString(KEY_CALLME_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public String getTokenAcesso() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setTokenAcesso(String value) {
        editor.putString(KEY_ACCESS_TOKEN, value);
    }

    /**
     * True when no usable server URL exists: nothing stored and an empty resource make
     * getServerUrl return DEFAULT_SERVER_URL, which counts as unconfigured, as does a stored empty
     * string.
     */
    public static boolean isEmpty(Context context) {
        Preferences pref = Preferences.getInstance(context);
        String sURL = pref.getServerUrl();
        return (sURL == null || sURL.equals("") || sURL.equals(DEFAULT_SERVER_URL));
    }

    public void setIDCliente(String id_cliente) {
        editor.putString(KEY_ID_CLIENTE, id_cliente);
    }

    public String getIDCliente() {
        return prefs.getString(KEY_ID_CLIENTE, null);
    }
}
