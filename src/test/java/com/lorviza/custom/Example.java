/*
 * Drives the plug-in end to end and prints each result, so a run shows what a game and a user
 * would see. Inputs come from system properties. It can install the Play services package and set
 * the app's signing certificate, then calls NativePlugin in the order a game does once startGame
 * has bound it. Finally it builds a push bundle keyed by the chosen language and delivers it
 * through Hosts.push, printing the notification that results.
 */
package com.lorviza.custom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.pm.Signature;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Plays the plug-in's hosts, with its inputs as -D values (see README.md): as Unity it calls
 * NativePlugin the way a game does, and as the device it delivers one push message.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static void show(String call, Object result) {
		System.out.println(">> NativePlugin." + call + " = " + result);
	}

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log, including the stubs' Unity and GoogleCloudMessaging lines, to
		// stdout so it interleaves with the >> lines.
		ShadowLog.stream = System.out;
		String sender = System.getProperty("sender", "");
		int language = Integer.getInteger("language", 0);
		String image = System.getProperty("image");
		String certificate = System.getProperty("certificate");

		if (!Boolean.getBoolean("noPlayServices")) {
			Hosts.installPlayServices();
		}
		String app = Hosts.app().getPackageName();
		// With no certificate property the app has no signatures, which NativePluginTest shows
		// makes GetSignatureSHA1 return null.
		shadowOf(Hosts.app().getPackageManager()).getInternalMutablePackageInfo(app).signatures =
				certificate == null ? new Signature[0]
						: new Signature[] {new Signature(Files.readAllBytes(new File(certificate).toPath()))};

		System.out.println("== as Unity");
		Hosts.startGame();
		show("IsPush()", NativePlugin.IsPush());
		if (ShadowDialog.getLatestDialog() != null) {
			System.out.println(">> dialog shown: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		NativePlugin.SetLanguage(language);
		show("GetLanguage()", NativePlugin.GetLanguage());
		// If the first registration succeeds, the second call takes the path where the stored id
		// for this app version is reported again without registering.
		for (int i = 0; i < 2; i++) {
			NativePlugin.RegisterPush(sender, "PushManager", "OnRegistered");
			Hosts.awaitTasks();
		}
		show("GetPushID()", NativePlugin.GetPushID());
		NativePlugin.SendPush(sender, NativePlugin.GetPushID(), "Hello", "from the game", "PushManager", "OnSent");
		Hosts.awaitTasks();
		show("GetSignatureSHA1()", NativePlugin.GetSignatureSHA1());
		show("IsRootingDevice()", NativePlugin.IsRootingDevice());

		System.out.println("== as the device");
		Bundle message = new Bundle();
		for (String field : new String[] {"title", "description"}) {
			if (System.getProperty(field) != null) {
				// Values are URL-encoded because the service decodes them, as GcmIntentServiceTest
				// shows with + and %25; the suffix must match the language set above.
				message.putString(field + "_" + language, URLEncoder.encode(System.getProperty(field), "UTF-8"));
			}
		}
		if (image != null) {
			message.putString("image_url_" + language, new File(image).toURI().toString());
		}
		Notification shown = Hosts.push(message);
		if (shown == null) {
			System.out.println(">> no notification posted");
		} else {
			System.out.println(">> notification " + GcmIntentService.NOTIFICATION_ID
					+ ": title=" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ", style=" + shown.extras.getString(Notification.EXTRA_TEMPLATE)
					+ ", small icon=" + Hosts.app().getResources().getResourceName(shown.getSmallIcon().getResId()));
		}
	}
}
