/*
 * Talks over HTTP to a server that builds movies: it ranks candidate servers by their reported
 * session counts, logs in with a form POST, uploads material and music files as multipart bodies
 * with byte progress callbacks, asks for a movie, polls its progress and downloads the result or
 * style archives, parsing each XML reply with DOM. initialize() must run first, because it picks
 * the server and setServlet() fills every endpoint URL; login() then stores the session cookies in
 * the static mCookieStore, which each later client copies in. Each request gets a fresh
 * DefaultHttpClient recorded in mClientList, so stop() can shut open connections and raise mStop,
 * the flag that ends the retry loops, which pause 2 seconds and broadcast a retry intent between
 * attempts. deinitialize() stops, logs out and drops the cookies.
 */
package com.welrevia.android.bestshot.http;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.util.preferences.ServerAddressPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BestShotHttpClient {
	private static final String TAG = "Http";

	/**
	 * Adapts FileBodyCustom byte counts to a CallBack, keeping a running total. Constructing one
	 * calls initialize().
	 */
	protected class MultipartCallBack implements FileBodyCustom.CallBack {
		/**
		 * Outer listener; may be null, so every forwarding call checks it first.
		 */
		private CallBack mCallBack = null;
		private long mTotalLength;
		private long mWriteLength;

		public MultipartCallBack(long length_total, CallBack callBack) {
			mCallBack = callBack;
			initialize(length_total);
		}

		@Override
		public void initialize(long length_total) {
			// The outer initialize() fires before the counters reset, and the constructor calls
			// this, so each new MultipartCallBack notifies the listener once up front.
			if (mCallBack != null)
				mCallBack.initialize();
			mTotalLength = length_total;
			mWriteLength = 0;
		}

		@Override
		public void write(long length_add) {
			// Reports the cumulative count, not the chunk: with a total of 41960, writes of 40960
			// and 1000 report (40960, 41960) and then (41960, 41960).
			mWriteLength += length_add;
			if (mCallBack != null)
				mCallBack.execute(mWriteLength, mTotalLength);
		}

		@Override
		public void finish() {
			// Passes the total as both arguments, so the listener sees written equal to total
			// whatever the running count reached.
			if (mCallBack != null)
				mCallBack.finish(mTotalLength, mTotalLength);
		}
	}

	/**
	 * Progress listener used by the upload and download methods through MultipartCallBack: execute
	 * receives bytes done so far and the total, finish receives the total twice.
	 */
	public static interface CallBack {
		public abstract void initialize();
		public abstract void execute(long add, long total);
		public abstract void finish(long add, long total);
	}

	/**
	 * Hand-off between the worker thread in execute(HttpGet) and the waiting caller; run is
	 * volatile so the caller's polling loop sees the worker clear it.
	 */
	private class RunnableState {
		public volatile boolean run = false;
		public HttpResponse response = null;
		public IOException e = null;
		public OutOfMemoryError oom = null;
	}

	/**
	 * Result of getCreateProgress(): progress is a percentage when the server reports no error,
	 * the negated error code when it reports one, and -1 when the request fails outright.
	 */
	public class ProgressData {
		public int progress = 0;
		public String errFile = "";
	}

	/**
	 * Style name and date pair built by getStyleNames(); upgrade always starts false here.
	 */
	public class StyleData {
		public StyleData(String _name, String _date) {
			name = _name;
			date = _date;
			upgrade = false;
		}
		public String name;
		public String date;
		public boolean upgrade;
	}

	/**
	 * Static, so the session cookies from one successful login are shared by every instance;
	 * writeCookies() sets it, initialize() and deinitialize() reset it to null.
	 */
	private static CookieStore mCookieStore = null;
	/**
	 * Candidate servers, sorted ascending by session count by initializeServerMap(), so index 0 is
	 * the least loaded.
	 */
	protected List<ServerSet> mServerList = new ArrayList<ServerSet>();
	/**
	 * Set on any 200 reply to the login POST; logout() and cancel() only send requests while it is
	 * true.
	 */
	private boolean mLogin;
	/**
	 * Credentials of the last 200 login, reused for automatic re-login in upload() and
	 * createMovie().
	 */
	private String mUserID = "";
	private String mUserPass = "";
	/**
	 * Lets initialize() tear down a previous session and lets deinitialize() run its cleanup only
	 * once.
	 */
	private boolean mInitializeFinish = false;
	/**
	 * When true, initialize() ignores the saved server and picks the least-loaded one.
	 */
	private boolean mServerChange = true;
	protected Context mContext;
	/**
	 * Base address every endpoint URL below is built from; these fields stay null until
	 * initialize() calls setServlet().
	 */
	protected String mServlet;
	protected String mLoginServlet;
	protected String mUploadServlet;
	protected String mUploadMusicServlet;
	protected String mCreateMovieServlet;
	protected String mProgressServlet;
	protected String mDownloadMovieServlet;
	protected String mCancelServlet;
	protected String mDeleteBgmServlet;
	protected String mDeleteMaterialServlet;
	protected String mStyleInfoServlet;
	protected String mDownloadStyleServlet;
	protected String mLogoutServlet;
	protected String mCheckMovieServlet;
	protected String mPublishMovieServlet;
	protected String mGetPublishMovieListServlet;
	protected String mDeletePublishMovieServlet;
	protected String mDownloadPublishMovieServlet;
	protected String mUploadPublishMovieServlet;
	protected String mFileJoinServlet;
	protected String mEntryFriendServlet;
	protected String mAssentFriendServlet;
	protected String mFriendRequestCheckServlet;
	protected String mGetFriendsListServlet;
	protected String mGetFriendsPendingListServlet;
	protected String mDeleteFriendServlet;
	/**
	 * Read by retry loops and by execute(HttpGet) on other threads, hence volatile; stop() sets it
	 * and initialize() clears it.
	 */
	protected volatile boolean mStop;
	/**
	 * Last progress value the server reported without error; getCreateProgress() returns it when a
	 * request times out.
	 */
	private int mProgressTmp;
	/**
	 * Every client made by getClient() or getThreadSafeClient(), kept so stop() can shut down
	 * their connection managers; access is synchronized on the list itself.
	 */
	List<DefaultHttpClient> mClientList = new ArrayList<DefaultHttpClient>();

	/**
	 * constructor
	 *
	 * @param context
	 */
	public BestShotHttpClient(Context context) {
		mContext = context;
		// Network methods can loop only while this is false, but the endpoint URLs still need
		// initialize() before any request.
		mStop = false;
	}

	// 以下、サーバ選択

	protected class ServerSet {
		/**
		 * One candidate server: its base URL and the session count that orders the list.
		 */
		public String url = "";
		public int count = 0;
	}

	/**
	 * With no candidates, falls back to the address in the app resource "server_address";
	 * otherwise returns the entry at index, or a random one when index is past the end.
	 */
	protected String getFastServer(int index) {
		String ret = null;
		int size = mServerList.size();
		if (size == 0) {
			BLog.d(TAG, "FastServer: null");
			ret = Resource.getString(mContext, "server_address");
		} else {
			if (size <= index) {
				// nextInt(size - 1) yields 0 to size - 2, so with 3 servers and index 5 the pick
				// is index 0 or 1.
				Random rnd = new Random();
				index = rnd.nextInt(mServerList.size() - 1);
			}
			ret = mServerList.get(index).url;
		}
		return ret;
	}

	/**
	 * Appends each endpoint path to the base, so a base of X gives X/Authenticate for login,
	 * X/UploadMaterial for uploads and so on.
	 */
	protected void setServlet(String address) {
		BLog.d(TAG, "Set server address=" + address);
		mServlet = address;
		mLoginServlet = mServlet + "/Authenticate";
		mUploadServlet = mServlet + "/UploadMaterial";
		mUploadMusicServlet = mServlet + "/UploadBgm";
		mCreateMovieServlet = mServlet + "/CreateMovie";
		mProgressServlet = mServlet + "/GetProgress";
		mDownloadMovieServlet = mServlet + "/DownloadMovie";
		mCancelServlet = mServlet + "/CancelOperation";
		mDeleteBgmServlet = mServlet + "/DeleteBgm";
		mDeleteMaterialServlet = mServlet + "/DeleteMaterial";
		mStyleInfoServlet = mServlet + "/StyleInfo";
		mDownloadStyleServlet = mServlet + "/DownloadStyle";
		mLogoutServlet = mServlet + "/Logout";
		mCheckMovieServlet = mServlet + "/CheckMovie";
		mGetPublishMovieListServlet = mServlet + "/GetPublishMovieList";
		mDeletePublishMovieServlet = mServlet + "/DeletePublishMovie";
		mPublishMovieServlet = mServlet + "/PublishMovie";
		mDownloadPublishMovieServlet = mServlet + "/DownloadPublishMovie";
		mUploadPublishMovieServlet = mServlet + "/UploadPublishMovie";
		mFileJoinServlet = mServlet + "/FileJoin";
		mEntryFriendServlet = mServlet + "/EntryFriend";
		mAssentFriendServlet = mServlet + "/AssentFriend";
		mFriendRequestCheckServlet = mServlet + "/FriendRequestCheck";
		mGetFriendsListServlet = mServlet + "/GetFriendsList";
		mGetFriendsPendingListServlet = mServlet + "/GetFriendsPendingList";
		mDeleteFriendServlet = mServlet + "/DeleteFriend";
		// Persisting the chosen address lets a later initialize(false) reuse this server.
		ServerAddressPreferences.saveServerDomain(mContext, address);
	}

	/**
	 * Rebuilds mServerList only when a server list is obtained; on null the previous entries stay
	 * untouched.
	 */
	private void initializeServerMap() {
		String[] ServletList = getServerList();
		if (ServletList != null) {
			mServerList.clear();
			for (int i = 0; i < ServletList.length; i++) {
				int size = getSessionCount(ServletList[i]);
				// A failed count query gives -1; mapping it to 999999 puts unreachable servers at
				// the end after sorting.
				if (size == -1)
					size = 999999;
				ServerSet item = new ServerSet();
				item.url = ServletList[i];
				item.count = size;
				mServerList.add(item);
			}

			// セッションが少ない順にソート
			Collections.sort(mServerList, new Comparator<ServerSet>() {
				@Override
				public int compare(ServerSet o1, ServerSet o2) {
					// Ascending by count; Collections.sort is stable, so servers with equal counts
					// keep the order the server list gave them.
					if (o1.count > o2.count)
						return +1;
					if (o1.count < o2.count)
						return -1;
					return 0;
				}
			});
		}
	}

	// 以下、基本的な処理フロー

	public synchronized void initialize(boolean serverChange) {
		// Re-initializing first stops clients, logs out and clears cookies from the previous
		// session.
		if (mInitializeFinish)
			deinitialize();
		mServerChange = serverChange;
		// Must be cleared before initializeServerMap(), because getServerList() and
		// getSessionCount() return nothing while mStop is set.
		mStop = false;
		// Cookie syncing starts here and is stopped in deinitialize(); CookieSyncManager needs
		// createInstance before getInstance works.
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		initializeServerMap();
		String address = ServerAddressPreferences.getServerDomain(mContext);
		// Keeps the saved server unless a server change was requested or no server has been saved
		// yet.
		if (mServerChange || address.equals("")) {
			// サーバ確認でサーバを切り替える場合や、設定されていない場合
			address = getFastServer(0);
		}
		setServlet(address);
		mProgressTmp = 0;
		// Drops cookies from an earlier login, so clients made before the next login carry no
		// session.
		mCookieStore = null;
		mInitializeFinish = true;
	}

	/**
	 * http通信で利用するスレッドセーフクライアントを生成
	 */
	protected DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client;

		// Builds a pooled client whose thread-safe connection manager can serve several threads at
		// once, with plain sockets on port 80 and TLS sockets on port 443.
		synchronized (this) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// タイムアウトとバッファーサイズを設定
			final int defaultSoTimeout = 30 * 10 * 1000;
			// Socket read timeout is 30 * 10 * 1000 = 300,000 ms (5 minutes); connect timeout is
			// 60 * 120 * 1000 = 7,200,000 ms (2 hours).
			final int defaultConnectionTimeout = 60 * 120 * 1000;
			final String defaultCharset = "UTF-8";
			// Request parameters and other properties

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setSocketBufferSize (httpParams, 40960);
			HttpConnectionParams.setSoTimeout        (httpParams, defaultSoTimeout);
			HttpConnectionParams.setConnectionTimeout(httpParams, defaultConnectionTimeout);
			HttpProtocolParams.setContentCharset(httpParams, defaultCharset);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			client = new DefaultHttpClient (ccm, httpParams);

			// Retries a failed request up to 5 times, but the false argument stops retries once
			// the request has been fully sent.
			DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(5, false);
			client.setHttpRequestRetryHandler(retryHandler);
			// Browser-compatible cookie handling so the server's session cookies are accepted and
			// sent back.
			client.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, defaultConnectionTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, defaultSoTimeout);

			synchronized (this) {
				// Copying the shared store in is how a fresh client carries the login session.
				if (mCookieStore != null)
					client.setCookieStore(mCookieStore);
			}

			synchronized (mClientList) {
				// Registration lets stop() shut this client down later.
				mClientList.add(client);
			}
		}

		return client;
	}

	/**
	 * クライアントを取得（long_timeoutがtrueの場合はタイムアウト時間が長い：アップロードなど）
	 */
	protected DefaultHttpClient getClient(boolean long_timeout) {
		// Per-request client: the read timeout set on its params is 5000 ms, or 30 minutes when
		// long_timeout is true for uploads and downloads; the connect timeout is 2 hours.
		DefaultHttpClient client;

		synchronized (this) {
			// タイムアウトとバッファーサイズを設定
			int defaultSoTimeout  = 5000;
			if (long_timeout)
				defaultSoTimeout = 30 * 60 * 1000;		// 30min.
			final int defaultConnectionTimeout = 60 * 120 * 1000;
			final String defaultCharset = "UTF-8";

			// Request parameters and other properties

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setSocketBufferSize (httpParams, 40960);
			HttpConnectionParams.setSoTimeout        (httpParams, defaultSoTimeout);
			HttpConnectionParams.setConnectionTimeout(httpParams, defaultConnectionTimeout);
			HttpProtocolParams.setContentCharset(httpParams, defaultCharset);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

			client = new DefaultHttpClient();

			DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(5, false);
			client.setHttpRequestRetryHandler(retryHandler);
			client.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, defaultConnectionTimeout);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, defaultSoTimeout);

			synchronized (this) {
				if (mCookieStore != null)
					client.setCookieStore(mCookieStore);
			}

			synchronized (mClientList) {
				mClientList.add(client);
			}
		}

		return client;
	}

	/**
	 * http通信停止
	 */
	public void stop() {
		// Raising the flag first lets loops that check it exit once the connection shutdown makes
		// their current request fail.
		mStop = true;

		synchronized (mClientList) {
			for (DefaultHttpClient client : mClientList) {
				// A shut-down client can no longer send; execute(HttpPost) then gives null for it.
				client.getConnectionManager().shutdown();
			}

			// Clients created after this point are added to the emptied list and are not affected.
			mClientList.clear();
		}
	}

	/**
	 * 作成処理登録解除、http通信停止
	 */
	public synchronized void deinitialize() {
		// Runs only once per initialize(); a second call does nothing.
		if (mInitializeFinish) {
			mInitializeFinish = false;
			stop();

			// logout() does not check mStop and takes a fresh client, so the logout request is
			// still sent after stop().
			logout();

			try {
				// CookieSyncManager.getInstance() throws IllegalStateException when createInstance
				// was never called, which is caught and logged.
				CookieManager.getInstance().removeExpiredCookie();
				CookieManager.getInstance().setAcceptCookie(false);
				CookieSyncManager.getInstance().stopSync();
			} catch (IllegalStateException ise) {
				BLog.e(TAG, ise);
			}

			mCookieStore = null;

			System.gc();
		}
	}

	/**
	 * ログイン
	 */
	public boolean login(boolean fastServer) {
		// Uses the account stored in the local database; the helper is closed before any network
		// call.
		UserAccountOpenHelper helper = new UserAccountOpenHelper(mContext);
		UserAccountOpenHelper.DataSet data = helper.select();
		helper.close();
		return login(data.welrevia_id, data.welrevia_pass, fastServer);
	}

	public boolean login(String userid, String password, boolean findFastServer) {
		// Blank credentials fail at once without any request.
		if (userid.equals("") || password.equals(""))
			return false;

		boolean ret = false;
		BLog.d(TAG, "login");

		int index = 0;
		// Loops until a definite outcome or stop(); a non-200 status or null response is retried,
		// sleeping 2 seconds after a non-200 but skipping the pause after null.
		while (!mStop) {
			if (findFastServer) {
				// Rotates through the ranked servers, wrapping to 0 after the last; with an empty
				// list the default address is used every time.
				setServlet(getFastServer(index));
				index ++;
				if (mServerList.size() <= index)
					index = 0;
			}

			DefaultHttpClient client = getClient(false);
			try {
				BLog.d(TAG, mLoginServlet);
				HttpPost post = new HttpPost(mLoginServlet);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", userid));
				nameValuePairs.add(new BasicNameValuePair("pass", password));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse res = execute(client, post);
				if (res ==  null) continue;
				int status = res.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == status) {
					// Set before the result text is checked, so a 200 reply whose result is not OK
					// still leaves mLogin true.
					mLogin = true;
					mUserID = userid;
					mUserPass = password;
					String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
					Document doc = docbuilder.parse(new ByteArrayInputStream(str.getBytes(HTTP.UTF_8)));
					// A reply without a result element makes node1 null; the NullPointerException
					// lands in the generic catch below and the login is retried.
					Node node1 = doc.getElementsByTagName("result").item(0);
					Node node2 = node1.getFirstChild();
					String result = node2.getNodeValue();
					if (result.equals("OK")) {
						CookieStore cookies = client.getCookieStore();
						// Saves the session cookies both for later HTTP clients and for the
						// WebView cookie manager.
						writeCookies(cookies, true);
						ret = true;
						break;
					}
					else {
						// Lite版で高速サーバ検索時はユーザアカウントを再発行してログインし直す
						if (findFastServer && 1 == License.get(mContext)) {
							String[] resultID = CreateUserAccount();
							UserAccountOpenHelper helpers = new UserAccountOpenHelper(mContext);
							UserAccountOpenHelper.DataSet value = helpers.select();
							value.welrevia_id = resultID[0];
							value.welrevia_pass = resultID[1];
							helpers.update(value);
							helpers.close();
							return login(value.welrevia_id, value.welrevia_pass, findFastServer);
						}
					}
					// Any other rejected result ends the loop with false.
					break;
				}
			} catch (SAXParseException spe) {
				// Malformed XML is not retried.
				BLog.e(TAG, spe);
				break;
			} catch (UnknownHostException uhe) {
				// Host name lookup failure ends the loop with false and no retry broadcast.
				break;
			} catch (Exception e) {
				BLog.e(TAG, e);
				// A failure caused by stop() returns at once instead of counting a retry.
				if (mStop)
					return false;
				// Each retry increments a stored counter and broadcasts an intent so the interface
				// can show the retry.
				MovieCreatePreferences.addRetryCount(mContext);
				Intent intent = new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY");
				mContext.sendBroadcast(intent);
			}
			sleep(2000);
		}
		return ret;
	}

	/**
	 * サーバ側に保存されたBgmファイルを削除
	 */
	public boolean deleteBgm(String filename) {
		// Single attempt: true only on HTTP 200; a null response or any exception gives false.
		BLog.d(TAG, "deleteBgm: " + filename);
		boolean ret = false;
		DefaultHttpClient client = getClient(false);
		try {
			HttpPost post = new HttpPost(mDeleteBgmServlet);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("name", filename));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse res = execute(client, post);
			if (res ==  null) return ret;
			// ステータスコードの確認
			int status = res.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
				ret = true;
		} catch (Exception e) {
			BLog.e(TAG, e);
		}
		return ret;
	}

	/**
	 * サーバ側に保存された素材ファイルを削除
	 */
	public boolean deleteMaterial(String filename) {
		// Same single-attempt pattern as deleteBgm(), posting to the material delete endpoint.
		BLog.d(TAG, "deleteMaterial: " + filename);
		boolean ret = false;
		DefaultHttpClient client = getClient(false);
		try {
			HttpPost post = new HttpPost(mDeleteMaterialServlet);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("name", filename));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse res = execute(client, post);
			if (res ==  null) return ret;
			// ステータスコードの確認
			int status = res.getStatusLine().getStatusCode();
			if(HttpStatus.SC_OK == status)
				ret = true;
		} catch (Exception e) {
			BLog.e(TAG, "deleteMaterial: " + e.toString());
		}
		return ret;
	}

	/**
	 * キャンセル要求送信
	 */
	public void cancel() {
		BLog.d(TAG, "cancel");
		// Sends an empty POST only while logged in; the outcome is just logged.
		if (mLogin) {
			DefaultHttpClient client = getClient(false);
			try {
				HttpPost post = new HttpPost(mCancelServlet);
				HttpResponse res = execute(client, post);

				if (res ==  null) return;

				// ステータスコードの確認
				int status = res.getStatusLine().getStatusCode();
				if(HttpStatus.SC_OK == status)
					BLog.d(TAG, "Cancel OK.");
				else
					BLog.d(TAG, "Cancel NG(" + status + ").");
			} catch (Exception e) {
				BLog.e(TAG, e);
			}
		}
	}

	/**
	 * 素材ファイルサイズの整数値を取得
	 *
	 * @param file
	 */
	public long getUploadLength(File file) {
		return file.length();
	}

	/**
	 * 音楽ファイルサイズの整数値を取得
	 *
	 * @param file
	 */
	public long getUploadMusicLenght(File file) {
		return file.length();
	}

	/**
	 * サーバに素材をアップロード
	 * 1ファイルずつアップロード
	 *
	 * @param file
	 * @param callback
	 * @return 成功した場合はtrue
	 */
	public boolean upload(File file, CallBack callback) {
		// Loops while not stopped and the network is connected; if neither holds at entry no
		// request is sent and false is returned.
		BLog.d(TAG, "update: " + file.getAbsolutePath() +
				" length=" + file.length());
		System.gc();
		DefaultHttpClient client;

		while (!mStop && Network.isConnected(mContext.getApplicationContext())) {
			client = getClient(true);

			boolean ret = false;
			try {
				long length_total = file.length();
				// Wraps the caller's listener so FileBodyCustom's byte counts reach it as running
				// totals against the file length.
				MultipartCallBack callBack = new MultipartCallBack(length_total, callback);

				FileBodyCustom binPart = new FileBodyCustom(file);
				binPart.setCallBack(callBack);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("file", binPart);

				HttpPost post = new HttpPost(mUploadServlet);
				post.setEntity(multipartEntity);

				HttpResponse res = execute(client, post);

				// ステータスコードの確認
				if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					callBack.finish();
				} else {
					// A null response or any non-200 status is turned into an exception so it
					// takes the retry path below.
					throw new Exception("Response not SC_OK.");
				}
				ret = true;
			} catch (UnknownHostException uhe) {
			} catch (Exception e) {
				BLog.e(TAG, e);
				// After stop() the continue rechecks the loop condition, which is now false, so
				// the method returns false.
				if (mStop)
					continue;
				MovieCreatePreferences.addRetryCount(mContext);
				Intent intent = new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY");
				mContext.sendBroadcast(intent);

				// Failures refresh the session: logout, then login with the saved credentials on
				// the current server; a failed login falls through to return false.
				logout();

				if (login(mUserID, mUserPass, false)) {
					sleep(2000);
					continue;
				}
			} catch (OutOfMemoryError oome) {
				BLog.e(TAG, "OutOfMemoryError");
				// Out-of-memory is rethrown rather than retried.
				throw oome;
			}
			// Reached after success, after an UnknownHostException (ret is still false, no retry),
			// or after a failed re-login.
			return ret;
		}
		return false;
	}

	/**
	 * サーバに音楽をアップロード
	 *
	 * @param file 音楽ファイル
	 * @param callback
	 */
	public boolean uploadMusic(File file, CallBack callback) {
		// Unlike upload(), failures never re-login; every non-200 reply, null response or
		// exception is retried after 2 seconds until stopped or offline.
		BLog.d(TAG, "uploadMusic: " + file.getAbsolutePath());
		System.gc();
		DefaultHttpClient client;
		while (!mStop && Network.isConnected(mContext.getApplicationContext())) {
			boolean ret = false;
			client = getClient(true);
			try {
				long length_total = file.length();
				MultipartCallBack callBack = new MultipartCallBack(length_total, callback);

				HttpPost post = new HttpPost(mUploadMusicServlet);
				FileBodyCustom binPart = new FileBodyCustom(file);
				binPart.setCallBack(callBack);
				MultipartEntity multipartEntity = new MultipartEntity();
				multipartEntity.addPart("file", binPart);
				post.setEntity(multipartEntity);
				HttpResponse res = execute(client, post);
				if (res != null) {
					// ステータスコードの確認
					int status = res.getStatusLine().getStatusCode();
					if(HttpStatus.SC_OK == status) {
						callBack.finish();
						return true;
					}
				}
			} catch (UnknownHostException uhe) {
				// Lookup failure returns false at once.
				return ret;												// ネットワークに接続されていない場合
			} catch (Exception e) {
				BLog.e(TAG, e);
			} catch (OutOfMemoryError oome) {
				BLog.e(TAG, "OutOfMemoryError");
				throw oome;
			}
			if (!mStop) {
				MovieCreatePreferences.addRetryCount(mContext);
				Intent intent = new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY");
				mContext.sendBroadcast(intent);
				sleep(2000);
			}
		}
		return false;
	}

	/**
	 * ムービー生成リクエスト送信
	 *
	 * @param noUploadFiles アップロードされていなかったファイルのリスト
	 * @param bean 作成に必要な情報
	 * @return 成功の場合は、サーバ側のムービーファイル名、失敗の場合は空文字
	 */
	public String createMovie(List<String> noUploadFiles, BaseItem bean) {
		// Builds the form once: style, bgm, then one material field per item in item order, then
		// one bestshot field per item in the same order; the form is resent on every retry.
		BLog.d(TAG, "CREATE MOVIE: " + mCreateMovieServlet);

		String ret = "";
		// スタイル名取得
		StyleInfo info = bean.getStyleInfo();
		List<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("style", info.getStyleName()));
		BLog.d(TAG, "  style=" + info.getStyleName());
		// bgm名取得
		if (info.isDefaultMusic()) {
			// Default music is signalled by the literal text null instead of a file name.
			post.add(new BasicNameValuePair("bgm", "null"));
			BLog.d(TAG, "  bgm=null");
		}
		else {
			post.add(new BasicNameValuePair("bgm", getFileName(info.getMusicPath())));
			BLog.d(TAG, "  bgm=" + getFileName(info.getMusicPath()));
		}
		// 素材
		int size = bean.getBestShotItemSize();
		for (int i = 0; i < size; i ++) {
			ThumbnailBitmap data = bean.getBestShotItem(i);
			String filename = data.getRealPath();
			String name = getFileName(filename);
			post.add(new BasicNameValuePair("material", name));
		}
		// ベストショットタイム
		for (int i = 0; i < size; i ++) {
			ThumbnailBitmap data = bean.getBestShotItem(i);
			// Milliseconds become h:m:s with each part zero-padded to two digits: 3725000 ms gives
			// 3725 s, 5 s, 2 min, 1 h, so 01:02:05; hours of 100 or more keep all their digits.
			int time = data.getBestShotTime() / 1000;
			String second = Integer.toString(time % 60);
			String minute = Integer.toString((time % 3600) / 60);
			String hour = Integer.toString(time / 3600);
			if (second.length() == 1) second = "0" + second;
			if (minute.length() == 1) minute = "0" + minute;
			if (hour.length()   == 1) hour   = "0" + hour;
			String bestshot = hour + ":" + minute + ":" + second;
			post.add(new BasicNameValuePair("bestshot", bestshot));
			BLog.d(TAG, "  bestshot=" + bestshot);
		}
		// リクエスト送信
		while (!mStop) {
			// Retries every 2 seconds until stopped; statuses other than 200 and 500, null
			// responses and exceptions all lead to another attempt.
			DefaultHttpClient client = getClient(false);
			try {
				HttpPost httppost = new HttpPost(mCreateMovieServlet);
				httppost.setEntity(new UrlEncodedFormEntity(post, HTTP.UTF_8));
				HttpResponse res = execute(client, httppost);
				if (res != null) {
					// ステータスコードの確認
					int status = res.getStatusLine().getStatusCode();
					BLog.d(TAG, "StatusCode: " + status);
					String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					if (HttpStatus.SC_OK == status) {
						// The returned name keeps only the last path segment; an empty or absent
						// name gives an empty result. A missing filename element throws inside
						// getXmlValue and is retried by the generic catch.
						String filename = getXmlValue(str, "filename");
						BLog.d(TAG, "Create movie file name: " + filename);
						if (filename != null && !filename.equals(""))
							ret = getFileName(filename);
						return ret;
					}
					else if (HttpStatus.SC_INTERNAL_SERVER_ERROR == status) {
						// ファイルアップロードされていなかった場合
						String err = getXmlValue(str, "err");
						// A 500 with err set to true lists the files the server lacks; they are
						// appended to noUploadFiles and the empty result tells the caller to
						// upload them.
						if (err != null && err.equals("true")) {
							String[] files = getXmlValues(str, "filename");
							if (files != null) {
								for (String file : files)
									noUploadFiles.add(file);
							}
							return ret;
						}
						else {
							// 再ログインしてリトライ
							logout();
							// Any other 500 re-logs in and retries; a failed login gives the empty
							// result.
							if (!login(mUserID, mUserPass, false))
								return ret;
						}
					}
				}
			} catch (UnknownHostException uhe) {
				// Lookup failure returns the empty result.
				return ret;												// ネットワークに接続されていない場合
			} catch (Exception e) {
				BLog.e(TAG, e);
			}
			sleep(2000);
		}

		return ret;
	}

	/**
	 * ダウンロードしたファイルは[外部ストレージ]/[movies_path]/[fileName]に保存される
	 *
	 * @param fileName 入力予定ファイル名（例）aaa.txt
	 * @param callback
	 * @return 空白の場合はムービーダウンロード失敗、空白以外は保存されたファイルのフルパス
	 */
	public String downloadMovie(String fileName, CallBack callback) {
		// Saves under the external storage root plus the "movies_path" resource, creating the
		// folder when absent.
		BLog.d(TAG, "DOWNLOAD MOVIE: " + mDownloadMovieServlet + "?" + fileName);
		File sdDir = Environment.getExternalStorageDirectory();
		File saveFolder = new File(sdDir.getAbsolutePath() + Resource.getString(mContext, "movies_path"));
		if (!saveFolder.exists())
			saveFolder.mkdirs();
		File saveFile = new File(saveFolder, fileName);
		String ret = "";
		// Rejects names that resolve outside the save folder, such as ones containing ../
		// segments.
		if (!isInsideFolder(saveFolder, saveFile)) {
			BLog.e(TAG, "downloadMovie(): invalid file name " + fileName);
			return ret;
		}
		// A completed transfer, successful or not, ends the loop; only exceptions retry, after 2
		// seconds.
		while (!mStop && Network.isConnected(mContext.getApplicationContext())) {
			try {
				String path = mDownloadMovieServlet + "?name=" + URLEncoder.encode(fileName, "UTF-8");
				boolean success = download(path, saveFolder.getAbsolutePath(), fileName, callback);
				if (!success) {
					ret = "";
					if (saveFile.exists())					// ファイルが不完全だったら削除
						saveFile.delete();
				}
				else {
					BLog.d(TAG, "Downloaded");
					ret = saveFile.getAbsolutePath();
				}
				// A partial file is removed on failure so a failed download leaves nothing behind.
				break;
			} catch (Exception e) {
				BLog.e(TAG, e);
				// Deletes the partial file before the retry.
				if (saveFile.exists())
					saveFile.delete();
			} catch (OutOfMemoryError oome) {
				BLog.e(TAG, "OutOfMemoryError");
				if (saveFile.exists())
					saveFile.delete();
				// Out-of-memory ends with the empty result instead of retrying.
				ret = "";
				break;
			}
			if (!mStop) {
				MovieCreatePreferences.addRetryCount(mContext);
				Intent intent = new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY");
				mContext.sendBroadcast(intent);
				sleep(2000);
			}
		}
		return ret;
	}

	/**
	 * 特定のフォルダにファイルをダウンロード
	 *
	 * @param path ダウンロードURL
	 * @param saveDirectory フルパス
	 * @param fileName 入力予定ファイル名（例）aaa.txt
	 */
	protected boolean download(String path, String saveDirectory, String fileName, CallBack callback) throws Exception {
		// Returns true only when the whole body is written; false for a null response, a non-200
		// status, an escaping file name or a stop during transfer.
		BLog.d(TAG, "download. filename=" + fileName);

		boolean result = false;
		// Repeats the folder check because this method can be reached without downloadMovie()'s
		// check.
		if (!isInsideFolder(new File(saveDirectory), new File(saveDirectory, fileName))) {
			BLog.e(TAG, "download(): invalid file name " + fileName);
			return result;
		}
		DefaultHttpClient client = getClient(true);
		HttpGet get = new HttpGet(path);
		// The threaded GET returns early with null when stop() is called.
		HttpResponse res = execute(client, get);

		if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			File file = new File(saveDirectory, fileName);
			BufferedInputStream bis = new BufferedInputStream(res.getEntity().getContent());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// getContentLength() is negative when the server sends no length, and the callback
				// then receives that negative total.
				long length_total = res.getEntity().getContentLength();
				MultipartCallBack callBack = new MultipartCallBack(length_total, callback);
				byte[] buf = new byte[40960];
				int size;
				while ((size = bis.read(buf, 0, buf.length)) != -1) {
					// Stopping mid-transfer leaves a partial file, which downloadMovie() deletes.
					if (mStop)
						break;
					fos.write(buf, 0, size);
					fos.flush();
					callBack.write(size);
				}
				if (mStop)
					return result;
				fos.flush();
				callBack.finish();
				result = true;
			} finally {
				// Both streams are closed on every path once they are open, including the early
				// return on stop.
				bis.close();
				fos.close();
			}
		}
		return result;
	}

	/**
	 * スタイル名を取得
	 */
	public List<StyleData> getStyleNames() {
		// Single attempt; any failure yields an empty list.
		BLog.d(TAG, "getStyleName");

		List<StyleData> list = new ArrayList<StyleData>();

		DefaultHttpClient client = getClient(false);
		try {
			HttpPost post = new HttpPost(mStyleInfoServlet);
			// ライセンス取得
			String license = "";
			// License value 1 is sent as lite, any other value as an empty license.
			if (License.get(mContext) == 1)
				license = "lite";
			// リクエスト送信
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("license", license));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse res = execute(client, post);
			if (res ==  null) return list;
			// ステータスコードの確認
			int status = res.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
				String[] names = getXmlValues(str, "name");
				String[] dates = getXmlValues(str, "date");
				// Names and dates are paired by index; the list is left empty if either tag is
				// absent.
				if (names != null && dates != null) {
					for (int i = 0; i < names.length; i ++)
						list.add(new StyleData(names[i], dates[i]));
				}
			}
			else
				BLog.e(TAG, "getStyleNames(): status code is " + status);
		} catch (IOException e) {
			BLog.e(TAG, e);
		} catch (IllegalStateException ise) {
			BLog.e(TAG, ise);
		} finally {
			client.getParams().removeParameter("license");
		}
		return list;
	}

	/**
	 * スタイルファイルをダウンロード
	 *
	 * @return 成功した場合は保存されたzipファイルのフルパス、失敗の場合は空文字
	 */
	public String downloadStyle(String name, boolean material, boolean movie, boolean music) {
		// Single attempt; returns the saved archive path or an empty string.
		BLog.d(TAG, "downloadStyle start.");
		// Stored in the app's private files directory.
		File folder = new File("/data/data/" + mContext.getPackageName() + "/files/");
		if (!folder.exists())
			folder.mkdirs();
		// Every .mst in the name is replaced, so style1.mst is saved as style1.zip.
		File zip = new File(folder, name.replace(".mst", ".zip"));

		String ret = "";
		// Guards against names that would resolve outside the files directory.
		if (!isInsideFolder(folder, zip)) {
			BLog.e(TAG, "downloadStyle(): invalid style name " + name);
			return ret;
		}
		DefaultHttpClient client = getClient(true);
		try {
			String path = mDownloadStyleServlet;
			// The name is URL-encoded; each content flag is sent as yes or no.
			path += "?style_name=" + URLEncoder.encode(name, "UTF-8");
			path += "&material=" + (material ? "yes" : "no");
			path += "&movie=" + (movie ? "yes" : "no");
			path += "&music=" + (music ? "yes" : "no");
			HttpGet get = new HttpGet(path);
			HttpResponse res = execute(client, get);
			if (res ==  null) return ret;
			int status = res.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				BufferedInputStream bis = new BufferedInputStream(res.getEntity().getContent());
				FileOutputStream fos = new FileOutputStream(zip);
				try {
					byte[] buf = new byte[40960];
					int size;
					while ((size = bis.read(buf, 0, buf.length)) != -1) {
						if (mStop)
							break;
						fos.write(buf, 0, size);
					}
					fos.flush();
				} finally {
					fos.close();
					bis.close();
				}
				// A transfer cut short by stop() is deleted, so the empty result never points at a
				// partial archive.
				if (mStop)
					zip.delete();
				else
					ret = zip.getAbsolutePath();
			}
			else
				BLog.e(TAG, "downloadStyle(): status code is " + status);
		} catch (IOException e) {
			// Deletes any partial archive on I/O failure.
			BLog.e(TAG, e);
			if (zip.exists())
				zip.delete();
			BLog.d(TAG, "downloadStyle finish.");
		}
		return ret;
	}

	/**
	 * 進捗状況をサーバに問い合わせ
	 *
	 * @return progressはパーセント、負の場合はエラー
	 * 			errFileはエラーが発生したファイル名、基本は空白
	 */
	public ProgressData getCreateProgress() {
		ProgressData ret = new ProgressData();
		// -1 is the result when there is no response, the status is not 200, or a tag is missing.
		ret.progress = -1;
		DefaultHttpClient client = getClient(false);
		try {
			HttpPost post = new HttpPost(mProgressServlet);
			HttpResponse res = execute(client, post);
			if (res ==  null) return ret;
			// ステータスコードの確認
			int status = res.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
				String strErr = getXmlValue(str, "error");				// 0=成功、それ以外は failed
				// The error code is negated, so error 3 gives progress -3; only error 0 goes on to
				// read the real percentage.
				ret.progress = Integer.parseInt(strErr) * -1;
				ret.errFile = getXmlValue(str, "error_file");			// エラー発生のファイル名
				if (strErr.equals("0")) {
					String progress = getXmlValue(str, "progress");
					// Caching the value lets a later timeout report the last known progress
					// instead of an error.
					ret.progress = Integer.parseInt(progress);
					mProgressTmp = ret.progress;
				}
			}
			else {
				BLog.d(TAG, "PROGRESS: StatusCode: " + status);
				BLog.d(TAG, EntityUtils.toString(res.getEntity(), HTTP.UTF_8));
			}
		} catch (NullPointerException npe) {
			// A reply missing an expected tag makes getXmlValue throw NullPointerException;
			// progress then keeps the value already set.
			BLog.e(TAG, npe);
		} catch (SocketTimeoutException stoute) {
			BLog.e(TAG, stoute);
			// Timeouts and other I/O errors report the cached progress, so a slow poll does not
			// look like a failed build.
			ret.progress = mProgressTmp;
		} catch (ConnectTimeoutException ctoute) {
			BLog.e(TAG, ctoute);
			ret.progress = mProgressTmp;
		} catch (IOException ioe) {
			BLog.e(TAG, ioe);
			ret.progress = mProgressTmp;
		} finally {
			// The connection manager is shut down after every poll.
			client.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * ファイルが指定フォルダの直下または配下にあるかを確認
	 */
	private static boolean isInsideFolder(File folder, File file) {
		// Compares canonical paths, which resolve .. and symbolic links, so only real containment
		// counts.
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator makes /a/b accept /a/b/c but reject /a/bc/c; the folder
			// itself is rejected too, since /a/b does not start with /a/b/.
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * スラッシュ区切りの最後のファイル名を取得
	 *
	 * @param fullPath
	 */
	private String getFileName(String fullPath) {
		// Splits on / first and falls back to backslash only when there is no slash: dir/x.mp4
		// gives x.mp4, C:\a\b.mp3 gives b.mp3, and a/b/ gives b because split drops trailing empty
		// parts.
		String[] ss = fullPath.split("/");
		if (ss.length == 1)
			ss = fullPath.split("\\\\");
		return ss[ss.length - 1];
	}

	/**
	 * XMLだったレスポンスデータをString[]で取得
	 *
	 * @param xml_data
	 * @param key
	 */
	protected static String[] getXmlValues(String xml_data, String key) {
		// Returns the text of every element with the tag in document order, or null when none
		// match or the XML cannot be parsed.
		String[] ret = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
			Document doc = docbuilder.parse(new ByteArrayInputStream(xml_data.getBytes(HTTP.UTF_8)));
			NodeList list = doc.getElementsByTagName(key);
			int length = list.getLength();
			if (length > 0) {
				ret = new String[length];
				for (int i = 0; i < length; i ++) {
					ret[i] = "";
					// Elements with no child node contribute an empty string, keeping positions
					// aligned with the elements.
					if (list.item(i) != null && list.item(i).getFirstChild() != null) {
						String tmp_str = list.item(i).getFirstChild().getNodeValue();
						ret[i] = tmp_str;
					}
				}
			}
		} catch (SAXException sae) {
			BLog.e(TAG, sae.toString());
		} catch (ParserConfigurationException pce) {
			BLog.e(TAG, pce);
		} catch (IOException ioe) {
			BLog.e(TAG, ioe);
		}
		return ret;
	}

	/**
	 * XMLだったレスポンスデータを取得
	 *
	 * @param xml_data
	 * @param key
	 */
	private String getXmlValue(String xml_data, String key) {
		// Returns the first matching element's text, or an empty string when that element is empty
		// or parsing fails.
		String ret = "";
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
			Document doc = docbuilder.parse(new ByteArrayInputStream(xml_data.getBytes(HTTP.UTF_8)));
			NodeList list = doc.getElementsByTagName(key);
			// With no matching element item(0) is null and the NullPointerException is not caught
			// here; callers catch it.
			Node node1 = list.item(0);
			Node node2 = node1.getFirstChild();
			if (node2 != null)
				ret = node2.getNodeValue();
		}  catch (SAXException sae) {
			BLog.e(TAG, sae);
		} catch (ParserConfigurationException pce) {
			BLog.e(TAG, pce);
		} catch (IOException ioe) {
			BLog.e(TAG, ioe);
		}
		return ret;
	}

	/**
	 * クッキーデータの保存
	 *
	 * @param cookies
	 * @param settingCookies
	 */
	private void writeCookies(CookieStore cookies, boolean settingCookies) {
		// With settingCookies false nothing is stored; with true the whole store becomes the
		// shared mCookieStore and each cookie is copied to the WebView cookie manager as
		// name=value for its domain, syncing after each.
		if (cookies != null) {
			List<Cookie> cookieArray = cookies.getCookies();
			for (Cookie cookie : cookieArray) {
				String name   = cookie.getName();
				String value  = cookie.getValue();
				String domain = cookie.getDomain();
				String cookieStr = name + "=" + value;
				if (settingCookies) {
					mCookieStore = cookies;
					CookieManager.getInstance().setCookie(domain, cookieStr);
					CookieSyncManager.getInstance().sync();
				}
			}
		}
	}

	/**
	 * 実行
	 *
	 * @param client
	 * @param http
	 * @throws IOException
	 * @throws OutOfMemoryError
	 */
	protected HttpResponse execute(DefaultHttpClient client, HttpPost http) throws IOException, OutOfMemoryError, UnknownHostException {
		// OutOfMemoryError is rethrown. IllegalStateException is swallowed and gives null, so every
		// caller must treat null as "no response". A client whose connection manager stop() has shut down
		// fails in this way.
		HttpResponse ret = null;
		try {
			ret = client.execute(http);
		} catch (OutOfMemoryError oome) {
			throw oome;
		} catch (IllegalStateException ise) {
		}
		return ret;
	}

	/**
	 * Runs the GET on a worker thread so the caller can give up when stop() is called; the worker
	 * keeps running until its own request ends.
	 */
	protected HttpResponse execute(final DefaultHttpClient client, final HttpGet get) throws IOException, OutOfMemoryError {

		final RunnableState state = new RunnableState();
		// Set before the thread starts so the polling loop cannot see false before the request
		// begins.
		state.run = true;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					state.response = client.execute(get);
				} catch (IllegalStateException ise) {
					BLog.e(TAG, ise);
				} catch (IOException e) {
					BLog.e(TAG, e);
					state.e = e;
				} catch (OutOfMemoryError oome) {
					state.oom = oome;
				}
				// Cleared after every outcome, so the loop below always ends once the worker
				// finishes.
				state.run = false;
			}
		});
		thread.start();
		// Spins without sleeping until the worker finishes or mStop is raised; on stop the method
		// returns whatever the worker has stored so far, usually null.
		while (state.run) {
			if (mStop) {
				BLog.d(TAG, "execute cancel.");
				break;
			}
		}
		// Errors captured on the worker are rethrown on the caller's thread; an
		// IllegalStateException on the worker leaves the response null.
		if (state.e != null) throw state.e;
		if (state.oom != null) throw state.oom;
		return state.response;
	}


	/**
	 * ログアウト（ログオフ）処理 ※ログイン済みの場合のみ
	 */
	protected void logout() {
		// Single attempt; the status is read but not acted on.
		if (mLogin) {
			BLog.d(TAG, "logout");

			DefaultHttpClient client = getClient(false);
			try {
				HttpPost post = new HttpPost(mLogoutServlet);
				HttpResponse res = execute(client, post);
				if (res != null) {
					// ステータスコードの確認
					res.getStatusLine().getStatusCode();
				}
			} catch (Exception e) {
				BLog.e(TAG, "logout(): " + e.toString());
			}
			// Cleared whatever the request outcome, so a later logout() sends nothing.
			mLogin = false;
		}
	}

	/**
	 * 作成端末数の取得
	 *
	 * @param address
	 * @return セッションが切れているなどで取得できない場合は -1 を返却
	 */
	public int getSessionCount(String address) {
		// Returns -1 when stopped, on a null response, a non-200 status or any exception.
		int ret = -1;
		if (!mStop) {
			String path = address + "/GetSessionCount";
			DefaultHttpClient client = getClient(false);
			try {
				HttpPost post = new HttpPost(path);
				HttpResponse res = execute(client, post);
				if (res ==  null) return ret;
				// ステータスコードの確認
				int status = res.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != status) {
					BLog.d(TAG, "Session count=" + address + " " + ret);
				}
				else {
					String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					String[] tmp = getXmlValues(str, "count");
					// A missing count tag makes tmp null and a non-numeric value fails parsing;
					// both fall to the catch and leave -1.
					ret = Integer.parseInt(tmp[0]);
				}
			} catch (Exception e) {
				BLog.e(TAG, "Session count=" + e.toString());
			}
		}
		return ret;
	}

	/**
	 * Returns null when stopped or when neither the server nor the saved preference yields
	 * addresses.
	 */
	private String[] getServerList() {
		String[] ret = null;
		if (!mStop) {
			// When UserAccountOpenHelper.checkDate() returns true and a list is saved, that list
			// is used with no network request.
			if (UserAccountOpenHelper.checkDate(mContext)) {
				String serverAddress = ServerAddressPreferences.getBestShotServerAddress(mContext);
				if (!serverAddress.equals(""))
					return serverAddress.split(",");
			}
			ret = null;
			DefaultHttpClient client = getClient(false);
			try {
				String address = Resource.getString(mContext, "server_address");
				address += "/GetServerList";
				HttpPost post = new HttpPost(address);
				HttpResponse res = execute(client, post);
				// ステータスコードの確認
				if (res != null && HttpStatus.SC_OK == res.getStatusLine().getStatusCode()) {
					BLog.d(TAG, "getServerList by server access");
					String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					// If the reply has no address elements, ret is null and the loop below throws,
					// which the catch logs and the saved list then replaces.
					ret = getXmlValues(str, "address");
					String dataSource = "";
					for (String data : ret)
						dataSource += data + ",";
					// Saved with a trailing comma: A and B become A,B, and split(",") drops the
					// trailing empty part, giving back A and B.
					ServerAddressPreferences.saveBestShotServerAddress(mContext, dataSource);
				}
			} catch (Exception e) {
				BLog.e(TAG, "getServerList(): " + e.toString());
			}
			// Falls back to the list saved by an earlier successful fetch.
			if (ret == null) {
				String data = ServerAddressPreferences.getBestShotServerAddress(mContext);
				if (!data.equals("")) {
					BLog.d(TAG, "getServerList by sharead preferences");
					ret = data.split(",");
				}
			}
		}
		return ret;
	}

	/**
	 * ユーザアカウントの発行
	 *
	 * @return [0]=ID、[1]=パスワード（取得できない場合は空文字）
	 */
	public String[] CreateUserAccount() {
		// Asks the default server for a new account; returns two empty strings when none is
		// issued.
		BLog.d(TAG, "CreateUserAccount");
		String[] ret = {"", ""};
		while (!mStop) {
			DefaultHttpClient client = getClient(false);
			try {
				String address = Resource.getString(mContext, "server_address");
				String path = address + "/CreateUserAccount";
				HttpPost post = new HttpPost(path);
				// ライセンス取得
				String license = "";
				if (License.get(mContext) == 1)
					license = "lite";
				// リクエスト送信
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("license", license));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse res = execute(client, post);
				// A null response returns the empty pair without retrying.
				if (res ==  null) return ret;
				// ステータスコードの確認
				int status = res.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == status) {
					String str = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					String[] resultID = getXmlValues(str, "id");
					String[] resultPass = getXmlValues(str, "pass");
					if (resultID != null && resultPass != null) {
						ret[0] = resultID[0];
						ret[1] = resultPass[0];
					}
				}
				// Any status ends the loop; a non-200 or a reply missing id or pass leaves the
				// empty pair.
				break;
			} catch (UnknownHostException uhe) {
				break;
			} catch (Exception e) {
				BLog.e(TAG, e);
			}
			sleep(2000);
		}
		return ret;
	}

	/**
	 * An interrupt ends the wait early and is otherwise ignored.
	 */
	protected void sleep(int millis) {
		try {Thread.sleep(millis);} catch(InterruptedException e) {}
	}
}
