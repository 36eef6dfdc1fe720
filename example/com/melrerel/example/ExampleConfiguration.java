/*
 * Sets the example app's key, secret and version, and names ExampleActivity as
 * AppDefaultActivityClass; the fields are static, so every new instance writes them again.
 */
package com.melrerel.example;

import com.melrerel.Configuration;

/**
 * The host app's configuration: the SDK key and secret of stubs/app.json.
 */
public class ExampleConfiguration extends Configuration {

	public ExampleConfiguration() {
		AppSDKKey = "example-sdk-key";
		AppSecretKey = "example-secret";
		AppVersion = "1.0";
		AppDefaultActivityClass = ExampleActivity.class.getName();
	}
}
