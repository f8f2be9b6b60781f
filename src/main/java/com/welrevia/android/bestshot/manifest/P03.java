/*
 * Shows a style's detail screen with title images, text and a movie, and gets the movie file onto
 * the device first when it is missing. Each resume or rotation runs setLayoutItems, which inflates
 * the portrait or landscape layout, wires the buttons and calls downloadMovieFile. If the movie
 * path from the bean's StyleInfo exists, loadMovieFile adds a P03VideoView on the main thread.
 * Otherwise a background thread checks the network, logs in with the stored account, downloads and
 * unzips the style, then calls loadMovieFile. Progress and errors go out as broadcasts, and
 * mStartMsec carries the playback position across pause, rotation and each new video view.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ZipUtil;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.view.P03VideoView;

import java.io.File;
import java.io.IOException;

public class P03 extends BaseManifest {
	private static final String TAG = "manifest.P03";
	private int mDispW;
	private P03VideoView mVideoView;
	private boolean mAutoStart = true;
	/**
	 * Lock shared by every posted loadMovieFile runnable, so at most one video view is added per
	 * layout.
	 */
	private static final Object LOAD_MOVIE_SYNC = new Object();
	/**
	 * Set once a video view has been added; setLayoutItems clears it because the new content view
	 * no longer holds that view.
	 */
	private boolean mLoadMovie = false;
	/**
	 * Keeps a second download thread from starting while one is still working.
	 */
	private boolean mLoadThreadRun = false;
	private String mFileName;
	private String mStyleName;
	private BestShotHttpClient mClient;
	/**
	 * Set in onDestroy; the download thread checks it so it stops sending broadcasts once the
	 * screen is gone.
	 */
	private boolean mCancel;
	private int mOrientation;
	/**
	 * Start position in milliseconds passed to each new P03VideoView.
	 */
	private int mStartMsec;

	public P03(BaseActivity context) {
		super(context,"com.welrevia.bestshot.P02");
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		mStartMsec = 0;
		if(mContext.getIntent().getExtras() != null) {
			// Bundle.getInt gives 0 when POS is absent, and a negative value is raised to 0, so
			// -500 starts playback at 0.
			mStartMsec = mContext.getIntent().getExtras().getInt("POS");
			if(0 > mStartMsec) mStartMsec = 0;
		}
		mHandler = new Handler();
		mAutoStart = true;
		mFileName = "";
		if(mBean.getStyleInfo() != null){
			StyleInfo info = mBean.getStyleInfo();
			mFileName = info.getMoviePath();
			mStyleName = info.getStyleName();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration conf = mContext.getResources().getConfiguration();
		setLayoutItems(conf.orientation);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
			// Saves the position so the next video view resumes where this one stopped.
			mStartMsec = mVideoView.getCurrentPosition();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any video view built after a stop receives false for its auto-start argument.
		mAutoStart = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before the client is shut down so the download thread sees the cancel on its next
		// check.
		mCancel = true;
		// Deinitialize runs on its own thread so the UI thread does not wait for it.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(mClient != null) mClient.deinitialize();				
			}}).start();
		if (mVideoView != null) {
			mVideoView.stop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Read before setLayoutItems replaces the content view, so the rebuilt player starts at
		// the same point.
		if(mVideoView!=null)mStartMsec = mVideoView.getCurrentPosition();
		setLayoutItems(newConfig.orientation);
	}

	private void showNetworkErrorDialog(){
		// Posted to mHandler because the download thread also calls this and the dialog must be
		// built on the main thread.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				new AlertDialogEx(mContext)
				.setGravity(Gravity.TOP)
				.setTitle(Resource.getString(mContext,"title_alertdialog"))
				.setMessage(Resource.getString(mContext,"error_network"))
				.setCancelable(false)
				.setPositiveButton(Resource.getString(mContext,"ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
					}
				}).show();

			}});
	}

	private void loadMovieFile() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Skips creating a view for an activity that is already finishing.
				if(!mContext.isFinishing()){
					synchronized (LOAD_MOVIE_SYNC) {
						if (!mLoadMovie) {
							mLoadMovie = true;
									// Uses mOrientation and mDispW as set by the most recent
									// setLayoutItems call.
									mVideoView = new P03VideoView(mContext,mFileName,mOrientation,mDispW,mStartMsec,mAutoStart);
									LinearLayout temp = (LinearLayout) Resource.findView(mContext,"video_view_layout");
									temp.addView(mVideoView);
						}
					}
				}
			}
		});
	}

	private void downloadMovieFile() {
		final File movieFile = new File(mFileName);
		if (movieFile.exists()) {
			loadMovieFile();
		} else if (!mLoadThreadRun) {
			mLoadThreadRun = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(!Network.isConnected(mContext.getApplicationContext())){
						showNetworkErrorDialog();
					}else{
						BLog.d(TAG, "Thread start.");
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN"));
						// Pauses 100 ms after the progress broadcast before the login starts.
						sleep(100);
						UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
						// Reads the stored account whose id and password are used for the login
						// below.
						UserAccountOpenHelper.DataSet ds = usHelper.select();
						usHelper.close();

						boolean result = false;
						mClient = new BestShotHttpClient(mContext);
						mClient.initialize(true);
						try{
							boolean login = false;
							login = mClient.login(ds.welrevia_id, ds.welrevia_pass,true);
							if(login){
								// A return inside the try still runs the finally block, so the
								// client is deinitialized even on cancel.
								if(mCancel)return;
								mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD"));
								String zip = mClient.downloadStyle(mStyleName, false, true, false);
								// A null or empty path leaves result false, which leads to the
								// download error broadcast with finish set to true.
								if(zip!=null && !zip.equals("")){
									result = ZipUtil.unzip(mContext, zip);
								}
								if(!result){
									if(mCancel)return;
									Intent it = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
									it.putExtra("MSG", Resource.getString(mContext, "error_download"));
									it.putExtra("finish", true);
									mContext.sendBroadcast(it);
								}
							}else{
								if(mCancel)return;
								Intent it = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
								it.putExtra("MSG", Resource.getString(mContext,"error_login"));
								it.putExtra("finish", true);
								mContext.sendBroadcast(it);
							}
							// Reached after success, a download error or a login error, so the
							// progress indicator is closed in each of those cases.
							mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
						}catch (IOException e) {
							BLog.e(TAG,e);
							result = false;
							// Removes a partly written movie file so the next attempt does not
							// treat it as complete.
							if(movieFile.exists())movieFile.delete();
							if(!mCancel){
								mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
								showNetworkErrorDialog();
							}
						}finally{
							mClient.deinitialize();
						}
						// Cleared so a later setLayoutItems call can start a new download.
						mLoadThreadRun = false;
						// A video view is created only when unzip succeeded and the screen was not
						// destroyed.
						if(!mCancel && result){
							synchronized(this) { loadMovieFile(); }
						}
					}
				}
			});
			thread.start();
		}
	}

	private void setLayoutItems(int orientation) {
		// Devices matched by DeviceChecker get a back-button broadcast instead of this screen.
		if(DeviceChecker.isEchoDevice(mContext)){
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
		}else{
			// Screen width handed to the video view when it is created.
			mDispW = mContext.getWindowManager().getDefaultDisplay().getWidth();
			synchronized(this) {
				mOrientation = orientation;
					if(Configuration.ORIENTATION_LANDSCAPE == mOrientation){
						mContext.setContentView(Resource.getLayoutId(mContext, "p03_layout_side"));
					}else{
						mContext.setContentView(Resource.getLayoutId(mContext, "p03_layout"));
					}
			}

			// Allows loadMovieFile to add a view to the freshly inflated layout.
			mLoadMovie = false;

			// 方向を変えてもＤＬ済みなら自動にローカルファイル再生
					downloadMovieFile();

			if(mBean.getStyleInfo() != null){
				StyleInfo info = mBean.getStyleInfo();

				ImageView pTitle = (ImageView) Resource.findView(mContext,"p03_02_title");
				ImageView ptline = (ImageView) Resource.findView(mContext,"p03_03_title_line");
				TextView tv = (TextView) Resource.findView(mContext,"p03_text");

				// Landscape uses the wide title bitmap.
				if(Configuration.ORIENTATION_LANDSCAPE == mOrientation){
					pTitle.setImageBitmap(info.getDetailTitleW());
				}else{
					pTitle.setImageBitmap(info.getDetailTitle());
				}
				// The title line view is null-checked, so a layout may omit it.
				if(ptline!=null)ptline.setImageBitmap(info.getDetailLine());
				tv.setText(info.getDetailText());
			}

			// Shows the pressed image on touch down, then on release restores the normal image and
			// broadcasts the P11 action; setStartP11Param supplies the path and position for that
			// request.
			Resource.findView(mContext,"p03_06a_fullscreen").setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView img = (ImageView)v;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							img.setImageBitmap(Resource.getDrawable(mContext, "p03_06b_fullscreen"));
								break;
						case MotionEvent.ACTION_UP:
							img.setImageBitmap(Resource.getDrawable(mContext, "p03_06a_fullscreen"));
							mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P11"));
						break;
					}
					return true;
				}
			});
			ImageView stop = (ImageView) Resource.findView(mContext,"p03_05a_stop");
			stop.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// The video view is created only after the movie has been loaded
					if(mVideoView == null || !mVideoView.isMediaPlayerCreated())return false;
					ImageView img = (ImageView)view;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// On press, shows the pressed stop image while playing and the pressed
							// play image while paused.
							if(mVideoView.isPlaying())
								img.setImageBitmap(Resource.getDrawable(mContext, "p03_05b_stop"));
							else
								img.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_playclick"));
						break;
						case MotionEvent.ACTION_UP:
							// On release, toggles playback and swaps the button to match: a
							// playing video pauses and shows play, a paused one starts and shows
							// stop.
							if(mVideoView.isPlaying()){
								img.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
								mVideoView.pause();
							}else{
								img.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
								mVideoView.start();
							}
						break;
					}
					return true;
				}
			});
		}
	}

	public void setStartP11Param(Intent intent) {
		// Requires the bean to hold a StyleInfo; POS is added only once a video view exists.
		intent.putExtra("MOVIE_PATH",mBean.getStyleInfo().getMoviePath());
		if(mVideoView != null) intent.putExtra("POS",mVideoView.getCurrentPosition());
	}

	/**
	 * An interrupt is logged and the sleep ends early.
	 */
	private void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
