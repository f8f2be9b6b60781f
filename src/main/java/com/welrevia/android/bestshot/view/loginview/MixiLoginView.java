package com.welrevia.android.bestshot.view.loginview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevia.android.bestshot.http.sns.MixiClient;
import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.util.Resource;

/**
 * mixi sign-in (OAuth 2.0) in a WebView: the authorize page, then the callback's code is
 * exchanged for the access and refresh tokens (MixiClient.requestToken stores them in the mixi
 * row, type 3) before ACTION_TWITTER_LOGIN is broadcast.
 */
public class MixiLoginView extends WebView {

	private static final String AUTHORIZE_URL = "https://mixi.jp/connect_authorize.pl";
	private static final String CALLBACK = "oauth-callback://mixi";

	private BaseActivity mContext;

	public MixiLoginView(BaseActivity context) {
		super(context);
		mContext = context;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK)) return false;
				// A refused authorisation comes back with error=... instead of a code.
				final String code = Uri.parse(url).getQueryParameter("code");
				if (null != code) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (MixiClient.requestToken(mContext, "grant_type", "authorization_code",
									"code", code, "redirect_uri", CALLBACK)) {
								mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN"));
							}
						}
					}).start();
				}
				return true;
			}
		});
		loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", Resource.getString(context, "mixi_consumer_key"))
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", "w_diary")
				.appendQueryParameter("display", "touch")
				.appendQueryParameter("redirect_uri", CALLBACK)
				.build().toString());
	}
}
