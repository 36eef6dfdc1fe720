/*
 * Runs the Python server as a child process and reads the first line it prints to learn its URL,
 * which it publishes in melrerel.url. Later printed lines are request records that calls()
 * gathers, and putMessage posts new messages to the same URL. The static methods drive the SDK as
 * a host app would: reset clears static state, setup runs Setup, and drain and await stand in for
 * Android by running the main looper and the services the SDK starts. A server must exist before
 * setup so the SDK has a URL.
 */
package com.melrerel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melrerel.gcm.GCMIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For the tests and the example host: runs stubs/melrerel_server.py on a free loopback port, points
 * the SDK at it (melrerel.url), and plays Android's part while the SDK works.
 */
public class StubServer {
	/**
	 * Every line read so far; each calls() appends only the newly printed ones.
	 */
	private final List<String> lines = new ArrayList<String>();
	private final Process process;
	private final BufferedReader out;
	private final String url;

	public StubServer(String appFile) throws IOException {
		// stderr is merged in, so error output also lands among the lines.
		process = new ProcessBuilder("python3", "stubs/melrerel_server.py", appFile).redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// The URL is everything from the first "http" to the end of the first line; putMessage
		// appends "message" to it, so it must end with a slash.
		url = first.substring(first.indexOf("http"));
		System.setProperty("melrerel.url", url);
	}

	public void stop() {
		process.destroy();
	}

	/**
	 * The printed lines of the calls answered so far to path, or of all calls for "". The server
	 * prints each line before it answers, so an answered call's line is there to read.
	 */
	public List<String> calls(String path) throws IOException {
		// ready() is true only while printed text is buffered, so only the lines already printed
		// are read. The filter is a prefix match: "" matches every line.
		while (out.ready())
			lines.add(out.readLine());
		return lines.stream().filter(line -> line.startsWith(path)).collect(Collectors.toList());
	}

	/** Puts an inbox message in, as the app's owner would, and answers its id. */
	public long putMessage(String title, String link, long group, boolean persistent) throws Exception {
		// The request authenticates with the configured SDK key and secret; the description is the
		// title plus " text".
		String body = new JSONObject().put("sdkKey", Configuration.GetAppSDKKey()).put("secret", Configuration.GetAppSecretKey())
				.put("title", title).put("description", title + " text").put("link", link).put("group", group)
				.put("persistent", persistent).toString();
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "message"))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// The new message's id comes from the result field of the JSON answer.
		return new JSONObject(response.body()).getLong("result");
	}

	/** Forgets what an earlier run left in the SDK's static state. */
	public static void reset() throws Exception {
		MelrerelManager.setReady(false);
		MelrerelManager.setClient(null);
		Melrerel.setClient(null);
		Configuration.AppNoInbox = false;
		Configuration.AppDefaultNoInboxActivityClass = null;
		// databaseHelper is a private static field, so it is reached by reflection; the helper is
		// released and the field cleared only when one was opened.
		Field helper = MelrerelManager.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			OpenHelperManager.releaseHelper();
			helper.set(null, null);
		}
	}

	/** Runs Setup as the host app does and waits until its tasks are done. */
	public static void setup(Configuration configuration) throws InterruptedException {
		Melrerel.Setup(RuntimeEnvironment.getApplication(), configuration);
		// Twice, because tasks Setup queued may queue more when they finish, and one drain waits
		// only for tasks queued before it.
		drain();
		drain();
	}

	/** Waits for the background tasks queued so far and for what they hand to the main thread. */
	public static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs this marker only after every task queued before it, so its
		// count reaching zero means they are all done.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		await(() -> done.getCount() == 0);
	}

	/**
	 * Plays Android's part until the condition holds: runs the main thread's tasks and the services
	 * that the SDK started.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// The condition is read before this round's idling, so a met condition still gets one
			// more round for main-thread work posted by the last task.
			boolean met = condition.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			// Every started service, such as the registration intent from GCMRegistrar.register,
			// is run as GCMIntentService.
			for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
				Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
			if (met)
				return;
		}
		// Reached after 40000 ms of rounds without the condition holding.
		throw new AssertionError("timed out");
	}
}
