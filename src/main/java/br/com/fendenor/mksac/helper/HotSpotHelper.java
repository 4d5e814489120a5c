/*
 * Adds an open (no key) Wi-Fi network for the given SSID and asks the system to switch to it. It
 * then, on a background thread, posts the login, password and token given to the constructor, plus
 * the zone's cod, as a URL-encoded form to the hotspot's /login page, and logs the reply.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import br.com.fendenor.mksac.utils.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Joins a zone's Wi-Fi network and logs the user in to the zone's hotspot.
 */
public class HotSpotHelper {

	private static final String TAG = "HotSpotHelper";

	private Context context;
	private String token;
	private String login;
	private String senha;

	public HotSpotHelper(Context context, String token, String login, String senha) {
		this.context = context;
		this.token = token;
		this.login = login;
		this.senha = senha;
	}

	public void autoLogin(String ssid, final String dns, final String cod) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a plain SSID wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		int netId = wifiManager.addNetwork(config);
		// With true, the other configured networks are disabled so the phone connects to this one.
		wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();

		// The HTTP request runs on a new thread because Android rejects network I/O on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "Hotspot: " + loginHotspot(dns, cod));
				} catch (Exception e) {
					Log.e(TAG, "Falha no login do hotspot " + dns, e);
				}
			}
		}).start();
	}

	private String loginHotspot(String dns, String cod) throws Exception {
		String form = "login=" + URLEncoder.encode(login, "ISO-8859-1")
				+ "&senha=" + URLEncoder.encode(senha, "ISO-8859-1")
				+ "&token=" + URLEncoder.encode(token, "ISO-8859-1")
				+ "&cod=" + URLEncoder.encode(StringUtils.isEmpty(cod) ? "" : cod, "ISO-8859-1");

		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + dns + "/login").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("ISO-8859-1"));
		out.close();

		int status = connection.getResponseCode();
		// From 400 up the body comes on the error stream, which may be null and then gives an
		// empty answer; the result is the status, a space and the body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String answer = in == null ? "" : StringUtils.convertStreamToString(in);
		connection.disconnect();
		return status + " " + answer;
	}
}
