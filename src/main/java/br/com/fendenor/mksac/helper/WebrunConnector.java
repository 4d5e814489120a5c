/*
 * Client for the server's ".rule" flows: each call builds base URL + flow name + ".rule", adds the
 * "sys" field, and posts the fields either as an ISO-8859-1 form through Apache HttpClient or as
 * multipart through HttpURLConnection. checkResult turns the reply text into success or failure.
 * The public operations run the network work in AsyncTasks: associaFace waits up to 5 s for its
 * answer, the others run without waiting, and obterZonaWIFI stores the zones it receives in
 * Constants.ZONE_CENTERS, the database and the caller's geofence list. The token is read from
 * Preferences when the object is built, then cleared on an HTTP 403 or on logOut and written back
 * to Preferences.
 */
package br.com.fendenor.mksac.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebrunConnector
{
    protected static final String TAG = "WebrunConnector";
    private static final String FLUXO_AUTENTICAR = "WSMobileAutenticarOS";
    private static final String FLUXO_MOBILE_ZONA_WIFI = "WSSacAnuncios";
    private static final String FLUXO_CONFIRMAR_RECEBIMENTO = "WSMobileGcmConfirma";
    private static final String FLUXO_ANUNCIO_DIVULGADO = "WSSacAnunciosDivulgado";

    private Context context;
    /**
     * A null or empty tokenAcesso means not logged in; it is sent as the "token" field of each
     * flow call that needs it.
     */
    private String baseUrl, tokenAcesso = null;

    public interface SyncProgressListener
    {
        void onSyncStart();

        void onSyncStop(Boolean resultado, String dados);

        void onUpdateTasks();
    }

    public interface UpdateViews
    {
        void onUpdateViews();
    }

    /**
     * Takes a snapshot of the stored URL and token, so later changes in Preferences are not seen
     * by this instance, except for token changes made through setTokenAcesso.
     */
    public WebrunConnector(Context context)
    {
        this.context = context;
        Preferences prefs = Preferences.getInstance(context);
        String webrunUrl = prefs.getServerUrl();
        String token = prefs.getTokenAcesso();

        baseUrl = webrunUrl;
        tokenAcesso = token;
    }

    /**
     * Sets no context, while hasValidUrl, callMeExecute and setTokenAcesso all read it through
     * Preferences.getInstance.
     */
    public WebrunConnector(String webrunUrl, String token)
    {
        baseUrl = webrunUrl;
        tokenAcesso = token;
    }

    /**
     * Based only on the in-memory token, which a 403 reply or logOut sets to null.
     */
    public boolean isLogged()
    {
        return !StringUtils.isEmpty(tokenAcesso);
    }

    private String callFlow(String flowName, Map<String, String> values)
    {
        return callFlow(flowName, values, null, null);
    }

    /**
     * Checks that a server is configured through Preferences, not through baseUrl, and returns a
     * JSON reply with status "error" when none is set, which checkResult reads as failure. A
     * missing upload file gives a null result.
     */
    private String callFlow(String flowName, Map<String, String> values, String fileFieldName, String filePath)
    {
        String result = null;

        if (!hasValidUrl())
        {
            result = "{\"status\": \"error\", \"mensagem\": \"Servidor não configurado.\" }";
        }
        else
        {
            String url = getBaseUrl() + flowName + ".rule";

            // Puts the value into the caller's map, so any "sys" value the caller set is
            // overwritten.
            values.put("sys", getSystemCode());

            if (fileFieldName != null)
            {
                File fArquivo = new File(filePath);

                try
                {
                    // multipartRequest closes this stream only when the upload gets through to
                    // reading the response.
                    FileInputStream fis = new FileInputStream(fArquivo);
                    result = multipartRequest(url, values, fis, fileFieldName);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                result = callUrl(url, values);
            }
        }

        return result;
    }

    /**
     * Blocks the calling thread until the background flow answers or 5 s pass; a timeout, an
     * interruption or a failure in the task all return false.
     */
    public boolean associaFace(final String nome_facebook,
                               final String token_facebook,
                               final String path_url_img,
                               final String id_face,
                               final String email)
    {
        boolean result = false;

        AsyncTask<String, Void, Boolean> atualizarTask = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                Boolean result = false;
                Map<String, String> values = new TreeMap<String, String>();

                values.put("token", tokenAcesso);
                values.put("nome_facebook", nome_facebook);
                values.put("token_facebook", token_facebook);
                values.put("path_url_img", path_url_img);
                values.put("id_face", id_face);
                values.put("email", email);

                String jsonStr = callFlow("WSSacAssociaFace", values);
                result = checkResult(jsonStr);

                return result;
            }
        };

        try
        {
            // get with a timeout does not cancel the task, so the request may still finish on the
            // server after false has been returned.
            return atualizarTask.execute("").get(5000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (TimeoutException e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Runs without waiting: the confirmation result is computed and then dropped, so the caller
     * never learns whether it failed.
     */
    public void confirmarRecebimento(final String cd_evento)
    {
        AsyncTask<String, Void, Boolean> atualizarTask = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                Boolean result = false;
                Map<String, String> values = new TreeMap<String, String>();

                values.put("token", tokenAcesso);
                values.put("cd_evento", cd_evento);

                String jsonStr = callFlow(FLUXO_CONFIRMAR_RECEBIMENTO, values);
                result = checkResult(jsonStr);
                return result;
            }
        };
        atualizarTask.execute("");
    }

    /**
     * Reports the zone event (cod, operacao) to the announcement-shown flow without waiting; the
     * outcome is not returned.
     */
    public void entrouZonaInformarMK(final String cod, final String operacao)
    {

        AsyncTask<String, Void, Boolean> atualizarTask = new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                Boolean result = false;
                Map<String, String> values = new TreeMap<String, String>();

                values.put("token", tokenAcesso);
                values.put("cod", cod);
                values.put("operacao", operacao);

                String jsonStr = callFlow(FLUXO_ANUNCIO_DIVULGADO, values);
                result = checkResult(jsonStr);

                return result;
            }
        };

        atualizarTask.execute("");
    }

    /**
     * Skips callFlow: it uses the separate call-me URL, its own "sys" value, sends no token and
     * makes no check that a server is configured. The result is shown as a toast from
     * onPostExecute, which runs on the UI thread.
     */
    public void callMeExecute(final Activity activity, final String phoneNumber)
    {
        AsyncTask<String, Void, Boolean> callmeWS = new AsyncTask<String, Void, Boolean>()
        {

            @Override
            protected Boolean doInBackground(String... params)
            {
                Boolean result = false;
                Map<String, String> values = new TreeMap<String, String>();

                values.put("dst", phoneNumber);
                values.put("sys", "UR0");
                values.put("ordem_solicitacao", "MKMOBILE");

                Preferences pref = Preferences.getInstance(context);
                // Adds the slash separator here itself, unlike getBaseUrl, which adds one only
                // when the URL lacks it.
                String url = pref.getCallMeServerUrl() + "/ura_inicia_ligacao_ligue_me_agora.rule";

                String jsonStr = callUrl(url, values);
                result = checkResult(jsonStr);
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (result)
                {
                    Toast.makeText(activity, "Solicitação enviada com sucesso.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(activity, "Falha ao tentar contactar a central.", Toast.LENGTH_LONG).show();
                }
            }
        };
        callmeWS.execute(tokenAcesso);
    }

    private String getBaseUrl()
    {
        return (baseUrl.endsWith("/")) ? baseUrl : baseUrl + "/";
    }

    private boolean hasValidUrl()
    {
        return !Preferences.isEmpty(context);
    }

    private String getSystemCode()
    {
        return "MK0";
    }

    /**
     * synchronized, so requests from several AsyncTasks on the same connector go out one at a
     * time. Any exception while building or sending the request gives null.
     */
    private synchronized String callUrl(String url, Map<String, String> values)
    {
        String result = null;
        HttpPost method;

        try
        {
            method = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            // The TreeMaps built by callers make the fields go out in sorted key order.
            for (String keyName : values.keySet())
            {
                nameValuePairs.add(new BasicNameValuePair(keyName, values.get(keyName)));
            }

            // The form body is encoded as ISO-8859-1, so the server must decode it with that
            // charset.
            method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-1"));
            result = executeMethod(method);
        }
        catch (UnsupportedEncodingException e)
        {
            result = null;
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            result = null;
            e.printStackTrace();
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Maps the reply: 200 gives the body text; 403 clears the token and gives null; any other
     * status gives "ERRO: <code>", which checkResult reads as failure; protocol, IO or parse
     * errors give null. A new client is made for each call and shut down in finally.
     */
    private String executeMethod(HttpPost method)
    {
        StatusLine statusLine;
        HttpResponse response = null;
        String result = null;

        HttpClient client = new DefaultHttpClient();

        try
        {
            response = client.execute(method);
            statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200)
            {
                result = EntityUtils.toString(response.getEntity());
            }
            else if (statusLine.getStatusCode() == 403)
            {
                // Treats 403 as an expired session: the token is cleared in memory and in
                // Preferences, so isLogged turns false.
                setTokenAcesso(null);
            }
            else
            {
                // Closes the unread body before the error string is built.
                response.getEntity().getContent().close();
                Log.e("MK: SERVER ERROR", "StatusCode: " + statusLine.getStatusCode());
                result = "ERRO: " + statusLine.getStatusCode();
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Fetches zones in the background, then rebuilds the zone state in onPostExecute on the UI
     * thread. ZONE_CENTERS and every stored zone are cleared before the new ones are inserted, but
     * mGeofenceList is only added to, never cleared. A JSONException part-way leaves the centers
     * and database partly filled and adds no geofences.
     */
    public void obterZonaWIFI(final List<Geofence> mGeofenceList)
    {
        // Obtenha dados atualizados em segundo plano
        AsyncTask<String, Void, String> zonasTask = new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                return obterListaDeSinalWIFISync();
            }

            @Override
            protected void onPostExecute(String result)
            {
                try
                {
                    if (result == null)
                    {
                        return;
                    }

                    // verifica se retornou uma lista de redes wifi
                    boolean success = checkResult(result);
                    if (!success)
                    {
                        return;
                    }

                    // checkResult also accepts an object with status "sucesso"; such a reply fails
                    // here as a JSONException and is reported silently through ACRA.
                    JSONArray zonasWIFI = new JSONArray(result);
                    Constants.ZONE_CENTERS.clear();
                    DatabaseHelper db = new DatabaseHelper(context);
                    db.removeAllZone();
                    for (int i = 0; i < zonasWIFI.length(); i++)
                    {
                        JSONObject zona = new JSONObject(zonasWIFI.get(i).toString());

                        Constants.ZONE_CENTERS.put(
                                zona.getString("ID"),
                                new LatLng(zona.getDouble("latitude"), zona.getDouble("longitude")));

                        // Zones with link_anuncio are stored as announcement zones with empty
                        // Wi-Fi fields; the rest are stored as hotspot zones with empty
                        // announcement fields.
                        if (zona.has("link_anuncio"))
                        {
                            db.insertZone(
                                    zona.getString("ID"),
                                    zona.getString("link_anuncio"),
                                    zona.getString("msg_anuncio"),
                                    "",
                                    "",
                                    zona.getString("cod"),
                                    "",
                                    "",
                                    "");
                        }
                        else
                        {
                            db.insertZone(
                                    zona.getString("ID"),
                                    "",
                                    "",
                                    zona.getString("auto_login"),
                                    zona.getString("ssid"),
                                    zona.getString("cod"),
                                    zona.getString("token_hotspot"),
                                    zona.getString("dns_hotspot"),
                                    zona.getString("site_inicial"));
                        }
                    }

                    // Geofences come from the map, not from the JSON, so zones with the same ID
                    // give one geofence (the last coordinates win), while the database still gets
                    // a row for each. Each geofence is a circle of GEOFENCE_RADIUS_IN_METERS that
                    // never expires and fires on enter and exit.
                    for (Map.Entry<String, LatLng> entry : Constants.ZONE_CENTERS.entrySet())
                    {
                        mGeofenceList.add(new Geofence.Builder().setRequestId(entry.getKey()).setCircularRegion(
                                entry.getValue().latitude,
                                entry.getValue().longitude,
                                Constants.GEOFENCE_RADIUS_IN_METERS).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
                    }

                    Log.d(TAG, "ZONAS DE WIFI Carregadas: " + zonasWIFI.length());
                }
                catch (JSONException e)
                {
                    ACRA.getErrorReporter().handleSilentException(e);
                    e.printStackTrace();
                }

                super.onPostExecute(result);
            }
        };
        zonasTask.execute("");
    }

    /**
     * Synchronous network call, so on Android it must run off the main thread. It returns the raw
     * reply, an "ERRO:" string, an error JSON, or null.
     */
    public String obterListaDeSinalWIFISync()
    {
        String result = null;

        Map<String, String> values = new TreeMap<String, String>();
        values.put("token", tokenAcesso);

        try
        {
            result = callFlow(FLUXO_MOBILE_ZONA_WIFI, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
            result = null;
        }

        return result;
    }

    /**
     * Rules: null or an "ERRO:" prefix gives false; text starting with "[" gives true when it
     * parses as a JSON array, so "[]" is true; any other text must be an object whose "status"
     * equals "sucesso" ignoring case. Examples: {"status":"error"} gives false, and "error" or an
     * object without status throws JSONException and gives false.
     */
    private boolean checkResult(String result)
    {
        boolean success = false;

        if (result != null && !result.startsWith("ERRO:"))
        {
            if (result.startsWith("["))
            {
                try
                {
                    JSONArray jReply = new JSONArray(result);

                    if (jReply.length() >= 0)
                    {
                        success = true;
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                try
                {
                    JSONObject jReply = new JSONObject(result);

                    String status = jReply.getString("status");

                    if (status != null)
                    {
                        success = status.equalsIgnoreCase("sucesso");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Sends one file part named imageFieldName with the file name imageFieldName + ".jpg" and type
     * image/jpeg, then one text/plain part for each form field, then the closing boundary. Any
     * exception, including an error status (HttpURLConnection throws when the body is read), gives
     * "error".
     */
    private String multipartRequest(String urlTo, Map<String, String> postData, InputStream imageStream,
                                    String imageFieldName)
    {
        String twoHyphens = "--";
        // Using the current time keeps the boundary different between calls, e.g.
        // "----FormBoundary1700000000000*****".
        String boundary = "----FormBoundary" + Long.toString(System.currentTimeMillis()) + "*****";
        String lineEnd = "\r\n";

        String result = "";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1 * 1024 * 1024;

        try
        {
            URL url = new URL(urlTo);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""
                    + imageFieldName
                    + "\"; filename=\""
                    + imageFieldName
                    + ".jpg"
                    + "\""
                    + lineEnd);
            outputStream.writeBytes("Content-Type: " + "image/jpeg" + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

            outputStream.writeBytes(lineEnd);

            // Sizes each chunk from available(), capped at 1 MiB, and stops when a read returns 0
            // or -1.
            bytesAvailable = imageStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = imageStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = imageStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = imageStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);

            for (String pName : postData.keySet()) // form inputs
            {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + pName + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(postData.get(pName));
                outputStream.writeBytes(lineEnd);
            }

            // The closing delimiter is the boundary with "--" before and after it, which ends the
            // multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the input stream sends the request and waits for the server's reply.
            InputStream in = connection.getInputStream();
            result = StringUtils.convertStreamToString(in);

            // close inputsstream

            imageStream.close();
            in.close();

            outputStream.flush();
            outputStream.close();
        }
        catch (Exception e)
        {
            Log.e("MultipartRequest", "Multipart Form Upload Error", e);
            e.printStackTrace();
            result = "error";
        }

        return result;
    }

    /**
     * Logging out only drops the token, in memory and in Preferences; the server is not told.
     */
    public void logOut()
    {
        setTokenAcesso(null);
    }

    /**
     * Writes through to Preferences and commits at once, so the cleared or new token is kept
     * across sessions; it needs the Context given to the constructor.
     */
    private void setTokenAcesso(String value)
    {
        tokenAcesso = value;
        Preferences prefs = Preferences.getInstance(context);
        prefs.setTokenAcesso(tokenAcesso);
        prefs.save();
    }
}
