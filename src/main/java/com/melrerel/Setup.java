/*
 * Runs the SDK's setup steps on a background thread and reports the outcome to
 * MelrerelManager.setReady on the UI thread. It installs a new MelrerelClient, loads layout ids,
 * fetches server configuration when needed, registers with GCM, queues a first-run Update and
 * re-registers the device. Each step runs only while result is still true, so the first failure
 * skips the rest and ends with setReady(false).
 */
package com.melrerel;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

public class Setup extends AsyncTask<Void, Void, Boolean>
{
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		Boolean result = false;			
		Utils.Debug("Setup DEBUG: 0/5 - start setup");	
		MelrerelClient client = new MelrerelClient();
		MelrerelManager.setClient(client);
		Melrerel.setClient(client);
		// Layout ids must load before anything else runs; a false result skips every later step.
		result = MelrerelManager.getLayoutIds();
		boolean wasUpdated = false;
		// Configuration is fetched when there is no app id yet or the refresh interval says it is
		// due.
		if (((MelrerelManager.getAppId() == 0) || (MelrerelManager.timeToUpdateConfiguration())) && (result == true))
		{
			Utils.Debug("Setup DEBUG: 1/5 - get server application configuration");	
			try
			{
				result = MelrerelManager.getServerApplicationConfiguration();
			}
			catch (MelrerelClientException e)
			{
				Utils.DebugException(e);
				result = false;
			}
			// Set even when the fetch failed, but the next block still requires result to be true.
			wasUpdated = true;
		}
		if (((MelrerelManager.getAppId() == 0) || (wasUpdated == true)) && (result == true))
		{
			GCMRegistrar.checkDevice(MelrerelManager.getContext());
			GCMRegistrar.checkManifest(MelrerelManager.getContext());
			String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
			// Registers only when GCM has no stored id and a non-empty sender id is configured.
			if ((regId.equals("")) && ((MelrerelManager.getSenderId() != null) && (!MelrerelManager.getSenderId().equals("")) ))
			{
				Utils.Debug("Setup DEBUG: 2/5 - register in GCM using " + MelrerelManager.getSenderId());	
				GCMRegistrar.register(MelrerelManager.getContext(), new String[]{ MelrerelManager.getSenderId()});
			}
			else
			{
				Utils.Debug("Setup DEBUG: device already registered in GCM");
			}
			SharedPreferences preferences = MelrerelManager.getSharedPreferences();
			// A missing FirstTimeExecution key counts as first run.
			boolean first = preferences.getBoolean("FirstTimeExecution", true);
			if (first)
			{
				new Update().execute("Persistent");
			}
		}   
		if (result == true)
		{
			
			try 
			{
				// The device is re-registered whenever the earlier steps succeeded, even when no
				// configuration was fetched.
				result = MelrerelManager.reRegisterDevice();
			} catch (MelrerelClientException e) 
			{
				Utils.DebugException(e);
				result = false;
			}
		}
	 
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground and passes its result on.
		MelrerelManager.setReady(result);
	}
}
