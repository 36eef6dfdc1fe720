/*
 * Holds the SDK's static app settings, exposed through static getters, and the key names shared by
 * the server's JSON configuration and the local preference store. getServerConfiguration asks the
 * client held by MelrerelManager for the application configuration and reads the app id, mailbox
 * title, RTL flag, more-apps and feedback flags, and the project id from a nested android object.
 * Only if all of them parse does it write them through MelrerelManager.setConfiguration and stamp
 * the sync time. Melrerel.Setup stores an instance in MelrerelManager.mConfiguration, which the
 * manager's preference getters use for these key names.
 */
package com.melrerel;

import com.melrerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client configuration parameters
 */
public abstract class Configuration {

	///////////////// Client STATIC DEFINITION /////////////////
	//Both for base configuration construction and for client code.
	
	public static final String MORE_APPS_ENABLED = "moreAppsEnabled";
	/**
	 * Each of these names is both a JSON field read by getServerConfiguration and a shared
	 * preference key written through MelrerelManager.setConfiguration.
	 */
	public static final String FEEDBACK_ENABLED = "feedbackEnabled";
	public static final String MAILBOX_TITLE = "mailboxTitle";
	public static final String RTL = "RTL";
	public static final  String APP_ID = "AppID";
	public static final String PROJECT_ID = "projectId";
    /**
     * reRegisterDevice compares this value with the stored registration value, so a change here
     * makes the next check re-register the device.
     */
    public static final String AppClientVersion = "1.15";
	
	
	///////////////// Client CONFIGURATION DEFINITION /////////////////
	//Base configuration 
	
	// Static fields
	protected static String AppSDKKey;
	protected static String AppSecretKey;
	protected static String AppVersion;
	protected static String AppDefaultActivityClass;
	protected static String AppDefaultNoInboxActivityClass;

	
	protected static boolean AppNoInbox = false;
	protected static long AppInboxMessageTimeout = 5000;

	// Static getters
	public static long GetAppInboxMessageTimeout() { return AppInboxMessageTimeout; }
	public static String GetAppSDKKey() { return AppSDKKey; }
	public static String GetAppSecretKey() { return AppSecretKey; }
	public static String GetAppVersion() { return AppVersion; }
	public static String GetAppClientVersion() { return AppClientVersion; }
	public static String GetAppDefaultActivityClass() { return AppDefaultActivityClass; }
	public static String GetAppDefaultNoInboxActivityClass() { return AppDefaultNoInboxActivityClass; }
	public static boolean GetAppNoInbox() { return AppNoInbox; }

	/**
	 * Get Melrerel configuration
	 */
	public boolean getServerConfiguration() throws MelrerelClientException {
		// Every field is read before any is written. A missing or mistyped field throws
		// JSONException, nothing is stored, and the method returns false. MelrerelClientException
		// from getClient() is not caught.
		boolean result = false;
		try {
			// A null configuration object leaves result false and every stored value untouched.
			JSONObject serverConfiguration = MelrerelManager.getClient().getApplicationConfiguration();
			if (null != serverConfiguration){    
				
				
				// Stored as a Long, so setConfiguration takes its putLong branch, which is the
				// type getAppId reads back with getLong.
				Long appId = serverConfiguration.getLong(APP_ID);
				String mailboxTitle = serverConfiguration.getString(MAILBOX_TITLE);
				boolean rtl = serverConfiguration.getBoolean(RTL);
				boolean moreAppsEnabled = serverConfiguration.getBoolean(MORE_APPS_ENABLED);
				boolean feedbackEnabled = serverConfiguration.getBoolean(FEEDBACK_ENABLED);
				
				// getSenderId later reads the project id back from preferences under PROJECT_ID.
				JSONObject android = serverConfiguration.getJSONObject("android");
				String projectId = android.getString(PROJECT_ID);
				
				// Update configuration.
				MelrerelManager.setConfiguration(APP_ID, appId);
				MelrerelManager.setConfiguration(MAILBOX_TITLE, mailboxTitle);
				MelrerelManager.setConfiguration(RTL, rtl);
				MelrerelManager.setConfiguration(MORE_APPS_ENABLED, moreAppsEnabled);
				MelrerelManager.setConfiguration(FEEDBACK_ENABLED, feedbackEnabled);
				MelrerelManager.setConfiguration(PROJECT_ID, projectId);
				// timeToUpdateConfiguration measures from the timestamp written next, so a failed
				// fetch keeps the old timestamp and the refresh stays due.
				result = true;
				// Update sync time
				MelrerelManager.setConfiguration("configuration_values_timestamp", (new Date()).getTime());
			
			}
		} catch (JSONException e) {
			// Values stored earlier, such as the defaults Melrerel.Setup writes when no app id is
			// stored, remain in effect.
			Utils.Debug("getServerConfiguration error - using default values");
			Utils.DebugException(e);
			
		}
		return result;
	}
}
