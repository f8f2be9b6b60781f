/*
 * Runs the Flickr frob sign-in in a WebView. A background thread fetches a frob and its
 * authorization URL, then hands the URL to the UI thread to load. Every finished page whose
 * address starts with that URL's path but differs from it starts a thread that tries to exchange
 * the frob for a token. A token, when it comes back, is saved with the user id; Flickr becomes the
 * net storage and ACTION_TWITTER_LOGIN is broadcast.
 */
package com.welrevia.android.bestshot.view.loginview;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrevia.android.bestshot.http.netstorage.FlickrClient;
import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.BestShotConst;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;

/**
 * Flickrログインビュー
 * <br>
 * Flickrの認証ページを表示する。認証ページから先のページ(同じパスで問合せの違うページ)が開いたら
 * トークンとユーザIDを取得してFlickrのアカウントに保存し、ネットストレージをFlickrにして、
 * ACTION_TWITTER_LOGINでSettingsに自身を閉じさせる。
 */
public class FlickrLoginView extends WebView {

	private static final String TAG = "FlickrLoginView";

	private BaseActivity mContext;
	private FlickrClient mClient;
	private String mFrob;
	/**
	 * Null until the frob thread posts the URL, so pages that finish earlier are ignored.
	 */
	private String mAuthUrl;

	public FlickrLoginView(BaseActivity context) {
		super(context);
		mContext = context;
		mClient = new FlickrClient();

		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				BLog.d(TAG, "onPageFinished " + url);
				// 認証ページの送信先(認証URLの「?」より前が同じ)が開いたらトークンを取得する。
				if (mAuthUrl != null && !url.equals(mAuthUrl)
						&& url.startsWith(mAuthUrl.substring(0, mAuthUrl.indexOf('?')))) {
					// The token exchange uses the network, so it runs off the UI thread, with a
					// new thread for each matching page.
					new Thread(new Runnable() {
						@Override
						public void run() {
							saveToken();
						}
					}).start();
				}
			}
		});

		// Frobを取得して認証ページを開く。
		new Thread(new Runnable() {
			@Override
			public void run() {
				// mFrob is written here and read by the saveToken threads. Those threads start
				// only after the URL built from this frob has loaded.
				mFrob = mClient.getPreFrob();
				final String authUrl = mClient.getAuthURL(mFrob).toString();
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set on the UI thread, where onPageFinished reads it.
						mAuthUrl = authUrl;
						loadUrl(authUrl);
					}
				});
			}
		}).start();
	}

	/**
	 * トークンとユーザIDを保存し、ネットストレージをFlickrにしてビューを閉じる。
	 * トークンが得られない(まだ認証されていない)間は何もしない。
	 */
	private void saveToken() {
		String token = mClient.getToken(mFrob);
		if (token == null || token.equals("")) {
			return;
		}

		AccountOpenHelper accountHelper = new AccountOpenHelper(mContext);
		// Starting from the stored row keeps its fields other than token and id.
		AccountOpenHelper.DataSet account = accountHelper.select(AccountOpenHelper.ACCOUNT_TYPE_FLICKR);
		account.token = token;
		account.id = mClient.getUserId(mFrob);
		accountHelper.insert(AccountOpenHelper.ACCOUNT_TYPE_FLICKR, account);
		accountHelper.close();

		UserAccountOpenHelper userHelper = new UserAccountOpenHelper(mContext);
		UserAccountOpenHelper.DataSet user = userHelper.select();
		user.netstorage = AccountOpenHelper.ACCOUNT_TYPE_FLICKR;
		userHelper.update(user);
		userHelper.close();

		BLog.d(TAG, "Flickr token saved.");
		mContext.sendBroadcast(new Intent(BestShotConst.ACTION_TWITTER_LOGIN));
	}
}
