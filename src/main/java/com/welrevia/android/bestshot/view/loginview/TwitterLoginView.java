/*
 * Runs Twitter's three-step OAuth 1.0a sign-in inside a WebView. The constructor fetches a request
 * token on a background thread, keeps its secret, and posts the authorize page to the UI thread
 * through a Handler. When the page redirects to the callback scheme, the load is intercepted and
 * another thread exchanges the returned token and verifier, signed with the kept secret, for an
 * access token and secret. These are stored in the Twitter row. A failed step logs or returns
 * without loading or broadcasting.
 */
package com.welrevia.android.bestshot.view.loginview;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevia.android.bestshot.http.sns.TwitterClient;
import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

import java.io.IOException;
import java.util.Map;

/**
 * Twitter sign-in (OAuth 1.0a) in a WebView: request token, the authorize page, then the
 * callback's verifier is exchanged for the access token and secret, which are stored in the
 * Twitter row (type 8) before ACTION_TWITTER_LOGIN is broadcast.
 */
public class TwitterLoginView extends WebView {

	private static final String TAG = "TwitterLoginView";

	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize?oauth_token=";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String CALLBACK = "oauth-callback://twitter";

	private BaseActivity mContext;
	/**
	 * Written by the request-token thread and read by the access-token thread. The callback
	 * follows the authorize page, which only that request-token thread loads.
	 */
	private String mRequestSecret = "";

	public TwitterLoginView(BaseActivity context) {
		super(context);
		mContext = context;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from trying to open the custom scheme; other
				// addresses load as usual.
				if (!url.startsWith(CALLBACK)) return false;
				final Uri uri = Uri.parse(url);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The callback's query carries oauth_token and oauth_verifier, and either
						// may be missing.
						accessToken(uri.getQueryParameter("oauth_token"), uri.getQueryParameter("oauth_verifier"));
					}
				}).start();
				return true;
			}
		});
		// The Handler is created on the constructing UI thread, so the Runnable it posts calls
		// loadUrl on that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With an empty token and secret, this call is signed with the consumer secret
					// alone, and oauth_callback goes in the header.
					Map<String, String> map = TwitterClient.token(REQUEST_TOKEN_URL, "", "", "oauth_callback", CALLBACK);
					if (null == map) return;
					mRequestSecret = map.get("oauth_token_secret");
					final String url = AUTHORIZE_URL + map.get("oauth_token");
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadUrl(url);
						}
					});
				} catch (IOException e) {
					BLog.e(TAG, e);
				}
			}
		}).start();
	}

	private void accessToken(String token, String verifier) {
		// A refused authorisation comes back without a verifier.
		if (null == token || null == verifier) return;
		try {
			// The request token's secret completes the HMAC key here. The verifier goes in the
			// header because its name starts with oauth_.
			Map<String, String> map = TwitterClient.token(ACCESS_TOKEN_URL, token, mRequestSecret, "oauth_verifier", verifier);
			if (null == map) return;
			AccountOpenHelper helper = new AccountOpenHelper(mContext);
			// A new DataSet, so insert receives only the token and secret from this sign-in.
			AccountOpenHelper.DataSet set = helper.new DataSet();
			set.token = map.get("oauth_token");
			set.secret = map.get("oauth_token_secret");
			helper.insert(AccountOpenHelper.ACCOUNT_TYPE_TWITTER, set);
			helper.close();
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN"));
		} catch (IOException e) {
			BLog.e(TAG, e);
		}
	}
}
