/*
 * Shows the backend's registration page in a WebView with JavaScript enabled.
 */
package com.welrevia.android.bestshot.view.loginview;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevia.android.bestshot.util.Resource;

/**
 * The backend's registration page (string regist_address), followed inside the view.
 */
public class UserRegistView extends WebView {

	public UserRegistView(Activity context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// Once any WebViewClient is set, link loads stay in this view and are not sent to another
		// app.
		setWebViewClient(new WebViewClient());
		loadUrl(Resource.getString(context, "regist_address"));
	}
}
