/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves.
 * A push service is not rebuilt: register() makes and keeps a registration id on the device and
 * hands it to the app's GCMIntentService, as the real service does after registering.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device can take the stand-in's pushes. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is checked by the build that packs it. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Makes a registration id and delivers it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		GCMBroadcastReceiver.startIntentService(context, intent);
	}
}
