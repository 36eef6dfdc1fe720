/*
 * Drives the Inbox and WebPage activities under Robolectric against the stub server loaded from
 * stubs/app.json, with the SDK set up from ExampleConfiguration before each test. Messages are
 * written straight into the table through the DAO. Views are found by resource name just as the
 * activities find them, so the name lookups are checked too. Each inbox() call builds a fresh
 * activity through create, start and resume, so it reloads the table and reads the configuration
 * flags again.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melrerel.example.ExampleConfiguration;
import com.melrerel.inbox.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	private StubServer server;
	private Dao<Message, Long> messages;

	@Before
	public void start() throws Exception {
		StubServer.reset();
		server = new StubServer("stubs/app.json");
		StubServer.setup(new ExampleConfiguration());
		messages = MelrerelManager.getHelper().getMessageDao();
	}

	@After
	public void stop() {
		server.stop();
	}

	private Inbox inbox() {
		return Robolectric.buildActivity(Inbox.class).setup().get();
	}

	private View view(Inbox inbox, String name) {
		return inbox.findViewById(MelrerelManager.getResourceId(name));
	}

	private TextView item(ListView list, int position, String name) {
		// Asks the adapter for a new row each time, with no view to recycle, so the colours seen
		// come only from that item.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(MelrerelManager.getResourceId(name));
	}

	private int color(String name) {
		return MelrerelManager.getContext().getResources().getColor(MelrerelManager.getResourceId(name));
	}

	@Test
	public void inboxListsMessagesNewestFirstInTheirColoursOpensAndDeletes() throws Exception {
		// Dates 1000 and 2000 put Newer first; Older is stored as read, so the two rows take
		// different colour resources.
		Message read = new Message(1, 7, "Older", "read before", "http://example.test/1", 1000);
		read.setRead(true);
		messages.create(read);
		messages.create(new Message(2, 7, "Newer", "not read", "http://example.test/2", 2000));
		Inbox inbox = inbox();
		assertEquals("Messages", ((TextView) view(inbox, "inbox_title")).getText().toString());
		ListView list = (ListView) view(inbox, "inbox_list");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Newer", item(list, 0, "inbox_message_title").getText().toString());
		assertEquals(color("inbox_message_unread_color"), item(list, 0, "inbox_message_title").getCurrentTextColor());
		assertEquals(color("inbox_message_read_color"), item(list, 1, "inbox_message_title").getCurrentTextColor());
		assertEquals(color("inbox_message_content_read_color"), item(list, 1, "inbox_message_description").getCurrentTextColor());
		// getColorForState with the pressed state hits the first entry of the row's
		// ColorStateList.
		assertEquals(color("inbox_message_pressed_color"), item(list, 1, "inbox_message_title").getTextColors()
				.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
		assertEquals(View.GONE, view(inbox, "empty_inbox").getVisibility());

		// Position 1 is Older, whose id is 1, so the intent must carry messageId 1.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(inbox).getNextStartedActivity();
		assertEquals(InboxMessage.class.getName(), opened.getComponent().getClassName());
		assertEquals(1L, opened.getLongExtra("messageId", 0));
		assertTrue(opened.getBooleanExtra("hasMessage", false));

		// With delete mode on, a tap on position 0 deletes Newer (id 2) instead of opening it; a
		// new inbox still lists one row, which shows the flag was saved and not only the row
		// removed.
		view(inbox, "delete_button").performClick();
		list.performItemClick(null, 0, 2);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(messages.queryForId(2L).isDeleted());
		assertEquals(1, inbox().<ListView>findViewById(MelrerelManager.getResourceId("inbox_list")).getAdapter().getCount());
	}

	@Test
	public void emptyInboxShowsTheEmptyViewAndRefreshesOnUpdate() throws Exception {
		Inbox inbox = inbox();
		// Nothing is stored yet, so the list's empty view is visible.
		assertEquals(View.VISIBLE, view(inbox, "empty_inbox").getVisibility());
		messages.create(new Message(3, 7, "Arrived", "", "http://example.test/3", 3000));
		// The activity is resumed, so its receiver is registered and load() picks up the new
		// message.
		inbox.sendBroadcast(new Intent(MelrerelManager.INBOX_UPDATED));
		StubServer.drain();
		assertEquals(1, ((ListView) view(inbox, "inbox_list")).getAdapter().getCount());
	}

	@Test
	public void rtlSettingLaysTheInboxOutRightToLeft() {
		// Set before inbox() because Inbox reads the flag only in onCreate.
		MelrerelManager.setConfiguration(Configuration.RTL, true);
		assertEquals(View.LAYOUT_DIRECTION_RTL, view(inbox(), "inbox_title").getLayoutDirection());
	}

	@Test
	public void onlyEnabledButtonsShowAndEachOpensItsPage() {
		Inbox inbox = inbox();
		// The stub configuration enables feedback but not more apps, so the separator stays
		// hidden.
		assertEquals(View.VISIBLE, view(inbox, "feedback_button").getVisibility());
		assertEquals(View.GONE, view(inbox, "moreapps_button").getVisibility());
		assertEquals(View.GONE, view(inbox, "separator").getVisibility());
		view(inbox, "feedback_button").performClick();
		WebPage page = Robolectric.buildActivity(WebPage.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		WebView webView = page.findViewById(MelrerelManager.getResourceId("feedback_webview"));
		assertEquals(MelrerelManager.getFeedbackUrl(), shadowOf(webView).getLastLoadedUrl());
		// The client's callbacks are called directly through the shadow to check each visibility
		// change.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, MelrerelManager.getFeedbackUrl());
		assertEquals(View.GONE, page.findViewById(MelrerelManager.getResourceId("feedback_progress_bar")).getVisibility());
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", MelrerelManager.getFeedbackUrl());
		assertEquals(View.VISIBLE, page.findViewById(MelrerelManager.getResourceId("feedback_error_message")).getVisibility());

		// Each change is followed by a new inbox() because the buttons are set up only once, in
		// onCreate.
		MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, true);
		inbox = inbox();
		assertEquals(View.VISIBLE, view(inbox, "separator").getVisibility());
		view(inbox, "moreapps_button").performClick();
		Intent moreApps = shadowOf(inbox).getNextStartedActivity();
		WebPage morePage = Robolectric.buildActivity(WebPage.class, moreApps).setup().get();
		WebView moreView = morePage.findViewById(MelrerelManager.getResourceId("moreapps_webview"));
		assertEquals(MelrerelManager.getMoreAppsUrl(), shadowOf(moreView).getLastLoadedUrl());

		MelrerelManager.setConfiguration(Configuration.FEEDBACK_ENABLED, false);
		MelrerelManager.setConfiguration(Configuration.MORE_APPS_ENABLED, false);
		assertEquals(View.GONE, view(inbox(), "inbox_buttons").getVisibility());
	}
}
