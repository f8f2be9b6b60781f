/*
 * Drives a screen that pairs a thumbnail strip with a video preview and a rotary jog control for
 * choosing a best-shot time in a movie. Lifecycle calls build the layout on resume and tear it
 * down on pause, while onReceive handles broadcast actions for back, OK, memory pressure, movie
 * clicks, image clicks and item removal. Touch listeners installed by setP05LayoutItems drive
 * playback through the shared P05Util, and mTouchLock blocks them while the one-second close
 * sequence runs. Selected items and best-shot times are written to mBean and to
 * BestShotTimeOpenHelper. Deleting cached network thumbnails on stop and seeking frame by frame
 * both run on worker threads.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.P05Util;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.BestShotTimeOpenHelper;
import com.welrevia.android.bestshot.util.loader.SdCardLoader;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.P04ThumbnailView;
import com.welrevia.android.bestshot.view.P05VideoView;

import java.io.File;
import java.util.ArrayList;

public class P04Echo extends BaseManifest {
	private static final String TAG = "manifest.P04Echo";
	
	/**
	 * Layout size constants: WC is used as the thumbnail strip's height and FP as its width.
	 */
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
	private P04ThumbnailView mThumbnailView;
	private ImageView mVideoThumbnailView;
	private P05VideoView mVideoView;
	private P05Util mUtil;
	
	/**
	 * Sent as the start position by setStartP05Param; nothing in this class assigns it after this
	 * initializer.
	 */
	private int mClickMovieMsec = 0;
	
	/**
	 * Mirrored copies of the frame-step button images, used for the right button's released and
	 * pressed states.
	 */
	private Bitmap mRight1KomaUp;
	private Bitmap mRight1KomaDown;
	/**
	 * Centre and outer radius of the jog ring; both are set only when the video reports state 1
	 * (prepared).
	 */
	private Point mJogImgCenter;
	private double mJogImgDistance;
	
	/**
	 * Pixel size of the ruler bitmap, used by rotateJog as the rotation pivot and for horizontal
	 * centring.
	 */
	private int mJogBmpW;
	private int mJogBmpH;
	
	/**
	 * Angle applied to the jog image, changed in 5-degree steps and kept between -360 and 360.
	 */
	private int mRotate;
	private int mOrientation;
	
    /**
     * Re-entry flag for freeing thumbnail memory on the out-of-memory broadcast.
     */
    private Boolean mMemoryFree;
    /**
     * Set while a video view rebuild is pending, so repeated movie clicks start only one rebuild.
     */
    private boolean mUpdateP05VideoView = false;
    /**
     * Set once the best-shot items have been copied to the bean, so later copies are skipped until
     * setLayoutItems clears it.
     */
    private boolean mSave;
    
    /**
     * Enlarged image laid over big_scale_layout; while it is non-null, p05_layout stays hidden.
     */
    private ImageView mAnimationImg = null;
    /**
     * Set during the one-second close sequence after a centre tap; every touch handler and movie
     * clicks return early while it is set.
     */
    private boolean mTouchLock = false;
    
	/**
	 * コンストラクタ
	 */
	public P04Echo(BaseActivity context) {
		super(context, "com.welrevia.bestshot.P02");
		mContext = context;
	}
	
	/**
	 *　アクティビティが開始されたときに呼び出される
	 *　
	 *　@param Bundle savedInstanceState
	 *　
	 *　@return None
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        BLog.d(TAG, "new P04ThumbnailView");
        mMemoryFree = new Boolean(false);
        // A translucent window format lets the video surface show through the window.
        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mThumbnailView = new P04ThumbnailView(mContext, mBean);
        mUtil = new P05Util(mContext);
	}

	@Override
	public void onStart(){
		super.onStart();
		// Fixed to 2, so the prepared callback always resizes the side video layout and
		// P05VideoView always receives 2.
		mOrientation = 2;
	}
	/**
	 *　アクティビティが再開されたときに呼び出される
	 *　
	 *　@param None
	 *　
	 *　@return None
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The layout is rebuilt on each resume because onPause replaced the content view with the
		// main layout.
		System.gc();
		setLayoutItems(mOrientation);
	}
	
	/**
	 *　アクティビティが一時停止されたときに呼び出される
	 *　
	 *　@param None
	 *　
	 *　@return None
	 */
	@Override
	public void onPause() {
		super.onPause();
		LinearLayout thumbnail = (LinearLayout)Resource.findView(mContext, "p04_thumbnail");
		// The strip must be detached from its old parent, because Android throws when addView gets
		// a child that already has a parent and setLayoutItems re-adds it on the next resume.
		if(thumbnail != null){
			setBestShotItemToBean();
			thumbnail.removeView(mThumbnailView);
		}
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
		mThumbnailView.free();
		
		// The base-class fixed orientation is released and the util's playback resources are
		// dropped before the screen is left.
		controlOrientationFix(false);
		mUtil.deinitialize();
		System.gc();
	}
	
	/**
	 * アクティビティが停止したときに呼び出される
	 * 
	 * @param None
	 * 
	 * @return None
	 */
	@Override
	public void onStop() {
		super.onStop();
		deleteCashFiles();
	}
	
	/**
	 * 他のアクティビティに送信されるインテントを受信する
	 * 
	 * @param Context context コンテキスト
	 * @param Intent intent インテント
	 * 
	 * @return true 処理済み false 未処理
	 */
	@Override
	public boolean onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Back first closes an enlarged image and consumes the event; only with no image open are
		// the items saved and false returned, so the caller goes on with its own back handling.
		if (action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")) {
			if(mAnimationImg != null){
    			FrameLayout layout = (FrameLayout)Resource.findView(mContext, "big_scale_layout");
				layout.removeView(mAnimationImg);
				mAnimationImg = null;
				Resource.findView(mContext, "p05_layout").setVisibility(View.VISIBLE);
			}else{
				setBestShotItemToBean();
				return false;
			}
		} else if (action.equals("com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN")) {
			// Moving on needs either a network connection or the save setting; otherwise an error
			// dialog is shown near the top and the screen stays open.
			if (!Network.isConnected(mContext.getApplicationContext()) && !MovieCreatePreferences.isSave(mContext)) {
				Intent dialog = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
				dialog.putExtra("MSG", Resource.getString(mContext, "error_network"));
				dialog.putExtra("finish", false);
				dialog.putExtra("gravity", Gravity.TOP);
				dialog.putExtra("padding", 100);
				mContext.sendBroadcast(dialog);
			} else {
				// In save mode setLayoutItems never built the strip, so there is nothing to copy
				// or free.
				if(!MovieCreatePreferences.isSave(mContext)){
					setBestShotItemToBean();
					mThumbnailView.free();
					System.gc();
				}
				mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P06"));
			}
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_OUT_OF_MEMORY")){
        	// The flag keeps memoryFree from running twice over for overlapping broadcasts that
        	// enter this block.
        	synchronized(mMemoryFree){
            	if(mMemoryFree == false){
            		mMemoryFree = true;
            		mThumbnailView.memoryFree();
            		mMemoryFree = false;
            	}
        	}
		} else if (action.equals("com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK")) {
			// Movie clicks are ignored during the close sequence so the video view is not rebuilt
			// while it is being removed.
			if(mTouchLock){
				return false;
			}
			FrameLayout layout = (FrameLayout)Resource.findView(mContext, "big_scale_layout");
			if(mAnimationImg != null){
				layout.removeView(mAnimationImg);
				mAnimationImg = null;
				Resource.findView(mContext, "p05_layout").setVisibility(View.VISIBLE);
			}
			updateP05VideoView();
		} else if (action.equals("com.welrevia.android.bestshot.ACTION_IMG_FILE_CLICK")) {
			String path = intent.getExtras().getString("file_path");

			FrameLayout layout = (FrameLayout)Resource.findView(mContext, "big_scale_layout");
			if(mAnimationImg != null){
				layout.removeView(mAnimationImg);
			}

			// Sampling is worked out from the image bounds and the layout size, so the decoded
			// bitmap is not much larger than the area it fills.
			BitmapFactory.Options options = getBitmapOptions(path, layout.getWidth(), layout.getHeight());

			mAnimationImg = new ImageView(mContext);
			mAnimationImg.setImageBitmap(CustomBitmapFactory.decodeFile(path, options));

			// Any touch on the enlarged image dismisses it and shows the preview layout again;
			// returning false leaves the event unconsumed.
			mAnimationImg.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					layout.removeView(mAnimationImg);
					mAnimationImg = null;
					Resource.findView(mContext, "p05_layout").setVisibility(View.VISIBLE);
					return false;
				}
			});
			layout.addView(mAnimationImg);

			// Grows the image from 1% to full size around the layout centre over 500 ms.
			ScaleAnimation animation = new ScaleAnimation(1.0f/100.0f, 1.0f, 1.0f/100.0f, 1.0f, layout.getWidth()/2, layout.getHeight()/2);
			animation.setDuration(500);
			mAnimationImg.startAnimation(animation);

			Resource.findView(mContext, "p05_layout").setVisibility(View.GONE);

		}else if(action.equals("com.welrevia.android.bestshot.ACTION_REMOVE_ITEM")){
			// Without extras the intent is still reported as handled, but nothing is removed.
			if(intent.getExtras() != null){
				String name = intent.getExtras().getString("file_path");
				mThumbnailView.removeItem(name);
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 表示領域に合わせた画像デコード用オプションを作成する
	 */
	private BitmapFactory.Options getBitmapOptions(String finalPath, int dispWidth, int dispHeight){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads the image size into outWidth and outHeight and returns no
		// pixels.
		options.inJustDecodeBounds = true;
		CustomBitmapFactory.decodeFile(finalPath, options);
		
		// Dividing by 1 leaves the scales equal to the display size in pixels.
		float widthScale  = (float)dispWidth /(float)1;
        float heightScale = (float)dispHeight/(float)1;
        
        int widthSample  = 1;
        int heightSample = 1;
        
        // Only the shorter side is compared with the matching display side. Example: a 2000x3000
        // image in a 480x800 layout gives widthSample round(2000/480) = 4, heightSample stays 1,
        // so sample is 4. A square image keeps both at 1.
        if(options.outWidth < options.outHeight){
        	widthSample = Math.round((float)options.outWidth/widthScale);
        }
        
        if(options.outHeight < options.outWidth){
        	heightSample = Math.round((float)options.outHeight/heightScale);
        }
        
        // A rounded result of 0, from an image smaller than the display, behaves like 1 because
        // BitmapFactory treats sample sizes below 1 as 1.
        int sample = Math.max(widthSample, heightSample);
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
		return options;
	}
	/**
	 * P05を起動する際に、開始パラメータを設定するメソッド
	 * 
	 * @param Intent intent
	 * 
	 * @return なし
	 */
	public void setStartP05Param(Intent intent){
		// Passes the stored click position to the next screen under the key POS.
		intent.putExtra("POS", mClickMovieMsec);		
	}
	
	/**
	 * P11を起動する際に、開始パラメータを設定するメソッド
	 * 
	 * @param Intent intent
	 * 
	 * @return なし
	 */
	public void setStartP11Param(Intent intent){
    	// The current position is added only once the video is prepared; the movie path is always
    	// added.
    	if(mVideoView.isPrepared()){
    		intent.putExtra("POS", mUtil.getCurrentPosition());
    	}
		intent.putExtra("MOVIE_PATH", mBean.getP05FileName());
	}
	
	/**
	 * ベストショットをBeanへ保存する
	 * 
	 * @param Bundle outState
	 * 
	 * @return None
	 */
	@Override
	public void onSaveInstanceState (Bundle outState){
		setBestShotItemToBean();
	}
	
	/**
	 * ハードウェアキー押下を処理します
	 * 
	 * @param int keyCode
	 * @param KeyEvent event
	 * 
	 * @return true 処理済み false 未処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = false;
		// Back is consumed only when the thumbnail view is showing an enlarged image, which it
		// then closes; in every other case false lets the default handling run.
		if( (KeyEvent.KEYCODE_BACK == keyCode) && (mThumbnailView != null)){
			if(mThumbnailView.isShowBigScalImg()){
				mThumbnailView.clearShowBigScalImg();
				result = true;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Beanへのベストショットのセット処理
	 * 
	 * @param None
	 * 
	 * @return None
	 */
	private synchronized void setBestShotItemToBean(){
		if (mThumbnailView!=null && !mSave) {
			mSave = true;
			BLog.d(TAG, "setBestShotItemToBean");
			ArrayList<ThumbnailBitmap> list = mThumbnailView.getBestShotItemList();
			if (list != null) {
				mBean.clerBestShotItem();
				for (ThumbnailBitmap p : list) {
					p.recycleBigScalImg();
					p.recycleMasterImg();
					mBean.addBestShotItem(p);
				}
			}
		}
	}
	
	/**
	 * レイアウトアイテムの設定処理
	 * 
	 * @param int 縦と横に対する識別
	 * 
	 * @return None
	 */
	private void setLayoutItems(int orientation){
		BLog.d(TAG, "setLayoutItems");
		// Clearing mSave allows one more copy of the items into the bean for this build.
		mSave = false;
        mContext.setContentView(Resource.getLayoutId(mContext, "p04_layout_echo"));
        
        // In save mode the layout is not filled in: an OK broadcast is sent at once, which
        // onReceive routes to the next screen.
        if(MovieCreatePreferences.isSave(mContext)){
        	mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN"));
        }else{
	        mThumbnailView.setLayoutParams(new LinearLayout.LayoutParams(FP, 100));
			LinearLayout thumbnail = (LinearLayout)Resource.findView(mContext, "p04_thumbnail");
			thumbnail.addView(mThumbnailView, -1, WC);
			setP05LayoutItems(orientation);
        }
	}
	
	/**
	 * 動画再生処理
	 * 
	 * @param None 
	 * 
	 * @return None
	 */
	private synchronized void updateP05VideoView(){
		// The flag skips this method while a rebuild is pending; it is cleared only when the
		// posted build finishes.
		if(mUpdateP05VideoView == false){
			mUpdateP05VideoView = true;
			Intent dialog = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW");
			dialog.putExtra("gravity", Gravity.BOTTOM);
			mContext.sendBroadcast(dialog);
			
			// The util drops its hold on the old video view before a new one is made.
			mUtil.deinitialize();
				
			Runnable command = new Runnable(){
				@Override
				public void run() {
					// The worker thread only posts the build back through mHandler, so the view is
					// created by the handler's looper after the layout has a size for p05_layout.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Resource.findView(mContext, "p05_view_area").setVisibility(View.VISIBLE);
							Resource.findView(mContext, "p05_stop").setVisibility(View.VISIBLE);
							
							int width  = Resource.findView(mContext, "p05_layout").getWidth();
							int height = Resource.findView(mContext, "p05_layout").getHeight();
							
							// The new view is sized to the current p05_layout and reports state
							// changes to mListener.
							mVideoView = new P05VideoView(mContext, mBean.getP05FileName(),
										 width, height,
										 mOrientation, mListener);
							
							LinearLayout rb = (LinearLayout)Resource.findView(mContext, "preview_back");
							// Any earlier video view is removed so preview_back holds only the new
							// one.
							rb.removeAllViews();
							rb.addView(mVideoView);
							mUpdateP05VideoView = false;
						}
					});
				}
			};
	        Thread thread = new Thread(command);
			thread.start();
		}
	}
	
	/**
	 * P05のレイアウトアイテムの設定処理
	 * 
	 * @param int 縦と横に対する識別
	 * 
	 * @return None
	 */
	private void setP05LayoutItems(int orientation){
		BLog.d(TAG, "setP05LayoutItems");
		// Each build starts the jog at 0 degrees.
		mRotate = 0;
		
		mVideoThumbnailView = new ImageView(mContext);
		// The video area and play button stay hidden until a movie is clicked and the video view
		// is rebuilt.
		Resource.findView(mContext, "p05_view_area").setVisibility(View.GONE);
		Resource.findView(mContext, "p05_stop").setVisibility(View.GONE);
		
		Matrix matrix = new Matrix();
		// A horizontal flip turns the left-facing artwork into the right-facing images.
		matrix.setScale(-1, 1);

		Bitmap left = Resource.getDrawable(mContext, "p05_06_flick");
		Bitmap right = CustomBitmapFactory.createBitmap(left, 0, 0, left.getWidth(), left.getHeight(), matrix, true);

		ImageView l = (ImageView)Resource.findView(mContext,"p05_jog_left");
		ImageView r = (ImageView)Resource.findView(mContext,"p05_jog_right");

		l.setImageBitmap(left);
		r.setImageBitmap(right);
		
		Bitmap komaUp = Resource.getDrawable(mContext, "p05_04a_1koma");
		Bitmap komaDown = Resource.getDrawable(mContext, "p05_04b_1komaclick");
		
		mRight1KomaUp = CustomBitmapFactory.createBitmap(komaUp, 0, 0, komaUp.getWidth(), komaUp.getHeight(), matrix, true);
		mRight1KomaDown = CustomBitmapFactory.createBitmap(komaDown, 0, 0, komaDown.getWidth(), komaDown.getHeight(), matrix, true);
		
		// Only the mirrored copies are kept, so the loaded originals are recycled; the left button
		// later loads its images again by name.
		komaUp.recycle();
		komaDown.recycle();
		
		ImageView r1 = (ImageView)Resource.findView(mContext, "p05_right");
		r1.setImageBitmap(mRight1KomaUp);
		
		Bitmap jogBitmap = Resource.getDrawable(mContext, "p05_11_rulercircle");
		mJogBmpW = jogBitmap.getWidth();
		mJogBmpH = jogBitmap.getHeight();
		
		ImageView jog = (ImageView)Resource.findView(mContext, "p05_jog");
		jog.setOnTouchListener(new View.OnTouchListener() {
			int mMoveX;
			int mCurrentPostion;
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(mTouchLock){
					return false;
				}
				
				boolean result = false;
				
				int x = (int)event.getX();
				int y = (int)event.getY();
				

				// Short-circuiting means the ring test runs only once a video view exists and
				// reports prepared. Touches outside the ring, or below y 200, are ignored.
				if(mVideoView == null || !mVideoView.isPrepared() || !isJogImgDistance(new Point(x, y))){
					return result;
				}
				
				if(200 < event.getY()){
					return result;
				}
				result = true;
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					ImageView stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
					stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
					
					mUtil.stopMovie();
					// Stores the starting x for drag steps; -1 means no jog step has worked yet.
					mMoveX = (int)event.getX();
					mCurrentPostion = -1;
					break;
					
				case MotionEvent.ACTION_MOVE:
					int move = mUtil.getCurrentPosition();
					int rotate = mRotate;
					int duration = mUtil.getDuration();
					
					// Each drag of more than 20 px steps 500 ms and 5 degrees, forward if not at
					// the end and back if not at 0. Example: mRotate 358 moving right gives 363,
					// which wraps to 3.
					if ((20 < (x - mMoveX)) && (duration != move) ){
						move += 500;
						rotate += 5;
						if(360 < rotate){
							rotate -= 360;
						}
					} else if ((20 < (mMoveX - x)) && (move != 0)) {
						move -= 500;
						rotate -= 5;
						if(-360 > rotate){
							rotate += 360;
						}
					} else {
						// Smaller moves return without updating mMoveX, so the drag adds up until
						// it passes 20 px.
						return false;
					}
					// Position, angle and image change only when the jog seek succeeds.
					if(mUtil.seekJog(move)){
						mCurrentPostion = move;
						mRotate = rotate;
						rotateJog(mRotate);
					}
					mMoveX = x;
					break;
					
				case MotionEvent.ACTION_UP:
					mUtil.saveThumbnails();
					// On release the last successful jog position is sought again, if there was
					// one.
					if(0 <= mCurrentPostion){
						mUtil.seekTo(mCurrentPostion);
					}
					break;
				default:
					break;
				}
				
				return result;
			}
		});
		
		Resource.findView(mContext, "p05_center").setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				
				if(mTouchLock){
					return result;
				}
				
				if(mVideoView == null || !mVideoView.isPrepared()){
					return result;
				}
				result = true;
				
				switch(event.getAction()){
				// Pressing the centre pauses playback and shows the click overlays.
				case MotionEvent.ACTION_DOWN:
					BLog.d(TAG, "ACTION_DOWN: p05_center");
					mUtil.stopMovie();
					Resource.findView(mContext, "p05_video_click1").setVisibility(View.VISIBLE);
					Resource.findView(mContext, "p05_video_click2").setVisibility(View.VISIBLE);
					Resource.findView(mContext, "p05_video_click3").setVisibility(View.VISIBLE);
					Resource.findView(mContext, "p05_center_click").setVisibility(View.VISIBLE);
					ImageView stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
					stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
					break;
					
				case MotionEvent.ACTION_UP:
					// Releasing locks touches, then a worker waits one second before the handler
					// hides the overlays, removes the video and thumbnail views, hides the area
					// and unlocks.
					mTouchLock  = true;
					
					Runnable command = new Runnable(){
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Resource.findView(mContext, "p05_video_click1").setVisibility(View.GONE);
									Resource.findView(mContext, "p05_video_click2").setVisibility(View.GONE);
									Resource.findView(mContext, "p05_video_click3").setVisibility(View.GONE);
									Resource.findView(mContext, "p05_center_click").setVisibility(View.GONE);
									FrameLayout videoViewLayout = (FrameLayout)Resource.findView(mContext, "p05_view_area");
									videoViewLayout.removeView(mVideoView);
									videoViewLayout.removeView(mThumbnailView);
									mVideoView = null;
									Resource.findView(mContext, "p05_view_area").setVisibility(View.GONE);
									Resource.findView(mContext, "p05_stop").setVisibility(View.GONE);
									mTouchLock  = false;
								}
							});
						}
					};
					Thread thread = new Thread(command);
					thread.start();
					// Runs at once on this thread, while mVideoView is still set, so the time
					// saved is the current playback position.
					updateBestShotTime();
				default:
					break;
				}
				return result;
			}
		});
		
		Resource.findView(mContext, "p05_stop").setVisibility(View.GONE);
		
		Resource.findView(mContext, "p05_stop").setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				
				if(mTouchLock){
					return result;
				}
				
				if(mVideoView == null || !mVideoView.isPrepared()){
					return result;
				}
				result = true;
				
				// Any touch on the play button hides the thumbnail overlay.
				mVideoThumbnailView.setVisibility(View.INVISIBLE);
				
				boolean isPlaying = mVideoView.isPlaying();
				ImageView iview = (ImageView)view;
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// Pressing toggles playback using the state read before the press; stopping
					// also saves thumbnails.
					if(isPlaying){
						mUtil.stopMovie();
						mUtil.saveThumbnails();
						iview.setImageBitmap(Resource.getDrawable(mContext, "p03_05b_stop"));
					}else{
						mUtil.startMovie();
						iview.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_playclick"));
					}
					break;
				case MotionEvent.ACTION_UP:
					// On release isPlaying is read again, so a press that started playback shows
					// the stop image.
					if(isPlaying){
						iview.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
					}else{
						iview.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
					}
					break;
				default:
					break;
				}
				return result;
			}
		});
		
		Resource.findView(mContext, "p05_left").setOnTouchListener(new View.OnTouchListener() {
			// Volatile so the stepping thread sees the release flag set on the UI thread.
			private volatile boolean mStop;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				
				if(mTouchLock){
					return result;
				}
				if(mVideoView == null){
					return result;
				}
				result = true;
				
				ImageView iview = (ImageView)view;
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mUtil.stopMovie();
					mStop = false;
					
					Runnable command = new Runnable(){
						@Override
						public void run() {
							// Keeps stepping back one frame size per loop until release, then
							// saves thumbnails once.
							while(!mStop){
								int msec = mUtil.getCurrentPosition();
								msec -= mUtil.getSeekOneFrameSize();
								mUtil.seekTo(msec);
							}
							mUtil.saveThumbnails();
						}
					} ;
					Thread thread = new Thread(command);
					thread.start();
					ImageView stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
					stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
					iview.setImageBitmap(Resource.getDrawable(mContext, "p05_04b_1komaclick"));
					break;
				case MotionEvent.ACTION_UP:
					mStop = true;
					iview.setImageBitmap(Resource.getDrawable(mContext, "p05_04a_1koma"));
					break;
				default:
					break;
				}
				return result;
			}
		});
		
		Resource.findView(mContext, "p05_right").setOnTouchListener(new View.OnTouchListener() {
			// Volatile so the stepping thread sees the release flag set on the UI thread.
			private volatile boolean mStop;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				
				if(mTouchLock){
					return result;
				}
				if(mVideoView == null){
					return result;
				}
				result = true;
				
				ImageView iview = (ImageView)view;
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					mUtil.stopMovie();
					mStop = false;
					
					Runnable command = new Runnable(){
						@Override
						public void run() {
							// Keeps stepping forward one frame size per loop until release, then
							// saves thumbnails once.
							while(!mStop){
								int msec = mUtil.getCurrentPosition();
								msec += mUtil.getSeekOneFrameSize();
								mUtil.seekTo(msec);
							}
							mUtil.saveThumbnails();
						}
					};
					Thread thread = new Thread(command);
					thread.start();
					ImageView stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
					stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
					iview.setImageBitmap(mRight1KomaDown);
					break;
				case MotionEvent.ACTION_UP:
					mStop = true;
					iview.setImageBitmap(mRight1KomaUp);
					break;
				default:
					break;
				}
				return result;
			}
		});
	}
	/**
	 * ジョグのイメージを回転させる
	 * 
	 * @param float 回転角
	 * 
	 * @return None
	 */
	private void rotateJog(float rotate){
		int width = Resource.findView(mContext, "p05_layout").getWidth();
		Matrix matrix = new Matrix();
		// Rotates around the bitmap centre, then shifts by half the difference between bitmap and
		// layout widths to centre it horizontally. Example: bitmap width 400 and layout width 480
		// give a shift of +40.
		matrix.postRotate(rotate, (mJogBmpW/2), (mJogBmpH/2));
		matrix.postTranslate(-((mJogBmpW-width)/2), 0);
		ImageView jog = (ImageView)Resource.findView(mContext, "p05_jog");
		jog.setImageMatrix(matrix);
	} 
	/**
	 * チェック処理後のBestShotタイムの更新
	 * 
	 * @param None
	 * 
	 * @return None
	 */
	private void updateBestShotTime(){
		// Stores the current position as the best-shot time for the movie path, updating the
		// existing row or inserting a new one. With item number -1 the thumbnail matching the path
		// is updated; otherwise the best-shot item with that number is. Only the first match
		// changes.
		if(!mContext.isFinishing()){
			synchronized(mVideoView){
				String filePath = mBean.getP05FileName();
				long itemNum = mBean.getP05ItemNum();
				int time = mUtil.getCurrentPosition();
				
				BestShotTimeOpenHelper openBestShotTime = new BestShotTimeOpenHelper(mContext);
				BestShotTimeOpenHelper.DataSet data = openBestShotTime.select(filePath);
				if(data != null){
					openBestShotTime.update(data.getId(), time);
				}else{
					openBestShotTime.insert(filePath, time);
				}
				openBestShotTime.close();
					
				if(itemNum == -1){
					ArrayList<ThumbnailBitmap> list = mThumbnailView.getThumbnailList();
					for(ThumbnailBitmap p : list){
			        	BLog.d(TAG, "ThumbnailList Check:File="+p.getFilePath()+" <-- "+filePath);
			        	if(p.getFilePath().equals(filePath)){
							p.setBestShotTime(time, true);
							break;
			        	}
					}
				}else{
					ArrayList<ThumbnailBitmap> list = mThumbnailView.getBestShotItemList();
					for(ThumbnailBitmap p : list){
						BLog.d(TAG, "BestShotList Check:Number="+p.getNumber()+" <-- "+itemNum);
						if(p.getNumber() == itemNum){
							p.setBestShotTime(time, true);
							break;
						}
					}
				}
			}
		}
	}
	/**
	 * 距離の計算
	 * 
	 * @param Point A
	 * @param Point B
	 * 
	 * @return 距離
	 */
	private double getDistance(Point a, Point b){
		// Euclidean distance in integer pixels; for example (0,0) and (3,4) give 5.0.
		int w = (a.x - b.x);
		int h = (a.y - b.y);
		return  Math.sqrt(w*w + h*h);
	}
	/**
	 * 指定した座標がp05_jogの上に合否判定
	 * 
	 * @param Point 入力座標 
	 * 
	 * @return true jogの上 false jogの上ではない
	 */
	private boolean isJogImgDistance(Point p){
		double dis = getDistance(p, mJogImgCenter);
		// True only inside a band 80 px wide ending at the ring's outer radius; with a radius of
		// 200, distances 120 to 200 pass.
		return((mJogImgDistance-80) <= dis && dis <= (mJogImgDistance));
	}
	/**
	 * キャッシュファイルを削除します
	 * 
	 * @param None
	 * 
	 * @return None
	 */
	private void deleteCashFiles(){
		// The cached thumbnail directory is deleted on a worker thread, and any exception is
		// swallowed so stopping cannot fail.
		Runnable command = new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(Resource.getString(mContext, "net_thumbnails_path"));
					SdCardLoader.deleteFile(file);
				} catch (Exception e) {
				}
			}
		};
		Thread thread = new Thread(command);
		thread.start();
	}
	
	/**
	 *　P05VideoViewの状態変化を受け取るリスナー
	 */
	private P05VideoView.CallbackListener mListener = 
		new P05VideoView.CallbackListener(){
		@Override
		public void on(int state){
			// Callbacks that come in after the activity began finishing are ignored, since the
			// views may be gone.
			if(mContext.isFinishing())
				return;
			switch(state){
			// State 0 hides the video area and play button and shows a playback error dialog near
			// the bottom.
			case 0:
				BLog.d(TAG, "STATE_ERROR");
				Resource.findView(mContext, "p05_view_area").setVisibility(View.GONE);
				Resource.findView(mContext, "p05_stop").setVisibility(View.GONE);
				Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
				intent.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
				intent.putExtra("finish", false);
				intent.putExtra("gravity", Gravity.BOTTOM);
				intent.putExtra("padding", 100);
				mContext.sendBroadcast(intent);
				break;
			// State 2 switches the play button back to its play image.
			case 2:
				BLog.d(TAG, "STATE_COMPLETION");
				ImageView stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
				stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
				break;
			case 4:
				BLog.d(TAG, "STATE_FIXED_SIZE");
				break;
			// State 1 measures the ruler bitmap bounds without decoding pixels, sets the jog ring,
			// then sizes the thumbnail overlay, click frame, side layout and click overlays to the
			// video view.
			case 1: {
				BLog.d(TAG, "STATE_PREPARED");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Resource.getDrawable(mContext, "p05_11_rulercircle", options);
				int w = options.outWidth;
				int h = options.outHeight;
				int width = Resource.findView(mContext, "p05_layout").getWidth();

				mJogImgCenter = new Point(width/2, h/2);
				// The radius works out to half the ruler width: width/2 minus (width-w)/2.
				// Example: layout 480 and ruler 400 give centre x 240 and radius 200.
				mJogImgDistance = getDistance(mJogImgCenter, new Point((width-w)/2, h/2));
				
        		width  = mVideoView.getViewWidth();
        		h = mVideoView.getViewHeight();
        		
				stopImg = (ImageView)Resource.findView(mContext, "p05_stop");
				stopImg.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
				FrameLayout videoViewLayout = (FrameLayout)Resource.findView(mContext, "p05_view_area");
				// Removing first lets repeated prepared callbacks re-add the overlay at index 1
				// without a parent conflict.
				videoViewLayout.removeView(mVideoThumbnailView);
				videoViewLayout.addView(mVideoThumbnailView, 1,
						new FrameLayout.LayoutParams(width, h));
				
				FrameLayout clickFrameLayout = (FrameLayout)Resource.findView(mContext, "video_click_frame");
				clickFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(width,h));
				
				if(2 == mOrientation){
					LinearLayout sideLayout = (LinearLayout)Resource.findView(mContext, "p05_side_video_layout");
					sideLayout.setLayoutParams(new LinearLayout.LayoutParams(width,h));
				}
				
				// The click overlays are kept 15 px narrower and 35 px shorter than the video.
				Resource.findView(mContext, "p05_video_click1").setLayoutParams(
						new FrameLayout.LayoutParams((width-15),(h-35)));
				Resource.findView(mContext, "p05_video_click2").setLayoutParams(
						new FrameLayout.LayoutParams((width-15),(h-35)));
				Resource.findView(mContext, "p05_video_click3").setLayoutParams(
						new FrameLayout.LayoutParams((width-15),(h-35)));
				
				// The util starts at the bean's stored best-shot time for this movie.
				mUtil.initialize(mVideoView, mVideoThumbnailView, mBean.getP05FileName(), mBean.getP05BestShotTime());
				break;
			}
			// State 3 adds and removes a 1x100 throwaway child, which makes preview_back ask for
			// layout again without changing its children.
			case 3:
				BLog.d(TAG, "STATE_SURFACE_CHANGED");
				View dumy = new View(mContext);
				LinearLayout rb = (LinearLayout)Resource.findView(mContext, "preview_back");
				rb.setGravity(Gravity.TOP);
				rb.addView(dumy, 0, new LinearLayout.LayoutParams(1, 100));
				rb.removeView(dumy);
				break;
			default:
				break;
			}
		}
	};
}
