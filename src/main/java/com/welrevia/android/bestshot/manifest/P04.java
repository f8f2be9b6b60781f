/*
 * Shows the bean's best-shot items in a P04ThumbnailView strip and responds to app broadcasts.
 * Each resume or rotation rebuilds the layout and creates a new thumbnail view.
 * setBestShotItemToBean copies the view's current items into the bean at most once per rebuilt
 * layout, guarded by mSave. It runs on pause, stop, back, save-state, movie clicks and before
 * moving to P06, so the bean reflects the selection before any navigation. onReceive routes
 * actions such as search hits, OK, out-of-memory, movie clicks and item removal to the thumbnail
 * view or to screen-change broadcasts.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.loader.SdCardLoader;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.P04ThumbnailView;

import java.io.File;
import java.util.ArrayList;

public class P04 extends BaseManifest {
	private static final String TAG = "manifest.P04";
	private P04ThumbnailView mThumbnailView;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * Set to true while memoryFree runs, so a request arriving meanwhile skips it.
	 */
	private Boolean mMemoryFree;
	/**
	 * Position from the last movie click, later handed to P05 through setStartP05Param.
	 */
	private int mClickMovieMsec = 0;
	/**
	 * True once items have been copied into the bean for the current thumbnail view.
	 */
	private boolean mSave;


	public P04(BaseActivity context) {
		super(context,"com.welrevia.bestshot.P02");
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMemoryFree = new Boolean(false);
		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration conf = mContext.getResources().getConfiguration();
		setLayoutItems(conf.orientation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLayoutItems(newConfig.orientation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Items are copied into the bean before the view is removed and its memory freed.
		setBestShotItemToBean();
		LinearLayout layout = (LinearLayout) Resource.findView(mContext,"p04_thumbnail");
		if(layout!=null)layout.removeView(mThumbnailView);
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
		mThumbnailView.memoryFree();
		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
		setBestShotItemToBean();
		// Cached thumbnails are deleted on a background thread.
		deleteCashFiles();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mThumbnailView.free();
		mThumbnailView = null;
	}

	private void setLayoutItems(int orientation) {
		// Saves the old view's items before it is discarded; mSave is then reset so the new view's
		// items can be saved later.
		setBestShotItemToBean();
		mSave = false;
		LinearLayout layout = (LinearLayout) Resource.findView(mContext,"p04_thumbnail");
		if(mThumbnailView!=null){
			mThumbnailView.free();
			mThumbnailView.stopThread();
			if(layout!=null)layout.removeView(mThumbnailView);
		}
		mContext.setContentView(Resource.getLayoutId(mContext, "p04_layout"));
		// The new view is built from the bean, which now holds the items copied from the previous
		// view.
		mThumbnailView = new P04ThumbnailView(mContext,mBean);
		
		mThumbnailView.setLayoutParams(new LinearLayout.LayoutParams(FP,100));
		mThumbnailView.setHomeFlashing(false);
		LinearLayout temp = (LinearLayout) Resource.findView(mContext, "p04_thumbnail");
		temp.addView(mThumbnailView, FP, WC);
	}


	@Override
	public boolean onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT")) {
			BLog.d(mContext.toString(),"onReceive ACTION_SEARCH_REQUEST_HIT");
			mThumbnailView.setHomeFlashing(true);
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW")){
			if(intent.getExtras()!=null){
				String msg = intent.getExtras().getString("MSG");
				// Switches the view to SD-card selection only when the message text equals the
				// login error string.
				if(msg!=null && Resource.getString(mContext, "error_login").equals(msg)){
					mThumbnailView.selectSdCard();
				}
			}
			return false;
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")){
			setBestShotItemToBean();
			return false;
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN")){
			// Moves on to P06 when a network is available or the save preference is set; otherwise
			// broadcasts a network error with finish set to false.
			if(Network.isConnected(mContext.getApplicationContext())
				|| MovieCreatePreferences.isSave(mContext)){
				// Without the save preference, items are copied and thumbnail memory freed before
				// leaving.
				if(!MovieCreatePreferences.isSave(mContext)){
					setBestShotItemToBean();
					mThumbnailView.free();
					System.gc();
				}
				mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P06"));
			}else{
				Intent countain = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
				countain.putExtra("MSG", Resource.getString(mContext,"error_network"));
				countain.putExtra("finish", false);
				mContext.sendBroadcast(countain);
			}
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_OUT_OF_MEMORY")){
			synchronized (mMemoryFree) {
				if( mMemoryFree == false ) {
					mMemoryFree = true;
					mThumbnailView.memoryFree();
					mMemoryFree = false;
				}
			}
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK")){
			setBestShotItemToBean();
			synchronized (mMemoryFree) {
				if( mMemoryFree == false ) {
					mMemoryFree = true;
					mThumbnailView.memoryFree();
					mMemoryFree = false;
				}
			}
			// POS defaults to 0 when the extra is absent.
			mClickMovieMsec = intent.getExtras().getInt("POS", 0);
			mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P05"));
		}
		else if(action.equals("com.welrevia.android.bestshot.ACTION_REMOVE_ITEM")){
			if(intent.getExtras()!=null){
				String path = intent.getExtras().getString("file_path");
				mThumbnailView.removeItem(path);
			}
		}
		else
			return false;

		return true;
	}

	public void setStartP05Param(Intent intent) {
		intent.putExtra("POS",mClickMovieMsec);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		setBestShotItemToBean();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

		// Back is consumed only to close an enlarged image; otherwise it passes through.
		if((KeyEvent.KEYCODE_BACK==keyCode)
			&& (mThumbnailView!=null)
			&& (mThumbnailView.isShowBigScalImg()))
		{
			mThumbnailView.clearShowBigScalImg();
			return true;
		}
			return false;
	}

	/**
	 * Locks the item list, then the bean; other code that takes both locks must use the same
	 * order. The bean's items are cleared and each item is re-added after recycleBigScalImg and
	 * recycleMasterImg are called on it.
	 */
	private synchronized void setBestShotItemToBean(){
		if(mThumbnailView != null && !mSave){
			mSave = true;
			BLog.d(TAG, "setBestShotItemToBean");
			ArrayList<ThumbnailBitmap> list = mThumbnailView.getBestShotItemList();
			if(list!=null){
				synchronized (list){
					synchronized (mBean){
						mBean.clerBestShotItem();
						for(ThumbnailBitmap item : list){
							item.recycleBigScalImg();
							item.recycleMasterImg();
							mBean.addBestShotItem(item);
						}
					}
				}
			}
		}
	}

	private void deleteCashFiles(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// The cache directory path comes from a string resource, and any exception
					// while deleting is ignored.
					File file = new File(Resource.getString(mContext,"net_thumbnails_path"));
					SdCardLoader.deleteFile(file);
				}catch(Exception e){}
			}
		}).start();
	}
}
