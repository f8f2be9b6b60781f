/*
 * Plays a movie in a VideoView inside a host activity and overlays a touch-toggled control strip
 * with a play/pause button, a drawn seek bar and a back button. onCreate reads the movie path,
 * start position and local-file flag from the intent, and onResume and onConfigurationChanged call
 * setLayoutItems, which rebuilds the layout, wires every touch listener and starts a polling
 * thread. The player exists only after onPrepared wraps it in mMp, so the handlers check mMp and
 * mError before touching it. The polling thread reads mThreadStop and mSeekThread, which the main
 * thread writes. It posts knob redraws through mHandler every 300 ms. Playback position leaves the
 * class as the "POS" extra, through setStartParam and the back broadcast answered in onReceive.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

import java.io.File;

public class P11 extends BaseManifest implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "manifest.P11";

	/**
	 * Host activity; all views, resources and broadcasts go through it.
	 */
	private BaseActivity mContext = null;
	private String mMoviePath;
	private int mStartMsec;
	private boolean mLocalFile;

	/**
	 * Stays null until onPrepared runs, so any code path before preparation must leave the player
	 * alone.
	 */
	private CustomMediaPlayer mMp = null;
	/**
	 * Set true in onCreate and false in onStop; onPrepared either starts playback or shows the
	 * controls paused, depending on it.
	 */
	private boolean mAutoStart = false;
	/**
	 * Set once by onError and cleared only in onCreate; while true, no handler calls into the
	 * player.
	 */
	private boolean mError = false;

	private int mDispWidth;
	/**
	 * Volatile because the polling thread reads it in its loop condition while the main thread
	 * sets it.
	 */
	private volatile boolean mThreadStop;
	/**
	 * Identifies the one polling thread allowed to keep looping; replacing it makes any older
	 * thread exit.
	 */
	private volatile Thread mSeekThread;
	/**
	 * Created on the thread that constructs P11, so posted redraws run on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null only in landscape, where the control views slide in when the frame is touched.
	 */
	private TranslateAnimation mBarAnimation;

	/**
	 * Pixel width of both seek bar bitmaps, and the scale for converting a touch x into a percent.
	 */
	private final static int BAR_WIDTH = 360;
	private Bitmap mPointImg;
	private Bitmap mPointBaseImg;
	/**
	 * Last percent drawn by createPointImage; -1 means nothing drawn yet, so the first call always
	 * draws.
	 */
	private int mPointPercent = -1;

	public P11(BaseActivity context) {
		// The base class is given the result activity stored in P11Preferences.
		super(context, P11Preferences.getResultActivity(context));
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mError = false;
		mAutoStart = true;
		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		mContext.setContentView(Resource.getLayoutId(mContext, "p01_layout"));

		mMoviePath = mContext.getIntent().getExtras().getString("MOVIE_PATH");
		mStartMsec = mContext.getIntent().getExtras().getInt("POS");
		// A negative position is clamped to 0; Bundle.getInt also yields 0 when "POS" is absent.
		mStartMsec = mStartMsec < 0 ? 0:mStartMsec;
		mLocalFile = mContext.getIntent().getExtras().getBoolean("LOCAL_FILE", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration config = mContext.getResources().getConfiguration();
		setLayoutItems(config.orientation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the polling thread and makes queued redraws skip their work. The current position
		// is saved so that onPrepared, after the layout is rebuilt, seeks back to it.
		mThreadStop = true;
		if (mMp != null && mError == false) {
			synchronized (mMp) {
				mThreadStop = true;
			}
			try {
				mStartMsec = mMp.getCurrentPosition();
			} catch (IllegalStateException e) {}
		}
		// Swapping in the "main" layout removes the VideoView, so playback is rebuilt by onResume.
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	@Override
	public void onStop() {
		super.onStop();
		// A player prepared after this point stays paused with its controls shown.
		mAutoStart = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		BLog.d(TAG, "onConfigurationChanged");
		if (mMp != null) {
			synchronized (mMp) {
				// Ends the current polling thread; setLayoutItems then clears the flag again and
				// starts a new thread, and the old one exits because mSeekThread no longer names
				// it.
				mThreadStop = true;
			}
		}
		setLayoutItems(newConfig.orientation);
	}

	private void setLayoutItems(int orientation) {
		// On these devices no layout is built; the back broadcast is sent at once.
		if(DeviceChecker.isEchoDevice(mContext)) {
			Intent finish = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
			mContext.sendBroadcast(finish);
			return;
		}
		mDispWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		// 2 is Configuration.ORIENTATION_LANDSCAPE.
		if (2 == orientation) {
			mContext.setContentView(Resource.getLayoutId(mContext, "p11_layout_side"));
			Bitmap tmp = Resource.getDrawable(mContext, "p11_01_barback");
			// Stretches the bar background to the full display width, so a 480 px wide display
			// gets a 480 px wide strip.
			Bitmap bmp = CustomBitmapFactory.createBitmap
				(mDispWidth, tmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Rect src, dst;
			src = new Rect(0, 0, tmp.getWidth(), tmp.getHeight());
			dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			canvas.drawBitmap(tmp, src, dst, null);
			ImageView view;
			view = (ImageView)Resource.findView(mContext, "p11_barback");
			view.setImageBitmap(bmp);

			// The source is no longer needed once it has been drawn into the new bitmap.
			tmp.recycle();

			// Slides the views up 80 px into place over 500 ms, on both show and hide.
			mBarAnimation = new TranslateAnimation(0f, 0f, 80f, 0f);
			mBarAnimation.setDuration(500);
		} else {
			mContext.setContentView(Resource.getLayoutId(mContext, "p11_layout"));
			mBarAnimation = null;
		}

		Resource.findView(mContext, "p11_control").setVisibility(View.GONE);

		// With no path, no video is set, onPrepared never runs and mMp stays null, so the play and
		// seek handlers ignore touches.
		if (mMoviePath != null && !mMoviePath.equals("")) {
			VideoView videoView = (VideoView)Resource.findView(mContext, "movie");
			videoView.requestFocus();
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);

			if (mLocalFile) {
				// Resolves the name inside the app's private files directory.
				File file = mContext.getFileStreamPath(mMoviePath);
				videoView.setVideoURI(Uri.fromFile(file));
			} else {
				videoView.setVideoPath(mMoviePath);
			}
			videoView.setKeepScreenOn(true);

			// 縦向きだった場合にVideoViewの大きさを変更
			if (2 != orientation) {
				// Portrait height is fixed at 338 px until onPrepared switches it to wrap content.
				videoView.setLayoutParams(new FrameLayout.LayoutParams
						(FrameLayout.LayoutParams.FILL_PARENT, 338));
			}
		}

		ImageView imgBase = (ImageView)Resource.findView(mContext, "p11_bar_base");
		imgBase.setImageBitmap(createBarImage());
		ImageView imgPoint = (ImageView)Resource.findView(mContext, "p11_bar");
		// Draws the knob at the left end and records 0 in mPointPercent.
		imgPoint.setImageBitmap(createPointImage(0));

		//コントロールの表示処理を行う
		Resource.findView(mContext, "p11_frame").setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				int visiblity = Resource.findView(mContext, "p11_control").getVisibility();
				if (View.GONE == visiblity) {
					Resource.findView(mContext, "p11_control").setVisibility(View.VISIBLE);
				} else {
					Resource.findView(mContext, "p11_control").setVisibility(View.GONE);
				}
				if (mBarAnimation != null) {
					((ImageView)Resource.findView(mContext, "p11_barback")).startAnimation(mBarAnimation);
					((ImageView)Resource.findView(mContext, "p11_stop")).startAnimation(mBarAnimation);
					((ImageView)Resource.findView(mContext, "p11_bar_base")).startAnimation(mBarAnimation);
					((ImageView)Resource.findView(mContext, "p11_bar")).startAnimation(mBarAnimation);
					((ImageView)Resource.findView(mContext, "p11_fullscreen")).startAnimation(mBarAnimation);
				}
				return false;
			}
		});

		Resource.findView(mContext, "p11_bar").setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean ret = true;
				// Without a usable player, the touch is left unconsumed.
				if (mError || mMp == null) {
					ret = false;
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Touch x is divided by BAR_WIDTH/100 to get a percent; e.g. x=180 gives 50. The
						// duration is divided by 100 first with integer math, so 12345 ms at 50
						// seeks to 123*50 = 6150.
						float per1 = BAR_WIDTH / 100f;
						int percent = Math.round(event.getX()/per1);
						int msec = mMp.getDuration() / 100 * percent;
						BLog.d(TAG, "MediaPlayer.seekTo(" + msec + ")");
						mMp.seekTo(msec);
						break;
					}
				}
				return ret;
			}
		});

		Resource.findView(mContext, "p11_stop").setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean ret = false;
				if (!mError && mMp != null) {
					ImageView iview = (ImageView)view;
					// The press shows the pressed variant of the current state, and the release
					// toggles playback. Consuming the event is what lets ACTION_UP arrive.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mMp.isPlaying() == true) {
							iview.setImageBitmap(Resource.getDrawable(mContext, "p11_02b_stopclick"));
						} else {
							iview.setImageBitmap(Resource.getDrawable(mContext, "p11_05b_playclick"));
						}
						break;
					case MotionEvent.ACTION_UP:
						if (mMp.isPlaying() == true) {
							iview.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
							mMp.pause();
						} else {
							iview.setImageBitmap(Resource.getDrawable(mContext, "p11_02a_stop"));
							mMp.start();
						}
						break;
					}
					ret = true;
				}
				return ret;
			}
		});

		Resource.findView(mContext, "p11_fullscreen").setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				ImageView iview = (ImageView)view;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iview.setImageBitmap(Resource.getDrawable(mContext, "p11_03b_scrbackclick"));
					break;
				case MotionEvent.ACTION_UP:
					iview.setImageBitmap(Resource.getDrawable(mContext, "p11_03a_scrback"));
					Intent finish = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
					mContext.sendBroadcast(finish);
					break;
				}
				// Consumed so that the release, which sends the back broadcast, is delivered after
				// the press.
				return true;
			}
		});

		runBarSeekThread();
	}

	private void runBarSeekThread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Only the most recently started thread keeps running; an older one leaves the loop
				// once a newer thread has replaced it.
				while (mThreadStop == false && mSeekThread == Thread.currentThread()) {
					try {
						// Ticks every 300 ms; an interrupt is only logged and the loop goes on.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mMp != null && mError == false) {
						// The player and views are touched in the posted task on the handler's
						// thread, not on this thread.
						mHandler.post(new Runnable() {
							public void run() {
								if (mError == false) {
									// The lock is shared with onPause and onConfigurationChanged,
									// which set mThreadStop under it.
									synchronized (mMp) {
										if (mThreadStop == false) {
											try {
												// Percent of duration: for 60000 ms, per is 600, and
												// at 30000 ms point is 50.
												float per = mMp.getDuration() / 100F;
												float current = mMp.getCurrentPosition();
												if (current == 0) {
													current = 1;
												}
												int point = 0;
												// per is 0 when the duration is under 100 ms; float
												// division would give infinity, so point stays 0.
												if (per != 0F)
													point = (int)(current / per);

												Bitmap bmp = createPointImage(point);
												// A null result means the percent is unchanged or
												// outside 0..100, so the old image stays.
												if (bmp != null) {
													ImageView view = (ImageView)Resource.findView(mContext, "p11_bar");
													if (view != null) {
														view.setImageBitmap(bmp);
													}
												}
											}
											catch (IllegalStateException e) {}
										}
									}
								}
							}
						});
					}
				}
			}
		});
		// Both fields are set before start so the new thread's first loop check sees itself as
		// current.
		mThreadStop = false;
		mSeekThread = thread;
		thread.start();
	}

	public void setStartParam(Intent intent) {
		try {
			// Adds the position for the caller's next launch; it is skipped when there is no
			// player or after an error.
			if (mMp != null && mError == false) {
				intent.putExtra("POS", mMp.getCurrentPosition());
			}
		}
		catch (IllegalStateException e) {
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (mError == false) {
			BLog.d(TAG, "MediaPlayer.seekTo(0)");
			// Rewinds so the next play starts from the beginning, and the button shows play.
			mMp.seekTo(0);
		}
		ImageView view = (ImageView)Resource.findView(mContext, "p11_stop");
		if (view != null)
			view.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
	}

	/*
	 * 動画の準備が完了
	 */
	public void onPrepared(MediaPlayer mp) {
		// From here on, the touch handlers and the polling task operate on mMp.
		mMp = new CustomMediaPlayer(mp, this);
		VideoView videoView = (VideoView)Resource.findView(mContext, "movie");
		if (2 == mContext.getResources().getConfiguration().orientation) {
			videoView.setLayoutParams(new FrameLayout.LayoutParams
					(FrameLayout.LayoutParams.FILL_PARENT,
					 FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			videoView.setLayoutParams(new FrameLayout.LayoutParams
					(FrameLayout.LayoutParams.FILL_PARENT,
					 FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		// Resumes at the position saved from the intent or by onPause; 0 starts at the beginning.
		if (mStartMsec > 0) {
			BLog.d(TAG, "MediaPlayer.seekTo(" + mStartMsec + ")");
			mMp.seekTo(mStartMsec);
		}

		if (mAutoStart) {
			mMp.start();
			Resource.findView(mContext, "p11_control").setVisibility(View.GONE);
			((ImageView)Resource.findView(mContext, "p11_stop")).
				setImageBitmap(Resource.getDrawable(mContext, "p11_02a_stop"));
		} else {
			Resource.findView(mContext, "p11_control").setVisibility(View.VISIBLE);
			((ImageView)Resource.findView(mContext, "p11_stop")).
				setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
		}
	}

	/**
	 * シークバーの背景画像の作成
	 */
	private Bitmap createBarImage() {
		Matrix matrix = new Matrix();
		// A horizontal mirror turns the left end cap into the right one.
		matrix.setScale(-1f, 1f);
		Bitmap barPoint	 = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
		Bitmap barBase   = Resource.getDrawable(mContext, "p11_02b_barbase_center");
		Bitmap barSideL  = Resource.getDrawable(mContext, "p11_02a_barbase_side");
		Bitmap barSideR  = CustomBitmapFactory.createBitmap
			(barSideL, 0, 0, barSideL.getWidth(), barSideL.getHeight(), matrix, true);
		Bitmap newBmp = CustomBitmapFactory.createBitmap
			(BAR_WIDTH, barPoint.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		Rect src, dst;
		int y, x;

		// 左端の竿の貼り付け処理
		y = (barPoint.getHeight()-barSideL.getHeight()) / 2;
		src = new Rect(0,
					   0,
					   barSideL.getWidth(),
					   barSideL.getHeight());
		dst = new Rect(0,
					   y,
					   barSideL.getWidth(),
					   barSideL.getHeight() + y);
		canvas.drawBitmap(barSideL, src, dst, null);

		// 右端の竿の貼り付け処理
		x = newBmp.getWidth() - barSideR.getWidth();
		y = (barPoint.getHeight()-barSideR.getHeight()) / 2;
		src = new Rect(0,
					   0,
					   barSideR.getWidth(),
					   barSideR.getHeight());
		dst = new Rect(x,
					   y,
					   barSideR.getWidth() + x,
					   barSideR.getHeight() + y);
		canvas.drawBitmap(barSideR, src, dst, null);

		// 中央の竿の貼り付け処理
		x = barSideL.getWidth();
		y = (barPoint.getHeight()-barBase.getHeight()) / 2;
		src = new Rect(0,
					   0,
					   barBase.getWidth(),
					   barBase.getHeight());
		dst = new Rect(x,
					   y,
					   newBmp.getWidth() - x,
					   barBase.getHeight() + y);
		canvas.drawBitmap(barBase, src, dst, null);

		return newBmp;
	}

	/**
	 * シークバーのポイントの描画
	 */
	private Bitmap createPointImage(int percent) {
		Bitmap bitmap = null;
		Rect src, dst;
		int x;
		float w1per;

		// mPointPercent is updated before drawing, so a repeat of the same percent returns null.
		if (percent >=0 && 100 >= percent && mPointPercent != percent) {
			mPointPercent = percent;
			if (mPointBaseImg == null) {
				mPointBaseImg = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
			}
			// A fresh bitmap is allocated on every redraw.
			mPointImg = CustomBitmapFactory.createBitmap
				(BAR_WIDTH, mPointBaseImg.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mPointImg);
			// Pixels per percent over the knob's travel: with a 40 px knob, w1per is 3.2, 50 gives
			// x=160, and 100 puts the knob at 320..360, flush with the right edge.
			w1per = (mPointImg.getWidth() - mPointBaseImg.getWidth()) / 100f;
			x = Math.round(mPointPercent * w1per);
			src = new Rect(0,
						   0,
						   mPointBaseImg.getWidth(),
						   mPointBaseImg.getHeight());
			dst = new Rect(x,
						   0,
						   mPointBaseImg.getWidth() + x,
						   mPointBaseImg.getHeight());
			canvas.drawBitmap(mPointBaseImg, src, dst, null);
			bitmap = mPointImg;
		}
		return bitmap;
	}


	public boolean onReceive(Context con, Intent intent) {
		boolean ret = false;
		if (intent.getAction().equals
			    ("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")) {
			Bundle b = intent.getExtras();
			int num = -1;
			if (b != null) {
				num = intent.getExtras().getInt("POS", -1);
			}
			// A back broadcast without "POS" is answered with the same action carrying the
			// position. The reply has "POS", so it is not answered again.
			if (num == -1) {
				Intent back = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
				if (mMp != null && mError == false) {
					back.putExtra("POS", mMp.getCurrentPosition());
				} else if (mError) { 
					// After an error, the reported position is the one saved in mStartMsec.
					back.putExtra("POS", mStartMsec);
				} else {
					back.putExtra("POS", 0);
				}
				mContext.sendBroadcast(back);
				ret = true;
			}
		}
		return ret;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only the first error logs and shows a dialog; later ones are ignored.
		if (mError == false) {
			mError = true;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED: // 100
				BLog.e(TAG, "Media player error. SERVER DIED(" + extra + ")");
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:     // 1
			default:
				BLog.e(TAG, "Media player error. ERROR UNKNOWN(" + extra + ")");
				break;
			}
			// The dialog request, marked to finish, is skipped when the activity is already
			// finishing.
			if (mContext.isFinishing() == false) {
				// エラーメッセージを表示
				Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
				intent.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
				intent.putExtra("finish", true);
				mContext.sendBroadcast(intent);
			}
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called.
		return true;
	}
}
