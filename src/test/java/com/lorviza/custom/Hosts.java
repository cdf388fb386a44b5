/*
 * Shared setup for the tests and Example. startGame must run first so NativePlugin has an
 * activity, and installPlayServices makes the Play services stub report it available. awaitTasks
 * and push turn the plug-in's background and broadcast work into synchronous steps whose effects
 * are read back from Robolectric shadows.
 */
package com.lorviza.custom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Plays the plug-in's hosts under Robolectric: the game that calls NativePlugin, and the device. */
final class Hosts {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the game's activity and binds the plug-in to it, as the game does. */
	static Activity startGame() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		NativePlugin.Init(game);
		return game;
	}

	static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		// The GooglePlayServicesUtil stub only looks this package name up, so an otherwise empty
		// PackageInfo is enough.
		gms.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	/** Waits until the AsyncTasks NativePlugin started are done, then runs their onPostExecute. */
	static void awaitTasks() throws Exception {
		FutureTask<Void> barrier = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so when this no-op finishes every
		// task queued on it earlier has too; the 30-second limit turns a hang into a
		// TimeoutException.
		AsyncTask.SERIAL_EXECUTOR.execute(barrier);
		barrier.get(30, TimeUnit.SECONDS);
		// onPostExecute is posted to the main looper, so it runs only when the looper is idled
		// here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Broadcasts a push message to the manifest's receiver, then runs the GcmIntentService it started
	 * and returns the notification it posted, or null.
	 */
	static Notification push(Bundle extras) {
		// The action and the app's package as category, as the device sends them, so the
		// manifest's receiver filter matches.
		Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app().getPackageName()).putExtras(extras);
		app().sendOrderedBroadcast(received, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		// The receiver only queues the service, so the service is created here and onHandleIntent
		// is called directly on this thread.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
