package com.welrevia.android.bestshot.view.loginview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

/**
 * Facebook sign-in in a WebView (user-agent flow): the authorize page redirects to the callback
 * with the access token in its fragment, which is stored with its expiry time in the Facebook row
 * (type 6) before ACTION_TWITTER_LOGIN is broadcast.
 */
public class FaceBookLoginView extends WebView {

	private static final String AUTHORIZE_URL = "https://graph.facebook.com/oauth/authorize";
	private static final String CALLBACK = "fbconnect://success";

	private BaseActivity mContext;

	public FaceBookLoginView(BaseActivity context) {
		super(context);
		mContext = context;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK)) return false;
				// fbconnect://success#access_token=...&expires_in=... (expires_in 0: no expiry);
				// a refused authorisation comes back with error=... instead.
				Uri uri = Uri.parse(url.replace('#', '?'));
				String token = uri.getQueryParameter("access_token");
				if (null != token) {
					String in = uri.getQueryParameter("expires_in");
					long sec = (null == in) ? 0 : Long.parseLong(in);
					AccountOpenHelper helper = new AccountOpenHelper(mContext);
					AccountOpenHelper.DataSet set = helper.new DataSet();
					set.ace_token = token;
					set.expires = String.valueOf((0 == sec) ? 0 : System.currentTimeMillis() + sec * 1000);
					helper.insert(AccountOpenHelper.ACCOUNT_TYPE_FACEBOOK, set);
					helper.close();
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN"));
				}
				return true;
			}
		});
		loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", Resource.getString(context, "facebook_app_id"))
				.appendQueryParameter("type", "user_agent")
				.appendQueryParameter("display", "touch")
				.appendQueryParameter("scope", "publish_stream")
				.appendQueryParameter("redirect_uri", CALLBACK)
				.build().toString());
	}

	/**
	 * Ends the web session: the sign-in cookies are dropped, so the next view asks again. The
	 * stored token stays.
	 */
	public void logout() {
		CookieManager.getInstance().removeAllCookie();
	}
}
