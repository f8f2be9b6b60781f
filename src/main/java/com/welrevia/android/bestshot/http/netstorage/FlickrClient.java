/*
 * Connects the app to Flickr through the flickrj library and plain HTTP. It handles the
 * frob-and-token sign-in, lists a user's public photos, saves thumbnails and full images under
 * external storage, and uploads a video as a signed multipart POST. The thumbnails, photo and
 * upload methods each call initCheck first and then hand the work to a background thread that
 * reports through the callback it was given. Those threads share mCancel, the thumbnail counters,
 * the save directories and the pro-account flag. Sign-in needs the call order getPreFrob,
 * getAuthURL, getToken, getUserId, because each step reads a field the previous one set.
 */
package com.welrevia.android.bestshot.http.netstorage;

import android.content.Context;
import android.os.Environment;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.people.PeopleInterface;
import com.aetrion.flickr.people.User;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotoList;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.SAXException;

/**
 * Flickr用クライアントクラス
 */
public class FlickrClient implements BestShotClientImpl {

	private static final String TAG = "FlickrClient"; // Log用タグ

	/**
	 * The key and secret build the Flickr object and are sent with every upload. The secret also
	 * starts the string that getSignature hashes.
	 */
	public static final String FLICKR_KEY = "YOUR_FLICKR_API_KEY"; // APIキー
	public static final String FLICKR_SECRET = "YOUR_FLICKR_SECRET"; // 共有KEY

	/**
	 * MIME type given to FileBody for the uploaded file part.
	 */
	private final String FLICKR_UPLOAD_TYPE = "video"; // アップロードタイプ

	public static final String FLICKR_ADD_PART_KEY = "api_key"; // APIキー
	public static final String FLICKR_ADD_PART_TOKEN = "auth_token"; // 認証用トークン
	/**
	 * Name of the multipart part that carries the file. The same string is reused as
	 * FLICKR_MEDIA_PHOTO to filter list items by media type.
	 */
	private final String FLICKR_ADD_PART_PHOTO = "photo"; // 動画データ
	public static final String FLICKR_ADD_PART_CONTENT_TYPE = "content_type"; // アップロードタイプ
	public static final String FLICKR_ADD_PART_IS_PUBLIC = "is_public"; // 公開設定
	public static final String FLICKR_ADD_PART_TAGS = "tags"; // タグ
	public static final String FLICKR_ADD_PART_TITLE = "title"; // タイトル
	public static final String FLICKR_ADD_PART_DESCRIPTION = "description"; // 説明
	public static final String FLICKR_ADD_PART_SIG = "api_sig"; // シグネチャ
	/**
	 * Charset name used for every StringBody part and for the URL encoding and decoding of query
	 * values.
	 */
	private final String FLICKR_ADD_PART_USE_ENCODE = "UTF-8"; //エンコード方式

	private final String FLICKR_UPLOAD_URL = "http://api.flickr.com/services/upload/"; //アップロード処理基底URL
	/**
	 * Only this fragment starts with "?", so setMovieUpload must put the API key first.
	 * getSignature depends on that "?" to find the parameters.
	 */
	private final String FLICKR_PARAM_API_KEY = "?" + FLICKR_ADD_PART_KEY + "="; // APIキー
	private final String FLICKR_PARAM_AUTH_TOKEN = "&" + FLICKR_ADD_PART_TOKEN + "="; // 認証用トークン
	private final String FLICKR_PARAM_CONTENT_TYPE = "&" + FLICKR_ADD_PART_CONTENT_TYPE + "="; // アップロードタイプ
	private final String FLICKR_PARAM_DESCRIPTION = "&" + FLICKR_ADD_PART_DESCRIPTION + "="; // 説明
	private final String FLICKR_PARAM_IS_PUBLIC = "&" + FLICKR_ADD_PART_IS_PUBLIC + "="; // 公開設定
	private final String FLICKR_PARAM_TAGS = "&" + FLICKR_ADD_PART_TAGS + "="; // タグ
	private final String FLICKR_PARAM_TITLE = "&" + FLICKR_ADD_PART_TITLE + "="; // タイトル
	private final String FLICKR_PARAM_API_SIG = "&" + FLICKR_ADD_PART_SIG + "="; // シグネチャ

	private final String FLICKR_MEDIA_PHOTO = FLICKR_ADD_PART_PHOTO; // 写真

	private Flickr mFlickr = null;
	private AuthInterface mAuthInterface = null;
	private Auth mAuth = null;
	private PhotoList mPhotoList = null;
	private User mUser = null;
	private PeopleInterface mPeopleIF = null;
	private RequestContext reqContext;
	private String mToken;
	private String mUserId;
	/**
	 * Set by initCheck from the user's info. Thumbnail threads read it to choose between the
	 * original and the large image URL.
	 */
	private boolean isProFlg = false;
	private Context mContext;
	public BaseCallBack baseCallBack;
	public ThumbnailsCallBack thumbnailsCallBack;
	public PhotoCallBack photoCallBack;
	/**
	 * Volatile because cancel() writes it on the caller's thread while worker threads read it.
	 * Only the constructors set it to false, so once cancel() is called it stays true for this
	 * instance.
	 */
	private volatile boolean mCancel;
	/**
	 * Static, so all instances share it. thumbnails() resets it to 0, and each thumbnail thread
	 * adds one when it finishes.
	 */
	private static int currentEndCount = 0;
	/**
	 * Number of photo-type items in the current thumbnail run. Each thread compares it with
	 * currentEndCount to tell whether it is the last one.
	 */
	private int maxEndCount = 0;
	/**
	 * Both directory fields are set on the starting thread before the download threads are
	 * created, and the threads only read them.
	 */
	private String thumbnailSaveDir;
	private String entitySaveDir;
	/**
	 * Set when thumbnails() starts and cleared in the worker's finally block, so a second call
	 * made while a run is in progress is turned away with code 4.
	 */
	private boolean mThumbnailThreadLock = false;

	/**
	 * コンストラクタ
	 */
	public FlickrClient() {
		mCancel = false;
		try {
			// If parser setup fails, the exception is only printed and mFlickr stays null.
			mFlickr = new Flickr(FLICKR_KEY, FLICKR_SECRET, new REST());
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		// debugStream is a static library switch, so this setting affects every Flickr instance.
		Flickr.debugStream = false;
	}

	/**
	 * コンストラクタ
	 * @param token
	 *		認証トークン
	 * @param userId
	 *		ユーザID
	 * @param context
	 *		コンテキスト
	 */
	public FlickrClient(String token, String userId, Context context) {
		// Only instances built with this constructor have the token, user id and Context that
		// initCheck and the storage path lookups need.
		mToken = token;
		mUserId = userId;
		mContext = context;
		mCancel = false;
		
		try {
			mFlickr = new Flickr(FLICKR_KEY, FLICKR_SECRET, new REST());
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		Flickr.debugStream = false;
	}

	/**
	 * キャンセル要求を設定する。
	 */
	@Override
	public void cancel() {
		mCancel = true;
	}

	/**
	 * 初期処理を実行する。
	 * @return
	 * 		true	成功時
	 * 		false	失敗時
	 */
	private boolean initCheck() {
		// Makes two network calls, a token check and a user info lookup, so it must run off the UI
		// thread. It runs on the caller's thread for photo() and upload() and on the worker thread
		// for thumbnails(). Any SAX, Flickr or IO error makes it return false.
		BLog.d(TAG, "initCheck");
		// 異常チェック
		if (mToken == null || mToken.equals("") == true || mUserId == null || mUserId.equals("") == true) {
			// Empty strings are rejected just like null, before any network access.
			return false;
		}

		// リクエストコンテキストを取得する。
        reqContext = RequestContext.getRequestContext();

        mAuthInterface = mFlickr.getAuthInterface();
        mPeopleIF = mFlickr.getPeopleInterface();

        try {
            mAuth = mAuthInterface.checkToken(mToken);
            mUser = mPeopleIF.getInfo(mUserId);
        }
        catch (SAXException e) {
        	BLog.e(TAG, e);
            return false;
        } catch (FlickrException e) {
        	BLog.e(TAG, e);
            return false;
        } catch (IOException e) {
        	BLog.e(TAG, e);
            return false;
        }

        // WRITE permission is set on the returned Auth before it is attached to the RequestContext
        // that the library's later calls use.
        mAuth.setPermission(Permission.WRITE);

        reqContext.setAuth(mAuth);

        // Keeps the pro status for the thumbnail threads, which read isProFlg.
        isProFlg = mUser.isPro();

		return true;
	}

	
	/**
	 * FlickrからFrob文字列を取得する。
	 * @return
	 * 		Frob文字列(取得失敗時は空文字)
	 */
	public String getPreFrob() {

		// First step of sign-in. It also sets mAuthInterface, which getAuthURL and getToken use
		// later. It returns "" if any library call fails.
		BLog.d(TAG, "getPreFrob");

		String preFrob = "";

		// 認証インタフェースを取得する。
		mAuthInterface = mFlickr.getAuthInterface();

		// Frob文字列を取得
		try {
			preFrob = mAuthInterface.getFrob();
		} catch (IOException e1) {
			BLog.e(TAG, e1);
		} catch (SAXException e1) {
			BLog.e(TAG, e1);
		} catch (FlickrException e1) {
			BLog.e(TAG, e1);
		}
		
		return preFrob;
	}

	/**
	 * Frob文字列から書き込みパーミッションの認証URLを生成する。
	 * @param preFrob
	 * @return
	 * 		生成したURL
	 */
	public URL getAuthURL(String preFrob) {
		
		// Needs mAuthInterface to have been set by getPreFrob or initCheck. Returns null if the
		// URL cannot be built.
		BLog.d(TAG, "getAuthURL");

		URL url = null;
		try {
			url = mAuthInterface.buildAuthenticationUrl(Permission.WRITE, preFrob);
		} catch (MalformedURLException e1) {
			BLog.e(TAG, e1);
		}

		return url;
	}

	/**
	 * 認証用トークンを取得する。
	 * @return
	 * 		トークン
	 */
	public String getToken(String frob) {

		// If the exchange fails, mAuth keeps its previous value. The result is therefore "" only
		// when no Auth was ever obtained, and otherwise an earlier token may be returned.
		BLog.d(TAG, "getToken");

		try {
			mAuth = mAuthInterface.getToken(frob);
		} catch (IOException e1) {
			BLog.e(TAG, e1);
		} catch (SAXException e1) {
			BLog.e(TAG, e1);
		} catch (FlickrException e1) {
			BLog.e(TAG, e1);
		}

		return mAuth == null ? "" : mAuth.getToken();
	}
	
	/**
	 * ユーザIDを取得する。
	 * @param frob
	 *		Frob文字
	 * @return
	 * 		ユーザID
	 */
	public String getUserId(String frob) {
		// Reads the user from the Auth stored by getToken, so it must be called after a successful
		// getToken.
		BLog.d(TAG, "getUserId");
		return mAuth.getUser().getId();
	}
	
	/**
	 * シェアのためのフローを実行する。
	 * <br>
	 * 		通信により設定終了する。
	 * @param queryUrl
	 *		問合せを含む拡張前のURL
	 * @param filePath
	 *		アップロードするファイルのパス(ファイル指定含む)
	 * @param title
	 *		タイトル
	 * @param description
	 *		説明
	 * @param tags
	 *		タグ
	 * @param sig
	 *		シグネチャ
	 * @return
	 * 		レスポンスのストリーム
	 */
	private InputStream shareConnectUpload(String queryUrl, String filePath, String title, String description, String tags, String sig) {

		// InputStream応答ストリーム
		InputStream inStream = null;

		// クライアントの設定
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The multipart parts repeat the values already in queryUrl's query string. Returns the
		// response body stream, or null on any failure, and the caller must close it.
		HttpPost httpPost = new HttpPost(queryUrl);
		MultipartEntity multiEntity = new MultipartEntity();
		httpPost.setEntity(multiEntity);
		// Zero turns off both the connect timeout and the read timeout in Apache HttpClient, so a
		// stalled upload waits with no time limit.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 0); // タイムアウト(接続) 
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 0); // タイムアウト(読込)

		// パートの追加
		FileBody filePart = new FileBody(new File(filePath), FLICKR_UPLOAD_TYPE);
		multiEntity.addPart(FLICKR_ADD_PART_PHOTO, filePart);
		try {
			multiEntity.addPart(FLICKR_ADD_PART_KEY, new StringBody(FLICKR_KEY, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_TOKEN, new StringBody(mToken, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			// These fixed values must match the ones setMovieUpload puts in the query string,
			// because the signature sent in the api_sig part is computed from that query.
			multiEntity.addPart(FLICKR_ADD_PART_CONTENT_TYPE, new StringBody("3", Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_DESCRIPTION, new StringBody(description, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_IS_PUBLIC, new StringBody("1", Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_TAGS, new StringBody(tags, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_TITLE, new StringBody(title, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
			multiEntity.addPart(FLICKR_ADD_PART_SIG, new StringBody(sig, Charset.forName(FLICKR_ADD_PART_USE_ENCODE)));
		
		    HttpResponse response	= httpClient.execute(httpPost);
		    if(null != response){
		    	// The stream is taken from the entity without checking the HTTP status. The XML
		    	// parser in setMovieUpload then decides whether the upload succeeded.
		    	inStream = response.getEntity().getContent();
		    }
		    
		} catch (UnsupportedEncodingException e) {
			BLog.e(TAG, e);
		} catch (ClientProtocolException e) {
			BLog.e(TAG, e);
		} catch (IOException e) {
			BLog.e(TAG, e);
		}

		return inStream;
	}
	
	/**
	 * 写真リストを返す。
	 * @return
	 * 		取得写真リスト
	 */
	private PhotoList getFlickrPhotoList() {

		// Needs mPeopleIF from initCheck. Requests the first page of up to 20 public items and
		// returns null on failure.
		BLog.d(TAG, "getFlickrPhotoList");

		PhotoList photoList = null;

		Set<String> extras = new HashSet<String>();
		// The "media" extra makes each Photo carry its media type, which thumbnails() filters on.
		extras.add("media");

		try {
			photoList = mPeopleIF.getPublicPhotos(mUserId, extras, 20, 1);
		} catch (IOException e) {
			BLog.e(TAG, e);
		} catch (SAXException e) {
			BLog.e(TAG, e);
		} catch (FlickrException e) {
			BLog.e(TAG, e);
		}

		return photoList;
	}
	
	/**
	 * URLコネクションを開く。
	 * @param urlStr
	 * 			接続するURL文字列
	 * @return
	 * 		  URLコネクション
	 */
	public HttpURLConnection getURLConnection(String urlStr) {

		// Returns a connected HttpURLConnection, or null if the URL is malformed or the connection
		// fails. Callers must disconnect it.
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			BLog.e(TAG, e);
			return null;
		}

		HttpURLConnection httpurlcon = null;
		try {
			httpurlcon = (HttpURLConnection)url.openConnection();
			httpurlcon.connect();
		} catch (IOException e) {
			BLog.e(TAG, e);
			httpurlcon = null;
		}

		return httpurlcon;
	}

	/**
	 * 画像ファイルを保存する。
	 * @param inStream
	 * 			画像取得ストリーム
	 * @param fileName
	 * 			保存する画像ファイル名
	 * @param saveDir
	 * 			ファイルを保存するディレクトリ 
	 * @return
	 * 		true	取得成功
	 *		false	取得失敗
	 */
	public boolean savePhoto(InputStream inStream, String fileName, String saveDir) {

		// Creates the directory if needed, replaces any existing file, copies the stream in 8 KB
		// chunks, and closes both streams on every path.
		BLog.d(TAG, "savePhoto start");
		BLog.d(TAG, "fileName = " + fileName);
		BLog.d(TAG, "saveDir = " + saveDir);

		boolean ret = false;
		FileOutputStream fileOutStream = null; 

		try {
			File saveDirObj = new File(saveDir);
			if (saveDirObj.exists() == false) {
				saveDirObj.mkdirs();
			}

			// An existing file with the same name is deleted first, so the new download always
			// overwrites it.
			File file = new File(saveDir + "/" + fileName);
			if (file.exists() == true) {
				file.delete();
			}
			
			// 書き込むファイル名や出力先を指定してFileOutputStreamクラスのインスタンスを生成する
			fileOutStream = new FileOutputStream(file); 

			byte[] baPhoto = new byte[8192]; // available() is 0 while the body has not arrived yet
			int length;
			while (true) {
				length = inStream.read(baPhoto);
				// The loop stops on -1 (end of stream) or on a zero-length read.
				if (length <= 0) {
					break;
				}
				fileOutStream.write(baPhoto, 0, length);
			}

			// Only a loop that stopped on a zero read counts as a failure. For example, a
			// 20000-byte body reads 8192, 8192 and 3616 bytes, then -1, so the method returns
			// true. An empty body returns true and leaves an empty file.
			if (length == 0) {
				BLog.d(TAG, "保存失敗:" + length);
			} else {
				ret = true;
				BLog.d(TAG, "保存成功:");
			}
			
		} catch (IOException ex) { 
			BLog.d(TAG, "IOException:" + ex.getMessage());
		} finally {
			try { 

				if (fileOutStream != null) {

					fileOutStream.close();
				}

				// The caller's stream is closed here, and the download threads close it again in
				// their finally blocks.
				if (inStream != null) {

					inStream.close();
				}
				
			} catch (IOException ex) { 

				BLog.d(TAG, "finally IOException:" + ex.getMessage());
			} 
		}

		return ret;
	}

	/**
	 * ログイン処理(Flickrでは何もしない)。
	 */
	@Override
	public void login(BaseCallBack baseCallBack) {
	}

	/**
	 * アルバム一覧を取得する(Flickrでは未対応)。
	 */
	@Override
	public void albums(AlbumsCallBack albumsCallBack) {
		// Calls back at once on the caller's thread with a null list and code 3.
		albumsCallBack.exec(null, 3);
	}

	/**
	 * サムネイル画像を別スレッドで取得する。
	 * @param albumId
	 *		アルバムID
	 * @param thumbnailsCallBack
	 *		コールバック
	 */
	@Override
	public void thumbnails(String albumId, final ThumbnailsCallBack thumbnailsCallBack) {

		// 取得処理中の場合は終了する。
		if (mThumbnailThreadLock == true) {
			// The busy rejection sets the last flag to true so the caller treats the request as
			// finished.
			thumbnailsCallBack.exec(null, null, 4, true);
			return;
		}

		mThumbnailThreadLock = true;
		BLog.d(TAG, "thumbnails start");

		// The whole pipeline runs on this worker thread. The finally block clears the lock on
		// every exit, including the early returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 初期処理
					if (initCheck() == false) {
						BLog.d(TAG, "initCheck error!");
						thumbnailsCallBack.exec(null, null, -4, true);
						return;
					}

					// キャンセル要求を確認
					if (mCancel == true) {
						BLog.d(TAG, "キャンセル要求");
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}

					// 写真リストを取得する。
					mPhotoList = getFlickrPhotoList();
					if (mPhotoList == null) {
						BLog.d(TAG, "PhotoList is null!");
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}

					BLog.d(TAG, "mPhotList Size = " + mPhotoList.size());

					// 写真のみを抽出する。
					List<Photo> imagePhotoList = new ArrayList<Photo>();
					// Keeps only items whose media type is "photo". For example, 20 listed items
					// that include 5 videos leave 15.
					for (int i = 0; i < mPhotoList.size(); i++) {
						Photo photo = (Photo) mPhotoList.get(i);
						BLog.d(TAG, "Photo is " + photo.getMedia());
						if (photo.getMedia().equals(FLICKR_MEDIA_PHOTO)) {
							imagePhotoList.add(photo);
						}
					}

					currentEndCount = 0;
					maxEndCount = imagePhotoList.size();
					BLog.d(TAG, "imagePhotoList Size = " + maxEndCount);

					// With no photo-type items there are no per-item callbacks, so this single
					// call (code 4, last flag true) ends the run.
					if (maxEndCount == 0) {
						BLog.d(TAG, "imagePhotoList size = 0!");
						thumbnailsCallBack.exec(null, null, 4, true);
						return;
					}

					// Reports the item count before any per-item callback arrives.
					thumbnailsCallBack.execItemLength(maxEndCount);

					// Thumbnails go to the external storage root, plus the "net_thumbnails_path"
					// resource, plus "/flickr". The download threads read this field.
					thumbnailSaveDir = Environment.getExternalStorageDirectory().getPath()
							+ Resource.getString(mContext, "net_thumbnails_path") + "/flickr";

					// 1件ずつ順番にダウンロードする。
					FlickrThumbnailDLThread[] downloadThread = new FlickrThumbnailDLThread[maxEndCount];
					// Each thread is joined before the next one starts, so downloads run one at a
					// time and their counter updates never overlap.
					for (int i = 0; i < maxEndCount; i++) {
						downloadThread[i] = new FlickrThumbnailDLThread(imagePhotoList.get(i), thumbnailsCallBack);
						downloadThread[i].start();
						try {
							downloadThread[i].join();
						} catch (InterruptedException e) {
							// 割り込まれた場合は次の写真へ進む。
						}
					}
				} finally {
					mThumbnailThreadLock = false;
				}
			}
		}).start();
	}

	/**
	 * 写真を別スレッドでダウンロードする。
	 * @param photoUrl
	 *		写真のURL
	 * @param photoCallBack
	 *		コールバック
	 */
	@Override
	public void photo(String photoUrl, PhotoCallBack photoCallBack) {

		// initCheck does network work on the calling thread. Every failure is reported as a null
		// path.
		BLog.d(TAG, "photo start");

		if (initCheck() == false) {
			BLog.d(TAG, "initCheck error!");
			photoCallBack.exec(null);
			return;
		}

		// キャンセル要求を確認
		if (mCancel == true) {
			BLog.d(TAG, "キャンセル要求");
			photoCallBack.exec(null);
			return;
		}

		// Set before the thread starts because FlickrEntityDLThread reads it when it saves the
		// file.
		entitySaveDir = Environment.getExternalStorageDirectory().getPath()
				+ Resource.getString(mContext, "photos_path");

		FlickrEntityDLThread downloadThread = new FlickrEntityDLThread(photoUrl, photoCallBack);
		downloadThread.start();
	}

	/**
	 * 動画を別スレッドでアップロードする。
	 * @param path
	 *		アップロード対象動画のパス
	 * @param queryInfo
	 *		タイトル・説明・タグ
	 * @param baseCallBack
	 *		コールバック
	 */
	@Override
	public void upload(String path, Map<String, String> queryInfo, BaseCallBack baseCallBack) {

		// Reports -4 if initCheck fails and -1 if the file is missing. Otherwise the thread
		// reports the final result.
		BLog.d(TAG, "upload start");

		if (initCheck() == false) {
			BLog.d(TAG, "initCheck error!");
			baseCallBack.exec(-4);
			return;
		}

		if (new File(path).exists() == false) {
			BLog.d(TAG, "アップロードファイルが存在しない");
			baseCallBack.exec(-1);
			return;
		}

		// The thread's constructor reads the "title", "description" and "tags" keys from
		// queryInfo.
		FlickrMovieULThread uploadThread = new FlickrMovieULThread(path, queryInfo, baseCallBack);
		uploadThread.start();
	}

	@Override
	public void setBaseCallBack(BaseCallBack baseCallBack) {
		this.baseCallBack = baseCallBack;
	}

	@Override
	public void setAlbumsCallBack(AlbumsCallBack albumsCallBack) {
	}

	@Override
	public void setThumbnailsCallBack(ThumbnailsCallBack thumbnailsCallBack) {
		this.thumbnailsCallBack = thumbnailsCallBack;
	}

	@Override
	public void setPhotoCallBack(PhotoCallBack photoCallBack) {
		this.photoCallBack = photoCallBack;
	}

	/**
	 * SNS連携(Flickrでは未対応)。
	 * @return
	 * 		常にfalse
	 */
	@Override
	public boolean uploadSns(String videoId, String title, String body) {
		return false;
	}

	/**
	 * 写真をダウンロードするスレッドクラス。
	 */
	class FlickrEntityDLThread extends Thread{

		/**
		 * Downloads one image and reports either its saved path or null, each exactly once.
		 */
		private final String TAG = "FlickrEntityDLThread";
		private BestShotClientImpl.PhotoCallBack photoCallBack;
		private String entityURL = "";
		private InputStream inStream = null;
		private String fileName = "";
		private URL url = null;
		private HttpURLConnection httpurlcon = null;

		/**
		 * コンストラクタ
		 * @param photoUrl
		 * 			取得対象写真のURL
		 * @param photoCallBack
		 *			コールバック
		 */
		public FlickrEntityDLThread(String photoUrl, BestShotClientImpl.PhotoCallBack photoCallBack) {
			entityURL = photoUrl;
			this.photoCallBack = photoCallBack;
		}

		/**
		 * スレッドの処理内容を記述する。
		 */
		@Override
		public void run() {

			BLog.d(TAG, "thread run");

			try {
				// キャンセル要求を確認
				if (mCancel == true) {
					BLog.d(TAG, "キャンセル要求");
					photoCallBack.exec(null);
					return;
				}

				// URLコネクションの取得
				httpurlcon = getURLConnection(entityURL);

				// 異常チェック
				if (httpurlcon == null) {
					BLog.d(TAG, "httpurlcont is null!");
					photoCallBack.exec(null);
					return;
				}

				// 入力ストリームを取得
				try {
					// An IOException leaves inStream null, and the null check below handles it.
					inStream = httpurlcon.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// 異常チェック
				if (inStream == null) {
					BLog.d(TAG, "getInputStream is null!");
					photoCallBack.exec(null);
					return;
				}

				// キャンセル要求を確認
				if (mCancel == true) {
					BLog.d(TAG, "キャンセル要求");
					photoCallBack.exec(null);
					return;
				}

				// ファイル名を取得する
				try {
					// getURLConnection already parsed this same string, so the URL is valid here.
					url = new URL(entityURL);
				} catch (MalformedURLException e) {
					BLog.e(TAG, e);
				}
				fileName = url.getFile();
				// Keeps the last segment of the URL path. For example, "/1234/5678_abcd_b.jpg"
				// becomes "5678_abcd_b.jpg".
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

				// ファイル書き込み処理を実行する。
				if (savePhoto(inStream, fileName, entitySaveDir) == false){

					photoCallBack.exec(null);
					return;
				}

				BLog.d(TAG, "entitydownload success end!");
				// This is the same path that savePhoto wrote, saveDir + "/" + fileName.
				photoCallBack.exec(entitySaveDir + "/" + fileName);

			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}

				if (httpurlcon != null) {
					httpurlcon.disconnect();
				}
			}
		}
	}

	/**
	 * サムネイル画像をダウンロードするスレッドクラス。
	 */
	class FlickrThumbnailDLThread extends Thread{

		/**
		 * Saves one photo's thumbnail and reports it together with the full-size URL that photo()
		 * can later download.
		 */
		private final String TAG = "FlickrThumbnailDLThread";
		private ThumbnailsCallBack thumbnailsCallBack;
		private Photo photo;
		private String thumbnailURL = "";
		private String entityURL = "";
		private InputStream inStream = null;
		private String fileName = "";
		private URL url = null;
		private HttpURLConnection httpurlcon = null;

		/**
		 * コンストラクタ
		 * @param photo
		 * 			取得対象Flickrフォト
		 * @param callBack
		 *			コールバック
		 */
		public FlickrThumbnailDLThread(Photo photo, ThumbnailsCallBack callBack) {
			this.photo = photo;
			this.thumbnailsCallBack = callBack;
		}

		/**
		 * スレッドの処理内容を記述する。
		 */
		@Override
		public void run() {

			BLog.d(TAG, "thread run");

			try {
				// キャンセル要求を確認
				if (mCancel == true) {
					BLog.d(TAG, "キャンセル要求");
					// A cancel reports last=true without adding to the counter, which ends the run
					// for the caller.
					thumbnailsCallBack.exec(null, null, 2, true);
					return;
				}

				// サムネイルURLを取得する。
				thumbnailURL = photo.getThumbnailUrl();

				// 異常チェック
				if (thumbnailURL == null || thumbnailURL.equals("")) {
					BLog.d(TAG, "thumbnailURL is null or empty!");

					// Every exit other than a cancel adds one to the shared counter and reports
					// last=true only when the count reaches maxEndCount. With 3 items, the third
					// completion sees 3 == 3.
					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// ×の場合cancel扱いとする。
					thumbnailsCallBack.exec(null, null, 2, isLastEnd);
					return;
				}

				// ファイル名を取得する。
				try {
					url = new URL(thumbnailURL);
				} catch (MalformedURLException e) {
					BLog.e(TAG, e);
				}
				fileName = url.getFile();
				// The thumbnail's file name is used both to check the cache and as the saved file
				// name.
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

				// 取得URLを格納する。
				if (isProFlg == true) {

					// アカウントがPROの場合はオリジナルURLを取得する。
					BLog.d(TAG, "PRO User Account!!!");
					try {
						// If getOriginalUrl throws, entityURL stays "" and the empty check below
						// skips the item.
						entityURL = photo.getOriginalUrl();
					} catch (FlickrException e) {
						BLog.e(TAG, e);
					}
				} else {

					// 通常会員の場合は「LARGE」を取得する。
					BLog.d(TAG, "Normal User Account!");
					// This URL is not downloaded here. It is only passed to the callback.
					entityURL = photo.getLargeUrl();
				}

				// 異常チェック
				if (entityURL == null || entityURL.equals("")) {
					BLog.d(TAG, "entityURL is null or empty!");

					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// ×の場合cancel扱いとする。
					thumbnailsCallBack.exec(null, null, 2, isLastEnd);
					return;
				}

				// サムネイルファイルが既に存在するか確認する。 
				File thumbnailFile = new File(thumbnailSaveDir, fileName);
				// A thumbnail that is already saved skips the network entirely but still counts
				// toward completion and still reports the full-size URL.
				if (thumbnailFile.exists() == true) {
					
					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// 存在した場合は保存しない。
					thumbnailsCallBack.exec(thumbnailFile.getAbsolutePath(), entityURL, 2, isLastEnd);
					return;
				}

				BLog.d(TAG, "thumbnailURL = " + thumbnailURL);
				BLog.d(TAG, "entityURL = " + entityURL);

				// URLコネクションの取得
				httpurlcon = getURLConnection(thumbnailURL);

				// 異常チェック
				if (httpurlcon == null) {
					BLog.d(TAG, "httpurlcont is null!");

					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// ×の場合cancel扱いとする。
					thumbnailsCallBack.exec(null, null, 2, isLastEnd);
					return;
				}

				// 入力ストリームを取得
				try {
					// An IOException leaves inStream null, and the check below counts and reports
					// it.
					inStream = httpurlcon.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// 異常チェック
				if (inStream == null) {
					BLog.d(TAG, "getInputStream is null!");

					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// ×の場合cancel扱いとする。
					thumbnailsCallBack.exec(null, null, 2, isLastEnd);
					return;
				}

				// キャンセル要求を確認
				if (mCancel == true) {
					// A cancel found after the connection opens also reports last=true without
					// counting. The finally block closes the stream and the connection.
					BLog.d(TAG, "キャンセル要求");
					thumbnailsCallBack.exec(null, null, 2, true);
					return;
				}

				// ファイル書き込み処理を実行する。
				if (savePhoto(inStream, fileName, thumbnailSaveDir) == false){
					BLog.d(TAG, "savePhoto error!");

					++currentEndCount;
					boolean isLastEnd = (maxEndCount == currentEndCount);

					// ×の場合cancel扱いとする。
					thumbnailsCallBack.exec(null, null, 2, isLastEnd);
					return;
				}

				BLog.d(TAG, "thumbnaildownload success end!");

				++currentEndCount;
				boolean isLastEnd = (maxEndCount == currentEndCount);

				// The success path reports the saved thumbnail's path along with the full-size
				// URL.
				thumbnailsCallBack.exec(thumbnailSaveDir + "/" + fileName, entityURL, 2, isLastEnd);

			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						BLog.e(TAG, e);
					}
				}

				if (httpurlcon != null) {
					httpurlcon.disconnect();
				}
			}
		}
	}

	/**
	 * シェアのための動画アップロードを処理するクラス
	 */
	class FlickrMovieULThread extends Thread {

		private final String TAG = "FlickrMovieULThread";
		private BaseCallBack baseCallBack;
		private String moviePath = "";
		private String title = "";
		private String description = "";
		private String tags = "";
		
		/**
		 * Any of the three map values may be null, and setMovieUpload replaces null with "".
		 */
		public FlickrMovieULThread(String moviePath, Map<String, String> map, BaseCallBack baseCallBack) {
			this.moviePath = moviePath;
			this.title = map.get("title");
			this.description = map.get("description");
			this.tags = map.get("tags");
			this.baseCallBack = baseCallBack;
		}

		/**
		 * スレッドの処理内容を記述する。
		 */
		@Override
		public void run() {

			// Reports 1 on success. A cancel and every failure both report -1.
			BLog.d(TAG, "thread run");

			// キャンセル要求を確認
			if (mCancel == true) {
				BLog.d(TAG, "キャンセル要求");
				baseCallBack.exec(-1);
				return;
			}

			// 動画の本登録
			if (setMovieUpload(moviePath, title, description, tags) == true) {
				BLog.d(TAG, "upload success!");
				baseCallBack.exec(1);
			} else {
				BLog.d(TAG, "upload failed!");
				baseCallBack.exec(-1);
			}
		}

		/**
		 * ムービーアップロードを設定する。
		 * @param path
		 *		アップロード対象動画の絶対パス
		 * @param title
		 *		登録タイトル
		 * @param description
		 *		登録説明
		 * @param tags
		 *		登録タグ
		 * @return
		 * 		true	成功時
		 * 		false	失敗時
		 */
		private boolean setMovieUpload(String path, String title, String description, String tags) {

			// キャンセル要求を確認
			if (mCancel == true) {
				// Checked again because time may pass between the thread starting and this call.
				BLog.d(TAG, "キャンセル要求");
				return false;
			}

			if (null != description) {
				// Trims the description to at most 1000 chars, and the tags and title to at most
				// 255.
				if (description.length() > 1000) {
					description = description.substring(0, 1000);
				}
			} else {
				description = "";
			}

			if (null != tags) {
				tags = tags.replaceAll("[\\s　]", ",");
				if (tags.length() > 255) {
					tags = tags.substring(0, 255);
				}
			} else {
				tags = "";
			}

			if (null != title) {
				if (title.length() > 255) {
					title = title.substring(0, 255);
					BLog.d(TAG, "title.length = " + title.length());
				}
			} else {
				title = "";
			}

			String queryUrl;
			try {
				// Values are URL-encoded as UTF-8 here. getSignature decodes them again before
				// hashing, so the signature covers the raw text.
				queryUrl = FLICKR_UPLOAD_URL + FLICKR_PARAM_API_KEY + FLICKR_KEY + FLICKR_PARAM_AUTH_TOKEN + mToken
				+ FLICKR_PARAM_CONTENT_TYPE + "3" + FLICKR_PARAM_DESCRIPTION + URLEncoder.encode(description, FLICKR_ADD_PART_USE_ENCODE) +FLICKR_PARAM_IS_PUBLIC
				+ "1" + FLICKR_PARAM_TAGS + URLEncoder.encode(tags, FLICKR_ADD_PART_USE_ENCODE) + FLICKR_PARAM_TITLE + URLEncoder.encode(title, FLICKR_ADD_PART_USE_ENCODE);
			} catch (UnsupportedEncodingException e) {
				BLog.e(TAG, e);
				return false;
			}

			// The signature is computed before api_sig is appended, so api_sig itself is not part
			// of the signed data.
			String sig = getSignature(queryUrl);

			queryUrl += FLICKR_PARAM_API_SIG + sig;

			// The multipart parts carry the trimmed, unencoded title, description and tags.
			InputStream response = shareConnectUpload(queryUrl, path, title, description, tags, sig);

			if (response == null) {

				BLog.d(TAG, "setMovieUpload 通信エラー:");
				return false;
			}

			try {
				if (false == XMLParser.parseFlickrUpload(response)) {

					BLog.d(TAG, "getAlbumInfo 解析エラーもしくはNG応答:");

					response.close();
					return false;
				}

				response.close();
			} catch (IOException e) {
				BLog.e(TAG, e);
			}

			return true;
		}
		
		/**
		 * 登録SIGを取得する。
		 * @param url
		 * 		クエリ文字を含むURL
		 * @return
		 * 		SIG
		 */
		private String getSignature(String url) {
			// Builds the signature string: the secret, then each key and value pair in key order.
			// For example, secret S with api_key=K and auth_token=T gives "S" + "api_keyK" +
			// "auth_tokenT" + …, hashed with md5.
			String result = "";
			// Returns "" if there is no "?" or nothing follows it.
			int index = url.indexOf("?");
			if (index == -1)
				return result;
			if (index + 1 == url.length())
				return result;
			String para = url.substring(index + 1);
			String[] keysvalues;
			SortedMap<String, String> sortedMap = new TreeMap<String, String>();
			String[] kv = null;
			keysvalues = para.split("&");
			for (int i = 0; i < keysvalues.length; i++) {
				// A pair without "=" maps to "". Because this is a TreeMap, a repeated key keeps
				// its last value and the keys are sorted in String order.
				kv = keysvalues[i].split("=");
				if (kv.length == 1) {
					sortedMap.put(kv[0], "");
				} else {
					try {
						sortedMap.put(kv[0], URLDecoder.decode(kv[1], FLICKR_ADD_PART_USE_ENCODE));
					} catch (UnsupportedEncodingException e) {
						sortedMap.put(kv[0], kv[1]);
					}
				}
			}
			// 共有KEYの後にキー名順でキーと値を連結する。
			String sigWord = FLICKR_SECRET;
			Set<Map.Entry<String, String>> entrys = sortedMap.entrySet();
			String key, value;
			for (Map.Entry<String, String> entry : entrys) {
				key = entry.getKey();
				value = entry.getValue();
				sigWord += key + value;
			}
			result = md5(sigWord);
			return result;
		}
		
		/**
		 * MD5ハッシュの16進文字列を生成する。
		 * @param key
		 *		キー文字
		 * @return
		 * 		生成置換文字
		 */
		private String md5(String key) {
			
			// getBytes() uses the platform's default charset, so non-ASCII text in the secret or
			// values is hashed in that encoding.
			byte[] uniqueKey = key.getBytes();
			byte[] hash = (byte[]) null;

			try {
				hash = MessageDigest.getInstance("MD5").digest(uniqueKey);

			} catch (NoSuchAlgorithmException e) {
				BLog.e(TAG, e);
			}

			StringBuffer hashString = new StringBuffer();

			for (int i = 0; i < hash.length; i++) {

				// toHexString on a negative byte gives 8 sign-extended digits, for example -1
				// gives "ffffffff", so only the last two are kept. A single digit such as 10 ("a")
				// is padded to "0a", which makes 32 lowercase hex chars in total.
				String hex = Integer.toHexString(hash[i]);

				if (hex.length() == 1) {
					hashString.append('0');
					hashString.append(hex.charAt(hex.length() - 1));
				} else {
					hashString.append(hex.substring(hex.length() - 2));
				}
			}

			return hashString.toString();
		}

	}
}
