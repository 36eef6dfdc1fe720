/*
 * Shows one stored inbox message in a WebView, falling back to an inbox-update broadcast when the
 * message is not yet stored, and closes to a configured activity or to Inbox. onCreate reads the
 * intent extras, inflates the layout by resource name and wires a WebViewClient; onResume then
 * either loads the message's link through openInboxMessage or, without hasMessage, reports the
 * push open and closes at once. If loading fails, a receiver for MelrerelManager.INBOX_UPDATED is
 * registered and a delayed runnable sends its own zero-count update, so the receiver can retry the
 * lookup once or close. When the page finishes loading, a background task marks the message read
 * and cancels its notification. onPause unregisters the receiver, and close() picks the next
 * screen from Configuration, the loaded message and mOpenedFromNotification.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

import org.json.JSONException;

/**
 * Inbox Message Activity is used to open an in app message.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends Activity 
{
	/**
	 * Views are looked up by name through MelrerelManager.getResourceId, so any of them can be null
	 * if the host app's layout lacks that id.
	 */
	ProgressBar progressBar;
	WebView webView;
	RelativeLayout errorMessage;
	/**
	 * Forwarded as the OPENED_FROM_NOTIFICATION extra by every intent that close() starts.
	 */
	private boolean mOpenedFromNotification = false;
	/**
	 * Set by openInboxMessage from the DB; null here sends close() to the default activity rather
	 * than Inbox, and lets the receiver retry the lookup.
	 */
	private Message message;
	/**
	 * Stays 0 when extras are missing or lack the key, which the receiver treats as no message; it
	 * also serves as the notification id.
	 */
	private long messageId;
    private boolean hasMessage = false;
    /**
     * Set by the receiver so the delayed fallback does not send a second update after a real one
     * arrived.
     */
    protected boolean broadcastReceived = false;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
        Bundle extras = getIntent().getExtras();  
        if (extras != null) {  
        	mOpenedFromNotification = extras.getBoolean("OPENED_FROM_NOTIFICATION");
        	messageId = extras.getLong("messageId");
        	hasMessage = extras.getBoolean("hasMessage");
        } 
        // Must run before setContentView, which happens further down in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = getLayoutInflater();
        RelativeLayout inboxMessageLayout = (RelativeLayout)mInflater.inflate(MelrerelManager.getResourceId("inbox_message"), null);
        webView  = (WebView) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
        progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
       	errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_error_message"));
		
		// Without a WebView the content view is never set, and openInboxMessage then always
		// returns false.
		if (webView != null)
		{
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    // Loads every followed link inside this same view instead of handing it to
				    // another app.
				    view.loadUrl(url);
				    return false;
				 }
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progressBar != null)
					{
						progressBar.setVisibility(View.GONE);
						// The DB update and the network report run off the UI thread.
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params) {
								markMessageAsRead(messageId);
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								// The notification id is the message id cast to int, which keeps
								// the low 32 bits, e.g. 4294967297 becomes 1.
								mNotificationManager.cancel((int)messageId);
								return null;
							}			
						}.execute();
						
					}
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl ) {
					Utils.Debug("InboxMessage error, error code:" + errorCode);
					super.onReceivedError(view, errorCode, description, failingUrl);
					// onReceivedError fires through this client, which is attached only to a
					// non-null webView, so showErrorMessage can use it without a check.
					showErrorMessage();
				}
			});
			this.setContentView(inboxMessageLayout);
		}

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// The receiver is registered only when opening failed, so this throws when it was not;
			// the catch logs that and carries on.
			unregisterReceiver(broadcastReceiver);
		}
		catch (Exception e)
		{
			Utils.DebugException(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
        if (hasMessage)
        {
	        boolean opened = openInboxMessage(messageId);
	        // The message may not be in the local DB yet, so wait for an inbox update before
	        // giving up.
	        if (!opened)
	        {
	        	try
	        	{
	        		registerReceiver(broadcastReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
	        		Handler handler = new Handler();
	        		// After the configured timeout, fakes an update so the receiver's handling
	        		// runs even if no real update arrived while it is still registered.
	        		handler.postDelayed(new Runnable() 
	        		{
	    				public void run() 
	    				{
	    					if (broadcastReceived == false)
	    					{
								//just broadcasting an empty intent with 0 messages in the inbox, so we can handle it in the same way
			        			Intent inboxUpdate = new Intent( MelrerelManager.INBOX_UPDATED );
			                  	 inboxUpdate.putExtra( "numberOfMessage", 0);
			        			 MelrerelManager.getContext().sendBroadcast(inboxUpdate);
	    					}
	    				}
	    			}, MelrerelManager.getAppInboxMessageTimeout());
	        	}
	        	catch (Exception exception)
	        	{
	        		Utils.DebugException(exception);
	        	}
	        }
        }
        else
        {
        	try 
			{
				Utils.Debug("onResume: message not opened id=" + messageId + " hasMessage=" + hasMessage);
    			// Runs asynchronously; the finally block closes the activity even if starting the
    			// report throws.
    			reportDevicePushOpen(messageId);
			} 
			catch (Exception exception) 
			{
				Utils.DebugException(exception);
			}
			finally
			{
				close(null);
			}
        }
	}
	
    
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcastReceived = true;
			// Retries the DB lookup only while a message is expected, has a non-zero id and was
			// not found before; every other case closes the screen.
			if ((hasMessage == true) && (messageId != 0) && (message == null))
			{
		        boolean opened = openInboxMessage(messageId);
		        if (!opened)
		        {
		        	try
		        	{
								// A second failed lookup closes the screen, so the retry happens
								// at most once per registration.
								close(null);
		        	}
		        	catch (Exception exception)
		        	{
		        		Utils.DebugException(exception);
		        	}
		        }
			}
			else
			{
				Utils.Debug("onReceive: message not opened because id=" + messageId + " hasMessage=" + hasMessage);
				try 
				{
					close(null);
				}
				catch (Exception exception) 
				{
					Utils.DebugException(exception);
				}
			}
		}
	};
		
	/**
	 * Loads specific message (identified via messageId) to the webview      
	 * @param messageId
	 * @return true if could load the message, otherwise false.
	 */
	private boolean openInboxMessage(long messageId)
	{
		boolean result = false;
		String url = null;
		Utils.Debug("InboxMessage: openning using message ID " + messageId);
		try 
		{
			// The field is overwritten here before the WebView check, so close() sees the lookup
			// result even when nothing is shown.
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (webView != null)
			{

				if ((message != null) && (!message.isDeleted()))
				{
					url = message.getLink();
					Utils.Debug("openInboxMessage: open url = " + url);	 
					// A found message with a null or empty link still returns false, and close()
					// will then open Inbox because message is non-null.
					if (url != null && url.length() > 0)
					{
						webView.loadUrl(url);
						result = true;
					}
				}
				else
				{
					if (message == null)
					{
						Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is null");
					}
					else
					{					
						Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is deleted");
					}
				}
			}
		}
		catch (SQLException e) 
		{
			// On a DB failure message keeps its previous value and the method returns false.
			Utils.DebugException(e);
		}
		return result;
	}
	
	/**
	 * Shows the error message.
	 */
	private void showErrorMessage() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		// Hides the page and shows the error layout when the host layout has it.
		webView.setVisibility(View.GONE);
		if (errorMessage != null)
			errorMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Report a reach as a result of opening the push
	 * @param messageId
	 */
	private void reportDevicePushOpen(final long messageId)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				try 
				{
					// Both exception types are logged only; nothing is retried.
					MelrerelManager.getClient().reportDevicePushOpen(messageId);
				} catch (MelrerelClientException e) 
				{
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				catch (JSONException e) 
				{
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				return null;
			}			
		}.execute();
	}
	
	/**
	 * Marks a message as read by updating the local DB and reporting  to the serevr.
	 * @param messageId
	 */
	private void markMessageAsRead(long messageId)
	{
		try
		{
			// A missing row makes isRead throw a NullPointerException, which the catch below logs.
			Message message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);		
			// The open is reported only on the first transition to read, so reloading an already
			// read message sends no report.
			if (message.isRead() == false)
			{
				message.setRead(true);
				MelrerelManager.getHelper().getMessageDao().update(message);
				// The report uses the message's group id, not its own id.
				MelrerelManager.getClient().reportDeviceMessageActionOpen(message.getGroupId());
			}
		}
		catch (Exception exception)
		{
			Utils.Debug("markMessageAsRead: problem marking message as read " + messageId);
			Utils.DebugException(exception);
    	}
	}
	
	@Override
	public void onBackPressed()	 
	{
		try
		{
			// Back always routes through close() so the user lands on the configured screen
			// instead of the previous task entry.
			close(null);
		}
		catch (Exception e)
		{
			Utils.DebugException(e);
		}
	}

	/**
	 * Closes the activity, and takes the user one level down.
	 * In the NoInbox state opens the default no inbox activity if one is set, otherwise just finishes.
	 * Otherwise opens the default activity when there is no message, or the inbox.
	 * @param view
	 */
	public void close(View view) {
		
		// NoInbox mode with a configured class opens that class; NoInbox without one only
		// finishes.
		if((Configuration.GetAppNoInbox() == true) && (Configuration.GetAppDefaultNoInboxActivityClass() != null))
		{
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning " + Configuration.GetAppDefaultNoInboxActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultNoInboxActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			// CLEAR_TOP reuses an existing instance of the target on the stack and removes the
			// activities above it.
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);	
			finish();

		}
		else
		{
			if (Configuration.GetAppNoInbox() == true)
			{
				Utils.Debug("InboxMessage: closing, NoInbox is true, but no default no inbox class, so closing");
				finish();
			}
			else
			{
                
				// No loaded message is taken to mean a push without an inbox entry, which goes to
				// the default activity if one is set.
				if ((message == null) && (Configuration.GetAppDefaultActivityClass()!= null))
				{
					Utils.Debug("InboxMessage: closing, no message means push only, default activity defined, so openning it");
					Utils.Debug("InboxMessage: Openning " + Configuration.GetAppDefaultActivityClass());
					Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
					Intent backIntent = new Intent();
					backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
					backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
					backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(backIntent);	
					finish();
				}
				else
				{
					Utils.Debug("InboxMessage: closing, message exist, openning Inbox");
					Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
					// Otherwise, including a found message with an empty link, the user returns to
					// Inbox.
					Intent backIntent = new Intent(this, Inbox.class);
					backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
					backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(backIntent);	
					finish();		
				}
			}
		}
	}
}
