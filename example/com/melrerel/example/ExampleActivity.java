/*
 * The host app's single screen. onCreate gives the SDK the application context and the example
 * configuration, then shows one button that starts the SDK's Inbox activity. onStart and onStop
 * pass the activity's visibility on to Melrerel. MelrerelTest relies on these calls to time a
 * session and report it on the next start.
 */
package com.melrerel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melrerel.Inbox;
import com.melrerel.Melrerel;

/**
 * The host app's main screen: it sets the SDK up, reports its starts and stops, and opens the Inbox.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs here because onCreate always comes before the first onStart, so the SDK is
		// set up before it is told of a start.
		Melrerel.Setup(getApplicationContext(), new ExampleConfiguration());
		Button inbox = new Button(this);
		inbox.setText("Inbox");
		inbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ExampleActivity.this, Inbox.class));
			}
		});
		setContentView(inbox);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Melrerel.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Melrerel.onStop();
	}
}
