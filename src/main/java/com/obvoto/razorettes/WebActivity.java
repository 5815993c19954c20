/*
 * Opens a WebView as the activity's only content and loads the address passed in the launching
 * intent's "url" extra.
 */
package com.obvoto.razorettes;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the intent extra "url".
 */
public class WebActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
