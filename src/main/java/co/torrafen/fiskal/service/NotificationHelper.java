/*
 * Registers the app's notification channel under CHANNEL_ID on Android 8.0 and later. Older
 * versions have no channels, so init does nothing there.
 */
package co.torrafen.fiskal.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import co.torrafen.fiskal.R;

public class NotificationHelper {
	public static final String CHANNEL_ID = "fiskal";

	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
