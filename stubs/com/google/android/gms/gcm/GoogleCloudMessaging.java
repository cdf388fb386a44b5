// Stand-in for Google Play services' GoogleCloudMessaging: the push service is not here. It refuses
// what the service would refuse, makes a registration id from the sender id and the app, and logs the
// upstream messages it is given.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
	private static final String TAG = "GoogleCloudMessaging";
	private static final String UPSTREAM_HOST = "@gcm.googleapis.com";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/** A sender id is a project number: an empty or non-numeric one is refused. */
	private static boolean isSenderId(String senderId) {
		return senderId != null && senderId.matches("[0-9]+");
	}

	public String register(String... senderIds) throws IOException {
		StringBuilder key = new StringBuilder(context.getPackageName());
		for (String senderId : senderIds) {
			if (!isSenderId(senderId)) {
				throw new IOException("INVALID_SENDER");
			}
			key.append(':').append(senderId);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(key.toString().getBytes(StandardCharsets.UTF_8));
			// Computed locally from the package and sender ids, so repeat calls give the same id,
			// unlike Play services, which asks the push service.
			return "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
		if (to == null || !to.endsWith(UPSTREAM_HOST)
				|| !isSenderId(to.substring(0, to.length() - UPSTREAM_HOST.length()))) {
			throw new IOException("INVALID_PARAMETERS");
		}
		// This stub only logs the message, where Play services would send it upstream.
		Log.i(TAG, "send to " + to + " id " + msgId + ": " + data);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
