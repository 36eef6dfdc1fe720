/*
 * Runs the example app end to end under Robolectric against a StubServer that answers from
 * stubs/app.json. The activity goes through create, start and resume, and the run then waits until
 * Melrerel reports ready. After draining pending StubServer work it pauses and stops the activity,
 * so onStop reaches the SDK. It then prints the SDK's state and the calls the server logged.
 */
package com.melrerel.example;

import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;
import com.melrerel.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app under Robolectric against the stub server and prints what it sees:
 * mvn test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer("stubs/app.json");
		try {
			ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
			StubServer.await(Melrerel::isReady);
			StubServer.drain();
			host.pause().stop();
			System.out.println("Melrerel ready: " + Melrerel.isReady());
			System.out.println("Inbox title: " + MelrerelManager.getInboxTitle());
			System.out.println("Sender id: " + MelrerelManager.getSenderId());
			System.out.println("Calls the stub server answered:");
			server.calls("").forEach(System.out::println);
		} finally {
			// Stopped in finally so the server is shut down even when a step throws.
			server.stop();
		}
	}
}
