/*
 * Plays the movie at mMoviePath in a VideoView and offers play/pause, post, fullscreen and, on
 * Echo devices, a seek bar. onResume and onConfigurationChanged rebuild the layout through
 * setLayoutItems, which registers this object as the player's listener. onPrepared then wraps the
 * player in mMp, which every control checks before acting. onPause saves the position in
 * mStartMsec and clears mAutoStart, so the next prepare seeks back to it without starting. On Echo
 * devices a background thread polls mMp and redraws the seek pointer through the synchronized
 * createPointImage, which shares mPointPercent with the UI thread.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.preferences.P07Preferences;

/**
 * ムービー再生画面
 */
public class P07 extends BaseManifest
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
	MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

	/** TAG */
	private static final String TAG = "manifest.P07";

	/** Movie再生部分の幅 */
	private static final int BAR_WIDTH = 600;

	/** このマニュフェストオブジェクト */
	private P07 mManifest = this;

	/** ムービーファイルパス */
	private String mMoviePath;
	/** MediaPlayer: ムービー再生用 */
	private CustomMediaPlayer mMp;
	/** 再生場所: ms */
	private int mStartMsec;
	/** 自動起動 */
	private boolean mAutoStart = true;
	/** ムービーエラーフラグ */
	private boolean mError = false;

	/** ムービー再生部分のシークバー用 */
	private ImageView mBarView;
	/**
	 * Pointer bitmap loaded once and reused by createPointImage; mPointImg is the last bar-width
	 * image drawn from it.
	 */
	private Bitmap mPointBaseImg;
	private Bitmap mPointImg;
	/**
	 * Last percent drawn, or -1 when nothing is drawn yet; -1 forces the next createPointImage
	 * call with 0..100 to draw.
	 */
	private int mPointPercent = -1;
	private VideoView mVideoView;

	/**
	 * コンストラクタ
	 * @param context ActivityContext
	 */
	public P07(BaseActivity context) {
		super(context, P07Preferences.getResultActivity(context));
		// Sets the activity field inherited from BaseManifest, which every method here reads.
		mContext = context;
	}

	/**
	 * アクティビティ作成時に呼び出されます.
	 * @param state onSaveInstanceState()の状態
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		int pos;
		mAutoStart = true;
		mStartMsec = 0;
		// Bundle.getInt returns 0 when "POS" is absent, so with no position the movie starts at
		// the beginning.
		if (mContext.getIntent().getExtras() != null) {
			mStartMsec = mContext.getIntent().getExtras().getInt("POS");
			pos = 0;
			// Clamps a negative start position to 0, e.g. POS = -500 becomes 0; onPrepared then
			// skips the seek.
			if (pos < mStartMsec) {
				pos = mStartMsec;
			}
			mStartMsec = pos;
		}

		mMoviePath = mBean.getCreateMoviePath();
		mContext.getWindow().setFormat(PixelFormat.TRANSPARENT);

		// The seek-bar thread starts once per onCreate and runs until the activity is finishing.
		if (DeviceChecker.isEchoDevice(mContext)) {
			runBarSeekThread();
		}
	}

	/**
	 * アクティビティが再開される呼び出される.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 初期化
		Configuration config = mContext.getResources().getConfiguration();
		// Loading the layout here, not in onCreate, means every resume sets the video path again
		// and so triggers a fresh onPrepared.
		setLayoutItems(config.orientation);
	}

	/**
	 * アクティビティが中断されるときに呼び出されます.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// After a pause the next onPrepared only seeks to the saved position and shows the play
		// icon, leaving playback stopped until the user taps.
		mAutoStart = false;

		if (mMp != null) {
			// 一時停止して再生位置を保存
			mMp.pause();
			// Kept in mStartMsec so onPrepared can seek back to it once the VideoView is prepared
			// again.
			mStartMsec = mMp.getCurrentPosition();
		}

		// メイン画面に戻る
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	/**
	 * ユーザ構成固有の設定が実行時に変更されたときに呼び出されます.
	 * @param newConfig 新しい構成
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Swaps to the layout for the new orientation and rewires all views and listeners, because
		// the old view objects are replaced.
		setLayoutItems(newConfig.orientation);
	}

	/**
	 * MediaPlayerのメインリソースがロードされたときに呼び出されます.
	 * @param mp MediaPlayer
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		BLog.d(TAG, "onPrepared");
		// mManifest is this object, so seek completions arrive at onSeekComplete.
		mp.setOnSeekCompleteListener(mManifest);
		// Replaces any earlier wrapper, so the touch handlers and the bar thread always use the
		// latest prepared player.
		mMp = new CustomMediaPlayer(mp, this);
		// Zero means the start, so no seek is needed.
		if (mStartMsec > 0) {
			BLog.d(TAG, "MediaPlayer.seekTo(" + mStartMsec + ")");
			mMp.seekTo(mStartMsec);
		}
		if (mAutoStart) {
			mMp.start();
			((ImageView)Resource.findView(mContext, "p07_stop"))
				.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
		} else {
			((ImageView)Resource.findView(mContext, "p07_stop"))
				.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
		}
	}
	
	/**
	 * MediaPlayerの再生完了時に呼び出されます.
	 * @param mp MediaPlayer
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		BLog.d(TAG, "onCompletion");
		// After an error the player is not repositioned; otherwise rewinding lets the next play
		// tap start from the beginning.
		if (!mError) {
			BLog.d(TAG, "MediaPlayer.seekTo(0)");
			mMp.seekTo(0);
		}
		ImageView stop = (ImageView)Resource.findView(mContext, "p07_stop");
		if (stop != null) {
			stop.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
		}
	}

	/**
	 * 画面上のItemを配置します.
	 * @param orientation 画面Orientation
	 */
	private void setLayoutItems(int orientation) {
		if (DeviceChecker.isEchoDevice(mContext)) {
			mContext.setContentView(Resource.getLayoutId(mContext, "p07_layout_echo"));
		} else if (2 == orientation) {
			mContext.setContentView(Resource.getLayoutId(mContext, "p07_layout_side"));
		} else {
			mContext.setContentView(Resource.getLayoutId(mContext, "p07_layout"));
		}

		mBarView = (ImageView) Resource.findView(mContext, "bar");
		// The new bar view is empty, so the cached percent is cleared to force a redraw.
		mPointPercent = -1;
		// VideoView1
		mVideoView = (VideoView)Resource.findView(mContext, "movie");
		mVideoView.requestFocus();
		// With no path no listeners are registered, so onPrepared never runs for this layout and
		// the controls stay inert while mMp is null.
		if (mMoviePath == null || mMoviePath.equals("")) {
			// Activityは終了されません。
			BLog.e(TAG, "Movie path nothing.");
		} else {
			mVideoView.setOnPreparedListener(mManifest);
			mVideoView.setOnCompletionListener(mManifest);
			mVideoView.setVideoPath(mMoviePath);
			mVideoView.setKeepScreenOn(true);
			mVideoView.setOnErrorListener(mManifest);
		}

		// Echo端末は投稿ボタン無し。
		if (!DeviceChecker.isEchoDevice(mContext)) {
			ImageView kokai = (ImageView)Resource.findView(mContext, "p07_kokai");
			kokai.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					ImageView iview = (ImageView) view;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p07_01b_kokaiclick"));
						break;
					case MotionEvent.ACTION_UP:
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p07_01a_kokai"));
					    // Online, a release requests the posting screen by broadcast; offline, it
					    // shows a network error dialog that does not finish the activity.
					    if (Network.isConnected(mContext.getApplicationContext())) {
							mContext.sendBroadcast(new Intent(
									"com.welrevia.bestshot.P08"));
					    } else {
					    	Intent intent = new Intent(
									"com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
					    	intent.putExtra("MSG", Resource.getString(
					    			mContext, "error_network"));
					    	intent.putExtra("finish", false);
					    	if (DeviceChecker.isEchoDevice(mContext)) {
					    		intent.putExtra("gravity", Gravity.TOP);
					    		intent.putExtra("padding", 100);
					    	}
							mContext.sendBroadcast(intent);
					    }
						break;
					default:
					}
					return true;
				}
			});
		}

		// "p07_stop"ボタン
		ImageView stop = (ImageView)Resource.findView(mContext, "p07_stop");
		stop.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false before the player is ready leaves the gesture unhandled, so
				// Android delivers no ACTION_UP and no toggle happens.
				if (mMp == null) {
					return false;
				}
				ImageView iview = (ImageView) view;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 押下
					VideoView movie = (VideoView) Resource.findView(
							mContext, "movie");
					movie.setVisibility(View.VISIBLE);

					// The pressed image depends on the current state; the actual toggle waits for
					// ACTION_UP.
					if (mMp.isPlaying()) {
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p03_05b_stop"));
					} else {
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p05_10a_playclick"));
					}
					break;
				case MotionEvent.ACTION_UP: // 離す:再生/一時停止の切り替え
					if (mMp.isPlaying()) {
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p05_10a_play"));
						mMp.pause();
					} else {
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p03_05a_stop"));
						mMp.start();
					}
					break;
				default:
				}
				return true;
			}
		});

		ImageView full = null;
		// フルスクリーンボタン
		if (!DeviceChecker.isEchoDevice(mContext)) {
			full = (ImageView)Resource.findView(mContext, "p07_fullscreen");
			full.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if (mMp == null) {
						return false;
					}
					ImageView iview = (ImageView) view;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p03_06b_fullscreen"));
						break;
					case MotionEvent.ACTION_UP:
						iview.setImageBitmap(Resource.getDrawable(
								mContext, "p03_06a_fullscreen"));
						// Fullscreen is started by broadcast; setStartP11Param supplies the path
						// and position for that screen's intent.
						mContext.sendBroadcast(new Intent(
								"com.welrevia.bestshot.P11"));
						break;
					default:
					}
					return true;
				}
			});
		}

		if (DeviceChecker.isEchoDevice(mContext)) {
			ImageView bar_base = (ImageView) Resource.findView(mContext, "bar_base");
			ImageView bar = (ImageView) Resource.findView(mContext, "bar");
			if (bar_base != null && bar != null) {
				// The bar background is drawn once per layout, and the pointer image is layered on
				// top in the separate "bar" view.
				bar_base.setImageBitmap(createBarImage());
				// mPointPercent is reset to -1 under the same lock, so this call always returns a bitmap.
				synchronized (this) {
					mPointPercent = -1;
					bar.setImageBitmap(createPointImage(0));
				}
				bar.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// 再生準備前はシークしない
							if (mMp == null) {
								break;
							}
							int msec;

							float x = event.getX();

							// BAR_WIDTH is 600 px, so 6 px equal one percent; x = 300 gives per =
							// 50.
							int per = Math.round(x / 6);
							// Divides before multiplying; with a 90000 ms duration and per = 50
							// this gives 900 * 50 = 45000 ms.
							msec = (mMp.getDuration() / 100) * per;

							BLog.d(TAG, "MediaPlayer.seekTo(" + msec + ")");
							mMp.seekTo(msec);
							break;
						default:
						}
						return true;
					}
				});
			}
			// On Echo devices the YouTube button sits on this screen and starts the upload screen
			// directly.
			ImageView youtube = (ImageView) Resource.findView(mContext, "p08_youtube");
			if (youtube != null) {
				youtube.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) {
						ImageView iview = (ImageView) view;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							iview.setImageBitmap(Resource.getDrawable(
									mContext, "p08_01b_youtubeclick"));
							break;
						case MotionEvent.ACTION_UP:
							iview.setImageBitmap(Resource.getDrawable(
									mContext, "p08_01a_youtube"));
							mContext.sendBroadcast(new Intent(
									"com.welrevia.bestshot.P09"));
							break;
						default:
						}
						return true;
					}
				});
			}
		}

	}

	/**
	 * P11のIntentに付加情報を設定します.
	 * @param intent P11のIntent
	 */
	public void setStartP11Param(Intent intent) {
		intent.putExtra("MOVIE_PATH", mMoviePath);
		// POS is only added once the player is prepared; before that the receiver gets the path
		// alone.
		if (mMp != null) {
			intent.putExtra("POS", mMp.getCurrentPosition());
		}
	}

	/**
	 * MediaPlayerの指定されたシークが完了したときに呼び出されます.
	 * @param mp MediaPlayer
	 */
	public void onSeekComplete(MediaPlayer mp) {
		BLog.d(TAG, "onSeekComplete");
	}

	/**
	 * エラーが発生したときに呼び出されます.
	 * @param mp MediaPlayer
	 * @param what 不明
	 * @param extra 不明
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		BLog.d(TAG, "onError");
		// ムービーエラー:
		mError = true;
		// The error dialog is only requested while the activity is still active; "finish" true
		// asks it to end this screen.
		if (!mContext.isFinishing()) {
			Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			intent.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
			intent.putExtra("finish", true);
			if (DeviceChecker.isEchoDevice(mContext)) {
				intent.putExtra("gravity", Gravity.TOP);
				intent.putExtra("padding", 100);
			}
			mContext.sendBroadcast(intent);
		}
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	/**
	 * ムービー再生部分のバーイメージを取得します.
	 * @return Bitmap
	 */
	private Bitmap createBarImage() {
		Matrix matrix = new Matrix();
		// The negative x scale mirrors the left cap horizontally to produce the right cap.
		matrix.setScale(-1, 1);
		Bitmap barPoint = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
		Bitmap barBase = Resource.getDrawable(mContext, "p11_02b_barbase_center");
		Bitmap barSideL = Resource.getDrawable(mContext, "p11_02a_barbase_side");
		Bitmap barSideR = CustomBitmapFactory.createBitmap(barSideL, 0, 0, barSideL.getWidth(),
				barSideL.getHeight(), matrix, true);
		Bitmap newBmp = CustomBitmapFactory.createBitmap(BAR_WIDTH, barPoint.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newBmp);

		int x;
		int y;
		x = 0;
		// Caps and centre are vertically centred on the pointer height, e.g. pointer 40 px and cap
		// 20 px give y = 10.
		y = (barPoint.getHeight() - barSideL.getHeight()) / 2;
		Rect srcL = new Rect(0, 0, barSideL.getWidth(), barSideL.getHeight());
		Rect dstL = new Rect(x, y, barSideL.getWidth(), barSideL.getHeight() + y);
		canvas.drawBitmap(barSideL, srcL, dstL, null);

		// The right cap is placed flush with the right edge of the 600 px canvas.
		x = newBmp.getWidth() - barSideR.getWidth();
		y = (barPoint.getHeight() - barSideR.getHeight()) / 2;
		Rect srcR = new Rect(0, 0, barSideR.getWidth(), barSideR.getHeight());
		Rect dstR = new Rect(x, y, barSideR.getWidth() + x, barSideR.getHeight() + y);
		canvas.drawBitmap(barSideR, srcR, dstR, null);

		x = barSideL.getWidth();
		y = (barPoint.getHeight() - barBase.getHeight()) / 2;
		Rect src = new Rect(0, 0, barBase.getWidth(), barBase.getHeight());
		// The centre piece is stretched between the two caps, from the left cap's width to the
		// same distance from the right edge.
		Rect dst = new Rect(x, y, newBmp.getWidth() - x, barBase.getHeight() + y);
		canvas.drawBitmap(barBase, src, dst, null);

		return newBmp;
	}

	/**
	 * ムービー再生部分のポインターイメージを取得します.
	 * @param percent percent
	 * @return Bitmap
	 */
	private synchronized Bitmap createPointImage(int percent) {
		// Returns null when percent is outside 0..100 or equals the last drawn value, so callers
		// must skip null instead of setting it.
		Bitmap result = null;
		if (0 <= percent && 100 >= percent) {
			if (mPointPercent != percent) {
				mPointPercent = percent;
				Bitmap barPoint;
				if (mPointBaseImg != null) {
					barPoint = mPointBaseImg;
				} else {
					barPoint = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
					mPointBaseImg = barPoint;
				}
				// A new bitmap is allocated for each change rather than redrawing into the
				// previous one.
				mPointImg = CustomBitmapFactory.createBitmap(BAR_WIDTH, barPoint.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mPointImg);
				// Travel is the bar width minus the pointer width, so at 100 the pointer ends
				// flush right; with a 40 px pointer, w1per = 5.6 and 50 percent puts it at x =
				// 280.
				float w1per = (mPointImg.getWidth() - barPoint.getWidth()) / 100.0f;
				int x = Math.round(mPointPercent * w1per);
				Rect src = new Rect(0, 0, barPoint.getWidth(), barPoint.getHeight());
				Rect dst = new Rect(x, 0, barPoint.getWidth() + x, barPoint.getHeight());
				canvas.drawBitmap(barPoint, src, dst, null);
				result = mPointImg;
			}
		}

		return result;
	}

	/**
	 * スレッド: 時間が経過します.
	 * @param msec 経過時間
	 */
	private void sleep(int msec) {
		try {
			// An interrupt only shortens the wait; the polling loop keeps running.
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			// 処理しない
		}
	}

	/**
	 * スレッド: Barの再生位置を更新します.
	 */
	private void runBarSeekThread() {
		new Thread(new Runnable() {

			public void run() {
				int currentBack = -1;
				while (!mContext.isFinishing()) {
					// Polls about ten times a second; on non-Echo devices it waits an extra 500 ms
					// and draws nothing.
					sleep(100);

					if (!DeviceChecker.isEchoDevice(mContext)) {
						sleep(500);
						continue;
					}
					if (mBarView != null && mMp != null) {

						// Milliseconds per percent; durations under 100 ms give 0, and those are
						// skipped to avoid dividing by zero.
						int per = mMp.getDuration() / 100;
						if (per != 0) {
							int current = mMp.getCurrentPosition();

							// Redraws only when the position moved; with per = 900, a position of
							// 45000 ms maps to 50 percent.
							if (currentBack != current) {
								currentBack = current;
								final Bitmap bmp = createPointImage(current / per);
								if (bmp != null) {
									// The bitmap is built on this thread, but the view is only
									// updated on the UI thread via mHandler.
									mHandler.post(new Runnable() {

										public void run() {
											mBarView.setImageBitmap(bmp);
										}
									});
								}
							}
						}
					}
				}
			}
		}).start();
	}
}
