/*
 * Loads albums or thumbnails from the network storage service chosen in the user's account
 * settings, on the LoaderBase background thread. getClient turns the stored account into a client.
 * load then starts either an albums or a thumbnails request and polls the returned callback object
 * until it reports finished. The ACallBack and TCallBack inner classes receive the client's
 * results and forward them to the LoaderCallBack that LoaderBase holds. Cancelling reaches both
 * the loader flags and the running client through cancel.
 */
package com.welrevia.android.bestshot.util.loader;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl;
import com.welrevia.android.bestshot.http.netstorage.FlickrClient;
import com.welrevia.android.bestshot.http.netstorage.PhotozouClient;
import com.welrevia.android.bestshot.http.netstorage.PicasaClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * @class   NetStorageLoader
 * @brief   ネットストレージデータ読み込みクラス
 */
public class NetStorageLoader extends LoaderBase {
	
	/** アルバムID */
	private String mAlbumId;
	
	/** コールバック */
	private volatile CallBackBase mClientCallBack;
	
	/** キャンセルフラグ */
	private volatile boolean mLoadCanceled;
	
	/**
	 * コンストラクタ
	 */
	public NetStorageLoader() {
		super();
		mAlbumId = "";
	}
	
	/**
	 * アルバムIDの取得
	 */
	public String getAlbumId() {
		return mAlbumId;
	}
	
	/**
	 * アルバムIDの設定
	 * @param id アルバムID
	 */
	public void setAlbumId(final String id) {
		this.mAlbumId = id;
	}
	
	/**
	 * クライアントを作成する
	 * @param context コンテキスト
	 * @return クライアント
	 */
	public static BestShotClientImpl getClient(final Context context) {
		// Reads the selected storage from the user-account table, then that storage's credentials
		// from the account table. Each helper is closed right after its single select.
		BestShotClientImpl client = null;
		
		// 現在選択しているストレージのアカウント情報を取得
		UserAccountOpenHelper userHelper = new UserAccountOpenHelper(context);
		UserAccountOpenHelper.DataSet user = userHelper.select();
		userHelper.close();
		
		AccountOpenHelper accountHelper = new AccountOpenHelper(context);
		AccountOpenHelper.DataSet account = accountHelper.select(user.netstorage);
		accountHelper.close();
		
		// Photozou and Picasa clients get the stored id and password, while Flickr gets the stored
		// token plus id. Any other storage type leaves the client null, and load then does
		// nothing.
		switch(user.netstorage){
			case AccountOpenHelper.ACCOUNT_TYPE_PHOTOZOU:
				// フォトぞうの時
				client = new PhotozouClient(account.id, account.pass, context);
				break;
			case AccountOpenHelper.ACCOUNT_TYPE_PICASA:
				// Picasaの時
				client = new PicasaClient(account.id, account.pass, context);
				break;
			case AccountOpenHelper.ACCOUNT_TYPE_FLICKR:
				// Flickrの時
				client = new FlickrClient(account.token, account.id, context);
				break;
			default:
				break;
		}
		
		return client;
	}
	
	/* (非 Javadoc)
	 * @see com.welrevia.android.bestshot.util.loader.LoaderBase#load(java.lang.String)
	 */
	@Override
	protected void load(String extension) {
		mLoadCanceled = false;
		// With no network connection the method returns at once, and LoaderBase then finishes the
		// callback with no results.
		if(Network.isConnected(mContext)){
			BestShotClientImpl client = getClient(mContext);
			
			if(client != null){
				// Flickr always goes straight to thumbnails for the current album id. Other
				// storages list albums when no album id is set and list that album's thumbnails
				// when one is set.
				if(client instanceof FlickrClient){
					mClientCallBack = loadThumbnails(client, false);
				}else{
					if(mAlbumId != null && mAlbumId.equals("") == false) {
						mClientCallBack = loadThumbnails(client, true);
					}else{
						mClientCallBack = loadAlbums(client);
					}
				}
				
				// Covers a cancel that arrived while the request was being started, before
				// mClientCallBack was assigned, so the new request is cancelled as well.
				if(mLoadCanceled){
					mClientCallBack.cancel();
				}
				
				// コールバックの完了を待つ
				while(!mClientCallBack.isFinish()){
					// Polls every 5 ms until the callback sets mFinish, either through the
					// client's finish or end flag or through cancel. Interrupts are ignored, so
					// the loop keeps waiting.
					try {
						Thread.sleep(5L);
					} catch (InterruptedException e) {
						// Nothing to do.
					}
				}
			}
		}
	}
	
	/**
	 * アルバムを読み込む
	 * @param client ストレージクライアント
	 * @return コールバック
	 */
	private CallBackBase loadAlbums(BestShotClientImpl client){
		ACallBack callBack = new ACallBack(mContext, client, mCallBack);
		client.albums(callBack);
		
		return callBack;
	}
	
	/**
	 * サムネイルを読み込む
	 * @param client ストレージクライアント
	 * @param album アルバム指定フラグ
	 * @return コールバック
	 */
	private CallBackBase loadThumbnails(BestShotClientImpl client, boolean album) {
		TCallBack callBack = new TCallBack(mContext, client, mCallBack);
		client.thumbnails(mAlbumId, callBack);
		
		return callBack;
	}
	
	/* (非 Javadoc)
	 * @see com.welrevia.android.bestshot.util.loader.LoaderBase#cancel()
	 */
	@Override
	public void cancel() {
		// Sets the base flag and the local flag, then stops any request already in flight. The
		// local flag catches the window before mClientCallBack exists.
		super.cancel();
		mLoadCanceled = true;
		if(mClientCallBack != null){
			mClientCallBack.cancel();
		}
	}

	/**
	 * アルバムコールバック
	 */
	private class ACallBack extends CallBackBase implements BestShotClientImpl.AlbumsCallBack {
		
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param client ストレージクライアント
		 * @param callBack コールバック
		 */
		public ACallBack(Context context, BestShotClientImpl client, LoaderCallBack callBack){
			super(context, client, callBack);
		}
		
		/* (非 Javadoc)
		 * @see com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl.AlbumsCallBack#exec(java.util.ArrayList, int)
		 */
		@Override
		public void exec(ArrayList<String[]> albumInfo, int count) {
			if(!mCancel){
				// A count of -4 is handled as a login failure: the code broadcasts an error-dialog
				// intent with the login error text and finish set to false, and delivers no
				// albums.
				if(-4 == count){
					// ログインエラー
					Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
					err.putExtra("MSG", Resource.getString(mContext,"error_login"));
					err.putExtra("finish", false);
					mContext.sendBroadcast(err);
				}else{
					if(albumInfo != null){
						for(String[] info : albumInfo){
							if(!mCancel){
								if(info != null && info.length >= 2){
									String albumName = info[0];
									String albumId = info[1];
									// Only entries with at least a name and an id are used, and
									// they are forwarded only when count is 1. The loop stops on
									// the first entry seen after a cancel.
									if(1 == count && !mCancel && mCallBack != null){
										// フォルダ作成
										mCallBack.loadAlbum(albumName, albumId, false);
									}
								}
							}else{
								break;
							}
						}
					}
				}
			}
		}

		/* (非 Javadoc)
		 * @see com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl.AlbumsCallBack#finish()
		 */
		@Override
		public void finish() {
			// The end of the album listing is what releases the polling loop in load.
			mFinish = true;
		}
	}
	
	/**
	 * サムネイルコールバック
	 */
	private class TCallBack extends CallBackBase implements BestShotClientImpl.ThumbnailsCallBack {
		
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param client ストレージクライアント
		 * @param callBack コールバック
		 */
		public TCallBack(Context context, BestShotClientImpl client, LoaderCallBack callBack){
			super(context, client, callBack);
		}
		
		/* (非 Javadoc)
		 * @see com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl.ThumbnailsCallBack#exec(java.lang.String, java.lang.String, int, boolean)
		 */
		@Override
		public void exec(String savePath, String photoUrl, int count, boolean finish) {
			if(!mCancel){
				if(-4 == count){
					// ログインエラー
					Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
					err.putExtra("MSG", Resource.getString(mContext,"error_login"));
					err.putExtra("finish", false);
					mContext.sendBroadcast(err);
				}else{
					BLog.d("NET", "thumbnails: savePath=" + savePath + " photoUrl=" + photoUrl + " type=" + count + " endFlg=" + finish);
					if(savePath != null) {
						synchronized(this) {
							// The check and the delivery happen under one lock. A saved file is
							// passed on with messages enabled and without the existence check that
							// SdCardLoader requests.
							if(!mCancel && mCallBack != null) {
								mCallBack.load(new File(savePath), photoUrl, true, false);
							}
						}
					}
					// Only the client's end flag, or cancel, marks the request done, so several
					// exec calls can arrive before the polling loop is released.
					if(finish){
						mFinish = true;
					}
				}
			}
		}
		
		/* (非 Javadoc)
		 * @see com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl.ThumbnailsCallBack#execItemLength(int)
		 */
		@Override
		public void execItemLength(int length) {
			// Makes one load call per reported item, with a null file and URL and both flags
			// false.
			for(int i = 0; i < length; i++) {
				mCallBack.load(null, null, false, false);
			}
		}
	}
	
	/**
	 * 基底コールバック
	 */
	private abstract class CallBackBase {
		/** フィニッシュフラグ */
		protected boolean mFinish;
		/** クライアント */
		protected BestShotClientImpl mClient;
		/** キャンセルフラグ */
		protected boolean mCancel;
		/** コンテキスト */
		protected Context mContext;
		/** コールバック */
		protected LoaderCallBack mCallBack;
		
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param client ストレージクライアント
		 * @param callBack コールバック
		 */
		public CallBackBase(Context context, BestShotClientImpl client, LoaderCallBack callBack){
			mContext = context;
			mClient = client;
			mCallBack = callBack;
			mFinish = false;
		}
		
		/**
		 * フィニッシュチェック
		 * @return true：完了　false：実行中
		 */
		public boolean isFinish() {
			return mFinish;
		}
		
		/**
		 * キャンセル
		 */
		public void cancel() {
			// Besides setting the flag, this stops the client and marks the request finished so
			// the polling loop in load ends.
			mCancel = true;
			if(mClient != null){
				mClient.cancel();
			}
			mFinish = true;
		}
	}
}
