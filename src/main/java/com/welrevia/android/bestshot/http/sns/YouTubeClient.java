package com.welrevia.android.bestshot.http.sns;

import android.content.Context;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a movie to YouTube: signs in with the account through ClientLogin, then streams the
 * Atom metadata and the movie (YouTubeEntity) to the upload address and reports through the
 * callback: write while sending, then exec once with the watch URL or a failure.
 */
public class YouTubeClient {

	private static final String TAG = "YouTubeClient";

	private static final String LOGIN_URL = "https://www.google.com/accounts/ClientLogin";

	private Context mContext;
	private String mId;
	private String mPass;
	private YouTubeEntity.CallBack mCallBack;
	private YouTubeEntity mEntity;
	private HttpPost mPost;
	private volatile boolean mCancel = false;

	public YouTubeClient(Context context, String id, String pass) {
		mContext = context;
		mId = id;
		mPass = pass;
	}

	public void setCallBacl(YouTubeEntity.CallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Stops the upload from another thread: the file copy stops and the connection is dropped,
	 * so upload ends with exec(false).
	 */
	public void cancel() {
		mCancel = true;
		if (null != mEntity) mEntity.cancel();
		if (null != mPost) mPost.abort();
	}

	/**
	 * Runs in the caller's thread. False only when the sign-in is refused (exec is not called
	 * then); otherwise exec has been called once: (true, watch URL, false) or (false, "", oom).
	 */
	public boolean upload(String path, String title, String description, String tag) {
		String videoId = "";
		boolean oom = false;
		try {
			String auth = login();
			if (null == auth) return false;

			mEntity = new YouTubeEntity(mCallBack);
			mEntity.setParam(path, title, description, tag);
			mPost = new HttpPost(Resource.getString(mContext, "youtube_uploads_url"));
			mPost.setHeader("Authorization", "GoogleLogin auth=" + auth);
			mPost.setHeader("GData-Version", "2");
			mPost.setHeader("X-GData-Client", Resource.getString(mContext, "youtube_client_id"));
			mPost.setHeader("X-GData-Key", "key=" + Resource.getString(mContext, "youtube_developer_key"));
			mPost.setHeader("Slug", new File(path).getName());
			mPost.setHeader("Content-Type", "multipart/related; boundary=\"" + new String(mEntity.getMultipartBoundary(), "US-ASCII") + "\"");
			mPost.setEntity(mEntity);
			if (!mCancel) {
				HttpResponse res = new DefaultHttpClient().execute(mPost);
				BLog.d(TAG, "upload status=" + res.getStatusLine().getStatusCode());
				if (201 == res.getStatusLine().getStatusCode()) {
					videoId = XMLParser.parseByYouTubePath(res.getEntity().getContent());
				}
			}
		} catch (IOException e) {
			BLog.e(TAG, e);
		} catch (OutOfMemoryError e) {
			BLog.e(TAG, e.toString());
			oom = true;
		}
		if (!mCancel && null != videoId && !videoId.equals("")) {
			mCallBack.exec(true, Resource.getString(mContext, "youtube_movie_path") + videoId, false);
		} else {
			mCallBack.exec(false, "", oom);
		}
		return true;
	}

	/**
	 * ClientLogin with the account: the Auth=... line of a 200 answer, or null when refused.
	 */
	private String login() throws IOException {
		HttpPost post = new HttpPost(LOGIN_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Email", mId));
		params.add(new BasicNameValuePair("Passwd", mPass));
		params.add(new BasicNameValuePair("service", "youtube"));
		params.add(new BasicNameValuePair("source", Resource.getString(mContext, "youtube_client_id")));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse res = new DefaultHttpClient().execute(post);
		String text = EntityUtils.toString(res.getEntity(), "UTF-8");
		if (200 != res.getStatusLine().getStatusCode()) {
			BLog.e(TAG, "login status=" + res.getStatusLine().getStatusCode());
			return null;
		}
		for (String line : text.split("\n")) {
			if (line.startsWith("Auth=")) return line.substring(5).trim();
		}
		return null;
	}
}
