/*
 * Builds the inbox screen from resources looked up by name through MelrerelManager.getResourceId,
 * so the host app supplies the layouts and colours. onCreate inflates the layout and wires the
 * list, the delete toggle and the web page buttons once. onResume fills the adapter from the
 * Message table and listens for INBOX_UPDATED until onPause. The adapter holds the very Message
 * objects that load() read, and delete() flags one of them and saves it, so rows are removed by
 * instance. Row colours come from resource names built from the read or unread state, each with a
 * pressed variant.
 */
package com.melrerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * The inbox screen: the stored messages that are not deleted, newest first. Tapping one opens it
 * in InboxMessage, or in delete mode deletes it. The feedback and more apps buttons show when the
 * server configuration enables them.
 */
public class Inbox extends Activity
{
	/**
	 * ColorStateList tries these state sets in order: pressed first, then the empty set, which
	 * matches any state and so must stay last or it would win over pressed.
	 */
	private static final int[][] PRESSED_OR_NOT = { { android.R.attr.state_pressed }, {} };

	private ArrayAdapter<Message> adapter;
	/**
	 * Toggled by the delete button; while true, a tap on a row deletes its message instead of
	 * opening it.
	 */
	private boolean deleteMode = false;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View inboxLayout = getLayoutInflater().inflate(MelrerelManager.getResourceId("inbox_layout"), null);
		// The RTL flag is read only here, so a change shows on the next inbox created, as
		// rtlSettingLaysTheInboxOutRightToLeft relies on.
		boolean rtl = MelrerelManager.getSharedPreferences().getBoolean(Configuration.RTL, false);
		inboxLayout.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		((TextView) find(inboxLayout, "inbox_title")).setText(MelrerelManager.getInboxTitle());

		// No layout id is given because getView inflates each row itself from
		// MelrerelManager.getInboxListItemView().
		adapter = new ArrayAdapter<Message>(this, 0) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A recycled row still shows the previous message's text and colours, so every
				// field below is set on each call, not only after inflating.
				if (view == null)
					view = getLayoutInflater().inflate(MelrerelManager.getInboxListItemView(), parent, false);
				Message message = getItem(position);
				// state selects the resource names: for example, an unread message takes
				// inbox_message_unread_color for its title and inbox_message_content_unread_color
				// for its description and date.
				String state = message.isRead() ? "read" : "unread";
				TextView title = (TextView) find(view, "inbox_message_title");
				title.setText(message.getTitle());
				title.setTextColor(colors("inbox_message_pressed_color", "inbox_message_" + state + "_color"));
				ColorStateList content = colors("inbox_message_content_pressed_color", "inbox_message_content_" + state + "_color");
				TextView description = (TextView) find(view, "inbox_message_description");
				description.setText(message.getDescription());
				description.setTextColor(content);
				TextView date = (TextView) find(view, "inbox_message_date");
				date.setText(DateUtils.formatDateTime(Inbox.this, message.getDate(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				date.setTextColor(content);
				find(view, "inbox_message_layout").setBackground(background(
						color("inbox_message_pressed_backgound_color"), color("inbox_message_" + state + "_backgound_color")));
				return view;
			}
		};
		ListView list = (ListView) find(inboxLayout, "inbox_list");
		// The empty view shows only while the adapter has no items, as when load() finds no
		// message that is not deleted.
		list.setEmptyView(find(inboxLayout, "empty_inbox"));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index the adapter, which load() filled newest first, so position 0 is
				// the newest message.
				Message message = adapter.getItem(position);
				if (deleteMode)
					delete(message);
				else
					startActivity(new Intent(Inbox.this, InboxMessage.class)
							.putExtra("messageId", message.getId()).putExtra("hasMessage", true));
			}
		});

		View deleteButton = find(inboxLayout, "delete_button");
		// The background has a selected state, which setSelected below turns on, so the button
		// stays highlighted for as long as delete mode lasts.
		deleteButton.setBackground(background(color("pressed"), Color.TRANSPARENT));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteMode = !deleteMode;
				view.setSelected(deleteMode);
			}
		});

		// Each flag is read once: the separator shows only when both buttons do, and the button
		// bar hides when neither does.
		boolean feedback = MelrerelManager.isFeedbackEnabled();
		boolean moreApps = MelrerelManager.isMoreAppsEnabled();
		showButton(inboxLayout, WebPage.FEEDBACK, feedback, MelrerelManager.getFeedbackUrl());
		showButton(inboxLayout, WebPage.MORE_APPS, moreApps, MelrerelManager.getMoreAppsUrl());
		find(inboxLayout, "separator").setVisibility(feedback && moreApps ? View.VISIBLE : View.GONE);
		find(inboxLayout, "inbox_buttons").setVisibility(feedback || moreApps ? View.VISIBLE : View.GONE);
		setContentView(inboxLayout);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume refreshes the list when the user comes back from another
		// screen such as InboxMessage.
		load();
		// Registered here and unregistered in onPause so the pair stays balanced; an update sent
		// while paused is missed, but the next onResume reloads anyway.
		registerReceiver(inboxUpdate, new IntentFilter(MelrerelManager.INBOX_UPDATED));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(inboxUpdate);
	}

	/**
	 * Rebuilds the whole list on each INBOX_UPDATED broadcast instead of adding only the new rows.
	 */
	private BroadcastReceiver inboxUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	/**
	 * Lists the stored messages that are not deleted, newest first.
	 */
	private void load()
	{
		// Clearing first keeps a reload from duplicating rows; when the query fails the list stays
		// empty and the exception is only logged.
		adapter.clear();
		try
		{
			// Deleted messages stay in the table with their flag set, so they are filtered out
			// here; orderBy on Message.DATE with false sorts descending, e.g. dates 2000 then
			// 1000.
			for (Message message : MelrerelManager.getHelper().getMessageDao().queryBuilder().orderBy(Message.DATE, false).query())
				if (!message.isDeleted())
					adapter.add(message);
		}
		catch (SQLException e)
		{
			Utils.DebugException(e);
		}
	}

	private void delete(Message message)
	{
		// The flag is set on the object the adapter holds, so remove() finds that same instance;
		// if the update throws, the row stays listed although the object in memory is already
		// flagged.
		message.setDeleted(true);
		try
		{
			MelrerelManager.getHelper().getMessageDao().update(message);
			adapter.remove(message);
		}
		catch (SQLException e)
		{
			Utils.DebugException(e);
		}
	}

	/**
	 * page is WebPage.FEEDBACK or MORE_APPS; it names the button (feedback_button or
	 * moreapps_button) and, through the PAGE extra, the layout that WebPage inflates.
	 */
	private void showButton(View inboxLayout, final String page, boolean shown, final String url)
	{
		View button = find(inboxLayout, page + "_button");
		button.setVisibility(shown ? View.VISIBLE : View.GONE);
		button.setBackground(background(color("pressed"), Color.TRANSPARENT));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Inbox.this, WebPage.class)
						.putExtra(WebPage.PAGE, page).putExtra(WebPage.URL, url));
			}
		});
	}

	private View find(View layout, String name)
	{
		// Looks the view up by resource name, so the name has to exist among the app's resources.
		return layout.findViewById(MelrerelManager.getResourceId(name));
	}

	private int color(String name)
	{
		return getResources().getColor(MelrerelManager.getResourceId(name));
	}

	private ColorStateList colors(String pressed, String normal)
	{
		// The colours follow the order of PRESSED_OR_NOT: the pressed colour, then the fallback
		// for every other state.
		return new ColorStateList(PRESSED_OR_NOT, new int[] { color(pressed), color(normal) });
	}

	/**
	 * The pressed colour while pressed or selected, else the normal one.
	 */
	private StateListDrawable background(int pressed, int normal)
	{
		// Pressed and selected share the pressed colour; the empty state set goes last because it
		// matches every state.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
		background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(pressed));
		background.addState(new int[0], new ColorDrawable(normal));
		return background;
	}
}
