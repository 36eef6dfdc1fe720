/*
 * Stand-in for Google's GCM client library (see GCMRegistrar): the service that receives what the
 * push service sends, a registration id or a push, and hands it to the app's subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// This stub never calls onUnregistered, unlike Google's library, which does for a
		// registration intent with an unregistered extra.
		if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (error != null) {
				onError(context, error);
			} else {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		} else if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
