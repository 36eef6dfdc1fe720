/*
 * Handles push callbacks for the app. On registration, the push id is sent to the Melrerel server,
 * and success is recorded in configuration. On a message, the push extras supply an id, a title, a
 * description, an alert and a sound; these are turned into a notification that opens InboxMessage.
 * When the push carries "apbcd", an Update task also fetches new inbox messages. The sender id is
 * read from MelrerelManager when the service is constructed.
 */
package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super(MelrerelManager.getSenderId()); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id " + registrationId);
		try {
			// Server registration failures are only logged, so the REGISTERED_ON_MELREREL flag is
			// left as it was.
			registerOnSite(registrationId);
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}
	}
	
	private void registerOnSite(String registrationId) throws MelrerelClientException {
		Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");
		boolean result = MelrerelManager.getClient().registerDevice(registrationId);
		Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result="+result);
		// The flag is only ever set to true here; a false result from registerDevice changes
		// nothing.
		if(result)
			MelrerelManager.setConfiguration(MelrerelManager.REGISTERED_ON_MELREREL, true);
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
	}

	@Override
	public void onError(Context context, String errorId) {
		context.sendBroadcast(new Intent("com.mobile4social.commons.UPDATE_UI"));
	}

	@Override
	public void onMessage(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			boolean hasMessage = false;
			String alert = extras.getString("alert");
			String sound = extras.getString("sound");			
			String messageIdString = null;
			long messageId = 0;
			
			// "apbcd" wins over "p" when both are present. Only "apbcd" marks hasMessage, even
			// when its value fails to parse.
			if (extras.containsKey("apbcd")) {
				try {
					messageIdString = extras.getString("apbcd");
					messageId = Long.parseLong(messageIdString);
				} catch (NumberFormatException e) {
					Utils.Debug("onMessage error: cannot parse message apbcd=" + messageIdString);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
				hasMessage = true;
			} else if (extras.containsKey("p")) {
				try {
					messageIdString = extras.getString("p");
					messageId = Long.parseLong(messageIdString);
				} catch (NumberFormatException e) {
					Utils.Debug("onMessage error: cannot parse message p= " + messageIdString);
					Utils.DebugException(e);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			} 
			
			// The id stays 0 when neither key is present, parsing fails or the value is "0". A
			// random int is then used, which may be negative, so the notification still gets an
			// id.
			if(messageId == 0)
				messageId = new Random().nextInt();
			
			String push_description = null;
			if(extras.containsKey("push_description"))
				push_description = extras.getString("push_description");
			
			String title = MelrerelManager.getAppName();
			if(extras.containsKey("push_title"))
				title = extras.getString("push_title");
			
			// creating intent to trigger the InboxMessage activity 
			Intent notificationIntent = new Intent();
			String notificationIntentClass = "com.melrerel.InboxMessage"; 
			notificationIntent.setClassName(context, notificationIntentClass);

			// InboxMessage reads the resolved id and hasMessage from these extras.
			notificationIntent.putExtra("messageId", messageId);
			notificationIntent.putExtra("hasMessage", hasMessage);
			
			Utils.Debug("GCM: got new message:"+messageId+", message="+alert);
			Utils.Debug("GCM: notification class name:"+notificationIntentClass);
			Utils.Debug("GCM: has message ? "+hasMessage);
			
			MelrerelManager.SendNotification(messageId, title, push_description, alert, sound, notificationIntent);
			
			// The "Regular" query fetches messages newer than the stored latestMessageDate.
			if(hasMessage)
				new Update().execute("Regular");
		}
	}
	
	
}
