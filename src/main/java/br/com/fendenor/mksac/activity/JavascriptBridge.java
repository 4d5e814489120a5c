/*
 * Connects the app's web pages to native Android features. An instance is registered on the web
 * view as the JavaScript object "jbA", and its @JavascriptInterface methods let page scripts store
 * credentials and server URLs, read notifications and the saved user, show dialogs, copy text,
 * open the QR scanner and start Facebook login. Native results go back to the page through
 * callJavaScript, which loads a javascript: URL that calls a named page function. Geofencing uses
 * a GoogleApiClient that the host must create with buildGoogleApiClient and connect with start
 * before initGeofences or removeGeofences can act, and an on/off flag for it is kept in
 * SharedPreferences. Facebook login results reach the SDK only when the host activity forwards its
 * activity results to onActivityResult.
 */
package br.com.fendenor.mksac.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.gcm.MKRegistrationIntentService;
import br.com.fendenor.mksac.geofences.GeofenceErrorMessages;
import br.com.fendenor.mksac.geofences.GeofenceTransitionsIntentService;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.HotSpotHelper;
import br.com.fendenor.mksac.helper.Preferences;
import br.com.fendenor.mksac.helper.WebrunConnector;
import br.com.fendenor.mksac.scanner.ScannerActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own GoogleApiClient connection listener and as the result callback for geofence
 * add and remove requests, so onConnected, onConnectionFailed and onResult all report on the
 * single client held in mGoogleApiClient.
 */
public class JavascriptBridge implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>
{
    /**
     * Request code for the scanner activity started by scan(); the scanned result comes back to
     * the activity's result handler with this code.
     */
    public static final int QR_CODE_REQUEST = 5009;

    private static final String TAG = "JavascriptBridge";
    private Activity activity;
    /**
     * Private preferences file that holds only the geofence on/off flag read by getGeofenceActive
     * and written by setGeofenceActive.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Created once by getGeofencePendingIntent and reused, so add and remove calls target the same
     * registration.
     */
    private PendingIntent mGeofencePendingIntent = null;
    /**
     * Zone code from the last call to the three-argument autoLogin; it stays null until that call
     * succeeds as far as getZoneCodClicked.
     */
    public String cod;


    public JavascriptBridge(Activity activity)
    {
        this.activity = activity;
        this.mSharedPreferences =  activity.getSharedPreferences("com.google.android.gms.location.Geofence.SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getGcmToken()
    {
        return MKRegistrationIntentService.getCurrentToken(activity);
    }

    @JavascriptInterface
    public void autoLogin(final String ID, final String login, final String senha)
    {
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());

        try
        {
            // A missing "dns_hotspot", "ssid" or "token_hotspot" key throws JSONException, which
            // is caught below, so no hotspot login is tried.
            JSONObject dadosAutoLoginZone = db.dadosAutoLoginZone(ID);
            db.isPromotionZone(ID);
            cod                           = db.getZoneCodClicked();
            String dns                    = dadosAutoLoginZone.getString("dns_hotspot");
            String ssid                   = dadosAutoLoginZone.getString("ssid");
            String token                  = dadosAutoLoginZone.getString("token_hotspot");

            HotSpotHelper hotSpotHelper   = new HotSpotHelper(activity.getApplicationContext(), token, login, senha);

            // The zone code in cod is passed here, while the one-argument autoLogin passes the
            // Wi-Fi id itself.
            hotSpotHelper.autoLogin(ssid, dns, cod);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void copy(final String linha)
    {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", linha);
        clipboard.setPrimaryClip(clip);

        mensagem("Linha digitável copiada");
    }

    public boolean getGeofenceActive()
    {
        // Returns false when the flag has never been written, for example on a first run.
        return mSharedPreferences.getBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", false);
    }

    private void setGeofenceActive(boolean isActive)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", isActive);
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // getGeofenceActive sees the new flag right away.
        editor.apply();
    }

    @JavascriptInterface
    public void initGeofences()
    {
        Log.d(TAG, "initGeofences");

        // The stored flag reflects only whether the add request was submitted; the outcome arrives
        // later in onResult, which only logs failures.
        boolean mGeofencesActive = addGeofencesButtonHandler(getWebView());
        setGeofenceActive(mGeofencesActive);
    }

    private WebView getWebView()
    {
        // Requires that the activity's content view already contains conteudo_wbv; otherwise
        // findViewById returns null.
        return activity.findViewById(R.id.conteudo_wbv);
    }

    @JavascriptInterface
    public void finishAPP()
    {
        activity.finish();
    }

    @JavascriptInterface
    public boolean getStatusGeofences()
    {
        Log.d(TAG, "getStatusGeofences: " + getGeofenceActive());
        return getGeofenceActive();
    }

    @JavascriptInterface
    public void removeGeofences()
    {
        Log.d(TAG, "removeGeofences");
        WebView webView = activity.findViewById(R.id.conteudo_wbv);
        removeGeofencesButtonHandler(webView);
        // The flag is cleared whether or not the removal request was submitted.
        setGeofenceActive(false);
    }

    @JavascriptInterface
    public String getAppVersion()
    {
        String version;
        PackageManager manager = activity.getPackageManager();

        try
        {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // Fallback value the page receives if the package lookup fails.
            version = "x.y.z";
        }

        return version;
    }

    @JavascriptInterface
    public String setTokenAcesso(String url, String token, String id_cliente)
    {
        Preferences p = Preferences.getInstance(activity);
        p.setServerUrl(url);
        p.setTokenAcesso(token);
        p.setIDCliente(id_cliente);
        // The URL, token and client id are saved together before the subscription and the geofence
        // load below run.
        p.save();

        MKRegistrationIntentService.subscribeProvedor(activity.getApplicationContext(), id_cliente);
        // Fills the geofence cache only if it is null or empty; the returned list is not used
        // here.
        this.getGeofenceList();

        return "OK";
    }

    @JavascriptInterface
    public void scan()
    {
        Intent scannerIntent = new Intent(activity.getApplicationContext(), ScannerActivity.class);
        // Uses startActivityForResult so the scanner's result comes back to the activity with
        // QR_CODE_REQUEST.
        activity.startActivityForResult(scannerIntent, QR_CODE_REQUEST);
    }

    @JavascriptInterface
    public void openOtherApp(String url)
    {
        // Any URI the system can resolve is accepted; the link opens in whichever app handles
        // ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(i);
    }

    @JavascriptInterface
    public String getURLSite()
    {
        // Reads a static field on MainActivity, so the value is shared by every bridge instance in
        // the process.
        return MainActivity.urlSite;
    }

    @JavascriptInterface
    public void setURLSite(String url)
    {
        MainActivity.urlSite = url;
    }

    @JavascriptInterface
    public String countNotifications()
    {
        DatabaseHelper bd = new DatabaseHelper(activity.getApplicationContext());
        return bd.countNotifications();
    }

    @JavascriptInterface
    public String getNotifications()
    {
        // The page receives an empty string when reading notifications throws JSONException.
        String json = "";
        DatabaseHelper bd = new DatabaseHelper(activity.getApplicationContext());

        try
        {
            json = bd.getNotifications();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    @JavascriptInterface
    public void definirUsuario(String login_usuario, String senha_usuario, String token_usuario, String telefone)
    {
        DatabaseHelper bd = new DatabaseHelper(activity.getApplicationContext());

        // Removing the old row first and always inserting with identifier 1 keeps at most one
        // stored user.
        bd.removeUsuario();

        int identificador = 1;

        bd.insertUsuario(identificador, login_usuario, senha_usuario, token_usuario, telefone);
    }

    @JavascriptInterface
    public String getUsuario()
    {
        DatabaseHelper bd = new DatabaseHelper(activity.getApplicationContext());
        String usuarioJson = "";

        try
        {
            usuarioJson = bd.getUsuario().toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // "FAIL" is returned instead of JSON so the page can tell a read error apart from a
            // user record.
            usuarioJson = "FAIL";
        }

        return usuarioJson;
    }

    @JavascriptInterface
    public void showAlert(String msg)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.app_name);
        alert.setMessage(msg);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialogo = alert.create();
        dialogo.show();
    }

    @JavascriptInterface
    public void showAlert(String msg, final String callback)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.app_name);
        alert.setMessage(msg);

        // Unlike the one-argument showAlert, this button runs the given page function after the
        // dialog closes.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The call is posted to the main looper, so it runs after the click handler
                // returns and on the thread WebView requires for loadUrl.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                Runnable runBack = new Runnable() {
                    @Override
                    public void run()
                    {
                        callJavaScript(callback);
                    }
                };
                uiHandler.post(runBack);
            }
        });

        AlertDialog dialogo = alert.create();
        dialogo.show();
    }

    @JavascriptInterface
    public void dialogConfirm(String msg, final String callback)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.app_name);
        alert.setMessage(msg);

        // Only the "SIM" button runs the callback; "CANCELAR" just closes the dialog and the page
        // is not notified.
        alert.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Handler uiHandler = new Handler(Looper.getMainLooper());
                Runnable runBack = new Runnable() {
                    @Override
                    public void run()
                    {
                        callJavaScript(callback);
                    }
                };
                uiHandler.post(runBack);
            }
        });

        alert.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialogo = alert.create();
        dialogo.show();
    }

    @JavascriptInterface
    public String setURLServer(String url)
    {
        Preferences p = Preferences.getInstance(activity);
        p.setServerUrl(url);
        p.save();

        return "OK";
    }

    @JavascriptInterface
    public String getURLServer()
    {
        Preferences p = Preferences.getInstance(activity);

        String url = p.getServerUrl();
        if (!url.endsWith("/"))
            url += "/";
        if (!url.endsWith("/mk/"))
            url += "mk/";

        return url;
    }

    /**
     * Calls a global page function by name with the given arguments. Strings are quoted and
     * escaped, and other values are written with their string form, so a null argument becomes the
     * bare word null. For method "cb" with ("a'b", 3) the URL is
     * javascript:try{cb('a\'b',3)}catch(error){console.error(error.message);}. With no arguments
     * it calls cb().
     */
    public void callJavaScript(String method, Object... params)
    {
        final WebView w = getWebView();

        StringBuilder buffer = new StringBuilder();
        buffer.append("javascript:try{").append(method).append("(");

        String separator = "";

        for (Object param : params)
        {
            // The separator is empty before the first argument and a comma after it, so no comma
            // leads the list.
            buffer.append(separator);
            separator = ",";


            if (param instanceof String)
            {
                // escape so the value cannot break out of the JS string literal
                String escaped = ((String) param).replace("\\", "\\\\").replace("'", "\\'");
                buffer.append("'").append(escaped).append("'");
                continue;
            }

            buffer.append(param);
        }

        // Wrapping the call in try/catch sends an exception thrown by the page function, or a
        // missing function, to the console instead of stopping the script.
        buffer.append(")}catch(error){console.error(error.message);}");
        String call = buffer.toString();
        Log.i(TAG, "callJavaScript: method=" + method);

        // WebView methods must run on the thread that created the view, so callers off that thread
        // post to the main looper first.
        w.loadUrl(call);
    }

    /**
     * Cached geofences; filled lazily by getGeofenceList.
     */
    private List<Geofence> mGeofenceList;

    public List<Geofence> getGeofenceList() {
        // An empty list counts as unloaded, so every call refills the cache until loading yields
        // at least one geofence.
        if (mGeofenceList == null || mGeofenceList.isEmpty()) {
            mGeofenceList = new ArrayList<Geofence>();
            populateGeofenceList(mGeofenceList);
        }
        return mGeofenceList;
    }

    private void populateGeofenceList(List<Geofence> geofences)
    {
        // Passes the list to WebrunConnector.obterZonaWIFI; whatever that call adds is what the
        // cache holds.
        WebrunConnector wc = new WebrunConnector(activity);

        wc.obterZonaWIFI(geofences);
    }

    private void removeGeofencesButtonHandler(View view) {
        // Requires buildGoogleApiClient to have run; when the client is not connected the user
        // sees a toast and nothing is removed.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(activity, activity.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Removes every geofence registered with this PendingIntent; onResult logs the
            // outcome.
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    getGeofencePendingIntent()
            ).setResultCallback(this);
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Created by buildGoogleApiClient; start, stop and both geofence handlers all use it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Registers this object for connection callbacks and adds only the location services API; it
     * does not connect, so start() must follow.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Begins an asynchronous connection; onConnected or onConnectionFailed reports the result.
     */
    public void start() {
        mGoogleApiClient.connect();
    }

    public void stop() {
        mGoogleApiClient.disconnect();
    }


    private void mensagem(String texto)
    {
        Toast.makeText(activity, texto, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
    }


    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Returns true once an add request is submitted, false when the client is not connected, the
     * list is empty or location permission is missing. The view parameter is not used.
     */
    public boolean addGeofencesButtonHandler(View view) {
        boolean mGeofencesAdded = false;
        if (!mGoogleApiClient.isConnected())
        {
            Toast.makeText(activity, activity.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return mGeofencesAdded;
        }

        try
        {
            GeofencingRequest geofencingRequest = getGeofencingRequest();
            // getGeofencingRequest returns null when there are no geofences, so nothing is sent in
            // that case.
            if (geofencingRequest != null)
            {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        geofencingRequest,
                        getGeofencePendingIntent()
                ).setResultCallback(this);

                mGeofencesAdded = true;
            }
        }
        catch (SecurityException securityException)
        {
            logSecurityException(securityException);
        }
        return mGeofencesAdded;
    }

    public void autoLogin(String idWifi)
    {
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());

        try
        {
            // Unlike the three-argument overload, login and password come from the stored user set
            // by definirUsuario, not from the page.
            JSONObject dadosAutoLoginZone = db.dadosAutoLoginZone(idWifi);
            String dns               = dadosAutoLoginZone.getString("dns_hotspot");
            String ssid              = dadosAutoLoginZone.getString("ssid");
            String token             = dadosAutoLoginZone.getString("token_hotspot");

            JSONObject usuario       = db.getUsuario();
            String login             = usuario.get("login_usuario").toString();
            // A stored user without these keys throws JSONException and the login is skipped.
            String senha             = usuario.get("senha_usuario").toString();

            HotSpotHelper hotSpotHelper   = new HotSpotHelper(activity.getApplicationContext(), token, login, senha);
            hotSpotHelper.autoLogin(ssid, dns, idWifi);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras instead of making a new one.
        mGeofencePendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }
    

    @Override
    public void onResult(Status status) {
        // Only failures are logged, as readable text from GeofenceErrorMessages; success needs no
        // action here.
        if (!status.isSuccess()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(activity, status.getStatusCode());
            Log.e(TAG, errorMessage);
        }
    }


    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest geofencingRequest = null;
        // The first getGeofenceList call may trigger loading; the second below returns the same
        // cached list.
        if(getGeofenceList().isEmpty())
        {
            Log.d(TAG, "Geofence list VAZIA");
        }
        else {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With INITIAL_TRIGGER_ENTER, a device already inside a fence gets an enter transition
            // as soon as the fences are added.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

            builder.addGeofences(getGeofenceList());

            geofencingRequest = builder.build();
        }

        return geofencingRequest;
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }


    /**
     * Created lazily by fbGetCallBack and needed by onActivityResult to finish a login.
     */
    private CallbackManager callbackManager;
    /**
     * Name of the page function that gets the login result; the value "facebookLinkSuccess"
     * instead triggers account linking and a restart.
     */
    private String fbCallbackFunction;

    @JavascriptInterface()
    public void fbStartLogin(final String javaScriptCallBack)
    {
        // The login callback must be registered before login starts, or the result would reach no
        // listener.
        fbGetCallBack();
        this.fbCallbackFunction = javaScriptCallBack;
        // Asks for profile and email read permissions; the email is later read from the Graph
        // response.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    private CallbackManager fbGetCallBack()
    {
        // The SDK is set up and the callback registered only once; later logins reuse the same
        // manager and listener.
        if (callbackManager == null) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext(), 1700);
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(final LoginResult loginResult)
                {
                    Log.i(TAG, "login success: " + loginResult.getAccessToken().getUserId());

                    if(Profile.getCurrentProfile() != null)
                    {
                        Log.i(TAG, "FOTO: " + Profile.getCurrentProfile().getProfilePictureUri(60, 80));
                        Log.i(TAG, "NAME: " + Profile.getCurrentProfile().getName());
                    }
                    else
                    {
                        Log.i(TAG, "PROFILE: **NULL**");
                    }

                    // The profile itself is fetched asynchronously; the page callback runs from
                    // that request's completion.
                    requestUserProfile(loginResult);

                }

                @Override
                public void onCancel()
                {
                    Log.w(TAG, "login cancel");
                    // On cancel or error the page function gets one empty string, the same failure
                    // signal used after a failed profile request.
                    callJavaScript(fbCallbackFunction, "");
                }

                @Override
                public void onError(FacebookException exception)
                {
                    Log.w(TAG, "login erro");
                    callJavaScript(fbCallbackFunction, "");
                }
            });
        }

        return callbackManager;
    }

    /**
     * Requests the user's fields from the Graph API and reports them either by linking the account
     * and restarting, or by calling the page function with id, email, token, name and picture URL.
     */
    protected void requestUserProfile(final LoginResult loginResult)
    {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        // A Graph error sends the page the empty-string failure signal.
                        if(response.getError() != null)
                        {
                            callJavaScript(fbCallbackFunction, "");
                        }
                        else
                        {
                            final String id = me.optString("id");
                            String name;
                            String profilePicture;
                            final String fbToken;

                            try
                            {
                                JSONObject jsonData = response.getJSONObject();

                                Profile cp = Profile.getCurrentProfile();

                                // A response without "email" throws JSONException here, which
                                // sends the failure signal to the page.
                                final String email = jsonData.get("email").toString();

                                fbToken = loginResult.getAccessToken().getToken();

                                // Without a cached Profile the name is built from first_name and
                                // last_name, and no picture URL is sent.
                                if(cp == null)
                                {
                                    name = jsonData.get("first_name") + " " + jsonData.get("last_name");
                                    profilePicture = null;
                                }
                                else
                                {
                                    name           = cp.getName();
                                    Uri pp         = cp != null ? cp.getProfilePictureUri(60, 80) : null;
                                    profilePicture = (pp == null ? null : pp.toString());
                                }

                                // For account linking the data is sent through WebrunConnector
                                // before the restart scheduled below.
                                if("facebookLinkSuccess".equals(fbCallbackFunction))
                                {
                                    WebrunConnector wc = new WebrunConnector(activity);

                                    wc.associaFace(name, fbToken, profilePicture, id, email);
                                }

                                final String fbName = name;
                                final String fbImgUrl = profilePicture;
                                // The page call and the restart are run on the UI thread, as
                                // loadUrl requires.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if("facebookLinkSuccess".equals(fbCallbackFunction))
                                        {
                                            // Restarts with a delay of 1 ms, so the relaunched app
                                            // picks up the linked account from a fresh start.
                                            restart(activity, 1);
                                        }
                                        else
                                        {
                                            callJavaScript(fbCallbackFunction, id, email, fbToken, fbName, fbImgUrl);
                                        }
                                        Log.i(TAG, "RE-start: " + email);
                                    }
                                });
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                callJavaScript(fbCallbackFunction, "");
                            }

                            // Both raw logs run after the try block, on success and on JSON
                            // failure.
                            Log.e("Result1", response.getRawResponse());
                            Log.e("Result", me.toString());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the /me response to these fields; email and names must be among them for the
        // parsing above.
        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Schedules the launcher activity to start again after delay milliseconds and then ends the
     * process. A delay of 0 is raised to 1, so the alarm is always set in the future.
     */
    public static void restart(Context context, int delay) {
        if (delay == 0) {
            delay = 1;
        }
        Log.e("", "restarting app");
        Intent restartIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP clears any activities above the launcher activity when it starts again.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(
                context, 0,
                restartIntent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the relaunch fires when the
        // alarm time is reached.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);
        // Ends the process at once with exit status 2; only the pending alarm brings the app back.
        System.exit(2);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its results here after fbStartLogin has created
        // callbackManager, or the login never completes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /** Only the app's own pages load in the web view; any other link opens in another app. */
    private boolean openOutsideTheApp(String url)
    {
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }
        openOtherApp(url);
        return true;
    }

    /**
     * Both branches enable JavaScript and storage and register this bridge as "jbA"; only the
     * KitKat-and-later branch also sets up cookies, debugging, titles, window closing and
     * geolocation.
     */
    public void configWeb()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            configWebNew();
        }
        else
        {
            configWebOld();
        }
    }

    @SuppressLint("NewApi")
    private void configWebNew()
    {
        final WebView webview = getWebView();

        final WebSettings settings = webview.getSettings();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Turns off remote debugging of web content for every web view in the app.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Multiple-window support lets pages call window.close, which onCloseWindow below turns
        // into finishing the activity.
        settings.setSupportMultipleWindows(true);
        final CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Page scripts reach the annotated methods as window.jbA, for example jbA.getAppVersion().
        webview.addJavascriptInterface(this, "jbA");

        webview.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOutsideTheApp(url);
            }
        });

        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress) {

            }

            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants the larger of used and estimated size plus 512 KiB: with 1,000,000 used
                // and 200,000 estimated the new quota is 1,524,288 bytes.
                quotaUpdater.updateQuota(Math.max(totalUsedQuota, estimatedSize) + 524288);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                Log.d(TAG, "setTitle: " + title);
                // The activity title follows the title of the page on screen.
                activity.setTitle(title);
            }

            @Override
            public void onCloseWindow (WebView window)
            {
                Log.d(TAG, "onCloseWindow");
                activity.finish();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
            // Grants location to every origin without prompting; the last argument false means the
            // grant is not remembered.
            callback.invoke(origin, true, false);
            }
        });
    }

    private void configWebOld()
    {
        WebView webView = getWebView();

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Sets the database directory under the app's private data folder; later API levels ignore
        // this setting.
        settings.setDatabasePath("/data/data/" + activity.getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.addJavascriptInterface(this, "jbA");

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants twice the estimated size: an estimate of 100,000 bytes gives a quota of
                // 200,000.
                quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return openOutsideTheApp(url);
            }
        });
    }
}
