/*
 * Stand-in for Google's GCM client library, which is not served and whose push service can't be
 * had. It keeps only the members the SDK calls: register() gives the device a new registration id
 * itself and hands it to the app's GCMIntentService, as Google's service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stores the registration id in private preferences; register() ignores senderIds and hands the
 * app's service a random id itself, where Google's library asks the push service.
 */
public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stand-in device always has the push service. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest declares no service for the registration intent. */
	public static void checkManifest(Context context) {
		if (context.getPackageManager().queryIntentServices(registrationIntent(context), 0).isEmpty())
			throw new IllegalStateException("No service declared for " + INTENT_REGISTRATION);
	}

	/** The registration id, "" until the device is registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = registrationIntent(context);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static Intent registrationIntent(Context context) {
		return new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
