/*
 * Runs one file scan at a time on a background thread and reports through a LoaderCallBack.
 * load(callBack, context) claims the loader under the SYNC lock and calls start on the callback.
 * It then starts a thread that passes the image and movie extension resources, joined by a pipe,
 * to the subclass's abstract load. When that returns or throws, the thread calls finish and clears
 * the callback under the same lock. isFinish turns true at that point, and a new load can begin.
 */
package com.welrevia.android.bestshot.util.loader;

import android.content.Context;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

public abstract class LoaderBase {
	/** クラスタグ */
	private static final String TAG = "Loader";
	
	/** 同期 */
	protected Object SYNC = new Object();
	/** コールバック */
	protected LoaderCallBack mCallBack = null;
	/** キャンセルフラグ */
	protected boolean mCalcel;
	/** コンテキスト */
	protected Context mContext;
	
	/**
	 * 実行
	 * @param callBack コールバック
	 * @param context コンテキスト
	 * @return true：実行　false：実行中
	 */
	public boolean load(LoaderCallBack callBack, Context context) {
		synchronized(SYNC) {
			BLog.d(TAG, "start.");
			// A non-null callback means a scan is still running, so the second request is refused
			// with false and changes nothing.
			if(mCallBack != null){
				return false;
			}
			
			mCalcel = false;
			mCallBack = callBack;
			mContext = context;
		}
		
		mCallBack.start();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String imgExt = Resource.getString(context, "img_file_extension");
					String movExt = Resource.getString(context, "movie_file_extension");
					// The two resource strings joined by a pipe form a regex alternation that
					// subclasses insert into a group, so one pattern matches either kind of file.
					load(imgExt + "|" + movExt);
				} catch(Exception e){
					// An exception from the subclass is only logged, so the cleanup below still
					// runs and finish is still delivered.
					BLog.e(TAG, e);
				}
				synchronized(SYNC){
					if(mCallBack != null){
						mCallBack.finish();
					}
					// Clearing the callback under SYNC is what lets isFinish report completion and
					// lets load accept a new request. Subclasses that deliver results under SYNC
					// stop as soon as it is null.
					mCallBack = null;
					BLog.d(TAG, "finish.");
				}
			}
		}).start();
		return true;
	}
	
	/**
	 * 読み込み処理
	 * @param extension 対象の拡張子
	 */
	protected abstract void load(String extension);
	
	/**
	 * キャンセル
	 */
	public void cancel() {
		mCalcel = true;
	}
	
	/**
	 * データ取得完了の確認
	 * @return true：完了　false：実行中
	 */
	public boolean isFinish() {
		return ((mCallBack == null)? true : false);
	}
}
