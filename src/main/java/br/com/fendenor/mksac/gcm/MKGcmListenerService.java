/*
 * For each push message the text is stored first. Then "tipo" picks which notification, if any, is
 * shown, and a receipt confirmation is sent to the server last. Tapping a notification opens
 * MainActivity with extras that its loadUrl uses to pick the page: NOTIFICACAO_KEY, or AVALIAR
 * together with cd_os, cd_integracao and mensagem. One static counter supplies both the
 * pending-intent request codes and the notification IDs.
 */
package br.com.fendenor.mksac.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.WebrunConnector;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM messages, stores them in the local database, shows a notification
 * depending on the message type and confirms the reception of the event.
 */
public class MKGcmListenerService extends GcmListenerService {

	/**
	 * Lives as long as the process and starts again from 0 with it. Each notification uses two
	 * values, so the first gets request code 1 and notification ID 2, and the next gets 3 and 4.
	 */
	private static int lastNotificationId = 0;
	private static final String TYPE_TAREFA_NOVA = "tn";
	private static final String TYPE_ANUNCIO_GERAL = "aa";
	private static final String TYPE_TAREFA_ALTERADA = "ta";
	private static final String TYPE_NOTIFICACAO_PARADA = "np";

	@Override
	public void onMessageReceived(String from, Bundle data) {
				
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		
		String mensagem = data.getString("mensagem"); //mensagem
		
		// Storing comes before the type check, so every message is saved, including "np" messages
		// and unknown types that show nothing.
		db.insertNotification(mensagem);
		
		String messageType = data.getString("tipo"); //tipo
		String cd_evento = data.getString("cd_evento"); //cd_evento
				

		// Types other than the four constants show no notification but still reach the
		// confirmation below.
		if(TYPE_TAREFA_NOVA.equals(messageType)) {
			
			exibirTarefa(data);
			
		} else if(TYPE_NOTIFICACAO_PARADA.equals(messageType)) {

			//Não exibir nada!

		} else if(TYPE_ANUNCIO_GERAL.equals(messageType)) {

			// General announcements show the general notification when "tipo_msg" is empty,
			// otherwise the rating notification.
			if(StringUtils.isEmpty(data.getString("tipo_msg"))) {
				exibirNotificacao(data, R.drawable.ic_mk_net_maps, "msg_id", cd_evento);
			} else {
				exibirAvaliacao(data, R.drawable.ic_mk_net_maps, "msg_id", cd_evento);
			}

		} else if(TYPE_TAREFA_ALTERADA.equals(messageType)) {

			exibirTarefa(data);
			
		}
		
		// Runs for every type, "np" included, whenever cd_evento is non-empty.
		if(!StringUtils.isEmpty(cd_evento)){					
			WebrunConnector webRun = new WebrunConnector(this);
			webRun.confirmarRecebimento(cd_evento);
			
		}
		
	}
	
	/**
	 * Task messages pass cd_os as the extra; when it is absent the null value makes
	 * exibirNotificacao leave the extra out.
	 */
	private void exibirTarefa(Bundle data) {

		//cd_os
		exibirNotificacao(data, R.drawable.ic_schedule, "cd_os", data.containsKey("cd_os") ? data.getString("cd_os") : null);
	}

	private void exibirNotificacao(Bundle data, int icone, String extraKey, String extraValue) {
		
		String titulo = data.getString("titulo"); //titulo
		
		// A message without a title shows nothing.
		if(!StringUtils.isEmpty(titulo)) {
			
			String mensagem = data.getString("mensagem"); //mensagem
		
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MainActivity.NOTIFICACAO_KEY, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(!StringUtils.isEmpty(extraKey) && !StringUtils.isEmpty(extraValue)) {
				intent.putExtra(extraKey, extraValue);	
			}
			// A new request code on each call keeps every PendingIntent distinct, so one
			// notification's extras never replace another's, and FLAG_ONE_SHOT lets each fire
			// once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, getNextId() /* Request code */, intent,
					PendingIntent.FLAG_ONE_SHOT);
			
			int tipoSom = -1;
			// "som" is parsed as a RingtoneManager type. When it is absent or negative the sound
			// stays null, and a non-numeric value throws NumberFormatException.
			if(data.containsKey("som")) {
				tipoSom = Integer.valueOf(data.getString("som")); //som
			}
			
			Uri defaultSoundUri = null;
			if(tipoSom >= 0) {
				defaultSoundUri = RingtoneManager.getDefaultUri(tipoSom);
			}
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(icone)
					.setContentTitle(titulo)
					.setContentText(mensagem)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			notificationManager.notify(getNextId() /* ID of notification */, notificationBuilder.build());
		}
		
	}
	
	/**
	 * Unlike exibirNotificacao, this shows the notification whatever the title. Its extras lead
	 * MainActivity to avaliar.html.
	 */
	private void exibirAvaliacao (Bundle data, int icone, String extraKey, String extraValue) {
		
		String titulo = data.getString("titulo"); //titulo
		{
			
			String mensagem = data.getString("mensagem"); //mensagem
		
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MainActivity.AVALIAR, 0);
			intent.putExtra("cd_os", data.getString("cd_os"));
			intent.putExtra("cd_integracao", data.getString("cd_integracao"));
			intent.putExtra("mensagem", mensagem);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(!StringUtils.isEmpty(extraKey) && !StringUtils.isEmpty(extraValue)) {
				intent.putExtra(extraKey, extraValue);	
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(this, getNextId() /* Request code */, intent,
					PendingIntent.FLAG_ONE_SHOT);
			
			int tipoSom = -1;
			if(data.containsKey("som")) {
				tipoSom = Integer.valueOf(data.getString("som")); //som
			}
			
			Uri defaultSoundUri = null;
			if(tipoSom >= 0) {
				defaultSoundUri = RingtoneManager.getDefaultUri(tipoSom);
			}
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(icone)
					.setContentTitle(titulo)
					.setContentText(mensagem)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			notificationManager.notify(getNextId() /* ID of notification */, notificationBuilder.build());
		}
		
	}
	
	private static int getNextId() {
		// Pre-increment, so the first value returned is 1.
		return ++lastNotificationId;
	}

}
