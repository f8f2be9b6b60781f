/*
 * Acts as a client for one account of a photo-sharing REST service. It resolves the account's user
 * id, lists albums, fetches each album's photo list, downloads thumbnails and full photos to
 * external storage, and uploads a video file with metadata. albums(), thumbnails(), photo() and
 * upload() each do their network work on a new thread and report through callbacks with integer
 * status codes. albums() and thumbnails() both fill the shared photoData list under photoDataLock,
 * because getAlbum calls getThumbnailsInfo once per album and overwrites that list each time.
 * Calls to the service's REST endpoints go through shareCommu or shareConnectUpload, while
 * cancel() sets a volatile flag that workers poll between steps.
 */
package com.welrevia.android.bestshot.http.netstorage;

import android.content.Context;
import android.os.Environment;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class PhotozouClient implements BestShotClientImpl {
	private static final String TAG = "PhotozouClient";

	/* post methohd */
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	/**
	 * Service endpoints. photo_add receives the multipart upload; photo_album and nop are posted
	 * with credentials, and nop is used only to learn the user id. photo_list_public is read with
	 * GET and no credentials.
	 */
	private static final String METHOD_PHOTO_ADD = "http://api.photozou.jp/rest/photo_add";
	private static final String METHOD_PHOTO_ALBUM = "http://api.photozou.jp/rest/photo_album";
	private static final String METHOD_NOP = "http://api.photozou.jp/rest/nop";
	private static final String METHOD_PHOTO_LIST_PUBLIC = "http://api.photozou.jp/rest/photo_list_public";

	/* post add paramater */
	private static final String ADD_PART_PHOTO = "photo";
	private static final String ADD_PART_TYPE = "type";
	private static final String ADD_PART_ALBUM = "album";
	private static final String ADD_PART_USER_ID = "user_id";
	/**
	 * These public keys are what callers put into the queryInfo map for upload(); album_id is
	 * required there, and the others are optional.
	 */
	public static final String ADD_PART_ALBUM_ID = "album_id";
	public static final String ADD_PART_PHOTO_TITLE = "photo_title";
	public static final String ADD_PART_DESCRIPTION = "description";
	public static final String ADD_PART_TAG = "tag";
	public static final String ADD_PART_COMMENT = "comment";
	/**
	 * Sent with the value "1000" in getThumbnailsInfo, so one album listing asks for at most that
	 * many photos.
	 */
	private static final String ADD_PART_LIMIT = "limit";

	/* BestShot adapted data */
	private static final String ADD_PART_USE_ENCODE = "UTF-8";
	/**
	 * Passed as the MIME type of the uploaded file part.
	 */
	private static final String UPLOAD_TYPE = "video";

	private String mLoginId;
	private String mPassword;
	/**
	 * Rebuilt by every getAlbum call and holding only albums that listed at least one photo. Each
	 * entry is a parser row whose index 1 is the album id.
	 */
	private ArrayList<String[]> albumData;
	/**
	 * Replaced by every getThumbnailsInfo call. In each row, index 0 is handed back to the
	 * thumbnail callback, index 1 is the URL that is downloaded, and index 2 is the base name of
	 * the saved file.
	 */
	private ArrayList<String[]> photoData;
	/**
	 * Held by the albums and thumbnails workers while they rebuild and read photoData, so one
	 * worker's listing cannot replace the list under the other.
	 */
	private final Object photoDataLock = new Object();
	private Context mContext;
	private String mUserId;
	private String thumbnailSavePath;
	private String photoSavePath;
	private ThumbnailsThread[] thArray;
	public PhotozouClient.ThumbnailsCallBack thumbnailsCallBack;
	public PhotozouClient.PhotoCallBack photoCallBack;
	/**
	 * Only the constructor and cancel() write it. Once set, it stays true, and every later worker
	 * stops at its first check.
	 */
	private volatile boolean mCancel;

	/* CallBackの重複ブロック用フラグ */
	private boolean mAlbumThreadLock;
	/**
	 * Set inside the synchronized entry points and cleared in the worker's finally block. A second
	 * call made while a worker runs is answered at once with status 3 (albums) or 4 (thumbnails),
	 * and no thread is started.
	 */
	private boolean mThumbnailThreadLock;

	/**
	 * Counts finished thumbnail threads in the current batch. When it equals maxEndCount, the
	 * callback gets isFinish true; for example, with 3 photos, the third completion reports the
	 * end.
	 */
	private int currentEndCount;
	private int maxEndCount;

	/**
	 * Only stores state; mUserId starts null, so the first albums() or thumbnails() call fetches
	 * it over the network.
	 */
	public PhotozouClient(String loginId, String password, Context context) {
		this.mCancel = false;
		this.currentEndCount = 0;
		this.maxEndCount = 0;
		this.photoSavePath = null;
		this.mAlbumThreadLock = false;
		this.mThumbnailThreadLock = false;

		this.mLoginId = loginId;
		this.mPassword = password;
		this.mContext = context;

		this.mUserId = null;

	}

	@Override
	public void cancel() {
		this.mCancel = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void login(BaseCallBack loginCallBack) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void albums(AlbumsCallBack albumsCallBack) {
		/*
		 * 呼び出し中の場合は多重実行しないように分岐させる
		 */
		if (mAlbumThreadLock) {
			// 呼び出し中のため処理終了
			albumsCallBack.exec(null, 3);
			return;
		} else {
			// 呼び出し中フラグを立てる
			mAlbumThreadLock = true;
			BLog.d(TAG, "photozou albums start!" + "args[1]:albumsCallBack[" + albumsCallBack + "]");

			Runnable run = new Runnable() {
				public void run() {
					try {
						if (mLoginId.equals("") || mPassword.equals("")) {
							albumsCallBack.exec(null, -4);
							return;
						}
						if (mUserId == null || mUserId.equals("")) {
							if (!getUserId()) {
								albumsCallBack.exec(null, -4);
								return;
							}
						}
						if(mCancel) {
							albumsCallBack.exec(null, 1);
							return;
						}
						// getAlbum calls getThumbnailsInfo for every album, which replaces
						// photoData, so this must not interleave with a thumbnails worker.
						synchronized (photoDataLock) {
							if (!getAlbum(albumsCallBack)) {
								albumsCallBack.exec(null, 1);
								return;
							}
						}
						if (albumData == null) {
							albumsCallBack.exec(null, 3);
							return;
						}
						return;
					} finally {
						// 終了を通知する
						albumsCallBack.finish();
						// 呼び出し中フラグを戻す
						mAlbumThreadLock = false;
					}
				}
			};
			(new Thread(run)).start();
		}

	}

	/**
	 * Returns true at once when an id is cached. Otherwise it posts to the nop endpoint with
	 * credentials and parses the id from the XML reply. A non-200 reply gives a null stream and
	 * false; a null or empty parsed id also gives false, and the next call tries again.
	 */
	private boolean getUserId() {
		if (this.mUserId != null) {
			if (!this.mUserId.equals("")) {
				return true;
			}
		}

		InputStream resultStream = null;
		try {
			resultStream = this.shareCommu(METHOD_NOP, true, METHOD_POST);
			if (resultStream == null) {
				return false;
			}
			this.mUserId = XMLParser.parsePhotozouGetUserId(resultStream);
			if (this.mUserId == null || this.mUserId.equals("")) {
				resultStream.close();
				return false;
			}

		} catch (IOException e) {
			BLog.e(TAG, e);
			return false;
		} finally {
			if (resultStream != null) {
				try {
					resultStream.close();
				} catch (IOException e) {
					BLog.e(TAG, e);
				}
			}
		}

		return true;
	}

	/**
	 * Fetches the album list, then requests each album's photo list to decide whether to keep it.
	 * Rows with fewer than two elements, albums whose listing fails and albums with zero photos
	 * are skipped. Each kept album is sent at once to the callback as a one-element list with
	 * status 1, so the caller receives albums one by one. The method returns false only when the
	 * album request or its parse fails; an empty album list returns true with albumData empty.
	 */
	private boolean getAlbum(AlbumsCallBack albumsCallBack) {

		if (albumData != null) {
			albumData.clear();
			albumData = null;
		}

		albumData = new ArrayList<String[]>();

		InputStream resultStream = this.shareCommu(METHOD_PHOTO_ALBUM, true, METHOD_POST);
		if (resultStream == null) {
			return false;
		}
		try {
			String albumId;
			ArrayList<String[]> aryListAlbum = new ArrayList<String[]>();
			if (!XMLParser.parsePhotozouGetAlbumInfo(resultStream, aryListAlbum)) {
				resultStream.close();
				return false;
			}
			if (aryListAlbum == null || aryListAlbum.size() == 0) {
				resultStream.close();
				return true;
			}
			
			for(String[] data: aryListAlbum) {
				if (data == null) {
					continue;
				}
				if (data.length < 2) {
					continue;
				}
				albumId = data[1];
				if (!this.getThumbnailsInfo(albumId)) {
					continue;
				}
				// Relies on getThumbnailsInfo having just replaced photoData with this album's
				// rows.
				if(photoData.size() != 0) {
					albumData.add(data);
					ArrayList<String[]> addAlbumData = new ArrayList<String[]>();
					addAlbumData.add(data);
					albumsCallBack.exec(addAlbumData, 1);
				}
			}
			return true;

		} catch (IOException e) {
			BLog.e(TAG, e);
			return false;
		} finally {
			if (resultStream != null) {
				try {
					resultStream.close();
				} catch (IOException e) {
					BLog.e(TAG, e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void thumbnails(final String albumId, ThumbnailsCallBack thumbnailsCallBack) {
		/*
		 * 呼び出し中の場合は多重実行しないように分岐させる
		 */
		if (mThumbnailThreadLock) {
			// 呼び出し中のため処理終了
			thumbnailsCallBack.exec(null, null, 4, true);
			return;
		} else {
			// 呼び出し中フラグを立てる
			mThumbnailThreadLock = true;
			final PhotozouClient.ThumbnailsCallBack finalThumnailCallBack = thumbnailsCallBack;
			BLog.d(TAG, "photozou thumbnails start!" + "args[1]:albumId[" + albumId + "]" + "args[2]:thumbnailsCallBack["
					+ finalThumnailCallBack + "]");

			Runnable run = new Runnable() {
				public void run() {
					try {

						if (albumId == null || albumId.equals("")) {
							// パラメータエラーのため処理終了
							finalThumnailCallBack.exec(null, null, 2, true);
							return;
						}
						if (mLoginId.equals("") || mPassword.equals("")) {
							// エラーのため処理終了
							finalThumnailCallBack.exec(null, null, -4, true);
							return;
						}
						if (mUserId == null || mUserId.equals("")) {
							if (!getUserId()) {
								// 認証処理失敗のため処理終了
								finalThumnailCallBack.exec(null, null, -4, true);
								return;
							}
						}
						if (mCancel) {
							// キャンセルされたため中断
							finalThumnailCallBack.exec(null, null, 2, true);
							return;
						}
						synchronized (photoDataLock) {
						if (!getThumbnailsInfo(albumId)) {
							// サムネイル情報抽出エラーのため処理終了
							finalThumnailCallBack.exec(null, null, 2, true);
							return;
						}
						if (mCancel) {
							// キャンセルされたため中断
							finalThumnailCallBack.exec(null, null, 2, true);
							return;
						}

						BLog.d(TAG, "photozou poto data get success! photoData count is " + photoData.size());
						
						// Stopping here means downloadThumbnails never builds a zero-length thread
						// array, which would leave no thread to report isFinish.
						if(photoData.size() == 0) {
							//0枚のときは呼ばない
							finalThumnailCallBack.exec(null, null, 4, true);
							return;
						}
						
						// Runs inside photoDataLock because every ThumbnailsThread is built from
						// photoData rows.
						if (!downloadThumbnails(albumId, finalThumnailCallBack)) {
							return;
						}
						}

					} finally {
						// 呼び出し中フラグを戻す
						mThumbnailThreadLock = false;
					}
				}
			};
			(new Thread(run)).start();
		}

	}

	/**
	 * Builds the GET query for one album, fetches it without credentials and lets the parser
	 * append rows to a fresh photoData. It returns false on a non-200 reply or a parse failure.
	 */
	private boolean getThumbnailsInfo(String albumId) {

		if (photoData != null) {
			photoData.clear();
			photoData = null;
		}
		photoData = new ArrayList<String[]>();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair(ADD_PART_TYPE, ADD_PART_ALBUM));
		params.add(new BasicNameValuePair(ADD_PART_USER_ID, mUserId));
		params.add(new BasicNameValuePair(ADD_PART_ALBUM_ID, albumId));
		params.add(new BasicNameValuePair(ADD_PART_LIMIT, "1000"));

		// URLEncodedUtils form-encodes each pair, joined with '&'; for example, album id "12 3"
		// becomes album_id=12+3.
		String reqUrl = METHOD_PHOTO_LIST_PUBLIC + "?" + URLEncodedUtils.format(params, ADD_PART_USE_ENCODE);

		InputStream resultStream = this.shareCommu(reqUrl, false, METHOD_GET);
		if (resultStream == null) {
			return false;
		}

		try {
			if (!XMLParser.parseGetThumbnailInfo(resultStream, photoData)) {
				return false;
			}

		} finally {
			if (resultStream != null) {
				try {
					resultStream.close();
				} catch (IOException e) {
					BLog.e(TAG, e);
				}
			}
		}

		return true;

	}

	/**
	 * Creates a new HttpClient per call. Only the exact string "POST" selects HttpPost; any other
	 * value gives HttpGet. The content stream is returned only for status 200, and the caller must
	 * close it. Protocol and I/O errors are logged and give null.
	 */
	private InputStream shareCommu(String urlStr, boolean outhType, String requestMethodtype) {

		InputStream result = null;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpRequestBase req;
		URI uri;
		if (requestMethodtype.equals(METHOD_POST)) {
			req = new HttpPost(urlStr);
			uri = req.getURI();
		} else {
			req = new HttpGet(urlStr);
			uri = req.getURI();
		}

		// Credentials are scoped to the URL's host and port; a URL with no explicit port gives -1,
		// which AuthScope treats as any port.
		if (outhType == true) {
			client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
					new UsernamePasswordCredentials(mLoginId, mPassword));
		}

		// タイムアウトの設定(単位:msec)
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 0);
		HttpConnectionParams.setSoTimeout(client.getParams(), 0);

		// 実行 レスポンスの取得
		try {
			HttpResponse httpResponse = client.execute(req);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != responseCode) {
				result = null;
			} else {
				result = httpResponse.getEntity().getContent();
			}
		} catch (UnsupportedEncodingException e) {
			BLog.e(TAG, e);
		} catch (ClientProtocolException e) {
			BLog.e(TAG, e);
		} catch (IOException e) {
			BLog.e(TAG, e);
		}
		return result;
	}

	/**
	 * Must run with photoData already filled, which is done under photoDataLock by thumbnails().
	 * It reports the item count first, derives the thumbnail root from external storage plus a
	 * string resource, and resets the counters. It then starts one thread per photo and joins each
	 * one before starting the next, so downloads run one at a time. It returns true in every case.
	 */
	public boolean downloadThumbnails(String albumId, PhotozouClient.ThumbnailsCallBack thumbnailsCallBack) {

		thumbnailsCallBack.execItemLength(photoData.size());
		/* 保存先パス確認 */
		thumbnailSavePath = Environment.getExternalStorageDirectory().getPath()
				+ Resource.getString(mContext, "net_thumbnails_path");

		currentEndCount = 0;
		maxEndCount = photoData.size();
		thArray = new ThumbnailsThread[maxEndCount];

		/* 保存先ディレクトリ無ければ作成 */
		File photoDirectory = new File(thumbnailSavePath);
		if (!photoDirectory.exists()) {
			photoDirectory.mkdirs();
		}

		for (int i = 0; i < photoData.size(); i++) {

			thArray[i] = new ThumbnailsThread(photoData.get(i), albumId, thumbnailsCallBack);
			thArray[i].start();
			try {
				PhotozouClient.ThumbnailsThread th = thArray[i];
				th.join();
			} catch (InterruptedException e) {
			}
		}
		BLog.d(TAG, "photozou poto image get start! ");

		return true;
	}

	/**
	 * Downloads one thumbnail into a per-album subfolder of thumbnailSavePath. It reads the outer
	 * mCancel, counters and save path, and calls the callback with status 2 on every path.
	 */
	class ThumbnailsThread extends Thread {

		private String url;

		private String photoUrl;

		private String saveName;

		private String savePath;

		private InputStream stream;

		private PhotozouClient.ThumbnailsCallBack thumbnailsCallBack;

		HttpURLConnection urlconn;

		ThumbnailsThread(String[] photoData, String albumId, PhotozouClient.ThumbnailsCallBack thumbnailsCallBack) {
			// The last "/" segment of the album id names the subfolder; "a/b/123" gives "123". An
			// id of "/" splits into zero elements, which leaves the name empty, and that is why
			// the length check is needed.
			String[] splitData = albumId.split("/");
			String threadAlbumId = "";
			if (splitData.length != 0) {
				threadAlbumId = splitData[splitData.length - 1];
			}

			this.url = photoData[1];
			this.photoUrl = photoData[0];
			this.saveName = photoData[2] + ".jpg";
			this.savePath = thumbnailSavePath + "/" + threadAlbumId;
			this.thumbnailsCallBack = thumbnailsCallBack;
		}

		@Override
		public void run() {
			try {
				if (mCancel) {
					// キャンセルされたため中断
					boolean isFinish = true;
					this.thumbnailsCallBack.exec(null, this.photoUrl, 2, isFinish);
					return;
				}
				File file = new File(this.savePath, this.saveName);

				// The subfolder and file name come from server data; a row whose file would land
				// outside the thumbnail root is counted as a failure and never written.
				if (!isInThumbnailDir(file)) {
					/* サムネイル画像の取得に失敗しました */
					currentEndCount++;
					boolean isFinish = false;
					if (maxEndCount == currentEndCount) {
						isFinish = true;
					}
					this.thumbnailsCallBack.exec(null, this.photoUrl, 2, isFinish);
					return;
				}

				if (!file.exists()) {
					this.stream = getDownload(this.url);
					if (this.stream == null) {
						/* サムネイル画像の取得に失敗しました */
						currentEndCount++;
						boolean isFinish = false;
						if (maxEndCount == currentEndCount) {
							isFinish = true;
						}
						this.thumbnailsCallBack.exec(null, this.photoUrl, 2, isFinish);
						return;
					}
					if (mCancel) {
						// キャンセルされたため中断
						boolean isFinish = true;
						this.thumbnailsCallBack.exec(null, this.photoUrl, 2, isFinish);
						return;
					}
					if (!saveImage()) {
						/* サムネイル画像の取得に失敗しました */
						currentEndCount++;
						boolean isFinish = false;
						if (maxEndCount == currentEndCount) {
							isFinish = true;
						}
						this.thumbnailsCallBack.exec(null, this.photoUrl, 2, isFinish);
						return;
					}
				}
				/* サムネイル画像の取得に成功しました */
				currentEndCount++;
				boolean isFinish = false;
				if (maxEndCount == currentEndCount) {
					isFinish = true;
				}
				this.thumbnailsCallBack.exec(this.savePath + "/" + this.saveName, this.photoUrl, 2,
						isFinish);
			} finally {
				// The connection and stream fields are set by getDownload, so cleanup happens here
				// after saveImage has consumed the stream.
				if (this.urlconn != null) {
					this.urlconn.disconnect();
				}
				if (this.stream != null) {
					try {
						this.stream.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}
			}
			return;

		}

		/**
		 * Canonicalizes both folders. The save folder must equal the root or start with the root
		 * plus a separator; the separator stops a sibling such as "thumbs2" from matching
		 * "thumbs". The file's parent must then be exactly that folder, so a name such as
		 * "x/y.jpg" is rejected. An I/O error returns false.
		 */
		private boolean isInThumbnailDir(File file) {
			try {
				String base = new File(thumbnailSavePath).getCanonicalPath();
				String dir = new File(this.savePath).getCanonicalPath();
				if (!dir.equals(base) && !dir.startsWith(base + File.separator)) {
					return false;
				}
				File parent = file.getCanonicalFile().getParentFile();
				return parent != null && parent.getPath().equals(dir);
			} catch (IOException e) {
				BLog.e(TAG, e);
				return false;
			}
		}

		/*****************************************************************************
		 * function name: 保存処理 comment: サムネイル画像の保存
		 * 
		 * @return 保存に成功した場合true
		 ******************************************************************************/
		public boolean saveImage() {
			// Creates the folder and deletes any old file, then copies the stream in 8 KB chunks
			// until read returns 0 or less. It returns false on an IOException or when the last
			// read returned 0 instead of -1.
			FileOutputStream out = null;
			try {

				File dir = new File(this.savePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(dir, this.saveName);
				if (file.exists()) {
					file.delete();
				}

				/* available() is 0 while the body has not arrived yet: a buffer of fixed size */
				byte[] baPhoto = new byte[8192];
				int readLen;
				out = new FileOutputStream(file.getAbsoluteFile());
				while (true) {
					readLen = this.stream.read(baPhoto);
					if (readLen <= 0) {
						break;
					}
					out.write(baPhoto, 0, readLen);
				}

				if (readLen == 0) {
					return false;
				}
				return true;
			} catch (IOException e) {
				BLog.e(TAG, e);
				return false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}
			}
		}

		/*****************************************************************************
		 * function name: getDownload comment: 画像ダウンロード処理
		 ******************************************************************************/

		private InputStream getDownload(String urlStr) {
			// Redirects are not followed, so only the given URL is contacted. A status of 400 or
			// more makes getInputStream throw, and that is returned as null. The connection is
			// kept in a field so run() can disconnect it afterwards.
			InputStream inputStream = null;
			try {
				URL url = new URL(urlStr);
				// URLConnectionを生成する
				this.urlconn = (HttpURLConnection) url.openConnection();
				// リクエストメソッドを指定する
				this.urlconn.setRequestMethod("GET");
				// リダイレクトを自動的に従わない
				this.urlconn.setInstanceFollowRedirects(false);
				// 接続する
				this.urlconn.connect();
				inputStream = this.urlconn.getInputStream();
			} catch (UnsupportedEncodingException e) {
				BLog.e(TAG, e);
				return null;
			} catch (ClientProtocolException e) {
				BLog.e(TAG, e);
				return null;
			} catch (IOException e) {
				BLog.e(TAG, e);
				return null;
			}
			return inputStream;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void photo(String url, PhotoCallBack photoCallBack) {
		BLog.d(TAG, "photozou photo start!" + "args[1]:url[" + url + "]" + "args[2]:photoCallBack[" + photoCallBack
				+ "]");
		/* 保存先パス確認 */
		if (photoSavePath == null) {
			photoSavePath = Environment.getExternalStorageDirectory().getPath()
					+ Resource.getString(this.mContext, "photos_path");
		}

		/* 保存先ディレクトリ無ければ作成 */
		File photoDirectory = new File(photoSavePath);
		if (!photoDirectory.exists()) {
			photoDirectory.mkdirs();
		}

		PhotozouClient.PhotosThread thImage = new PhotozouClient.PhotosThread(url, photoCallBack);

		thImage.start();

		BLog.d(TAG, "photozou poto origin image get start! ");

		return;
	}

	class PhotosThread extends Thread {

		private String url;

		private String saveName;

		private String savePath;

		private InputStream stream;

		private PhotoCallBack photoCallBack;

		PhotosThread(String url, PhotoCallBack photoCallBack) {

			this.url = url;
			try {
				// Takes the last path segment without its extension and adds ".jpg"; a URL ending
				// in /p/abc.png gives "abc.jpg". A null URL, or a URL with no dot after its last
				// "/", throws in substring and leaves the name empty.
				this.saveName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")) + ".jpg";
			} catch (Exception e) {
				this.saveName = "";
			}
			this.savePath = photoSavePath;
			this.photoCallBack = photoCallBack;
		}

		HttpURLConnection urlconn;

		@Override
		public void run() {
			try {
				// An empty name reports null without any network request.
				if (this.saveName.equals("")) {
					this.photoCallBack.exec(null);
					return;
				}
				if (mCancel) {
					// キャンセルされたため中断
					this.photoCallBack.exec(null);
					return;
				}
				this.stream = getDownload(this.url);
				if (this.stream == null) {
					/* 画像の取得に失敗しました */
					BLog.d(TAG, "this.stream == null");
					this.photoCallBack.exec(null);
					return;
				}
				if (mCancel) {
					// キャンセルされたため中断
					this.photoCallBack.exec(null);
					return;
				}
				if (!saveImage()) {
					/* 画像の取得に失敗しました */
					this.photoCallBack.exec(null);
					return;
				}
				/* 画像の取得に成功しました */
				this.photoCallBack.exec(this.savePath + "/" + this.saveName);
				return;
			} finally {
				// 切断.
				if (this.urlconn != null) {
					this.urlconn.disconnect();
				}
				if (this.stream != null) {
					try {
						this.stream.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}
			}
		}

		/*****************************************************************************
		 * function name: 保存処理 comment: 画像の保存
		 * 
		 * @return 保存に成功した場合true
		 ******************************************************************************/
		public boolean saveImage() {
			// Relies on photo() having created the folder. It builds the target path with "/" and
			// copies in 8 KB chunks with the same end and failure rules as the thumbnail save.
			FileOutputStream out = null;
			try {

				if (new File(this.savePath + "/" + this.saveName).exists()) {
					new File(this.savePath + "/" + this.saveName).delete();
				}

				/* available() is 0 while the body has not arrived yet: a buffer of fixed size */
				byte[] baPhoto = new byte[8192];
				int readLen;
				out = new FileOutputStream(this.savePath + "/" + this.saveName);
				while (true) {
					readLen = this.stream.read(baPhoto);
					if (readLen <= 0) {
						break;
					}
					out.write(baPhoto, 0, readLen);
				}

				if (readLen == 0) {
					return false;
				}
				return true;
			} catch (IOException e) {
				BLog.e(TAG, e);
				return false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}
			}
		}

		/*****************************************************************************
		 * function name: getDownload comment: 画像ダウンロード処理
		 ******************************************************************************/

		private InputStream getDownload(String urlStr) {
			// Same request rules as the thumbnail download: GET, no redirects, and null on any I/O
			// error.
			InputStream inputStream = null;
			try {
				URL url = new URL(urlStr);
				// 接続を行いストリームを取得する
				this.urlconn = (HttpURLConnection) url.openConnection();
				this.urlconn.setRequestMethod("GET");
				this.urlconn.setInstanceFollowRedirects(false);
				this.urlconn.connect();
				inputStream = this.urlconn.getInputStream();
			} catch (UnsupportedEncodingException e) {
				BLog.e(TAG, e);
				return null;
			} catch (ClientProtocolException e) {
				BLog.e(TAG, e);
				return null;
			} catch (IOException e) {
				BLog.e(TAG, e);
				return null;
			}
			return inputStream;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void upload(final String path, final Map<String, String> queryInfo, final BaseCallBack baseCallBack) {

		BLog.d(TAG, "photozou upload start!" + "args[1]:path[" + path + "]" + "args[2]:queryInfo[" + queryInfo + "]"
				+ "args[3]:baseCallBack[" + baseCallBack + "]");

		if (mLoginId.equals("") || mPassword.equals("")) {
			baseCallBack.exec(-4);
			return;
		}
		if (!(new File(path)).exists()) {
			baseCallBack.exec(-1);
			return;
		}
		if (queryInfo == null || queryInfo.get(ADD_PART_ALBUM_ID) == null || queryInfo.get(ADD_PART_ALBUM_ID).equals("")) {
			/* 画像アップロードの失敗が通知されます */
			baseCallBack.exec(-1);
			return;
		}

		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (setMovieUpload(path, queryInfo.get(ADD_PART_ALBUM_ID), queryInfo.get(ADD_PART_PHOTO_TITLE), queryInfo.get(ADD_PART_DESCRIPTION), queryInfo.get(ADD_PART_TAG),
						queryInfo.get(ADD_PART_COMMENT))) {
					BLog.d(TAG, "photozou movie upload success! ");
					baseCallBack.exec(1);
					return;
				} else {
					BLog.d(TAG, "photozou movie upload faild! ");
					baseCallBack.exec(-1);
					return;
				}
			}
		};
		(new Thread(run)).start();

		return;

	}

	/**
	 * Returns true only when the posted request produced a response body and the XML parser
	 * accepts it as a successful upload.
	 */
	private boolean setMovieUpload(String path, String album_id, String photo_title, String description, String tag, String comment) {

		if (mCancel) {
			return false;
		}
		InputStream resultStream = this.shareConnectUpload(path, album_id, photo_title, description, tag, comment);
		if (resultStream == null) {
			return false;
		}

		try {
			if (!XMLParser.parsePhotozouSetMovieUpload(resultStream)) {
				resultStream.close();
				return false;
			}

		} catch (IOException e) {
			BLog.e(TAG, e);
			return false;
		} finally {
			if (resultStream != null) {
				try {
					resultStream.close();
				} catch (IOException e) {
					BLog.e(TAG, e);
				}
			}
		}

		return true;
	}

	/**
	 * Builds a credentialed multipart POST with the file under "photo", plus album_id, a title and
	 * optional description, tag and comment, each text part encoded as UTF-8. The status code is
	 * not checked here: any response body is returned and judged by the parser.
	 */
	private InputStream shareConnectUpload(String filename, String album_id, String photo_title, String description, String tag, String comment) {

		InputStream stream = null;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(METHOD_PHOTO_ADD);
		URI posturi = post.getURI();
		client.getCredentialsProvider().setCredentials(new AuthScope(posturi.getHost(), posturi.getPort()),
				new UsernamePasswordCredentials(mLoginId, mPassword));
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 0);
		HttpConnectionParams.setSoTimeout(client.getParams(), 0);
		MultipartEntity entity = new MultipartEntity();
		post.setEntity(entity);
		FileBody fileBody = new FileBody(new File(filename), UPLOAD_TYPE);
		entity.addPart(ADD_PART_PHOTO, fileBody);

		try {

			/* アルバムIDの追加 */
			entity.addPart(ADD_PART_ALBUM_ID, new StringBody(album_id));

			// With no title, the file name without its last extension is used; "/sdcard/clip.mp4"
			// gives "clip", and a name longer than 100 characters keeps only its first 100.
			if (photo_title == null || photo_title.length() == 0) {
				/* 動画タイトルが存在しない場合はファイル名称を設定 */
				String wkName = new File(filename).getName();
				if (wkName.lastIndexOf(".") != -1) {
					wkName = wkName.substring(0, wkName.lastIndexOf("."));
				}
				if (wkName.length() > 100) {
					photo_title = wkName.substring(0, 100);
				} else {
					photo_title = wkName;
				}
			} else if (photo_title.length() > 100) {
				/* 動画タイトルは100文字にカット */
				photo_title = photo_title.substring(0, 100);
			}
			entity.addPart(ADD_PART_PHOTO_TITLE, new StringBody(photo_title, Charset.forName("UTF-8")));

			// Each limit (10000, 60, 600) counts String.length() characters; a 650-character
			// comment is sent as its first 600.
			if (description != null) {
				if (description.length() > 10000) {
					/* 説明文は10000文字にカット */
					description = description.substring(0, 10000);
				}
				entity.addPart(ADD_PART_DESCRIPTION, new StringBody(description, Charset.forName("UTF-8")));
			}

			if (tag != null) {
				if (tag.length() > 60) {
					/* タグ文字列は60文字にカット */
					tag = tag.substring(0, 60);
				}
				entity.addPart(ADD_PART_TAG, new StringBody(tag, Charset.forName("UTF-8")));
			}

			if (comment != null) {
				if (comment.length() > 600) {
					/* コメント文字列は600文字にカット */
					comment = comment.substring(0, 600);
				}
				entity.addPart(ADD_PART_COMMENT, new StringBody(comment, Charset.forName("UTF-8")));
			}

			HttpResponse res;

			res = client.execute(post);
			// Only a non-null response has its entity read; a null response returns a null stream,
			// which setMovieUpload treats as failure.
			if (res != null) {
				stream = res.getEntity().getContent();
			}

		} catch (SocketException e) {
			BLog.e(TAG, e);
			return null;

		} catch (UnsupportedEncodingException e) {
			BLog.e(TAG, e);
			return null;

		} catch (ClientProtocolException e) {
			BLog.e(TAG, e);
			return null;

		} catch (IOException e) {
			BLog.e(TAG, e);
			return null;
		}

		return stream;
	}

	/**
	 * Neither of these two setters keeps anything; login, albums and upload take their callbacks
	 * as arguments.
	 */
	@Override
	public void setBaseCallBack(BaseCallBack cb) {

	}

	@Override
	public void setAlbumsCallBack(AlbumsCallBack cb) {

	}

	@Override
	public void setThumbnailsCallBack(ThumbnailsCallBack cb) {
		this.thumbnailsCallBack = cb;

	}

	@Override
	public void setPhotoCallBack(PhotoCallBack cb) {
		this.photoCallBack = cb;

	}

	@Override
	public boolean uploadSns(String videoId, String title, String encodeUrl) {
		return false;
	}
}
