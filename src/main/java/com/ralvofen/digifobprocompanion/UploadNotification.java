/*
 * Drives the upload notifications for DigiCentralService: show() posts an in-progress notice
 * before each card file, and progress() redraws it with a percentage. A run ends either with
 * showComplete(), which swaps that notice for a separate completion notice with sound, or with
 * cancel() on failure. Both notices reuse the title and content intent built in the constructor.
 */
package com.ralvofen.digifobprocompanion;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Module Name	: UploadNotification.java
 * <p>
 * Description	: Shows the notifications for uploads to digiCentral
 */
public class UploadNotification {
	private static final String TAG = "UploadNotification";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = false;

	private Context context;
	private String text;
	private String title;
	private NotificationCompat.Builder builderProgress;
	private PendingIntent intent;
	/**
	 * Default notification sound, played only by the completion notice.
	 */
	private Uri sound;
	
	public UploadNotification(Context context) {
		this.context = context;
		this.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Tapping either notification opens MainActivity.
		this.intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		this.title = context.getString(R.string.notify_send_digiCentral);
		// The builder is kept so later calls only change text or progress; its text is null until
		// show() sets it, and setOnlyAlertOnce keeps repeat posts silent.
		this.builderProgress = new NotificationCompat.Builder(context, "DIGICENTRAL PROGRESS") // we add a channelId to connect it to our channel
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true);
	}
	
	public void show() {
		this.text = context.getString(R.string.notify_send_digiCentral_progress);
		builderProgress.setContentText(text);

		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(MainActivity.NOTIFY_UPLOAD, builderProgress.build());
	}
	
	public void progress(int progress) {
		// progress is a percentage of a fixed maximum of 100, drawn as a determinate bar.
		builderProgress.setProgress(100, progress, false);
		
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(MainActivity.NOTIFY_UPLOAD, builderProgress.build());		
	}

	public void cancel() {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.NOTIFY_UPLOAD);
	}

	public void showComplete() {
		this.text = context.getString(R.string.notify_send_digiCentral_complete);

		// Send complete notification
		NotificationCompat.Builder builderComplete = new NotificationCompat.Builder(context, "DIGICENTRAL") // we add a channelId to connect it to our channel
				.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.setProgress(0,0,false)
				.setSound(sound);

		// Clear progress and create completed notification
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notice is removed first because the completion notice uses a different id,
		// NOTIFY_SEND_DIGICENTRAL, and would otherwise sit beside it.
		notificationManager.cancel(MainActivity.NOTIFY_UPLOAD);
		notificationManager.notify(MainActivity.NOTIFY_SEND_DIGICENTRAL, builderComplete.build());	
	}
}
