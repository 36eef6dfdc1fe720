/*
 * Robolectric tests that drive the SDK's push and inbox flow against a local Python server that
 * StubServer starts for each test. start clears static SDK state left by an earlier test, starts
 * the server, runs Setup and waits for its tasks, so every test begins with a ready SDK; stop
 * kills the process. Most tests pass a push through GCMIntentService with push(), open the
 * notification's intent in InboxMessage, and check the notifications, the stored rows and the
 * request lines the server printed. Anything that queues background work must be followed by
 * StubServer.drain before its results are asserted.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.example.ExampleActivity;
import com.melrerel.example.ExampleConfiguration;
import com.melrerel.gcm.GCMIntentService;
import com.melrerel.inbox.Message;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * A new server process per test; its calls() reads back the request lines it printed.
	 */
	private StubServer server;
	/**
	 * Shadow of the system NotificationManager; the tests look notifications up by the message id
	 * cast to int.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void start() throws Exception {
		// The server must be constructed before setup, because its constructor sets the
		// melrerel.url property that points the SDK at it.
		StubServer.reset();
		server = new StubServer("stubs/app.json");
		StubServer.setup(new ExampleConfiguration());
		notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void stop() {
		// Destroys the Python process, so tests don't leave servers running.
		server.stop();
	}

	/** Delivers a push through the GCM stand-in's service and answers the notification's intent. */
	private Intent push(String key, String id) throws Exception {
		// The key picks the kind of push: "apbcd" carries an inbox message id, "p" a plain push
		// id; title and ticker are what the notification assertions read back.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, id)
				.putExtra("alert", "Open me").putExtra("push_title", "News").putExtra("push_description", "Ticker");
		// handleIntent runs the service's work on this thread; drain then waits for the background
		// tasks it queued.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		StubServer.drain();
		// get(0) relies on each test pushing at most once.
		Notification notification = notifications.getAllNotifications().get(0);
		// The intent the notification would start when tapped.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private ActivityController<InboxMessage> open(Intent intent) {
		return Robolectric.buildActivity(InboxMessage.class, intent).setup();
	}

	private Message stored(long id) throws Exception {
		// Gives null when no row has this id.
		return MelrerelManager.getHelper().getMessageDao().queryForId(id);
	}

	@Test
	public void inboxPushShowsNotificationAndStoresTheMessage() throws Exception {
		long id = server.putMessage("Sale", "http://example.test/sale", 7, false);
		Intent intent = push("apbcd", String.valueOf(id));
		Notification notification = notifications.getNotification((int) id);
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ticker", notification.tickerText.toString());
		assertEquals(id, intent.getLongExtra("messageId", 0));
		assertTrue(intent.getBooleanExtra("hasMessage", false));
		assertEquals("Sale", stored(id).getTitle());
		// The first device/messages call comes from Setup, so get(1) is the update the push
		// started, with query type Regular.
		assertTrue(server.calls("device/messages").get(1).contains("Regular"));
		assertEquals(MelrerelManager.INBOX_UPDATED, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void inboxPushWithAnIdThatDoesNotParseIsStillAnInboxMessage() throws Exception {
		Intent intent = push("apbcd", "not-a-number");
		assertTrue(intent.getBooleanExtra("hasMessage", false));
		// An unparsable id still yields an inbox intent with a non-zero messageId, and the push
		// still triggers one more device/messages call.
		assertTrue(intent.getLongExtra("messageId", 0) != 0);
		assertEquals(2, server.calls("device/messages").size());
	}

	@Test
	public void firstRunStoresThePersistentMessages() throws Exception {
		long id = server.putMessage("Welcome", "http://example.test/welcome", 1, true);
		server.putMessage("Old news", "http://example.test/old", 1, false);
		// Clearing the preferences makes the next Setup a first run again.
		MelrerelManager.getSharedPreferences().edit().clear().commit();
		StubServer.setup(new ExampleConfiguration());
		// Only the persistent message is stored on a first run: Old news is left out, so the count
		// is 1.
		assertEquals(1, MelrerelManager.getHelper().getMessageDao().countOf());
		assertEquals("Welcome", stored(id).getTitle());
		assertFalse(MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true));
	}

	@Test
	public void openingAMessageLoadsItMarksItReadAndReportsItOnce() throws Exception {
		long id = server.putMessage("Sale", "http://example.test/sale", 7, false);
		ActivityController<InboxMessage> screen = open(push("apbcd", String.valueOf(id)));
		WebView webView = screen.get().webView;
		assertEquals("http://example.test/sale", shadowOf(webView).getLastLoadedUrl());
		// The page finishes twice, each time followed by drain; exactly one open call below shows
		// that the second load isn't reported again.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.test/sale");
		StubServer.drain();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.test/sale");
		StubServer.drain();
		assertTrue(stored(id).isRead());
		assertEquals(1, server.calls("device/message/open").size());
		// groupId 7 is the group given to putMessage above.
		assertTrue(server.calls("device/message/open").get(0).contains("\"groupId\": 7"));
		assertNull(notifications.getNotification((int) id));
		assertEquals(View.GONE, screen.get().progressBar.getVisibility());

		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "http://example.test/sale");
		assertEquals(View.VISIBLE, screen.get().errorMessage.getVisibility());
	}

	@Test
	public void aMessageNotStoredYetOpensOnTheUpdateOrClosesAfterTheTimeout() throws Exception {
		long id = server.putMessage("Late", "http://example.test/late", 3, false);
		// Built by hand, with no push, so the message is not yet in the database and the screen
		// loads nothing at first.
		Intent intent = new Intent().putExtra("messageId", id).putExtra("hasMessage", true);
		ActivityController<InboxMessage> screen = open(intent);
		assertNull(shadowOf(screen.get().webView).getLastLoadedUrl());
		// An update stores the message, and the open screen then loads its link.
		new com.melrerel.inbox.Update().execute("Regular");
		StubServer.drain();
		assertEquals("http://example.test/late", shadowOf(screen.get().webView).getLastLoadedUrl());

		// putExtra changes the same intent; id 999 never exists, and advancing the main looper by
		// the inbox timeout makes the screen finish.
		ActivityController<InboxMessage> never = open(intent.putExtra("messageId", 999L));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Configuration.GetAppInboxMessageTimeout()));
		assertTrue(never.get().isFinishing());
	}

	@Test
	public void aMessageThatArrivesDuringAnUpdateComesWithTheNext() throws Exception {
		// An array so the anonymous client can record the id it creates.
		long[] late = new long[1];
		// The first fetch adds Late on the server only after the server has answered, so that
		// fetch misses it and only the second Update can store it.
		MelrerelManager.setClient(new MelrerelClient() {
			@Override
			public HashMap<Long, Message> getDeviceMessages(String date, String queryType) throws JSONException {
				HashMap<Long, Message> messages = super.getDeviceMessages(date, queryType);
				try {
					if (late[0] == 0)
						late[0] = server.putMessage("Late", "http://example.test/late", 3, false);
					Thread.sleep(5);
				} catch (Exception e) {
					// The override may only throw JSONException, so other failures are wrapped.
					throw new AssertionError(e);
				}
				return messages;
			}
		});
		new com.melrerel.inbox.Update().execute("Regular");
		new com.melrerel.inbox.Update().execute("Regular");
		StubServer.drain();
		assertEquals("Late", stored(late[0]).getTitle());
	}

	@Test
	public void aDeletedMessageIsNotOpened() throws Exception {
		long id = server.putMessage("Gone", "http://example.test/gone", 3, false);
		Intent intent = push("apbcd", String.valueOf(id));
		Message message = stored(id);
		// The message is marked deleted after the push, so the open below loads nothing.
		message.setDeleted(true);
		MelrerelManager.getHelper().getMessageDao().update(message);
		assertNull(shadowOf(open(intent).get().webView).getLastLoadedUrl());
	}

	@Test
	public void aPlainPushReportsItsOpenAndCloses() throws Exception {
		// A plain push has no inbox message: the screen finishes at once and reports one open with
		// messageId 42.
		ActivityController<InboxMessage> screen = open(push("p", "42"));
		StubServer.drain();
		assertTrue(screen.get().isFinishing());
		assertEquals(1, server.calls("device/push/open").size());
		assertTrue(server.calls("device/push/open").get(0).contains("\"messageId\": 42"));
	}

	/**
	 * Opens the intent, presses back and answers the class name of the activity started next, or
	 * null when none is.
	 */
	private String closeTo(Intent intent) {
		Activity screen = open(intent).get();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void closeGoesToTheNoInboxActivityTheDefaultActivityOrTheInbox() throws Exception {
		long id = server.putMessage("Sale", "http://example.test/sale", 7, false);
		Intent message = push("apbcd", String.valueOf(id));
		Intent noMessage = new Intent().putExtra("messageId", 999L).putExtra("hasMessage", true);
		// Trace: a stored message closes to Inbox; a missing one goes to the default activity, or
		// to Inbox when that is null; with AppNoInbox nothing starts until a NoInbox activity
		// class is set.
		assertEquals(Inbox.class.getName(), closeTo(message));
		assertEquals(ExampleActivity.class.getName(), closeTo(noMessage));
		Configuration.AppDefaultActivityClass = null;
		assertEquals(Inbox.class.getName(), closeTo(noMessage));
		Configuration.AppNoInbox = true;
		assertNull(closeTo(message));
		Configuration.AppDefaultNoInboxActivityClass = ExampleActivity.class.getName();
		assertEquals(ExampleActivity.class.getName(), closeTo(message));
	}
}
