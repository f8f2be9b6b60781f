package com.welrevia.android.bestshot.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
************************************************
* @brief 動画プレビュー用画面ビュークラス
*
************************************************
*/
public class P05VideoView extends SurfaceView
									implements SurfaceHolder.Callback,
														 MediaPlayer.OnCompletionListener,
														 MediaPlayer.OnPreparedListener,
														 MediaPlayer.OnErrorListener,
														 MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * 	@brief  Callbackアクション
	 * */
	public interface CallbackListener
	{
		static final int STATE_ERROR					= 0;	// error
		static final int STATE_PREPARED				= 1;	// prepared
		static final int STATE_COMPLETION			= 2;	// completion
		static final int STATE_SURFACE_CHANGED	= 3;	// surface changed
		static final int STATE_FIXED_SIZE			= 4;	// size set end

		/**
		 *  @brief Callbackイベント通知リスナー
		 * @param[in] stateType		状態
		 * */
		public void on(int stateType);
	};

	private static final String TAG = "P05";		// タグ
	private SurfaceHolder mHolder;					// サーフェースホルダ
	private CustomMediaPlayer mMp;				// メディアプレイヤー
	private int mSurfaceW = 0;							// surfaceサイズw
	private int mSurfaceH = 0;							// surfaceサイズh
	private boolean mPrepared = false;				// video準備完了フラグ
	private Activity mContext;							// コンテキスト
	private String mPath;									// 対象動画ファイルのフルパス
	private int mAreaW;										// 動画表示領域サイズ
	private int mAreaH;										// 動画表示領域サイズ
	private boolean mError;									// エラーフラグ
	private boolean mPlaying;								// 再生中フラグ
	private boolean mCompletion;							// 完了フラグ
	private CallbackListener mCallback;					// コールバック
	private int mOrientation;								//画面方向
	private int mCurrentPostion;							//再生位置

	/**
	 * @brief コンストラクタ
	 * @param[in] context		コンテキスト
	 * @param[in] path				ファイルのフルパス
	 * @param[in] areaW			エリアサイズ
	 * @param[in] areaH			エリアサイズ
	 * */
	public P05VideoView(Activity context, String path, int areaW, int areaH, int orientation, CallbackListener callBack)
	{
		super(context);
		BLog.d(TAG, "P05VideoView");
		mContext = context;
		mPath = path;
		mAreaW = areaW;
		mAreaH = areaH;
		mError = false;
		mPlaying = false;
		mCompletion = false;
		mCallback = callBack;
		mOrientation = orientation;
		mCurrentPostion = 0;
		
		getHolder().addCallback(this);
		// MediaPlayer pushes frames into this surface, and older Android versions need this buffer
		// type to show video.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setKeepScreenOn(true);
		requestFocus();
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder,
										 int format, int w, int h)
	{
		BLog.d(TAG, "surfaceChanged(" + w + ", " + h + ")");
		if(mCallback != null)
		{
			mCallback.on(CallbackListener.STATE_SURFACE_CHANGED);
		}
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		BLog.d(TAG, "surfaceCreated");

		// A new surface replaces any player left from an earlier one, so only one player draws to
		// the display.
		if (mMp != null)
		{
			// The holder argument is not used there, so passing null is fine.
			surfaceDestroyed(null);
		}
		mHolder = holder;
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnVideoSizeChangedListener(this);
		FileInputStream is = null;
		try
		{
			mp.setDisplay(mHolder);
			is = new FileInputStream(new File(mPath));
			mp.setDataSource(is.getFD());
			mp.prepare();
		}
		catch(IOException e)
		{
			BLog.e(TAG, e);
			// what and extra are 0, so onError logs through its default branch.
			onError(mp, 0, 0);
			mp.release();
			return;
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
					BLog.e(TAG, e);
				}
			}
		}
		// mMp is set only after prepare() succeeds, so every method guarded by mMp != null sees a
		// prepared player. After an IOException it stays null, and start, pause and setVolume do
		// nothing.
		mMp = new CustomMediaPlayer(mp, this);
	}

	/*
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		BLog.d(TAG, "surfaceDestroyed");
		mHolder = null;
		if(mMp != null)
		{
			mMp.reset();
			mMp.release();
			mMp = null;
		}
	}

	/**
	 * @brief 動画サイズの固定
	 * @param[in] w		幅
	 * @param[in] h		高さ
	 * */
	private void setFixedSize(int w, int h)
	{
		BLog.d(TAG, "    setFixedSize(" + w + ", " + h + ")");
		final int left_right = 7;
		// The area is mAreaW minus 7 px on each side by half of mAreaH. When mOrientation is 2 it
		// shrinks further by a third of mAreaW and a tenth of mAreaH. For example, 734x800 gives
		// 720x400.
		int area_w = mAreaW - (left_right * 2);
		int area_h = mAreaH / 2;

		if(2 == mOrientation)
		{
			area_w = area_w - (mAreaW / 3);
			area_h = area_h - (mAreaH / 10);
		}
		// Fits the video into the area. If w <= area_w, the width becomes area_w and the height
		// grows by the same factor, which can exceed area_h. For example, an area of 720x400 and
		// a video of 640x480 give 720x540. Wider videos scale down to area_w, so 1440x1080 also
		// gives 720x540.
		float scale_w = (float)w / (float)area_w;
		float scale;
		int layout_w, layout_h;

		if (w <= area_w)
		{	
			scale = 1 - scale_w;
			layout_w = (int)(area_w * (scale_w + scale));
			// A size not known yet (0x0) keeps the area's height.
			layout_h = (w > 0) ? (int)(h * (float)area_w / (float)w) : area_h;
		}
		else
		{	
			scale = (float)area_w / (float)w;
			layout_w = area_w;
			layout_h = (int)(h * scale);
		}
		
		mSurfaceW = layout_w;
		mSurfaceH = layout_h;
		// 親ObjectがLinearLayoutの場合はLayoutParamsにLinearLayout.LayoutParamsを
		// 指定する必要がある
		BLog.d(TAG, "    setLayoutParams(" + mSurfaceW + ", " + mSurfaceH + ")");
		setLayoutParams(new LinearLayout.LayoutParams(mSurfaceW, mSurfaceH));
		invalidate();
		if(mCallback != null)
		{
			mCallback.on(CallbackListener.STATE_FIXED_SIZE);
		}
	}

	/*
	 * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer, int, int)
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h)
	{
		// Sizing the view here also sends STATE_FIXED_SIZE once the layout is set.
		BLog.d(TAG, "onVideoSizeChanged(" + w + ", " + h + ")");
		// 動画プレヴューの表示領域に合わせる
		setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
	}

	/*
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		BLog.d(TAG, "onError");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:											// メディアサーバ死亡
			BLog.e(TAG, "Media player error. SERVER DIED(" + what + ", " + extra + ")");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:												// 詳細不明なメディアエラー
			BLog.e(TAG, "Media player error. ERROR UNKNOWN(" + what + ", " + extra + ")");
			break;
		default:
			BLog.e(TAG, "Media player error. ERROR(" + what + ", " + extra + ")");
			break;
		}
		// STATE_ERROR fires at most once per view, and mError is never cleared. With no callback,
		// mError stays false, so isError() reports false as well.
		if(mCallback != null							// コールバック設定、
			&& !mError)										// まだエラーを検出していない
		{
			// エラ−通知
			mError = true;
			mCallback.on(CallbackListener.STATE_ERROR);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/*
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		BLog.d(TAG, "onPrepared(" + mp.getVideoWidth() + ", " + mp.getVideoHeight() + ")");
		mPlaying = false;
		mPrepared = true;
		mCompletion = false;
		if(mCallback != null)
		{	// コールバック設定をしていて、
			mCallback.on(CallbackListener.STATE_PREPARED);
		}
	}

	/*
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		mPlaying = false;
		mCompletion = true;
		mCurrentPostion = mp.getCurrentPosition();
		// The player can report 0 at the end, so the duration is used instead to keep the stored
		// position at the end of the clip.
		if(mCurrentPostion == 0)
		{
			mCurrentPostion = mp.getDuration();
		}
		BLog.d(TAG, "onCompletion pos=" + mCurrentPostion);
		if(mCallback != null)
		{	// コールバック設定をしていて、
			mCallback.on(CallbackListener.STATE_COMPLETION);
		}
	}

	/**
	 * @brief エラーチェック
	 * @retval true  エラー
	 * @retval false 正常
	 * */
	public boolean isError()
	{
		return mError;
	}
	/**
	 *  @brief 画面の幅を取得
	 * @retval 幅
	 * */
	public int getViewWidth()
	{
		return mSurfaceW;
	}
	/**
	 *  @brief 画面の高さを取得
	 * @retval 高さ
	 * */
	public int getViewHeight()
	{
		return mSurfaceH;
	}

	/*
	 * @see android.media.MediaPlayer#seekTo(int)
	 */
	public void seekTo(int msec)
	{
		try
		{
			if(isPrepared())
			{
				mCompletion = false;
				if(mMp != null)
				{
					// Stored before seeking so that getCurrentPosition returns the target while
					// not playing.
					mCurrentPostion = msec;
					BLog.d(TAG, "MediaPlayer.seekTo(" + msec + ")");
					mMp.seekTo(msec);
				}
			}
			else
			{
				BLog.e(TAG, "MediaPlayer is null.");
			}
		}
		catch(IllegalStateException e)
		{
			// An IllegalStateException from the player is turned into the app's back-button
			// broadcast instead of being thrown.
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));		
		}
		BLog.d(TAG, "seekTo pos=" + mCurrentPostion);
	}

	/*
	 * @see android.media.MediaPlayer#getCurrentPosition()
	 */
	public int getCurrentPosition()
	{
		// The player is queried only while playing. Otherwise the position cached by pause, seekTo
		// or onCompletion is returned.
		if(mPlaying && mMp != null)
		{
			mCurrentPostion = mMp.getCurrentPosition();
		}
		BLog.d(TAG, "getCurrentPosition pos=" + mCurrentPostion);
		return mCurrentPostion;
	}

	/**
	 *  @brief 準備完了チェック
	 * @retval true  完了
	 * @retval false 未準備、又はエラー
	 * */
	public boolean isPrepared()
	{
		return mPrepared;
	}

	/**
	 *  @brief 音量設定
	 * */
	public void setVolume(int left, int right)
	{
		if(mMp != null)
		{
			mMp.setVolume(left, right);
		}
	}

	/**
	 *  @brief 再生
	 * */
	public void start()
	{
		if(mMp != null)
		{
			mPlaying = true;
			// After completion the clip is rewound to 0 before it plays again.
			if(mCompletion)
			{	// 再生終了状態の場合に始端に戻す
				mCompletion = false;
				if(mMp != null)
				{
					BLog.d(TAG, "MediaPlayer.seekTo(0)");
					mMp.seekTo(0);
				}
			}
			mMp.start();
		}
	}

	/**
	 * @brief 一時停止
	 * */
	public void pause()
	{
		mPlaying = false;
		if(mMp != null)
		{
			mMp.pause();
			mCurrentPostion = mMp.getCurrentPosition();
		}
	}

	/**
	 * @brief 再生中かチェック
	 * @retval true  再生中
	 * @retval false 一時停止/停止中
	 * */
	public boolean isPlaying()
	{
		return mPlaying;
	}
}
