/*
 * Every request goes through post(). The call's name/value pairs are put into a map, sdkKey,
 * secret and device are added, and the map is sent as a JSON body. The answer is parsed whatever
 * the HTTP status. The public methods differ only in path and parameters, and in how they read the
 * answer, mostly through getBooleanResult and getResult. Those two treat no answer, a missing
 * success flag and success false the same way. registerDevice also writes what it sent into
 * MelrerelManager's configuration once the server accepts it.
 */
package com.melrerel.connection;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Melrerel server. Each call posts a JSON object to MelrerelManager.GetUrl() plus
 * the call's path, naming the app (sdkKey, secret) and the device, and the server answers
 * {"success": true, "result": ...} or {"success": false, "error": ...}.
 */
public class MelrerelClient {

	public JSONObject getApplicationConfiguration() throws JSONException {
		JSONObject response = call("configuration");
		return getBooleanResult(response) ? response.getJSONObject("result") : null;
	}

	/**
	 * Sends the values that MelrerelManager.reRegisterDevice() compares, and on success stores
	 * each as registration_values_*, with registration_values_timestamp.
	 */
	public boolean registerDevice(String regId) {
		// The display metrics give the resolution as width x height in pixels (e.g. 1080x1920) and
		// the density in dpi.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("key", MelrerelManager.getDeviceID());
		values.put("pt", regId);
		values.put("apv", MelrerelManager.getAppVersion());
		values.put("apcv", MelrerelManager.getAppClientVersion());
		values.put("ht", Build.MODEL);
		values.put("onm", Build.VERSION.RELEASE);
		values.put("onu", Build.VERSION.SDK_INT);
		values.put("cl", locale.toString());
		values.put("tzn", timezone.getID());
		// Both offsets are turned from ms into seconds and added: a raw offset of 3600000 and DST
		// savings of 3600000 give 7200.
		values.put("tzs", timezone.getRawOffset() / 1000 + timezone.getDSTSavings() / 1000);
		values.put("platform", "Android");
		values.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
		values.put("density", metrics.densityDpi);
		values.put("country", locale.getCountry());
		boolean result = getBooleanResult(post("device/register", values));
		if (result) {
			// Values are stored only after a success, so a failed registration leaves the earlier
			// registration_values_* in place for reRegisterDevice to compare against.
			for (Map.Entry<String, Object> value : values.entrySet())
				MelrerelManager.setConfiguration("registration_values_" + value.getKey(), value.getValue());
			MelrerelManager.setConfiguration("registration_values_timestamp", (new Date()).getTime());
		}
		return result;
	}

	public boolean reportApplicationActive(int timeInApp) {
		return getBooleanResult(call("device/active", "timeInApp", timeInApp));
	}

	public boolean reportDevicePushOpen(long messageId) throws JSONException {
		JSONObject response = call("device/push/open", "messageId", messageId);
		// Unlike getBooleanResult, getBoolean throws JSONException when the answer has no boolean
		// success field, instead of returning false.
		return response != null && response.getBoolean("success");
	}

	public boolean reportDeviceMessageActionOpen(long groupId) {
		return getBooleanResult(call("device/message/open", "groupId", groupId));
	}

	/**
	 * The server's time in ms, or null when it can't be had.
	 */
	public String getServerTime() throws JSONException {
		JSONObject response = call("time");
		return getBooleanResult(response) ? response.getString("result") : null;
	}

	/**
	 * "Regular" gives the messages created since date, "Persistent" the persistent ones.
	 */
	public HashMap<Long, Message> getDeviceMessages(String date, String queryType) throws JSONException {
		JSONObject response = call("device/messages", "date", date, "queryType", queryType);
		// Any failure gives null rather than an empty map, so a caller can tell an answer with no
		// messages from no answer at all.
		if (!getBooleanResult(response))
			return null;
		HashMap<Long, Message> messages = new HashMap<Long, Message>();
		JSONArray result = response.getJSONArray("result");
		for (int i = 0; i < result.length(); i++) {
			JSONObject message = result.getJSONObject(i);
			// Keyed by server id, so a repeated id keeps the last entry; a missing field makes
			// getLong or getString throw JSONException out of this method.
			messages.put(message.getLong("id"), new Message(message.getLong("id"),
					message.getLong("groupId"), message.getString("title"),
					message.getString("description"), message.getString("link"),
					message.getLong("date")));
		}
		return messages;
	}

	public JSONObject alias(String action, String alias) {
		return call("device/alias", "action", action, "alias", alias);
	}

	public JSONObject tag(String action, ArrayList<String> tags) {
		return call("device/tag", "action", action, "tags", tags);
	}

	public JSONObject tag(String action) {
		return call("device/tag", "action", action);
	}

	public boolean getBooleanResult(JSONObject response) {
		// optBoolean gives false when success is missing or not a boolean, so an error answer and
		// a null answer read the same.
		return response != null && response.optBoolean("success");
	}

	public String getStringResult(JSONObject response) {
		Object result = getResult(response);
		// Any JSON value becomes text, e.g. a numeric result 23 becomes "23".
		return result == null ? null : result.toString();
	}

	public ArrayList<String> getArrayResult(JSONObject response) {
		JSONArray result = getBooleanResult(response) ? response.optJSONArray("result") : null;
		if (result == null)
			return null;
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < result.length(); i++)
			values.add(result.optString(i));
		return values;
	}

	public String getStringAttribute(String name) {
		return getStringResult(call("device/attribute/get", "name", name));
	}

	/**
	 * The attribute's JSON value as it comes: a Double for a number with a fraction, an Integer
	 * for a whole one.
	 */
	public Object getAttribute(String name) {
		return getResult(call("device/attribute/get", "name", name));
	}

	public boolean assignAttribute(String action, String name, float value) {
		// Going through Float.toString keeps the short decimal form: 0.1f is sent as 0.1, whereas
		// widening the float straight to double would send 0.10000000149011612.
		return getBooleanResult(call("device/attribute", "action", action, "name", name,
				"value", Double.valueOf(Float.toString(value)), "type", "float"));
	}

	public boolean assignAttribute(String action, String name, int value) {
		return getBooleanResult(call("device/attribute", "action", action, "name", name,
				"value", value, "type", "int"));
	}

	private Object getResult(JSONObject response) {
		// isNull is true both for a missing result and for JSON null, so both come back as null.
		return getBooleanResult(response) && !response.isNull("result") ? response.opt("result") : null;
	}

	private JSONObject call(String path, Object... namesAndValues) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Arguments alternate name, value: an odd count throws ArrayIndexOutOfBoundsException when
		// reading the last value, and a repeated name keeps its last value.
		for (int i = 0; i < namesAndValues.length; i += 2)
			parameters.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return post(path, parameters);
	}

	/**
	 * Returns the server's answer, or null when the server can't be reached or answers no JSON.
	 */
	private JSONObject post(String path, Map<String, Object> parameters) {
		// A copy, so the keys added below never reach the caller's map; registerDevice walks its
		// map afterwards and would otherwise store the key and secret as registration values. The
		// added keys replace any parameters with the same names.
		Map<String, Object> body = new HashMap<String, Object>(parameters);
		body.put("sdkKey", MelrerelManager.getAppSDKId());
		body.put("secret", MelrerelManager.getmAppSecret());
		body.put("device", MelrerelManager.getDeviceID());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(MelrerelManager.GetUrl() + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(new JSONObject(body).toString().getBytes("UTF-8"));
			out.close();
			// Status 400 and above is read from the error stream, so a JSON error answer from the
			// server still comes back as an object.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			// With the \A delimiter the first token is the whole stream.
			Scanner answer = new Scanner(in, "UTF-8").useDelimiter("\\A");
			// An empty body gives an empty string, which the JSONObject constructor rejects, so
			// the method returns null.
			String text = answer.hasNext() ? answer.next() : "";
			answer.close();
			connection.disconnect();
			return new JSONObject(text);
		} catch (IOException e) {
			Utils.Debug("MelrerelClient: " + path + " failed");
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.Debug("MelrerelClient: " + path + " answered no JSON");
			Utils.DebugException(e);
		}
		return null;
	}
}
