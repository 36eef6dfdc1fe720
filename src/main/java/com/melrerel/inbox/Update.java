package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Class handling async execution of fetching new inbox messages
 * 
 */
public class Update extends AsyncTask<String, Void, Integer> {
	@Override
	protected Integer doInBackground(String... params) {
		int newMessages = 0;
		try {
			// At least one parameter is required. Calling with none throws an exception that is
			// not caught here.
			String queryType = params[0];
	
			String latestMessageDate = MelrerelManager.getSharedPreferences().getString("latestMessageDate", null);
			// read before the fetch, so a message that arrives during it is fetched next time
			String serverTime = MelrerelManager.getClient().getServerTime();
			// With no stored date, the query starts from the current server time.
			if (latestMessageDate == null)
				latestMessageDate = serverTime;
	
			// If no date can be obtained, nothing is fetched and no date is stored.
			if (latestMessageDate != null) {
				HashMap<Long, Message> messages = MelrerelManager.getClient().getDeviceMessages(latestMessageDate, queryType);
				if (messages != null && messages.size() > 0) { // i.e. got new
																// messages from
																// Melrerel
					Collection<Message> col = messages.values();
					for (Message msg : col) {
						try {
							MelrerelManager.getHelper().getMessageDao().create(msg);
						} catch (SQLException e) {
							Utils.Debug("Failed to create new message in the SQL server. ID="+msg.getId());
							Utils.DebugException(e);
						}
					}

					newMessages = messages.size();
					Intent intent = new Intent(MelrerelManager.INBOX_UPDATED);
					intent.putExtra("numberOfMessage", newMessages);
					MelrerelManager.getContext().sendBroadcast(intent);

					MelrerelManager.setConfiguration("FirstTimeExecution", false);
				}
	
				// store the server time from before the fetch, so the next call
				// fetches only messages newer than that
				MelrerelManager.setConfiguration("latestMessageDate", serverTime);
			}
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.DebugException(e);
		}
		// Returns 0 when no messages arrived or a client or JSON error occurred.
		return newMessages;
	}
}
