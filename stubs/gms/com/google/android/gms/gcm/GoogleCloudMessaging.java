/*
 * Stand-in for Google Cloud Messaging (not to be had here): register gives a new registration
 * token each time, made on the device instead of by Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object on every call, where the library returns one shared instance.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) throw new IOException("No sender id");
		return context.getPackageName() + ":" + UUID.randomUUID();
	}
}
