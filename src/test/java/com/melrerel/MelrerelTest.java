/*
 * Tests the SDK facade, Melrerel and MelrerelManager, against a stub server that records every
 * call by path, so a test can count requests as well as check answers. Most tests first run
 * StubServer.setup with ExampleConfiguration. They then check what setup fetched and stored in
 * SharedPreferences and what registration sent. They also check how attributes, tags, the alias
 * and purchase totals come back from the server.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.melrerel.example.ExampleConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelrerelTest {
	private StubServer server;

	@Before
	public void start() throws Exception {
		StubServer.reset();
		server = new StubServer("stubs/app.json");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void setupFindsEveryResource() {
		// getLayoutIds is called directly with only a context set, without a full setup.
		MelrerelManager.mContext = org.robolectric.RuntimeEnvironment.getApplication();
		assertTrue(MelrerelManager.getLayoutIds());
		for (String name : new String[] { "inbox_layout", "inbox_list", "inbox_message_read_color", "icon", "pressed" })
			assertNotNull(name, MelrerelManager.getResourceId(name));
		// An unknown name gives null rather than an exception.
		assertNull(MelrerelManager.getResourceId("no_such_resource"));
	}

	@Test
	public void setupStoresServerConfigurationAndFetchesItAgainAfterTwelveHours() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		assertTrue(Melrerel.isReady());
		assertEquals(1001L, (long) MelrerelManager.getAppId());
		assertEquals("Messages", MelrerelManager.getInboxTitle());
		assertFalse(MelrerelManager.getSharedPreferences().getBoolean(Configuration.RTL, true));
		assertTrue(MelrerelManager.isFeedbackEnabled());
		assertFalse(MelrerelManager.isMoreAppsEnabled());
		assertEquals("123456789", MelrerelManager.getSenderId());

		// A second setup inside the time limit reuses the stored configuration, so the count stays
		// at one.
		assertEquals(1, server.calls("configuration").size());
		StubServer.setup(new ExampleConfiguration());
		assertEquals(1, server.calls("configuration").size());
		// Back-dating the timestamp by 13 hours (46800000 ms) puts it past twelve hours, so the
		// next setup fetches again.
		MelrerelManager.setConfiguration("configuration_values_timestamp", System.currentTimeMillis() - 13 * 3600 * 1000L);
		StubServer.setup(new ExampleConfiguration());
		assertEquals(2, server.calls("configuration").size());
	}

	@Test
	public void wrongKeyOrIncompleteConfigurationLeavesTheSdkNotReadyOnItsLocalDefaults() throws Exception {
		ExampleConfiguration configuration = new ExampleConfiguration();
		// AppSDKKey is static, so this overwrites what the constructor just set; the next new
		// ExampleConfiguration() restores it.
		Configuration.AppSDKKey = "wrong-key";
		StubServer.setup(configuration);
		assertFalse(Melrerel.isReady());
		assertEquals(0L, (long) MelrerelManager.getAppId());
		// These are the values kept when no configuration was accepted: title Inbox, app id 0, RTL
		// true and feedback off.
		assertEquals("Inbox", MelrerelManager.getInboxTitle());
		assertTrue(MelrerelManager.getSharedPreferences().getBoolean(Configuration.RTL, false));
		assertFalse(MelrerelManager.isFeedbackEnabled());

		File app = File.createTempFile("app", ".json");
		// Renaming mailboxTitle to title leaves the answer without that field, so setup must treat
		// the configuration as incomplete and stay on the defaults.
		Files.writeString(app.toPath(), new String(Files.readAllBytes(new File("stubs/app.json").toPath())).replace("mailboxTitle", "title"));
		StubServer incomplete = new StubServer(app.getPath());
		try {
			StubServer.setup(new ExampleConfiguration());
			assertFalse(Melrerel.isReady());
			assertEquals(0L, (long) MelrerelManager.getAppId());
			assertEquals("Inbox", MelrerelManager.getInboxTitle());
		} finally {
			incomplete.stop();
		}
	}

	@Test
	public void callsBeforeReadyAnswerNothingAndSendNothing() throws Exception {
		// No setup has run, so every call answers false or null and the server records nothing.
		assertFalse(Melrerel.setDeviceAlias("alice"));
		assertNull(Melrerel.getDeviceTags());
		assertNull(Melrerel.getDeviceOsName());
		assertNull(Melrerel.getInAppPayment());
		assertTrue(server.calls("").isEmpty());
	}

	@Test
	public void deviceRegistersAndRegistersAgainOnlyWhenAValueChanges() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		SharedPreferences preferences = MelrerelManager.getSharedPreferences();
		assertTrue(preferences.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false));
		String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
		assertFalse(regId.isEmpty());
		assertEquals(regId, preferences.getString("registration_values_pt", null));
		assertEquals(1, server.calls("device/register").size());
		// The request body carries the push registration id under pt.
		assertTrue(server.calls("device/register").get(0).contains("\"pt\": \"" + regId + "\""));

		// Unchanged stored values mean no new request, although reRegisterDevice still answers
		// true.
		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals(1, server.calls("device/register").size());
		// Changing one stored value (apcv to 1.14) makes the comparison differ, so the device
		// registers again and the current 1.15 is stored.
		MelrerelManager.setConfiguration("registration_values_apcv", "1.14");
		assertTrue(MelrerelManager.reRegisterDevice());
		assertEquals(2, server.calls("device/register").size());
		assertEquals("1.15", preferences.getString("registration_values_apcv", null));
	}

	@Test
	public void startReportsTheLastSessionsTimeInApp() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		Melrerel.onStop();
		long stop = MelrerelManager.getSharedPreferences().getLong("TimeInAppT1", 0);
		assertTrue(stop > 0);
		// Back-dates the session start 300000 ms (five minutes) before the stored stop time.
		MelrerelManager.setConfiguration("TimeInAppT0", stop - 300000);
		Melrerel.onStart();
		StubServer.drain();
		Melrerel.onStart();
		StubServer.drain();
		assertTrue(server.calls("device/active").get(0).contains("\"timeInApp\": 300000"));
		// the second start finds the stop before the new start time
		assertTrue(server.calls("device/active").get(1).contains("\"timeInApp\": 0"));
	}

	@Test
	public void aliasIsSetGotAndRemoved() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		assertTrue(Melrerel.setDeviceAlias("alice"));
		assertEquals("alice", Melrerel.getDeviceAlias());
		assertTrue(Melrerel.removeDeviceAlias());
		assertNull(Melrerel.getDeviceAlias());
	}

	@Test
	public void tagsAreAddedRemovedAndListed() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		assertTrue(Melrerel.addTagsToDevice(new ArrayList<String>(Arrays.asList("red", "blue"))));
		assertTrue(Melrerel.removeTagsFromDevice(new ArrayList<String>(Arrays.asList("red"))));
		assertEquals(Arrays.asList("blue"), Melrerel.getDeviceTags());
		assertEquals(Arrays.asList("blue"), Melrerel.getTagList());
	}

	@Test
	public void attributesAreTheRegisteredValues() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		assertEquals(Build.VERSION.RELEASE, Melrerel.getDeviceOsName());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), Melrerel.getDeviceOsNumber());
		assertEquals(Build.MODEL, Melrerel.getHardwareType());
		assertEquals(Locale.getDefault().toString(), Melrerel.getDeviceLocale());
		assertEquals(Locale.getDefault().getCountry(), Melrerel.getDeviceCountry());
		assertEquals("Android", Melrerel.getDevicePlatform());
		assertEquals(MelrerelManager.getSharedPreferences().getString("registration_values_resolution", null), Melrerel.getDeviceResolution());
		assertEquals(String.valueOf(MelrerelManager.getSharedPreferences().getInt("registration_values_density", 0)), Melrerel.getDeviceDensity());
		// The SDK version as registered under apcv, 1.15.
		assertEquals("1.15", Melrerel.getDeviceSdkVersion());
	}

	@Test
	public void purchasesAddUp() throws Exception {
		StubServer.setup(new ExampleConfiguration());
		// Float increments come back summed as a Double (9.5 + 0.5 = 10.0), and int increments as
		// an Integer (2 + 3 = 5).
		assertTrue(Melrerel.increaseInAppPayment(9.5f));
		assertTrue(Melrerel.increaseInAppPayment(0.5f));
		assertEquals(Double.valueOf(10.0), Melrerel.getInAppPayment());
		assertTrue(Melrerel.increaseNumProductPurchased(2));
		assertTrue(Melrerel.increaseNumProductPurchased(3));
		assertEquals(Integer.valueOf(5), Melrerel.getNumProductPurchased());
	}
}
