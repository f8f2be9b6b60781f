/*
 * Talks to a remote photo-album web service over HTTP. It logs in with the stored id and password
 * to get an authorization token, lists albums, downloads thumbnails and full photos to external
 * storage, and uploads a video with optional tags. The public entry points (albums, thumbnails,
 * photo, upload) check credentials and call picasaLogin only while mToken is empty, then do the
 * network work on new threads and report through callback objects with integer status codes.
 * getThumbnailsInfo refills the shared photoData list for each album, and getAlbum and
 * downloadThumbnails read it afterwards, so those sequences run inside mPhotoDataLock. The
 * volatile mCancel flag is set by cancel and never reset in this class, so every later request
 * also stops at its first cancel check.
 */
package com.welrevia.android.bestshot.http.netstorage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DumyOutputStream;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.XMLParser;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * login, uploadSns, setBaseCallBack and setAlbumsCallBack do nothing useful here, so results reach
 * callers only through the callbacks passed to albums, thumbnails, photo and upload, or set with
 * setThumbnailsCallBack and setPhotoCallBack.
 */
public class PicasaClient implements BestShotClientImpl
{
	/**本クラスのTAG**/
    private static final String TAG = "PicasaClient";
    
    /**
     * CRLF ends every header and body line written by writeUTF8 and sendRequestTagInfo, which is
     * the line ending the multipart framing expects.
     */
    private static final String LINEBREAK					= "\r\n";
    /**
     * Appended to a photo feed URL in getThumbnailsInfo so that each entry carries only the
     * content, title, video status and media group fields that the thumbnail list parser reads.
     */
    private static final String FIELDS                      = "?fields=entry(content,title,gphoto:videostatus,media:group)";
    /**
     * Appended to the album list URL in getAlbum so that each album entry carries only its id and
     * title.
     */
    private static final String FIELDS2                     = "?fields=entry(id,title)";
	/**
	 * Root of the feed URLs; getAlbum appends the URL-encoded login id, while setMovieUpload
	 * appends mLoginId as it is.
	 */
	private static final String BASEURL         			= "https://picasaweb.google.com/data/feed/api/user/";
	
	/**
	 * タグに使われているパラメータ
	 */
	public static final String ADD_PART_ALBUM_ID = "album_id";
	/**
	 * Keys that upload reads from its queryInfo map; the album id, file name and title feed
	 * setMovieUpload, and the tag string is split into separate tag posts.
	 */
	public static final String ADD_PART_PHOTO_FNAME = "photo_file_name";
	public static final String ADD_PART_PHOTO_TITLE = "photo_title";
	public static final String ADD_PART_TAG = "tag";
	public static final String ADD_PART_DESCRIPTION = "description";
	
	/**Picasaログイン用ID**/
    public String mLoginId;
    
    /**Picasaログイン用パスワード**/
    public String mPassword;
    
    /**ログイン時に必要なトークン**/
    private String mToken;
    
    /**アップロード時のマルチパート境界文字列**/
    private String mBoundary;
    
    /**サムネイル取得用スレッド **/
    private ThumbnailsThread[] thArray;
    
    /**処理中止**/
    private volatile boolean mCancel = false;
    
    /**サムネイルダウンロード用カウント**/
    private int currentEndCount = 0; 
    
    /**読み込むサムネイルのトータル数**/
    private int maxEndCount = 0;
    
    /** コンテキスト */
    private Context mContext;
    
    /**サムネイル用ダウンロードコールバック**/
    public ThumbnailsCallBack thumbnailsCallBack;
    
    /**写真用ダウンロードコールバック**/
    public PhotoCallBack photoCallBack;
    
    /**写真一覧ダウンロード用バッファ**/
    private ArrayList<String []> photoData;
    
    /**アルバム一覧ダウンロード用バッファ**/
    private ArrayList<String []> albumData;
    
    /**サムネイル保存パス**/
    private String thumbnailSavePath;
    
    /**写真保存パス**/
    private String photoSavePath = null;
    
    /** タグの為のリプライの値*/
    private String tagUpUrl = null;
    
    /**
     * Set while an albums worker thread runs; an albums call made meanwhile gets status 3 at once.
     * The worker clears it in its finally block.
     */
    private boolean mAlbumThreadLock = false;
    
    /**
     * Same guard for thumbnails; a call made while a worker runs gets status 4 with the end flag
     * true.
     */
    private boolean mThumbnailThreadLock = false;
    
    /** photoData を使う処理の排他用 */
    private final Object mPhotoDataLock = new Object();
    
    /**
     * picasaサービスを利用するためのPicasaクライアントクラスを得る
     * @param userId		Picasaログイン用ID
     * @param password		Picasaログイン用パスワード
     * @param context		コンテキスト
     */
    public PicasaClient(String userId,String password,Context context)
    {
		mLoginId = userId;
		mPassword = password;
		mContext = context;
		// A null token makes the first request on this client call picasaLogin before doing any
		// network work.
		mToken = null;
    }
    
    public void cancel()
    {
    	// Only sets the flag; running threads see it at their next mCancel check, and no code here
    	// clears it again.
    	mCancel = true;
    }
    
    /**
     * Left empty because every request logs in on its own when mToken is null or empty.
     */
    public void login(BaseCallBack baseCallBack)
    {
    	
    }
    
    /**
	 * Picasaにログインし、通信用トークンを取得する
	 * @return true成功 false失敗
	 */
    private boolean picasaLogin()
    {
		// Posts the id and password as a UTF-8 form to the login endpoint and reads the 200
		// response line by line as key=value pairs. Only the value after "Auth" is kept, and the
		// Authorization header becomes "GoogleLogin auth=" plus that value; a line "Auth=xyz"
		// gives "GoogleLogin auth=xyz". A non-200 status, a missing Auth line or any caught
		// exception returns false and leaves mToken as it was.
		BLog.d(TAG, "picasaLogin start");
    	HttpPost post = null;
		DefaultHttpClient client = null;
		try
		{
			String strAuth = null;
			client = new DefaultHttpClient();
			post =
			    new HttpPost("https://www.google.com/accounts/ClientLogin");
			post.setHeader("Content-Type","application/x-www-form-urlencoded");
			
			// パラメータをセットする。
			// ログインなので認証パラメータを指定する。
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("Email",mLoginId));
			params.add(new BasicNameValuePair("Passwd",mPassword));
			params.add(new BasicNameValuePair("accountType","HOSTED_OR_GOOGLE"));
			params.add(new BasicNameValuePair("source","bestshot"));
			params.add(new BasicNameValuePair("service","lh2"));
			post.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			
			// クッキーポリシーを互換モードにする。
			client.getParams().setParameter(
			        "http.protocol.cookie-policy",
			        CookiePolicy.BROWSER_COMPATIBILITY);
			HttpResponse res = client.execute(post);
			StatusLine status = res.getStatusLine();
			if(HttpStatus.SC_OK == status.getStatusCode())
			{
				HttpEntity ent = res.getEntity();
				InputStreamReader isr = new InputStreamReader(ent.getContent());
				BufferedReader br = new BufferedReader(isr);
				String str = "";
				while((str = br.readLine())!=null)
				{
					String[] strSplit = str.split("=");
					if("Auth".equals(strSplit[0]))
					{
						strAuth = strSplit[1];
					}
				}
				br.close();
				isr.close();
				if (strAuth != null)
				{
					mToken = "GoogleLogin auth=" + strAuth;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch(UnsupportedEncodingException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		catch(ClientProtocolException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		catch(IllegalStateException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		catch(IOException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		// Reached only on a 200 response that carried an Auth line, so this is true whenever that
		// value made mToken non-empty.
		return (mToken != null && !mToken.equals(""));
    }
    
    public synchronized void albums(final AlbumsCallBack albumsCallBack)
    {
    	// Worker status codes: -4 for empty credentials or failed login, 1 for cancel or a failed
    	// album fetch, and 3 for a busy client. The finally block calls finish and releases the
    	// guard on every path, early returns included.
    	if (mAlbumThreadLock)
    	{
    		albumsCallBack.exec(null, 3);
    		return;
    	}
    	mAlbumThreadLock = true;
		BLog.d(TAG,"picasa albums start!args[1]:albumsCallBack["+albumsCallBack+"]");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(mLoginId.equals("")||mPassword.equals(""))
					{
						albumsCallBack.exec(null, -4);
						return;
					}
					if (((mToken == null)||(mToken.equals(""))) && !picasaLogin())
					{
						albumsCallBack.exec(null, -4);
						return;
					}
					
					if(mCancel)
					{
						albumsCallBack.exec(null, 1);
						return;
					}
					
					// getAlbum replaces photoData once per album through getThumbnailsInfo, so the
					// lock keeps a thumbnails worker from swapping the list while it is being
					// read.
					synchronized (mPhotoDataLock)
					{
						if(!getAlbum(albumsCallBack))
						{
							albumsCallBack.exec(null, 1);
							return;
						}
					}
					if(albumData == null)
					{
						albumsCallBack.exec(null, 3);
						return;
					}
				}
				finally
				{
					albumsCallBack.finish();
					mAlbumThreadLock = false;
				}
			}
		}).start();
    }
    
    /**
	 * Picasaからユーザに登録されているアルバム情報を取得する
	 * @param callBack		呼び出し先コールバッククラス
	 * @return				true成功 falseエラー
	 */
    private boolean getAlbum(AlbumsCallBack callBack)
    {
    	// Fetches the album list, then fetches each album's photo list and keeps only albums that
    	// have at least one photo. Each kept album is reported at once as a one-element list with
    	// status 1, so the callback receives albums one by one. With three albums where the second
    	// is empty, exec runs twice and albumData ends with two rows.
    	try
    	{
			if(albumData!= null)
			{
				albumData.clear();
				albumData = null;
			}
			// albumData is assigned before any call that can throw, so the catch block below can
			// clear it.
			albumData = new ArrayList<String []> ();
			//アルバム一覧URL　ユーザ名はUTF-8でエンコードする
			URL url = null;
			url = new URL(BASEURL+URLEncoder.encode(mLoginId,"UTF-8")+FIELDS2);
			URLConnection  conn = url.openConnection();
			
			//受信　必ず必要
			conn.setDoInput(true);
			
			//受け取るときくっつけるとき　認証Headerに渡す　必ず必要
			conn.setRequestProperty("Authorization", mToken);
			// A zero timeout on a URLConnection means waiting without limit, both for the
			// connection and for each read.
			conn.setConnectTimeout(0); 
			conn.setReadTimeout(0);
			conn.connect(); 
			ArrayList<String[]> list = new ArrayList<String[]>();
			if(XMLParser.parsePicasaAlbumList(conn.getInputStream(),list))
			{
				/**写真一覧をはじいて、サムネイルURLにあれば、albumDataに追加する */
				String albumUrl = null;
				for(String[] albumList : list)
				{
					if(albumList == null) continue;
					// Index 1 holds the album entry URL; rows with fewer than two elements have no
					// URL and are skipped.
					if(albumList.length < 2) continue;
					albumUrl = albumList[1];
					//上で取得したアルバムリストのURLからサムネイル用URLを取得
					if(getThumbnailsInfo(albumUrl))
					{
						if(photoData.size()!=0)
						{
							albumData.add(albumList);
							ArrayList<String []> list2 = new ArrayList<String []>();
							list2.add(albumList);
							callBack.exec(list2, 1);
						}
					}
				}
			}
			else
			{
				return false;
			}
    	}
    	catch (Exception e)
    	{
    		BLog.e(TAG, e);
    		// Albums already reported through the callback stay reported even though the stored
    		// list is emptied here.
    		albumData.clear();
    		return false;
    	}
		return true;
    }
    
    public synchronized void thumbnails(final String albumId, final ThumbnailsCallBack thumbnailsCallBack)
    {
    	// Worker status codes: -4 for a missing account row or failed login, 2 for an empty album
    	// id, cancel or a failed fetch, and 4 for a busy client or an album with no photos. Every
    	// one of these reports sets the end flag to true.
    	if (mThumbnailThreadLock)
    	{
    		thumbnailsCallBack.exec(null, null, 4, true);
    		return;
    	}
    	mThumbnailThreadLock = true;
		BLog.d(TAG,"thumbnails start!args[1]:albumId["+albumId+"]args[2]:thumbnailsCallBack["+thumbnailsCallBack+"]");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					//アカウントチェック
					AccountOpenHelper.DataSet dataSet = new AccountOpenHelper(mContext).select(AccountOpenHelper.ACCOUNT_TYPE_PICASA);
					// The stored account row must exist with a non-empty id and password, even
					// though the login itself uses mLoginId and mPassword.
					if(null ==dataSet  )
					{
						thumbnailsCallBack.exec(null, null, -4, true);
						return;
					}
					if((null ==dataSet.id  )||(dataSet.id.equals("")))
					{
						thumbnailsCallBack.exec(null, null, -4, true);
						return;
					}
					if((null ==dataSet.pass  )||(dataSet.pass.equals("")))
					{
						thumbnailsCallBack.exec(null, null, -4, true);
						return;
					}
					//ログインチェック
					if((mToken == null)||(mToken.equals("")))
					{
						if(!picasaLogin())
						{
							thumbnailsCallBack.exec(null, null, -4, true);
							return;
						}
					}
					if(mLoginId.equals("")||mPassword.equals(""))
					{
						thumbnailsCallBack.exec(null, null, -4, true);
						return;
					}
					if(albumId == null||albumId.equals(""))
					{
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}
					if(mCancel)
					{
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}
					// The lock spans both the refill and the download, so downloadThumbnails walks
					// the same list that getThumbnailsInfo just filled.
					synchronized (mPhotoDataLock)
					{
					if(!getThumbnailsInfo(albumId))
					{
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}
					if(mCancel)
					{
						thumbnailsCallBack.exec(null, null, 2, true);
						return;
					}
					if(photoData.size() == 0)
					{
						thumbnailsCallBack.exec(null, null, 4, true);
						return;
					}
					//ダウンロード処理開始
					if(!downloadThumbnails(albumId, thumbnailsCallBack))
					{
						return;
					}
					}
				}
				finally
				{
					mThumbnailThreadLock = false;
				}
			}
		}).start();
    }
    
    /**
	 * Picasaからアルバムに登録されている写真情報を取得する
	 * @param albumId	アルバムID
	 * @return			true成功 falseエラー
	 */
    private boolean getThumbnailsInfo(String albumId)
    {
    	// albumId here is an album entry URL; replacing "/entry/" with "/feed/" and appending
    	// FIELDS gives its photo feed. The parsed rows go into a fresh photoData list. Returns
    	// true only when parsing succeeds; after a parse failure, a malformed URL or an IO error,
    	// photoData is empty but not null. Other exceptions, such as a null albumId, pass to the
    	// caller.
    	boolean bRet = false;
    	try
    	{
    		BLog.d(TAG, "getThumbnailsInfo: "+ albumId);
			// The old list is emptied before it is dropped, so any code still holding a reference
			// to it sees it empty.
			if(photoData!= null)
			{
				photoData.clear();
				photoData = null;
			}
			photoData = new ArrayList<String []> ();
			//アルバムURL　写真一覧のURLを取得　アルバムIDが最後についてるので/entry/を/feed/にする。
			URL url = new URL(albumId.replace("/entry/", "/feed/")+FIELDS);
			URLConnection  conn = url.openConnection();
			conn.setDoInput(true);
			conn.setRequestProperty("Authorization", mToken);
			conn.setConnectTimeout(0); 
			conn.setReadTimeout(0);
			conn.connect();
			//parserに渡す
			if(!XMLParser.parsePicasaThumbnailsList(conn.getInputStream(),photoData))
			{
				photoData.clear();
			}
			else
			{
				bRet = true;
			}
			
		}
    	catch (MalformedURLException e) 
    	{
    		BLog.e(TAG, e);
    		photoData.clear();
		}
		catch (IOException e) 
		{
			BLog.e(TAG, e);
			photoData.clear();
		}
		return bRet;
    }
    
	/**
	 * 取得済みの写真一覧のサムネイルをダウンロードする
	 * @param albumId アルバムID
	 * @param thumbnailsCallBack ダウンロード用コールバック
	 * @return true成功 false失敗
	 */
    private boolean downloadThumbnails(String albumId,ThumbnailsCallBack thumbnailsCallBack)
    {
    	// Reports the item count first, then resets the counters that ThumbnailsThread uses to
    	// detect the last item, and creates the base folder. Each photo row gets its own thread,
    	// but join waits for it before the next one starts, so only one download runs at a time
    	// and the counters change on one thread at a time. An interrupted join is ignored and the
    	// loop moves on. Always returns true.
    	thumbnailsCallBack.execItemLength(photoData.size());
		// Base folder is the external storage root plus the "net_thumbnails_path" resource; each
		// thread adds a subfolder named after the album.
		thumbnailSavePath = Environment.getExternalStorageDirectory().getPath() + Resource.getString(mContext,"net_thumbnails_path");
		
		currentEndCount = 0;
		maxEndCount = photoData.size();
		thArray = new ThumbnailsThread[maxEndCount];
		File file = new File(thumbnailSavePath);
		if(!file.exists())
		{
			file.mkdirs();
		}
		for(int i=0;i<photoData.size();i++)
		{
			thArray[i] = new ThumbnailsThread(photoData.get(i), albumId ,thumbnailsCallBack);
			thArray[i].start();
			// 前のスレッドが終了しないと発行しないようにする。
			try {
				thArray[i].join();
			} catch (InterruptedException e) {
			}
			
		}
		return true;
    }
    
	public void photo(String url, PhotoCallBack photoCallBack)
	{
		BLog.d(TAG,"photozou photo start!args[1]:url["+url+"]args[2]:photoCallBack["+photoCallBack+"]");
		// Credential and login failures here report through the photoCallBack field set by
		// setPhotoCallBack, while the download thread reports through the argument. The method
		// returns before the download finishes.
		if(mLoginId.equals("")||mPassword.equals(""))
		{
			this.photoCallBack.exec(null);
			return;
		}
		
		//ログインチェック
		if((mToken == null)||(mToken.equals("")))
		{
			if(!picasaLogin())
			{
				this.photoCallBack.exec(null);
				return;
			}
		}
		if(photoSavePath == null)
		{
			// Computed once and then cached; PhotosThread copies this value when it is
			// constructed, so the path must be set before that.
			photoSavePath = Environment.getExternalStorageDirectory().getPath() + Resource.getString(mContext,"photos_path");	
		}
		File file = new File(photoSavePath);
		if(!file.exists())
		{
			BLog.d(TAG, "Create new directory:" + file.getAbsolutePath());
			file.mkdirs();
		}
		PhotosThread current = new PhotosThread(url,photoCallBack);
		current.start();
	}
	
	/**
	 * PicasaへのHTTP POSTリクエスト用のHttpURLConnectionを生成する。
	 * @param url
	 * @param dataSize
	 * @return
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	private HttpURLConnection getConnection(String url,long dataSize) throws MalformedURLException, ProtocolException, IOException{
		// A non-zero dataSize selects fixed-length streaming with that exact byte count and a
		// multipart/related body split by mBoundary. Zero selects an atom+xml body of unstated
		// length, which is used for tag posts. The length is cast to int, so it only keeps its
		// value for bodies under 2 GiB.
		URL uploadUrl = new URL(url);
		HttpURLConnection con =
			(HttpURLConnection)uploadUrl.openConnection();
		con.setDoOutput(true);
		
		if(dataSize != 0)
		{
			con.setFixedLengthStreamingMode((int)dataSize);
			con.setRequestProperty("Content-Type","multipart/related; boundary=" +mBoundary);
		}
		else
		{
			// タグのみはこちらになる
			con.setRequestProperty("Content-Type","application/atom+xml");
		}
		
		con.setReadTimeout(0);
		con.setConnectTimeout(0);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Accept-Language", "ja-JP");
		con.setRequestProperty("Charset", "UTF-8");
		con.setRequestProperty("MIME-version", "1.0");
		con.setRequestProperty("Authorization", mToken);
		// Opens the connection; the caller writes the body afterwards through getOutputStream.
		con.connect();
		BLog.d(TAG, "createConnection");
		return con;
	}

    public void upload(final String path,final Map<String, String> queryInfo,final  BaseCallBack baseCallBack)
    {    	
    	// Credential checks and any login run on the calling thread; only the upload and the tag
    	// posts run on the new thread. Status codes: -4 for credentials or login, -1 for a missing
    	// file or a failed upload, -2 for a failed tag post, and 1 for success.
    	BLog.d(TAG,"photozou upload start!args[1]:path["+path+"]args[2]:queryInfo["+queryInfo+"]args[3]:baseCallBack["+baseCallBack+"]");
    	if(mLoginId.equals("")||mPassword.equals("")){
    		baseCallBack.exec(-4);
    		return;
    	}
		//ログインチェック
		if((mToken == null)||(mToken.equals("")))
		{
			if(!picasaLogin())
			{
	    		baseCallBack.exec(-4);
	    		return;
			}
		}
    	File file = new File( path );
    	if(!file.exists())
    	{
    		baseCallBack.exec(-1);
    	}
    	else
    	{
			new Thread(new Runnable(){
				public void run() {
					if(!setMovieUpload(path,
							   queryInfo.get(ADD_PART_ALBUM_ID),
							   queryInfo.get(ADD_PART_PHOTO_FNAME),
							   queryInfo.get(ADD_PART_PHOTO_TITLE)))
					{
						baseCallBack.exec(-1);
					}
					else{
						// アップロード成功後、タグがあればタグを送信する。
						String wkTag = queryInfo.get(ADD_PART_TAG);
						if(wkTag != null)
						{
							String sTag[] = wkTag.replaceAll("　", " ").split(" ");
							
							for(int i = 0; i < sTag.length; i++)
							{
								if(sTag[i].length() == 0)
								{
									continue;
								}
								//128文字を超えるタグは切り詰める
								if(sTag[i].length()>128)
								{
									// A tag longer than 128 characters keeps only its first 127
									// characters.
									sTag[i]= sTag[i].substring(0, 127);
								}
								
								// The first failed tag post ends the loop, so tags after it are
								// not sent.
								if(!uploadPicasaTag(sTag[i]))
								{
									baseCallBack.exec(-2);
									return;
								}
							}
						}
						baseCallBack.exec(1);
					}
				}
			}).start();
    	}
		 
    }
	
	/**
	 * Picasaへのリクエストの長さを測る。
	 * @param path
	 * @param photo_file_name
	 * @param title
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private long getLength(String path,String photo_file_name,String title) throws UnsupportedEncodingException, IOException{
		// Writes the whole body once into a DumyOutputStream and takes its getSize result as the
		// body length. Because write runs again for the real connection, the file, the metadata
		// and mBoundary must not change between the two passes, or the body will not match the
		// fixed length.
		DumyOutputStream dumy = new DumyOutputStream();
		DataOutputStream os = new DataOutputStream(dumy);
		write(os, path, photo_file_name, title);
		os.close();
		long ret = dumy.getSize();
		dumy.close();
		return ret;
	}
	/**
	 * Picasaへのリクエスト本文を書き込む。
	 * @param os
	 * @param path
	 * @param photo_file_name
	 * @param title
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void write(DataOutputStream os,String path,String photo_file_name,String title)
		throws UnsupportedEncodingException, IOException{
		/**
		 * メタデータのXMLを生成する。
		 */
		String xml = getXml(photo_file_name, title);
		// Body layout: a boundary line, an atom+xml part with the entry metadata, a second
		// boundary line, a video/mp4 part holding the raw file bytes, and a closing boundary that
		// ends with "--".
		File file = new File(path);
		
		/**Boundary (1) */

		writeUTF8(os, "--" + mBoundary);

		writeUTF8(os, "Content-Type: application/atom+xml; charset=UTF-8");
		writeUTF8(os, "");
		
		//Boundary1のXML要素を書き込む。
		writeUTF8(os,xml);
		writeUTF8(os, "");
		os.flush();
		/**Boundary (2) */

		writeUTF8(os, "--" + mBoundary);
		
		writeUTF8(os, "Content-Type: video/mp4");
		writeUTF8(os, "Content-Transfer-Encoding: binary");
		writeUTF8(os, "");
		
		/**Boundary2 動画バイナリーを書き込む。*/
		int iLen = 0;
		BufferedInputStream bufferedInputStream= new BufferedInputStream(new FileInputStream(file));
		try
		{
			byte[]  buffer = new byte[1024];
			// The file is copied in 1024-byte chunks; if mCancel is set midway, copying stops but
			// the closing lines are still written.
			while(!mCancel)
			{
				iLen = bufferedInputStream.read(buffer, 0, buffer.length);
				if( -1 == iLen)
				{
					break;
				}
				os.write(buffer, 0, iLen);
				os.flush();
			}
			writeUTF8(os, "");
			/**終端Boundary 末尾に--がつく**/
			writeUTF8(os, "--" + mBoundary + "--");
			os.flush();
		}
		finally
		{
			bufferedInputStream.close();
		}
	}
	
	/**
	 * 文字列をUTF-8で書き込み、改行を付ける
	 * @param out　通信書き込みStream
	 * @param buffer　書き込む文字列
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void writeUTF8( DataOutputStream out, String buffer ) throws UnsupportedEncodingException, IOException
	{
		// Each call writes one line; an empty string gives the blank line that separates part
		// headers from the part body.
		out.write( buffer.getBytes("UTF-8") );
		out.write( LINEBREAK.getBytes("UTF-8") );
	}

	/**
	 * アップロードするエントリのXMLを生成する。
	 * @param photo_file_name
	 * @param title
	 * @return
	 */
	private String getXml(String photo_file_name,String title)
	{
		String xml = "";
		xml += "<entry xmlns=\"http://www.w3.org/2005/Atom\">";
		// The file name becomes the entry title and the title its summary; both are escaped for
		// XML.
		xml += "<title>"+escapeXml(photo_file_name)+"</title>";
		xml += "<summary>"+escapeXml(title)+"</summary>";
		// The category term marks the new entry as a photo-kind entry.
		xml += "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#photo\"/>";
		xml += "</entry>";
		return xml;
	}
	
	private static String escapeXml(String s)
	{
		// TextUtils.htmlEncode turns characters such as & < > and quotes into entities, so "a<b"
		// becomes "a&lt;b". A null input stays null, and string concatenation then writes the text
		// "null".
		return (s == null) ? null : TextUtils.htmlEncode(s);
	}
	/**
	 * 動画アップロード処理を行う
	 * @param path			ローカル上のファイルパス
	 * @param album_id		アルバムID
	 * @param photo_file_name	エントリのタイトル
	 * @param title			エントリの概要
	 * @return true成功 false失敗
	 */
	private boolean setMovieUpload(String path,String album_id,String photo_file_name,String title)
	{
		// Returns false at once if cancelled or if no entry title is given. Success needs a 201
		// response and a parsed tag URL, which is stored in tagUpUrl for the uploadPicasaTag calls
		// that follow. Any other status or a caught error returns false, and the connection is
		// always disconnected.
		if(mCancel || photo_file_name == null || photo_file_name.length() == 0)
		{
			return false;
		}
		
		DataOutputStream dos = null;
		HttpURLConnection con = null;
		String UPLOAD_URL = BASEURL;
		String url;
		if(album_id == null||album_id.equals(""))
		{
			// Without an album id the video goes to the user's default album, built from mLoginId
			// without encoding.
			url = UPLOAD_URL + mLoginId + "/albumid/default";
		}
		else
		{
			// replace changes every "entry" in the string to "feed", which turns the album entry
			// URL into its upload feed.
			url = album_id.replace("entry", "feed");
		}
		long dataLength = 0;
		try{
			dataLength = getLength(path,photo_file_name,title);
			con = getConnection(url, dataLength);
			dos = new DataOutputStream(con.getOutputStream());
			
			write(dos,path,photo_file_name,title);
			// A cancel during the write returns false even if the server stored the video.
			if(!mCancel&& con.getResponseCode() == HttpURLConnection.HTTP_CREATED)
			{
				tagUpUrl = null;
				tagUpUrl = XMLParser.parsePicasaSetMovieUpload(con.getInputStream());
				if(tagUpUrl != null)
				{
					return true;
				}else
				{
					return false;
				}
			}
		}catch(OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			return false;
		}catch(MalformedURLException e)
		{
			BLog.e(TAG, e);
			return false;
		}catch(ProtocolException e)
		{
			BLog.e(TAG, e);
			return false;
		}catch(IOException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		finally
		{
			if(con != null)
			{
				con.disconnect();
			}
		}
		return false;
	}

	/**
	 * アップロードしたエントリにタグを付ける
	 * @param tag			タグ
	 * @return true成功 false失敗
	 */
	public boolean uploadPicasaTag(String tag)
	{
		// Posts a tag entry to tagUpUrl, so it needs a successful setMovieUpload first. A null tag
		// counts as success with nothing sent; a set cancel flag returns false before any
		// connection is made.
		BLog.d(TAG,"uploadPicasaTag start" + tag);
		// タグがnullの場合は処理しない
		if(tag == null)
		{
			return true;
		}
		
		if(mCancel)
		{
			return false;
		}
		
		HttpURLConnection con = null;
		try {
			con = getConnection(this.tagUpUrl,0);
			// Tag POST送信処理
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			sendRequestTagInfo(dos, tag);
			dos.flush();
			dos.close();
			// 送信に成功した場合は、ステータスコード201が返ってくる
			con.connect();
			int targetResponseCode = con.getResponseCode();
			if (targetResponseCode != HttpURLConnection.HTTP_CREATED)
			{
				return false;
			}
			else
			{
				return true;
			}
		}catch(OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			return false;
		}catch(MalformedURLException e)
		{
			BLog.e(TAG, e);
			return false;
		}catch(ProtocolException e)
		{
			BLog.e(TAG, e);
			return false;
		}catch(IOException e)
		{
			BLog.e(TAG, e);
			return false;
		}
		finally
		{
			if(con != null)
			{
				con.disconnect();
			}
		}
	}
	
	/**
	 * タグ情報送信
	 * @param dos
	 * @param tagSrc
	 * @return
	 */
	private boolean sendRequestTagInfo(DataOutputStream dos,String tagSrc) throws IOException, OutOfMemoryError
	{
		// writeBytes keeps only the low byte of each char, which suits the ASCII markup; the tag
		// title goes through a UTF-8 writer so that non-ASCII tags are encoded. Each writer is
		// flushed before the other one writes, which keeps the bytes in order. Always returns
		// true; write errors surface as IOException.
		dos.writeBytes("<entry xmlns=\"http://www.w3.org/2005/Atom\">" + LINEBREAK);
		dos.flush();
		OutputStreamWriter osw = new OutputStreamWriter(dos, "UTF-8");
		osw.write("<title>" + escapeXml(tagSrc) + "</title>" + LINEBREAK);
		osw.flush();
		dos.writeBytes("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#tag\"/>" + LINEBREAK);
		dos.writeBytes("</entry>" + LINEBREAK);
		BLog.d(TAG, "sendRequestTagInfo() : END");
		return true;
	}
	
    public boolean uploadSns(String videoId, String title, String body)
    {
        // Always false; this client has no SNS posting.
        return false;
    }
    
    @Override
    public void setBaseCallBack(BaseCallBack baseCallBack) 
    {
    }
    
    @Override
    public void setAlbumsCallBack(AlbumsCallBack albumsCallBack)
    {
    }
    
    @Override
    public void setThumbnailsCallBack(ThumbnailsCallBack thumnailsCallBack)
    {
        // The stored callback is used only by photo's early failure paths; thumbnails uses the
        // callback passed to it.
        this.thumbnailsCallBack = thumnailsCallBack;
    }
    
    @Override
    public void setPhotoCallBack(PhotoCallBack photoCallBack)
    {
        this.photoCallBack = photoCallBack;
    }
    
    /**
     * 写真取得用クラス　写真は一つづつ取得
     */
    
    class PhotosThread extends Thread
    {
    	private InputStream stream;
    	private PhotoCallBack photoCallBack;
    	HttpURLConnection urlconn;
    	private String url;
    	private String saveName;
    	private String savePath;
    	
    	/**
    	 * コンストラクタ
    	 * @param url　写真のURL
    	 * @param photoCallBack　ダウンロード用コールバック
    	 */
    	PhotosThread(String url, PhotoCallBack photoCallBack)
    	{
    		// The save name is the text between the last "/" and the last "." with ".jpg" added,
    		// so ".../dir/pic.png" gives "pic.jpg". If the URL has no "." after its last "/",
    		// substring throws and the name becomes "", which run reports as a failure.
    		this.url = url;
    		
    		try 
    		{
				this.saveName = url.substring(url.lastIndexOf("/")+1,url.lastIndexOf("."))+".jpg";
			} catch (Exception e) {
				this.saveName = "";
			}
    		
    		// 保存フォルダ
    		this.savePath = photoSavePath;
    		
    		this.photoCallBack = photoCallBack;
    	}
    	
    	public void run()
    	{
    		try
    		{
    			// Every failure reports null to the callback; success reports savePath + "/" +
    			// saveName. The finally block closes the response stream on every path.
    			if(saveName.equals(""))
    			{
    				photoCallBack.exec(null);
    				return;
    			}
    			if(mCancel)
    			{
    				photoCallBack.exec(null);
    				return;
    			}
    			
    			//photoの取得処理　GETリクエストを送り、InputStreamを取得
    			stream = getDownload(url);
    			
    			//InputStreamが取れなければ失敗
    			if(stream == null)
    			{
    				photoCallBack.exec(null);
    				return;
    			}
    			if(mCancel)
    			{
    				photoCallBack.exec(null);
    				return;
    			}
    			
    			//データをファイルに保存
    			if(!saveImage())
    			{
    				photoCallBack.exec(null);
    				return;
    			}
    			//保存したファイルパスをコールバックで戻す
    			photoCallBack.exec(savePath +"/"+saveName);
    			
    		}
    		finally
    		{
    			if(urlconn != null)
    			{
    				urlconn.disconnect();
    			}
    			if(stream != null)
    			{
    				try 
    				{
    					stream.close();
    	            } 
    				catch (IOException e)
    				{
    					BLog.e(TAG, e);
    	            }
    			}
    		}
    	}
    	
    	/**
    	 * 写真を保存する処理が行われる
    	 * @return true成功 false失敗
    	 */
    	public boolean saveImage()
    	{
    		// Deletes any existing file of the same name, then copies the stream one byte at a
    		// time into a new file. An IOException returns false, and the output file is closed in
    		// every case.
    		boolean bRet = false;
    		FileOutputStream out = null;
    		try
    		{
	    		try{
	    			if(new File(savePath +"/"+saveName).exists())
	    			{
	    				new File(savePath +"/"+saveName).delete();
	    			}
	    			out = new FileOutputStream(savePath +"/"+saveName);
	    			//データを読み込む処理　InputStreamのデータを受け取る
	    			int b;
	    			while(true)
	    			{
	    				b = stream.read();
	    				if( b == -1 )
	    					break;
	    				
	    				out.write(b);
	    			}
	    			if(b == 0)
	    			{
	    				bRet = false;
	    			}
	    			else
	    			{
	    				bRet = true;
	    			}
	            }
	            catch(IOException  e)
	            {
	            	BLog.e(TAG, e);
	            	bRet =false;
	            }
    		}
    		finally
    		{
    			if(out != null)
    			{
    				try
    				{
    					out.close();
    				}
    				catch (IOException e)
    				{
    					BLog.e(TAG, e);
    				}
    			}
            }
    		return bRet;
    	}
    	
    	/**
    	 * Picasaに写真のGETリクエストを送り、InputStreamを取得する
    	 * @param str　対象の画像URL
    	 * @return InputStream
    	 */
    	private InputStream getDownload(String str)
    	{
    		// Sends a GET with the token header and no timeouts set, and returns the response body
    		// stream. A malformed URL or an IO error returns null. This local shadows the field;
    		// run assigns the result to it.
    		InputStream stream = null;
    		try 
    		{
    			URL url = new URL(str);
    	        URLConnection  conn = url.openConnection();
    	        //受信
    	        conn.setDoInput(true);
    	        //認証ヘッダ
    	        conn.setRequestProperty("Authorization", mToken);
    	        stream = conn.getInputStream();
    	    }
    	    catch (MalformedURLException e) {
    	    	BLog.e(TAG, e);
    	    }
    	    catch (IOException e) {
    	    	BLog.e(TAG, e);
    	    }
    	    return stream;
    	}
    }


    /**
     * サムネイル一覧取得クラス
     */
    class ThumbnailsThread extends Thread
    {
    	private InputStream stream;
    	HttpURLConnection urlconn;
    	private ThumbnailsCallBack thumbnailsCallBack;
    	private String url;
    	private String photoUrl;
    	private String saveName;
    	private String savePath;
    	
    	/**
    	 * コンストラクタ
    	 * @param albumurl　写真データ
    	 * @param id　アルバムID
    	 * @param thumbnailsCallBack　ダウンロード用コールバック
    	 */
    	ThumbnailsThread(String []albumurl, String id , ThumbnailsCallBack thumbnailsCallBack)
    	{
    		// The album folder is the last "/" segment of the album URL, so ".../albumid/123"
    		// saves into "123". In the photo row, [0] is the photo URL reported back, [1] is the
    		// thumbnail URL that is downloaded, and [2] is the file name, whose extension becomes
    		// ".jpg". A row needs three entries and a name containing ".", or this constructor
    		// throws.
    		String AlbumId = "";
			String []str = id.split("/");
			if(str.length != 0)
			{
				AlbumId = str[str.length-1];
			}
    		this.url = albumurl[1];
    		this.photoUrl = albumurl[0];
    		// 保存用に拡張子をjpgにする
    		this.saveName = albumurl[2].substring(0,albumurl[2].lastIndexOf("."))+".jpg";
    		
    		// フォルダ＋アルバムID
    		this.savePath = thumbnailSavePath+"/"+AlbumId;
    		
    		this.thumbnailsCallBack = thumbnailsCallBack;
    	}

    	public void run()
    	{
    		// A thumbnail already on disk is not downloaded again and is reported as saved. Each
    		// download failure or completion adds one to currentEndCount, and the end flag is true
    		// when the count reaches maxEndCount; with three photos, only the third report carries
    		// true. Cancel reports true at once without counting. Every report uses status 2, with
    		// a null path on failure.
    		boolean isEnd =false;
    		try
    		{
    			if(mCancel)
    			{
    				isEnd =true;
    				thumbnailsCallBack.exec(null, photoUrl, 2, isEnd);
    				return;
    			}
    			
    			// ファイルの存在チェックを行う
    			File file = new File(savePath, saveName);
    			if(!file.exists())
    			{
	    			stream = getDownload(url);
	    			
	    			//ストリームが取れなければ失敗
	    			if(stream == null)
	    			{
	    				currentEndCount++;
	    				if(maxEndCount == currentEndCount)
	    				{
	    					isEnd = true;
	    				}
	    				thumbnailsCallBack.exec(null,photoUrl,2, isEnd);
	    				return;
	    			}
	    			if(mCancel)
	    			{
	    				isEnd = true;
	    				thumbnailsCallBack.exec(null, photoUrl, 2, isEnd);
	    				return;
	    			}
	    			
	    			//データをファイルに保存書き込み処理
	    			if(!saveImage())
	    			{
	    				currentEndCount++;
	    				if(maxEndCount == currentEndCount)
	    				{
	    					isEnd = true;
	    				}
	    				thumbnailsCallBack.exec(null, photoUrl, 2, isEnd);
	    				return;
	    			}
	    			
    			}
    			//保存したファイルのパスを呼び出し元に送る
    			currentEndCount++;
				if(maxEndCount == currentEndCount)
				{
					isEnd = true;
				}
				thumbnailsCallBack.exec(savePath +"/"+saveName ,photoUrl,2, isEnd);
    		}
    		finally
    		{
    			if(urlconn != null)
    			{
    				urlconn.disconnect();
    			}
    			if(stream != null)
    			{
    				try 
    				{
    					stream.close();
    	            } 
    				catch (IOException e)
    				{
    					BLog.e(TAG, e);
    	            }
    			}
    		}
    	}
    	
    	/**
    	 * サムネイル画像を保存する処理が行われる
    	 * @return true成功 false失敗
    	 */
    	public boolean saveImage()
    	{
    		// Creates the album folder if needed, replaces any file with the same name, and copies
    		// the stream byte by byte. An IOException returns false.
    		boolean bRet = false;
    		FileOutputStream out = null;
    		try
    		{
    			try
	    		{
	    			File file = new File(savePath);
	    			if(!file.exists())
	    			{
	    				file.mkdirs();
	    			}
	    			file = new File(file, saveName);
	    			if(file.exists())
	    			{
	    				file.delete();
	    			}
	    			out =new FileOutputStream(file.getAbsolutePath());
	    			//読み込みデータをファイルに出力する
	    			int b;
	    			while(true)
	    			{
	    				b = stream.read();
	    				if( b == -1 )
	    					break;
	    				
	    				out.write(b);
	    			}
	    			if(b == 0)
	    			{
	    				bRet = false;
	    			}
	    			else
	    			{
	    				bRet = true;
	    			}
	            }
	            catch(IOException  e)
	            {
	            	BLog.e(TAG, e);
	            	bRet =false;
	            }
    		}
    		finally
    		{
    			if(out != null)
    			{
    				try
    				{
    					out.close();
    				}
    				catch (IOException e)
    				{
    					BLog.e(TAG, e);
    				}
    			}
            }
    		return bRet;
    	}
    	
    	/**
    	 * Picasaに画像のGETリクエストを送り、InputStreamを取得する
    	 * @param urlString　対象の画像URL
    	 * @return InputStream
    	 */
    	private InputStream getDownload(String urlString)
    	{
    		// Same GET as PhotosThread.getDownload: the token header, default timeouts, and null
    		// on a malformed URL or an IO error.
    		InputStream stream = null;
    		try 
    		{
    			URL url = new URL(urlString);
    	        URLConnection  conn = url.openConnection();
    	        conn.setDoInput(true);
    	        conn.setRequestProperty("Authorization", mToken);
    	        stream = conn.getInputStream();
    	    }
    	    catch (MalformedURLException e) {
    	    	BLog.e(TAG, e);
    	    }
    	    catch (IOException e) {
    	    	BLog.e(TAG, e);
    	    }
    	    return stream;
    	}

    }
}
