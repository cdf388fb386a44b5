/*
 * Handles incoming Google Cloud Messaging intents on an IntentService worker thread and turns data
 * messages into a system notification that opens the Unity activity. onHandleIntent sorts each
 * intent by GCM message type and logs error and deletion notices. For data messages it picks the
 * title, description and image URL keyed by the language id that NativePlugin.SetLanguage stores
 * in the shared preference file. Depending on which fields are present it calls one of two
 * SendNotification overloads, and the picture variant falls back to the text variant on any
 * failure. Each pass that reaches the end hands the intent to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.lorviza.custom;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService {
	/**
	 * Both overloads post under this one id, so each new push replaces the notification this
	 * service showed before rather than stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Called once per intent, one at a time, on the service's background thread, so the sleeps and
	 * the image download below do not block the UI. An intent whose extras are empty skips
	 * straight to the wakeful completion at the end.
	 */
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if(!extras.isEmpty()) {
			if("send_error".equals(messageType)) {
				NativePlugin.Log(extras.getString("") + " Send Error : " + extras.toString());
			} else if("deleted_messages".equals(messageType)) {
				NativePlugin.Log(extras.getString("") + " Deleted messages : " + extras.toString());
			} else if("gcm".equals(messageType) ) {
				// Logs five progress lines one second apart, so each data message is handled about
				// five seconds after it arrives; an interrupt only cuts the current pause short.
				for (int i = 0; i < 5; i++) {
					NativePlugin.Log("Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				NativePlugin.Log("Completed work @ " + SystemClock.elapsedRealtime());
				String title = null;
				String description = null;
				String imageUrl = null;
				// Example: a stored language id of 2 gives the keys "title_2", "description_2" and
				// "image_url_2"; with nothing stored the id is 0 (LANGUAGE_ENGLISH) and the keys
				// end in "_0".
				int langId = GetLanguage();
				String titlekey = "title_" + langId;
				String descriptionkey = "description_" + langId;
				String imageurlkey = "image_url_" + langId;

				title = extras.getString(titlekey);
				description = extras.getString(descriptionkey);
				imageUrl = extras.getString(imageurlkey);

				NativePlugin.Log("Received: " + extras.toString());
				NativePlugin.Log("data: " + extras.getString("data"));
				NativePlugin.Log("title: " + title);
				NativePlugin.Log("description: " + description);

				// Only title and description are URL-decoded, so "Big+Sale%21" becomes "Big
				// Sale!"; the image URL is used exactly as received. An
				// UnsupportedEncodingException is only logged.
				try {
					if (title != null) title = URLDecoder.decode(title, "UTF-8");
					if (description != null) description = URLDecoder.decode(description, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					NativePlugin.Log(e.toString());
				}


				// A picture notification needs all three fields, a missing image gives a text-only
				// notification, and if title or description is missing nothing is posted at all.
				if(imageUrl != null && title != null && description != null) {
					NativePlugin.Log("imageUrl: " + imageUrl);
					SendNotification(title, description, imageUrl);
				} else if(title != null && description != null) {
					SendNotification(title, description);
				}

			} else {
				//정의되지 않은 값..
				NativePlugin.Log("Received: " + extras.toString());
			}
		}
		NativePlugin.Log("Call BroadReceiver Intent :" + intent);
		// Reached for every message type, including unrecognised ones, so the wakeful hand-off
		// that started this service is finished even when no notification is posted.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts a text-only notification whose expanded view shows the full message through
	 * BigTextStyle; tapping it opens the Unity activity and auto-cancel removes the notification.
	 */
	private void SendNotification(String title, String msg) {
		NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses a running instance of the activity instead of stacking
		// a new one, and NEW_TASK is needed to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// The vibrate pattern below means no initial delay, then one 500 ms vibration.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(GetIcon())
				.setContentTitle(title)
						.setVibrate(new long[]{0, 500})
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
								.setContentText(msg)
										.setAutoCancel(true)
												.setPriority(Notification.PRIORITY_MAX)
														.setContentIntent(contentIntent);
		notiManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void SendNotification(String title, String msg, String imgUrl){
		// The image is downloaded on this worker thread. Any failure in the download or the build
		// is logged, and the notification is posted without the picture.
		try{
			URL url = new URL(imgUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			Bitmap imgBitmap = BitmapFactory.decodeStream(bis);
			bis.close();

			NotificationManager notiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			// The expanded view shows the downloaded bitmap with the title and uses the message as
			// its summary line; the collapsed view uses the content title and text set on the
			// builder.
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(msg);
			style.bigPicture(imgBitmap);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(GetIcon())
					.setTicker(title)
							.setContentTitle(title)
									.setVibrate(new long[]{0, 500})
											.setContentText(msg)
													.setAutoCancel(true)
															.setStyle(style)
																	.setPriority(Notification.PRIORITY_MAX)
																			.setContentIntent(contentIntent);
			notiManager.notify(NOTIFICATION_ID, mBuilder.build());
		}catch(Exception e){
			NativePlugin.Log(e.toString());
			// The fallback posts under the same NOTIFICATION_ID, so the user still gets the title
			// and message as one text notification.
			SendNotification(title, msg);
		}
	}

	/**
	 * Looks up the drawable named "app_icon" in the app's own package at run time; getIdentifier
	 * returns 0 when no such resource exists.
	 */
	private int GetIcon() {
		Resources res = getResources();
		return res.getIdentifier("app_icon", "drawable",
				getApplicationInfo().packageName);
	}

	/**
	 * Reads the same preference file and key that NativePlugin.SetLanguage writes, and defaults to
	 * English (0) when no language was saved.
	 */
	private int GetLanguage() {
		SharedPreferences prefs = getSharedPreferences(NativePlugin.PREFERENCE_NAME, Context.MODE_PRIVATE);
		int langId = prefs.getInt(NativePlugin.PROPERTY_LANGUAGE, NativePlugin.LANGUAGE_ENGLISH);
		return langId;
	}
}
