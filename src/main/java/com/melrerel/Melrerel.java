package com.melrerel;

import android.content.Context;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Static entry point for the host app. Every data call below returns false or null, with no
 * request made, until isReady() is true. Calls go through mClient, the same client that Setup
 * hands to MelrerelManager.
 */
public class Melrerel {

	// //// NON API METHODS

	private static MelrerelClient mClient;

	/**
	 * API startup call. Initialize Melrerel API with Configuration.
	 * the startup invokes the following:
	 * 1. initializes the API's Context 
	 * 2. initializes the API's Configuration 
	 * 3. sets defaults configuration values  
	 * 4. sets up the debug logger 
	 * 5. starts the background setup task
	 * 
	 * @param context
	 *            Application's context
	 * @param appConfiguration
	 *            Melrerel's client configuration object.
	 */
	public static void Setup(Context context, Configuration appConfiguration) {
		// The context must be set first because getAppId() and setConfiguration() read the
		// package's SharedPreferences through it.
		MelrerelManager.mContext = context;
		MelrerelManager.mConfiguration = appConfiguration;
		
		// AppID is 0 only while no server configuration has been stored, so these local defaults
		// are written once and never overwrite server values.
		if(MelrerelManager.getAppId()==0){
			// Set configuration default values.
			MelrerelManager.setConfiguration(MelrerelManager.mConfiguration.MAILBOX_TITLE, "Inbox");
			MelrerelManager.setConfiguration(MelrerelManager.mConfiguration.RTL, true);
			MelrerelManager.setConfiguration(MelrerelManager.mConfiguration.MORE_APPS_ENABLED, false);
			MelrerelManager.setConfiguration(MelrerelManager.mConfiguration.FEEDBACK_ENABLED, false);
		}
		
		Utils.setupLogger();

		// Setup is started as an AsyncTask and this method returns at once. Readiness is reported
		// later through isReady().
		new Setup().execute();
		
	}

	/**
	 * Checks whether Melrerel is ready; logs a debug message when it is not.
	 */
	public static boolean isReady() {
		// Only logs. Callers decide what to do when this returns false.
		if (MelrerelManager.mReady == false)
			Utils.Debug("Melrerel is not ready yet!");

		return MelrerelManager.mReady;
	}

	/**
	 * Reports the application as active to Melrerel in the background,
	 * waiting up to five times for Melrerel to become ready.
	 */
	public static void onStart() {
		/**
		 * Report Application startup as active to Melrerel
		 */
		AsyncTask<Void, Void, Void> reportApplicationActive = new AsyncTask<Void, Void, Void>() {
			// Runs off the calling thread. It checks readiness at most five times with a 5 s sleep
			// after each miss, so it gives up after about 25 s.
			@Override
			protected Void doInBackground(Void... params) {
				int i = 0;
				while (i++ < 5) {
					if (!Melrerel.isReady()) {
						try {
							// An interrupt only ends this wait early. The loop still moves on to
							// the next check.
							Thread.sleep(5 * 1000); // five seconds
						} catch (InterruptedException e) {
							Utils.Debug("reportApplicationActive error: failed to sleep while waiting to isReady()");
							Utils.DebugException(e);
						}
					} else {
						try {
							// This throws MelrerelClientException when MelrerelManager has no
							// client. The exception is only logged and the loop still ends.
							MelrerelManager.reportApplicationActive();
						} catch (MelrerelClientException e) {
							Utils.DebugException(e);
						}
						break;
					}
				}
				if (i > 5)
					Utils.Debug("reportApplicationActive error: failed to notify even after 5 times");
				return null;
			}
		};
		reportApplicationActive.execute();
	}

	/**
	 * Stores the stop time as TimeInAppT1, but only once ready. reportApplicationActive() reads it
	 * on the next start.
	 */
	public static void onStop() {
		/**
		 * Record the time the application stopped
		 */
		if (Melrerel.isReady())
			MelrerelManager.setTimeInAppT1();

	}

	/** setup end */

	// //// API METHODS
	/**
	 * Save in Melrerel a device Alias. Melrerel will save this alias with other
	 * device attributes which will be later used for further retrieval.
	 * 
	 * @param alias
	 *            - Device alias to save in Melrerel.
	 * @return true on success, false otherwise.
	 */
	public static boolean setDeviceAlias(String alias) {
		JSONObject response = null;
		boolean result = false;
		// Not ready means false is returned and nothing is sent.
		if (isReady()) {
			response = mClient.alias("set", alias);
			result = mClient.getBooleanResult(response);
		}

		return result;
	}

	/**
	 * Remove Melrerel device's alias.
	 * 
	 * @return true on success, false otherwise.
	 */
	public static boolean removeDeviceAlias() {
		JSONObject response = null;
		boolean result = false;
		if (isReady()) {
			response = mClient.alias("remove", null);
			result = mClient.getBooleanResult(response);
		}

		return result;
	}

	/**
	 * Get Melrerel device's alias.
	 * 
	 * @return Device's alias. null is expected to be returned in case of an
	 *         error.
	 */
	public static String getDeviceAlias() {
		JSONObject response = null;
		String result = null;
		if (isReady()) {
			response = mClient.alias("get", null);
			result = mClient.getStringResult(response);
		}
		
		return result;
	}

	/**
	 * Add a series of tags to the Melrerel device.
	 * 
	 * @param tags
	 *            - Array list of tags to save in Melrerel.
	 * @return true on success, false otherwise.
	 */
	public static boolean addTagsToDevice(ArrayList<String> tags) {
		JSONObject response = null;
		boolean result = false;
		if (isReady()) {
			response = mClient.tag("set", tags);
			result = mClient.getBooleanResult(response);
		}
		
		return result;
	}

	/**
	 * Remove a series of tags from the Melrerel device.
	 * 
	 * @param tags
	 *            - Array list of tags to remove.
	 * @return true on success, false otherwise.
	 */
	public static boolean removeTagsFromDevice(ArrayList<String> tags) {
		JSONObject response = null;
		boolean result = false;
		if (isReady()) {
			response = mClient.tag("remove", tags);
			result = mClient.getBooleanResult(response);
		}
		
		return result;
	}

	/**
	 * Get the currently defined tags for the Melrerel device.
	 * 
	 * @return Array list of all tags defined on the Melrerel device. null in
	 *         case of an error.
	 */
	public static ArrayList<String> getDeviceTags() {
		// This stays null both when not ready and when the client returns no response.
		JSONObject response = null;
		ArrayList<String> tags = null;
		if (isReady()) {
			response = mClient.tag("get");
			if (response != null) {
				tags = mClient.getArrayResult(response);
			}
		}
		
		return tags;
	}

	/**
	 * Get the currently defined tags for the Melrerel User.
	 * 
	 * @return Array list of all tags defined on the Melrerel admin panel. null
	 *         in case of an error.
	 */
	public static ArrayList<String> getTagList() {
		JSONObject response = null;
		ArrayList<String> tags = null;
		if (isReady()) {
			response = mClient.tag("tagList");
			if (response != null) {
				tags = mClient.getArrayResult(response);
			}
		}

		return tags;
	}

	/**
	 * Get device os name
	 * 
	 * @return OS name
	 */
	public static String getDeviceOsName() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("osName");
		}
		return result;
	}

	/**
	 * Get device os number
	 * 
	 * @return String with Android OS version.
	 */
	public static String getDeviceOsNumber() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("osNumber");
		}
		
		return result;
	}

	/**
	 * Get hardware type
	 * 
	 * @return hardware type
	 */
	public static String getHardwareType() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("hardwareType");
		}
		
		return result;

	}

	/**
	 * Get device locale
	 * 
	 * @return locale
	 */
	public static String getDeviceLocale() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("locale");
		}
		
		return result;

	}

	/**
	 * Get device country
	 * 
	 * @return country
	 */
	public static String getDeviceCountry() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("countryCode");
		}
		
		return result;

	}

	/**
	 * Get device platform
	 * 
	 * @return platform
	 */
	public static String getDevicePlatform() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("platform");
		}
		
		return result;

	}

	/**
	 * return SDK VERSION
	 * 
	 * @return SDK VERSION
	 */
	public static String getDeviceSdkVersion() {
		// This needs no readiness. It returns the constant client version from Configuration.
		return MelrerelManager.getAppClientVersion();
	}

	/**
	 * Get device resolution
	 * 
	 * @return resolution
	 */
	public static String getDeviceResolution() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("resolution");
		}
		
		return result;

	}

	/**
	 * get device density
	 * 
	 * @return density
	 */
	public static String getDeviceDensity() {
		String result = null;
		if (isReady()) {
			result = mClient.getStringAttribute("density");
		}
		
		return result;
	}

	/*
	 * Increase the overall app payment
	 */
	public static boolean increaseInAppPayment(float purchaseTotalAmount) {
		boolean result = false;
		if (isReady()) {
			result = mClient.assignAttribute("increase", "payment",
					purchaseTotalAmount);
		}
		
		return result;
	}

	/*
	 * Increase the total of products purchased
	 */
	public static boolean increaseNumProductPurchased(int numProducts) {
		boolean result = false;
		if (isReady()) {
			result = mClient.assignAttribute("increase", "numProductPurchased",
					numProducts);
		}
		return result;
	}

	/*
	 * Get the current app payment
	 */
	public static Double getInAppPayment() {
		Double value = null;
		if (isReady()) {
			// Only a Double is accepted. Any other type, including Integer, is logged and null is
			// returned.
			Object attribute = mClient.getAttribute("payment");
			if (attribute == null)
				Utils.Log("getInAppPayment: attribute value is null");
			else if (attribute instanceof Double)
				value = (Double) attribute;
			else
				Utils.Log("getInAppPayment: " + attribute
						+ " is not a valid float number");
		}

		return value;
	}

	/*
	 * Get the current number of product purchased
	 */
	public static Integer getNumProductPurchased() {
		Integer value = null;
		if (isReady()) {
			// Only an Integer is accepted. A Long or Double value is logged and null is returned.
			Object attribute = mClient.getAttribute("numProductPurchased");
			if (attribute == null)
				Utils.Log("getNumProductPurchased: attribute value is null");
			else if (attribute instanceof Integer)
				value = (Integer) attribute;
			else
				Utils.Log("getNumProductPurchased: " + attribute
						+ " is not a valid Integer number");
		}

		return value;
	}

	public static void setClient(MelrerelClient client) {
		mClient = client;
	}

}
