/*
 * Keeps the SDK's shared static state: the context and configuration set by Melrerel.Setup, the
 * client set through setClient, and the ready flag that Melrerel.isReady reads. Settings live in
 * the app's private shared preferences, named after the package, and are written through
 * setConfiguration and read by typed getters. Other code calls in here to resolve resource ids,
 * post notifications, report activity with the time spent in the app, and decide whether device
 * re-registration or a configuration refresh is due. mContext and mConfiguration must be set
 * before most methods run, because every preference, resource and system service lookup goes
 * through them. Resolved resource ids are cached in layoutResources and loaded by getLayoutIds on
 * a cache miss.
 */
package com.melrerel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.DatabaseHelper;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Melrerel manager.
 * 
 * MelrerelManager is being exposed for quicker development although it is not
 * recommended for use.
 */
public class MelrerelManager {

	/**
	 * getIdentifier() builds resource names from these, for example "inbox_layout" becomes
	 * melrerel_custom_inbox_layout, or else melrerel_default_inbox_layout.
	 */
	public static final String LAYOUT_DEFAULT_PREFIX = "default";
	public static final String LAYOUT_CUSTOM_PREFIX = "custom";
	public static final String LAYOUT_PREFIX = "melrerel";

	public static final String INBOX_UPDATED = "MELREREL_INBOX_UPDATE";
	public static final String INBOX_STATUS = "MELREREL_INBOX_STATUS";

	/**
	 * reRegisterDevice compares the stored registration values only when the boolean under this
	 * key is true.
	 */
	public static final String REGISTERED_ON_MELREREL = "REGISTERED_ON_MELREREL";
	public static Melrerel getApi() {
		return mApi;
	}

	/**
	 * The keys are short names without any prefix, such as "icon". getIdentifier and
	 * getSimpleIdentifier fill the map, and getResourceId reads it.
	 */
	static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

	/** Exposed for easy debugging */
	public static final boolean DEBUG = true;

	/**
	 * These are set by Melrerel.Setup. Every preference, resource or service lookup in this class
	 * goes through mContext.
	 */
	static Context mContext;
	static Configuration mConfiguration;
	private static MelrerelClient client;
	private static Melrerel mApi;
	private static String baseUrl = "https://iosapi.melrerel.com/";
	/**
	 * Both URLs are built from baseUrl once, during class initialization.
	 */
	private static String feedbackUrl = baseUrl
			+ "AppBoxWebClient/feedback/feedback.aspx";
	private static String moreAppsUrl = baseUrl + "MoreApps/";
	private static DatabaseHelper databaseHelper = null;
	private static String url = "https://api.melrerel.com/api/";
	private static long mOldTimeInAppT0;
	private static long mOldTimeInAppT1;

	static boolean mReady = false;

	/**
	 * The ORMLite helper is obtained on first use and then reused. This needs mContext to be set.
	 */
	public static DatabaseHelper getHelper() {
		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(
					MelrerelManager.mContext, DatabaseHelper.class);
		return databaseHelper;
	}

	public static String getSenderId() {
		// Returns an empty string until getServerConfiguration has stored a project id.
		String senderId = getSharedPreferences().getString(
				MelrerelManager.mConfiguration.PROJECT_ID, "");
		Utils.Debug("DEBUG - sender ID = " + senderId);
		return senderId;
	}

	public static SharedPreferences getSharedPreferences() {
		// Every read and write in this class uses this single package-named, private preferences
		// file.
		return mContext.getSharedPreferences(mContext.getPackageName(),
				Context.MODE_PRIVATE);
	}

	public static Context getContext() {
		return mContext;
	}

	public static String getFeedbackUrl() {
		return feedbackUrl;
	}

	public static String getMoreAppsUrl() {
		return moreAppsUrl;
	}

	public static void SendNotification(long melrerelMessageId, String title,
			String tickerText, String message, String sound, Intent intent) {
		// get an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) MelrerelManager.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		if (tickerText == null) {
			tickerText = message;
		}
		Context ctx = MelrerelManager.mContext.getApplicationContext();
		// PendingIntent matching ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT,
		// equal intents would share one PendingIntent and overwrite each other's extras. A fresh
		// action on each call keeps them apart.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.putExtra("OPENED_FROM_NOTIFICATION", true);
		PendingIntent contentIntent = PendingIntent.getActivity(
				MelrerelManager.mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(ctx)
				.setSmallIcon(MelrerelManager.getResourceId("icon"))
				.setTicker(tickerText).setWhen(when).setContentTitle(title)
				.setContentText(message).setContentIntent(contentIntent).build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// use a custom sound from the application's raw resources
		if (sound != null) {
			// The name is matched to a raw resource name. For example, "Alert.MP3" is lowercased
			// to "alert.mp3", everything from the last dot is cut to give "alert", and the URI
			// points at raw/alert.
			sound = sound.toLowerCase();
			if (sound.contains(".")) {
				sound = sound.substring(0, sound.lastIndexOf('.'))
						.toLowerCase();
			}
			Uri uri = Uri.parse("android.resource://"
					+ MelrerelManager.getContext().getPackageName() + "/raw/"
					+ sound);
			notification.sound = uri;
		}
		// send the notification to the system. The notification id is the message id cast to
		// int. A second notification with the same id replaces the first.
		mNotificationManager.notify((int) melrerelMessageId, notification);
	}

	public static String getAppSDKId() {
		return Configuration.GetAppSDKKey();
	}

	public static String getAppVersion() {
		return Configuration.GetAppVersion();
	}

	public static String getAppClientVersion() {
		return Configuration.GetAppClientVersion();
	}

	public static long getAppInboxMessageTimeout() {
		return Configuration.GetAppInboxMessageTimeout();
	}

	public static int getInboxListItemView() {
		return getResourceId("inbox_list_item_view");
	}

	public static String getmAppSecret() {
		return Configuration.GetAppSecretKey();
	}

	/**
	 * The Java system property melrerel.url, when set, points the client at another server.
	 */
	public static String GetUrl() {
		return System.getProperty("melrerel.url", url);
	}

	public static boolean getServerApplicationConfiguration()
			throws MelrerelClientException {
		return mConfiguration.getServerConfiguration();
	}

	/**
	 * Only String, Boolean, Integer and Long values are written. Any other type, or null, still
	 * commits but changes nothing. commit writes synchronously, and its success result is ignored.
	 */
	public static void setConfiguration(String key, Object value) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		}
		editor.commit();
	}

	public static Long getAppId() {
		// A value of 0 means no app id has been stored yet. Melrerel.Setup uses this to write its
		// default settings.
		return getSharedPreferences().getLong(MelrerelManager.mConfiguration.APP_ID, 0);
	}

	public static String getInboxTitle() {
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		return prefs.getString(MelrerelManager.mConfiguration.MAILBOX_TITLE, "");
	}

	public static boolean isFeedbackEnabled() {
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		// Reads true when nothing is stored. The defaults written by Setup on first run are false.
		return prefs.getBoolean(MelrerelManager.mConfiguration.FEEDBACK_ENABLED, true);
	}

	public static boolean isMoreAppsEnabled() {
		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		return prefs.getBoolean(MelrerelManager.mConfiguration.MORE_APPS_ENABLED, true);
	}

	public static String getDeviceID() {
		String android_id = Settings.Secure.getString(MelrerelManager.getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The empty-string fallback means callers always get a non-null string.
		if (android_id == null)
			android_id = "";
		return android_id;

	}

	public static void setReady(Boolean b) {
		MelrerelManager.mReady = b;
	}

	/**
	 * T0 is stamped by reportApplicationActive and T1 by Melrerel.onStop. Each holds wall-clock
	 * milliseconds from Date.getTime.
	 */
	public static void setTimeInAppT0() {
		MelrerelManager.setTimeInApp("TimeInAppT0");
	}

	public static void setTimeInAppT1() {
		setTimeInApp("TimeInAppT1");
	}

	public static void setTimeInApp(String timeInApp) {
		MelrerelManager.setConfiguration(timeInApp, new Date().getTime());
	}

	/**
	 * Values are loaded into static fields for reportApplicationActive. A key that was never
	 * written reads as 0.
	 */
	public static void getOldTimeInApp() {
		mOldTimeInAppT0 = MelrerelManager.getSharedPreferences().getLong(
				"TimeInAppT0", 0);
		mOldTimeInAppT1 = MelrerelManager.getSharedPreferences().getLong(
				"TimeInAppT1", 0);
	}

	public static String getAppName() {
		// app_name is resolved by getSimpleIdentifier, so it is the plain app_name string resource
		// with no melrerel_ prefix.
		return MelrerelManager
				.getContext()
				.getResources()
				.getString(
						MelrerelManager.getResourceId("app_name").intValue());
	}

	public static boolean reportApplicationActive()
			throws MelrerelClientException {
		boolean result = false;
		int dif;
		// The previous T0 and T1 must be read before setTimeInAppT0 overwrites T0 with the current
		// time.
		MelrerelManager.getOldTimeInApp();
		MelrerelManager.setTimeInAppT0();
		// For example, a previous start at 1,000,000 ms and stop at 1,300,000 ms gives 300,000 ms.
		// A missing stamp, or a stop earlier than the start, yields 0.
		dif = (int) (mOldTimeInAppT1 - mOldTimeInAppT0);
		if (mOldTimeInAppT1 == 0 || mOldTimeInAppT0 == 0 || dif < 0)
			dif = 0;
		result = MelrerelManager.getClient()
				.reportApplicationActive(dif);
		return result;
	}

	/**
	 * Resources are resolved in order and cached one by one. At the first one missing, it logs
	 * that resource's type and name and returns false, and the names after it stay unresolved.
	 */
	protected static boolean getLayoutIds() {
		boolean result = true;
		try {
			getIdentifier("inbox_list_item_view", "layout");
			getIdentifier("feedback_layout", "layout");
			getIdentifier("feedback_progress_bar", "id");
			getIdentifier("feedback_webview", "id");
			getIdentifier("feedback_error_message", "id");
			getIdentifier("moreapps_layout", "layout");
			getIdentifier("moreapps_progress_bar", "id");
			getIdentifier("moreapps_webview", "id");
			getIdentifier("moreapps_error_message", "id");
			getIdentifier("inbox_message", "layout");
			getIdentifier("inbox_message_progress_bar", "id");
			getIdentifier("inbox_message_error_message", "id");
			getIdentifier("inbox_message_webview", "id");
			getIdentifier("inbox_layout", "layout");
			getIdentifier("inbox_list", "id");
			getIdentifier("delete_button", "id");
			getIdentifier("inbox_title", "id");
			getIdentifier("inbox_message_date", "id");
			getIdentifier("inbox_message_title", "id");
			getIdentifier("inbox_message_description", "id");
			getIdentifier("inbox_message_layout", "id");
			getIdentifier("inbox_message_read_color", "color");
			getIdentifier("inbox_message_read_backgound_color", "color");
			getIdentifier("inbox_message_content_read_color", "color");
			getIdentifier("inbox_message_unread_color", "color");
			getIdentifier("inbox_message_unread_backgound_color", "color");
			getIdentifier("inbox_message_content_unread_color", "color");
			getIdentifier("inbox_message_pressed_color", "color");
			getIdentifier("inbox_message_pressed_backgound_color", "color");
			getIdentifier("inbox_message_content_pressed_color", "color");
			getIdentifier("empty_inbox", "id");
			getIdentifier("icon", "drawable");
			getSimpleIdentifier("app_name", "string");
			getSimpleIdentifier("inbox_buttons", "id");
			getSimpleIdentifier("separator", "id");
			getSimpleIdentifier("feedback_button", "id");
			getSimpleIdentifier("moreapps_button", "id");
			getSimpleIdentifier("pressed", "color");
		} catch (IdentifierNotFoundException e1) {
			Utils.Log("Melrerel layout problem. Could not find resource from type "
					+ e1.type + " named " + e1.id);
			Utils.Log("Please read documentation regarding to resources requirements");
			result = false;
		}
		return result;
	}

	/**
	 * The name is used exactly as given, with no melrerel_ prefix.
	 */
	private static int getSimpleIdentifier(String id, String type)
			throws IdentifierNotFoundException {
		Resources r = MelrerelManager.getContext().getResources();
		int identifier;
		identifier = r.getIdentifier(id, type, MelrerelManager.getContext()
				.getPackageName());
		if (identifier == 0) {
			throw new IdentifierNotFoundException("Identifier not found",
					type, id);
		} else {
			MelrerelManager.layoutResources.put(id, Integer.valueOf(identifier));
		}
		return identifier;
	}

	/**
	 * melrerel_custom_<id> takes priority over melrerel_default_<id>, and an identifier of 0 means
	 * not found. The cache key is the short id, so "inbox_layout" maps to whichever of the two
	 * layouts exists.
	 */
	private static int getIdentifier(String id, String type)
			throws IdentifierNotFoundException {
		String default_id = LAYOUT_PREFIX + "_" + LAYOUT_DEFAULT_PREFIX + "_"
				+ id;
		String custom_id = LAYOUT_PREFIX + "_" + LAYOUT_CUSTOM_PREFIX + "_"
				+ id;
		Resources r = MelrerelManager.getContext().getResources();
		int default_identifier = 0;
		int custom_identifier = 0;
		custom_identifier = r.getIdentifier(custom_id, type, MelrerelManager
				.getContext().getPackageName());
		if (custom_identifier != 0) {
			default_identifier = custom_identifier;
		} else {
			default_identifier = r.getIdentifier(default_id, type,
					MelrerelManager.getContext().getPackageName());
		}
		if (default_identifier == 0) {
			throw new IdentifierNotFoundException("Identifier not found",
					type, id);
		} else {
			MelrerelManager.layoutResources.put(id, Integer
					.valueOf(default_identifier));
		}
		return default_identifier;
	}

	/**
	 * A cache miss reruns the whole getLayoutIds pass and then retries once. The result is null
	 * when the name is not in that list or when resolution stopped before reaching it, and each
	 * such call repeats the pass.
	 */
	public static Integer getResourceId(String resourceId) {
		Integer result = null;
		if (MelrerelManager.layoutResources.containsKey(resourceId)
				&& MelrerelManager.layoutResources.get(resourceId) != null)
			result = MelrerelManager.layoutResources.get(resourceId);
		else {
			getLayoutIds();
			if (MelrerelManager.layoutResources.containsKey(resourceId)
					&& MelrerelManager.layoutResources.get(resourceId) != null)
				result = MelrerelManager.layoutResources.get(resourceId);
		}
		return result;
	}

	public static boolean reRegisterDevice() throws MelrerelClientException {
		boolean result = true;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		SharedPreferences pref = getSharedPreferences();
		// If the device was never marked as registered, nothing is compared and true is returned.
		boolean registeredOnMelrerel = pref
				.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false);
		if (registeredOnMelrerel) {
			String key = pref.getString("registration_values_key", "");
			String pt = pref.getString("registration_values_pt", "");
			String apv = pref.getString("registration_values_apv", "");
			String apcv = pref.getString("registration_values_apcv", "");
			String ht = pref.getString("registration_values_ht", "");
			String onm = pref.getString("registration_values_onm", "");
			Integer onu = pref.getInt("registration_values_onu", 0);
			String cl = pref.getString("registration_values_cl", "");
			String tzn = pref.getString("registration_values_tzn", "");
			Integer tzs = pref.getInt("registration_values_tzs", 0);
			String platform = pref.getString("registration_values_platform", "");
			String resolution = pref.getString(
					"registration_values_resolution", "");
			Integer density = pref.getInt("registration_values_density", 0);

			String regId = GCMRegistrar
					.getRegistrationId(MelrerelManager.getContext());
			String newResolution = metrics.widthPixels + "x"
					+ metrics.heightPixels;

			boolean updatedAppFiles = false;
			long lastRegistrationTime = getSharedPreferences().getLong(
					"registration_values_timestamp", 0);
			long lastFilesUpdateTime = 0;
			PackageManager pm = MelrerelManager.getContext()
					.getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = pm.getApplicationInfo(MelrerelManager.getContext()
						.getPackageName(), 0);
				// An installed package file modified after the last registration time counts as an
				// app update and forces re-registration.
				String appFile = appInfo.sourceDir;
				lastFilesUpdateTime = new File(appFile).lastModified();
				if (lastRegistrationTime == 0
						|| lastFilesUpdateTime > lastRegistrationTime)
					updatedAppFiles = true;
			} catch (PackageManager.NameNotFoundException e) {
				Utils.Debug("reRegisterDevice error: failed to get package file timestamp, hence re-registration will occour");
				Utils.DebugException(e);
				lastRegistrationTime = 0; // make sure re-registration happens
			}

			// Re-registration happens when anything differs from the values stored at the last
			// registration. The time zone offset is compared in seconds as raw offset plus DST
			// savings. For example, 3,600,000 ms plus 3,600,000 ms gives 7200.
			if (lastRegistrationTime == 0
					|| updatedAppFiles
					|| !key.equals(getDeviceID())
					|| !pt.equals(regId)
					|| !apv.equals(getAppVersion())
					|| !apcv.equals(getAppClientVersion())
					|| !ht.equals(Build.MODEL)
					|| !onm.equals(android.os.Build.VERSION.RELEASE)
					|| !(android.os.Build.VERSION.SDK_INT == onu.intValue())
					|| !cl.equals(locale.toString())
					|| !tzn.equals(timezone.getID())
					|| !(timezone.getRawOffset() / 1000
							+ timezone.getDSTSavings() / 1000 == tzs
							.intValue()) || !"Android".equals(platform)
					|| !newResolution.equals(resolution)
					|| !(metrics.densityDpi == density.intValue())) {
				// When a change is found, the method returns whatever the client's registerDevice
				// returns for the current GCM registration id.
				result = false;
				Utils.Debug("reRegisterDevice due to change in registration values or update of installation files");
				if (MelrerelManager.getClient() != null)
					result = MelrerelManager.getClient().registerDevice(regId);
			}
		}
		return result;
	}

	public static boolean timeToUpdateConfiguration() {
		boolean timeToUpdate = false;
		long now = (new Date()).getTime();
		long lastConfigurationUpdate = getSharedPreferences().getLong(
				"configuration_values_timestamp", 0);
		// Twelve hours is 43,200,000 ms. With no stored timestamp the difference equals the
		// current epoch time, so a refresh is due at once.
		if ((now - lastConfigurationUpdate) > 12 * 60 * 60 * 1000) // half a day
			timeToUpdate = true;

		return timeToUpdate;
	}

	/**
	 * Throws instead of returning null. reportApplicationActive and getServerConfiguration pass
	 * the exception on to their callers.
	 */
	public static MelrerelClient getClient() throws MelrerelClientException {
		if (client == null) {
			throw new MelrerelClientException();
		}
		return client;
	}

	public static void setClient(MelrerelClient client) {
		MelrerelManager.client = client;
	}

}
