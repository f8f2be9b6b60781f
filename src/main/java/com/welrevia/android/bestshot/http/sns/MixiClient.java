/*
 * Posts a mixi diary entry that links a YouTube video, and first refreshes the stored access token
 * if its saved expiry time has passed. requestToken is the shared token step. The sign-in view
 * calls it with an authorization code, uploadSns calls it with the refresh token, and both write
 * into the mixi account row that uploadSns then reads back. The cancel flag is checked only once,
 * after the diary request is built and before it is sent. The other interface methods have empty
 * bodies here.
 */
package com.welrevia.android.bestshot.http.sns;

import android.content.Context;

import com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mixi client: writes a diary entry with the movie's link, using the mixi row's (account type 3)
 * access token, refreshed with its refresh token when it has expired.
 */
public class MixiClient implements BestShotClientImpl {

	private static final String TAG = "MixiClient";

	private static final String TOKEN_URL = "https://secure.mixi-platform.com/2/token";
	private static final String DIARY_URL = "https://api.mixi-platform.com/2/diary/articles/@me/@self";
	private static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";

	private Context mContext;
	/**
	 * Volatile because cancel sets it from another thread. uploadSns reads it just before the
	 * diary POST, so a cancel that comes later does not stop a request already sent.
	 */
	private volatile boolean mCancel = false;

	public MixiClient(Context context) {
		mContext = context;
	}

	/**
	 * POSTs the token endpoint with the consumer key and secret plus params (key, value pairs)
	 * and stores access token, refresh token and expiry time (ms) in the mixi row. True when
	 * stored.
	 */
	public static boolean requestToken(Context context, String... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("client_id", Resource.getString(context, "mixi_consumer_key")));
		list.add(new BasicNameValuePair("client_secret", Resource.getString(context, "mixi_consumer_secret")));
		// params must have an even length, because each step reads params[i] as a name and
		// params[i + 1] as its value.
		for (int i = 0; i < params.length; i += 2) {
			list.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		try {
			HttpPost post = new HttpPost(TOKEN_URL);
			post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			HttpResponse res = new DefaultHttpClient().execute(post);
			// The body is read before the status is checked, so it is consumed on failure too. A
			// non-200 answer is only logged.
			String text = EntityUtils.toString(res.getEntity(), "UTF-8");
			if (200 != res.getStatusLine().getStatusCode()) {
				BLog.e(TAG, "token status=" + res.getStatusLine().getStatusCode());
				return false;
			}
			JSONObject json = new JSONObject(text);
			AccountOpenHelper helper = new AccountOpenHelper(context);
			try {
				// Starting from the selected row means the set passed to insert keeps that row's
				// other fields; only the three token fields change.
				AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_MIXI);
				set.ace_token = json.getString("access_token");
				set.ref_token = json.getString("refresh_token");
				// expires_in is in seconds. With a clock of 1,000,000 ms and expires_in 3600, the
				// stored value is 1,000,000 + 3,600,000 = 4,600,000 ms, an absolute time that
				// uploadSns compares with the clock.
				set.expires = String.valueOf(System.currentTimeMillis() + json.getLong("expires_in") * 1000);
				return helper.insert(AccountOpenHelper.ACCOUNT_TYPE_MIXI, set);
			} finally {
				helper.close();
			}
		} catch (IOException e) {
			BLog.e(TAG, e);
		} catch (JSONException e) {
			BLog.e(TAG, e.toString());
		}
		return false;
	}

	@Override
	public boolean uploadSns(String videoId, String title, String body) {
		BLog.d(TAG, "mixi uploadSns videoId=" + videoId + " title=" + title);
		if (null == videoId || videoId.equals("")) return false;
		AccountOpenHelper helper = new AccountOpenHelper(mContext);
		AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_MIXI);
		helper.close();
		// Without a stored access token there is no mixi sign-in, so the method returns false
		// without any network use.
		if (set.ace_token.equals("")) return false;

		try {
			// An empty expiry is handled like a past one. Any other value must parse as a
			// millisecond count.
			if (set.expires.equals("") || System.currentTimeMillis() >= Long.parseLong(set.expires)) {
				// After a successful refresh, requestToken has rewritten the row, so the row is
				// read again to get the new access token. A failed refresh ends the upload with
				// false.
				if (!requestToken(mContext, "grant_type", "refresh_token", "refresh_token", set.ref_token)) return false;
				helper = new AccountOpenHelper(mContext);
				set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_MIXI);
				helper.close();
			}
			JSONObject privacy = new JSONObject();
			privacy.put("visibility", "everyone");
			privacy.put("show_users", "0");
			JSONObject diary = new JSONObject();
			diary.put("title", title);
			// Example: body "Nice" and id abc give "Nice", a newline, then the watch address
			// ending in v=abc.
			diary.put("body", body + "\n" + YOUTUBE_URL + videoId);
			diary.put("privacy", privacy);

			HttpPost post = new HttpPost(DIARY_URL);
			// The access token goes in the Authorization header under the OAuth scheme, not in the
			// JSON body.
			post.setHeader("Authorization", "OAuth " + set.ace_token);
			StringEntity entity = new StringEntity(diary.toString(), "UTF-8");
			// This replaces the text/plain type that StringEntity sets by default.
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
			// This is the last cancel check. Once execute starts, cancel has no effect on this
			// request.
			if (mCancel) return false;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse res = client.execute(post);
				BLog.d(TAG, "diary status=" + res.getStatusLine().getStatusCode());
				// Any 2xx status counts as success: 201 / 100 and 200 / 100 both give 2, while 404
				// / 100 gives 4.
				return 2 == res.getStatusLine().getStatusCode() / 100;
			} finally {
				// The connection manager is shut down in finally, so it is released whether
				// execute returns or throws.
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
			BLog.e(TAG, e);
		} catch (JSONException e) {
			BLog.e(TAG, e.toString());
		}
		return false;
	}

	@Override
	public void cancel() {
		// This only sets the flag; nothing is aborted.
		mCancel = true;
	}

	@Override
	public void login(BaseCallBack callback) {
	}

	@Override
	public void setBaseCallBack(BaseCallBack callback) {
	}

	@Override
	public void albums(AlbumsCallBack callback) {
	}

	@Override
	public void setAlbumsCallBack(AlbumsCallBack callback) {
	}

	@Override
	public void thumbnails(String albumId, ThumbnailsCallBack callback) {
	}

	@Override
	public void setThumbnailsCallBack(ThumbnailsCallBack callback) {
	}

	@Override
	public void photo(String path, PhotoCallBack callback) {
	}

	@Override
	public void setPhotoCallBack(PhotoCallBack callback) {
	}

	@Override
	public void upload(String filePath, Map<String, String> queryInfo, BaseCallBack callback) {
	}
}
