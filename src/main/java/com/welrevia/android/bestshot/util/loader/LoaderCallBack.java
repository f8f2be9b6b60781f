package com.welrevia.android.bestshot.util.loader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.MovieChecker;
import com.welrevia.android.bestshot.util.Resource;

import java.io.File;

/**
 * @class   LoaderCallBack
 * @brief   ファイル読み込みコールバッククラス
 */
public abstract class LoaderCallBack {
	/** 開始フラグ */
	private boolean mStart;
	/** ハンドラ */
	private Handler mHandler;
	/** コンテキスト */
	private Context mContext;
	
	/**
	 * コンストラクタ
	 * @param context アクティビティ
	 * @param handler ハンドラ
	 */
	public LoaderCallBack(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
		mStart = false;
	}
	
	/**
	 * ファイル読み込みコールバック
	 * @param file ファイルパス
	 * @param photoUrl ファイルURL
	 */
	public abstract void load(final File file, final String photoUrl, boolean dispMsg, boolean existCheck);
	
	/**
	 * アルバムを読み込む
	 * @param name アルバム名
	 * @param id アルバムID
	 */
	public void loadAlbum(final String name, final String id, boolean owner){
	}
	
	/**
	 * 開始処理
	 */
	public void start() {
		mStart = true;
	}
	
	/**
	 * 終了処理
	 */
	public void finish() {
		mStart = false;
	}
	
	/**
	 * 開始フラグの取得
	 * @return true:実行中 false:停止中
	 */
	public boolean isFinish() {
		// Despite its name, this returns true while running. start() sets the flag and finish()
		// clears it.
		return mStart;
	}
	
	/**
	 * ファイルタイプを取得する
	 * @param fileName ファイル名
	 * @param movieCheck ムービー保存チェック
	 * @return ファイルタイプ(1：JPEG 2：MP4 0：対象外の拡張子 -1：エラー)
	 */
	protected int getFileType(final String fileName, boolean movieCheck) {
		int type = 1;
		
		String imgExt = Resource.getString(mContext, "img_file_extension");
		// The image pattern is checked first, so a name that matches both patterns is treated as
		// an image.
		if(fileName.matches(".+\\.(" + imgExt + ")$")){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the size without allocating pixels. A size of zero or
			// less means the file cannot be decoded, and -1 is returned.
			options.inJustDecodeBounds = true;
			CustomBitmapFactory.decodeFile(fileName, options);
			if(options.outWidth <= 0 || options.outHeight <= 0){
				BLog.w("Loader", "Not JPEG file. " + fileName);
				type = -1;
			}
		}else{
			String movExt = Resource.getString(mContext, "movie_file_extension");
			if(fileName.matches(".+\\.(" + movExt + ")$")) {
				// When movieCheck is false, the playability probe is skipped and any name with a
				// movie extension counts as type 2.
				if(movieCheck){
					// Playable Check
					boolean result = MovieChecker.isPlayable(mContext, fileName, mHandler);
					if(!result) {
						type = -1;
					}else{
						type = 2;
					}
				}else{
					type = 2;
				}
			}else{
				type = 0;
			}
		}
		
		return type;
	}
}
