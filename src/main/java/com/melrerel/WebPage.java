/*
 * Opens the URL extra in a WebView with JavaScript on, finding each view by the PAGE extra plus a
 * fixed suffix. For example, the page feedback gives feedback_layout, feedback_progress_bar,
 * feedback_error_message and feedback_webview. The progress bar shows until onPageFinished hides
 * it. onReceivedError hides both the progress bar and the web view and shows the error message in
 * their place.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrerel.utils.Utils;

/**
 * Shows the page that the Inbox's feedback or more apps button opens, on that page's layout
 * (feedback_layout or moreapps_layout), as InboxMessage shows a message.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebPage extends Activity
{
	/**
	 * Intent extra keys; Inbox.showButton fills both of them.
	 */
	public static final String PAGE = "page";
	public static final String URL = "url";
	/**
	 * The page names also serve as the prefix of every resource name that this screen and the
	 * Inbox buttons look up.
	 */
	public static final String FEEDBACK = "feedback";
	public static final String MORE_APPS = "moreapps";

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		String page = getIntent().getStringExtra(PAGE);
		// Must be requested before setContentView at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = getLayoutInflater().inflate(MelrerelManager.getResourceId(page + "_layout"), null);
		final View progressBar = layout.findViewById(MelrerelManager.getResourceId(page + "_progress_bar"));
		final View errorMessage = layout.findViewById(MelrerelManager.getResourceId(page + "_error_message"));
		final WebView webView = (WebView) layout.findViewById(MelrerelManager.getResourceId(page + "_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Utils.Debug("WebPage error, error code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				errorMessage.setVisibility(View.VISIBLE);
			}
		});
		// The client is set before loading, so the first page's finish and error callbacks reach
		// it.
		webView.loadUrl(getIntent().getStringExtra(URL));
		setContentView(layout);
	}
}
