/*
 * Receives Firebase push messages and turns each one that has a title and a URL into a
 * notification; tapping it opens the app with the message's ID, TYPE and URL as extras. A new
 * token is passed to PushUtil for registration, and the two static helpers post a device's
 * registration or unregistration to the backend through RestClient, reporting success as a
 * boolean. The notification's target depends on shared state: if HellwachApplication has no
 * configuration loaded yet, the tap goes through LoadingActivity, which fetches one and forwards
 * the extras.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import projekte.hellwachmedien.de.hellwachappwrapper.util.PushUtil;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.RestClient;

public class GCMIntentService extends FirebaseMessagingService {


	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.d("NEW_TOKEN",token);
		// Each refreshed token is handed to PushUtil; nothing here checks whether that send
		// succeeds.
		PushUtil.sendRegistrationIdToBackend(getApplicationContext(),token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d("HW-MESSAGE","Message Received: "+message);
		Map<String, String> map = message.getData();
		String id = map.get("id");
		String title = map.get("title");
		String type = map.get("type");
		String url = map.get("URL");

		// Messages missing a title or URL are dropped after logging; id and type may still be null
		// and are passed on as they are.
		if(title!=null && url !=null)
			onMessage(getApplicationContext(),id,title,type,url);

	}

	protected void onMessage(Context context, String id, String title,String type,String url) {

		try {
			// Decodes a URL-encoded title, e.g. "Neue%20Nachricht" or "Neue+Nachricht" becomes
			// "Neue Nachricht"; a malformed escape throws IllegalArgumentException and the raw
			// title is kept.
			title = URLDecoder.decode(title, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Log.e("MYTAG", "", e);
		}

		createNotification(context, id, title, type, url);

	}



	public void createNotification(Context context, String id, String title, String type, String url) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);



		// Notification channels exist only from Android O; the channel is registered before every
		// notification, and the builder below must use the same id or the notification is not
		// shown on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager!=null){

                String channelId = "push_channel_01";
                String channelName = "Pushbenachrichtigungen";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription("Push Benachrichtigungen");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);

            }
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"push_channel_01");

		Intent notificationIntent = null;

		ConfigurationDto config = ((HellwachApplication)getApplication()).getMainConfiguration();

		// A null configuration sends the tap to LoadingActivity, which loads one first and copies
		// ID, TYPE and URL onto its own intent for MainActivity.
		if(config==null) {
			notificationIntent = new Intent(context, LoadingActivity.class);
		}else {
			notificationIntent = new Intent(context, MainActivity.class);
		}
		notificationIntent.putExtra("ID", id);
		notificationIntent.putExtra("TYPE", type);
		notificationIntent.putExtra("URL", url);
		Log.d("MYLOG","TYPE:" + type);
		Log.d("MYPUSH","URL:" + url);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Random id from 0 to 9999; two messages that draw the same id replace each other's
		// notification and PendingIntent.
		int notificationID = (int) (Math.random() * 10000);

		// The notification's id is the request code, so each notification keeps its own
		// PendingIntent; FLAG_CANCEL_CURRENT replaces only one with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher_icon)
				.setWhen(System.currentTimeMillis())

				.setAutoCancel(true).setContentTitle(title);

		Notification notification = builder.build();

		if(notificationManager!=null)
			notificationManager.notify(notificationID, notification);

	}


	/**
	 * Posts deviceid, registrationid and schule as parameters; returns true only for HTTP 200, and
	 * logs and returns false for any other code or any exception.
	 */
	public static boolean sendRegistrationIdToServer(String deviceId, String regId,String schulID) {
		try {
			Log.d("MYPUSH","startRegistrating send to Server");
			Log.d("MYLOG", "Sending registration ID to my application server");

			// Post registration Id to the server
			RestClient client = RestClient.sendRegistrationIdToServer();

			client.AddParam("deviceid",deviceId);
			client.AddParam("registrationid", regId);
			client.AddParam("schule",schulID);
			Log.d("MYLOG", "DEVICE ID:" + deviceId);
			Log.d("MYLOG", "REG ID:" + regId);
			Log.d("MYLOG", "SCHULE ID:" + schulID);

			client.execute();
			Log.d("MYTAG","getResponse"+client.getResponse());
			if (client.getResponseCode() != 200) {
				Log.e("HttpResponse", client.getErrorMessage());
				return false;
			}

			return true;
		} catch (Exception e) {
			Log.e("MYLOG", "ERROR REGISTER", e);
			return false;
		}
	}

	/**
	 * Same flow without a registration id; schule is sent as a string, so a null schulID is sent
	 * as "null".
	 */
	public static boolean sendUnRegistrationIdToServer(String deviceId, Integer schulID) {
		try {
			Log.d("MYLOG", "Sending registration ID to my application server");

			// Post unregistration to the server
			RestClient client = RestClient.sendUnRegistrationIdToServer();

			client.AddParam("deviceid",
					deviceId);
			client.AddParam("schule",
					"" + schulID);
			Log.d("MYLOG", "DEVICE ID:"+ deviceId);
			Log.d("MYLOG", "SCHULE ID:" + schulID);
			client.execute();
			if (client.getResponseCode() != 200) {
				Log.e("HttpResponse", client.getErrorMessage());
				return false;
			}

			return true;
		} catch (Exception e) {
			Log.e("MYLOG", "ERROR UNREGISTER", e);
			return false;
		}
	}
}
