/*
 * Handles geofence events on this IntentService's worker thread. On an error it logs the status
 * text, and it ignores every transition other than enter. For each triggering zone it reads the
 * zone's stored row, posts a notification and reports the entry to the MK server. A zone with a
 * non-empty ad link gets a promotion notification that opens MainActivity with the link and ad
 * message; any other zone gets a Wi-Fi notification carrying its ID, start site and auto-login
 * flag. Each zone has its own try, so one unreadable zone does not stop the rest.
 */
package br.com.fendenor.mksac.geofences;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.WebrunConnector;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through the bridge's PendingIntent when the phone enters a zone: shows the zone's
 * notification (promotion or Wi-Fi) and tells the MK server that the zone was entered.
 */
public class GeofenceTransitionsIntentService extends IntentService {

	protected static final String TAG = "GeofenceTransitionsIS";
	private static final String OPERACAO_ENTRADA = "entrada";

	/**
	 * The name passed to IntentService also names its worker thread.
	 */
	public GeofenceTransitionsIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		if (geofencingEvent.hasError()) {
			Log.e(TAG, GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode()));
			return;
		}

		if (geofencingEvent.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
			return;
		}

		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
			String id = geofence.getRequestId();
			try {
				// An unknown ID yields an empty object, and a NULL column is absent from it, so
				// getString throws JSONException and that zone is only logged.
				JSONObject zona = db.dadosAutoLoginZone(id);
				String cod = zona.getString("cod");
				boolean promocao = !StringUtils.isEmpty(zona.getString("link_anuncio"));

				Intent notificationIntent = new Intent(this, MainActivity.class);
				// CLEAR_TOP removes activities stacked above an existing MainActivity in the task.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.putExtra("cod", cod);
				String texto;
				if (promocao) {
					notificationIntent.putExtra(MainActivity.PROMOCAO, true);
					notificationIntent.putExtra("linkPromocao", zona.getString("link_anuncio"));
					texto = zona.getString("msg_anuncio");
				} else {
					notificationIntent.putExtra(MainActivity.MAPA_ZONA, true);
					notificationIntent.putExtra("ID", id);
					notificationIntent.putExtra("site_inicial", zona.getString("site_inicial"));
					notificationIntent.putExtra("auto_login", zona.getString("auto_login"));
					texto = "Rede Wi-Fi " + zona.getString("ssid") + " disponível. Toque para conectar.";
				}
				// The ID's hash is the notification ID, so entering the same zone again replaces
				// that zone's notification rather than adding another.
				sendNotification(id.hashCode(), texto, notificationIntent);

				new WebrunConnector(this).entrouZonaInformarMK(cod, OPERACAO_ENTRADA);
			} catch (JSONException e) {
				Log.e(TAG, "Zona desconhecida: " + id, e);
			}
		}
	}

	private void sendNotification(int notificationId, String texto, Intent notificationIntent) {
		// The notification ID is also the request code, so each zone keeps its own PendingIntent;
		// extras alone do not make PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes the
		// extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_mk_net_maps)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(texto)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}
}
