/*
 * Drives the video preview screen: builds a portrait or landscape layout, places a new
 * P05VideoView in it, and wires touch handlers that play, pause, step and scrub the video through
 * P05Util. Playback state arrives as integer codes through mListener, and once the video view
 * reports a non-zero size the surrounding frames are resized to match and P05Util is initialized.
 * onCreate must run before onStart, because every handler and onStop use the P05Util it creates.
 * Pressing and releasing inside the centre control stores the current position as the clip's
 * best-shot time, both in the database and in the matching in-memory thumbnail item.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.P05Util;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.BestShotTimeOpenHelper;
import com.welrevia.android.bestshot.view.P05VideoView;

/**
 * 動画プレビュー画面のクラス <br>
 * 再生・シーク処理は {@link P05Util} クラスで行う<br>
 * 再生状態は {@link P05VideoView} クラスからリスナで受け取る<br>
 */
public class P05 extends BaseManifest {
    private static final String TAG = "manifest.P05";
    /**
     * Vertical offset, in pixels, applied to the centre images in landscape only.
     */
    private static final int CENTER_PADDING_Y = 60;
    
    /**
     * Set only in onStart; it decides the landscape-only sizing in start() and is passed on in
     * onResume, while onConfigurationChanged hands its new orientation straight to setLayoutItems.
     */
    private int mOrientation;
    /**
     * Default display size, read again on every layout build; it sizes the video view and
     * positions the jog ring.
     */
    private int mDispWidth;
    private int mDispHeight;
    
    //動画再生状態の通知を受け取るリスナ
    private P05VideoView.CallbackListener mListener = new P05VideoView.CallbackListener() {
        // mStart makes start() act once per video view, and mStartedView records which view that
        // flag belongs to, because setLayoutItems creates a new P05VideoView on each build.
        private boolean mStart = false;
        private P05VideoView mStartedView;
        @Override
        public void on(int state) {
            // Callbacks that arrive after the activity has begun finishing are ignored, so no
            // views are touched on a closing screen.
            if (!mContext.isFinishing()) {
                switch (state) {
                case 0:
                    BLog.d(TAG, "STATE_ERROR");
                    // State 0 asks for the error dialog by broadcast, with finish set to true.
                    Intent error = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                    error.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
                    error.putExtra("finish", true);
                    mContext.sendBroadcast(error);
                    break;
                case 1:
                    BLog.d(TAG, "STATE_PREPARED");
                    // Both the prepared state (1) and the fixed-size state (4) call start();
                    // whichever arrives once the view has a non-zero width and height does the
                    // work, and the other call is ignored.
                    start(mVideoView);
                    break;
                case 2:
                    BLog.d(TAG, "STATE_COMPLETION");
                    // On completion only the stop/play button image is reset to the play image.
                    ImageView btn = (ImageView) Resource.findView(mContext, "p05_stop");
                    btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                    break;
                case 3:
                    BLog.d(TAG, "STATE_SURFACE_CHANGED");
                    // On a surface change the container's gravity is set to top, and a 1x100 view
                    // is added at the front and removed at once, which makes the container request
                    // layout again.
                    View dumy = new View(mContext);
                    LinearLayout layout = (LinearLayout) Resource.findView(mContext, "preview_back");
                    layout.setGravity(Gravity.TOP);
                    layout.addView(dumy, 0, new LinearLayout.LayoutParams(1, 100));
                    layout.removeView(dumy);
                    break;
                case 4:
                    BLog.d(TAG, "STATE_FIXED_SIZE");
                    start(mVideoView);
                    break;
                }
            }
        }
        /**
         * 動画の開始処理を行う <br>
         * 処理は1度だけ
         * @param videoView
         */
        private synchronized void start(P05VideoView videoView) {
            // Width and height come from the video view; they stay 0 until its size is known.
            int w = videoView.getViewWidth();
            int h = videoView.getViewHeight();
            // A different view than the last one (after a rotation, for example) clears the
            // once-only flag so the new view can start.
            if (mStartedView != videoView) {
                mStartedView = videoView;
                mStart = false;
            }
            // If prepared arrives while the size is still 0x0, nothing happens here and the later
            // fixed-size callback retries.
            if (!mStart && w != 0 && h != 0) {
                mStart = true;
                ImageView btn = (ImageView) Resource.findView(mContext, "p05_stop");
                btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                BLog.d(TAG, "VideoThumbnailView W=" + w + " H=" + h);
                FrameLayout videoLayout = (FrameLayout) Resource.findView(mContext , "p05_view_area");
                videoLayout.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                // The thumbnail view is removed first so the addView below does not add a view
                // that still has a parent, which Android rejects; it goes in at index 1, above the
                // first child.
                videoLayout.removeView(mVideoThumbnailView);
                videoLayout.addView(mVideoThumbnailView, 1, new FrameLayout.LayoutParams(w, h));
                FrameLayout clickFrame = (FrameLayout) Resource.findView(mContext, "video_click_frame");
                clickFrame.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
                    LinearLayout side = (LinearLayout) Resource.findView(mContext, "p05_side_video_layout");
                    side.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                }            
                // The three click overlays are 15 px narrower and 35 px shorter than the video; a
                // 640x360 video gives 625x325 overlays.
                Resource.findView(mContext, "p05_video_click1").setLayoutParams(
                        new FrameLayout.LayoutParams(w - 15, h - 35));
                Resource.findView(mContext, "p05_video_click2").setLayoutParams(
                        new FrameLayout.LayoutParams(w - 15, h - 35));
                Resource.findView(mContext, "p05_video_click3").setLayoutParams(
                        new FrameLayout.LayoutParams(w - 15, h - 35));
                // In portrait the overlays are also padded 7 px from the left and 17 px from the
                // top.
                if (Configuration.ORIENTATION_LANDSCAPE != mOrientation) {
                    Resource.findView(mContext, "p05_video_click1").setPadding(7, 17, 0, 0);
                    Resource.findView(mContext, "p05_video_click2").setPadding(7, 17, 0, 0);
                    Resource.findView(mContext, "p05_video_click3").setPadding(7, 17, 0, 0);
                }
                // P05Util receives the video view, the thumbnail view, the file name and the
                // stored best-shot time; this runs once per video view.
                mUtil.initialize(mVideoView, mVideoThumbnailView, mBean.getP05FileName(), mBean.getP05BestShotTime());
             }
        }
    };
    
    /**
     * Outer radius of the jog ring in the jog view's coordinates; touches count only in an 80 px
     * band inside this radius.
     */
    private double mJogImgDistance;
    private Point mJogImgCenter;
    /**
     * Jog rotation in degrees, changed 5 at a time and kept between -360 and 360; every layout
     * build resets it to 0.
     */
    private int mRotate;
    /**
     * Ring bitmap size, used as the rotation pivot in rotateJog.
     */
    private int mJogBmpW;
    private int mJogBmpH;
    private P05Util mUtil;
    private P05VideoView mVideoView;
    private ImageView mVideoThumbnailView;
    /**
     * Mirrored copies of the frame-step images, kept so the right button can swap between its
     * pressed and released looks.
     */
    private Bitmap mRight1KomaUp;
    private Bitmap mRight1KomaDown;
    
    public P05(BaseActivity context) {
        super(context, "com.welrevia.bestshot.P04");
        mContext = context; 
    }

    /**
     * アクティビティ生成メソッド <br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window format is set to translucent before any layout is created.
        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The single P05Util used by every handler and by onStop.
        mUtil = new P05Util(mContext);
    }
    
    /**
     * アクティビティ開始メソッド <br>
     * オリエンテーションチェック・リソース生成を行う
     * @see setLayoutItems()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The orientation is read once at start; the layout is then built for it.
        mOrientation = mContext.getResources().getConfiguration().orientation;
        setLayoutItems(mOrientation);
    }
    
    /**
     * アクティビティ表示メソッド <br>
     */
    @Override
    public void onResume() {
        super.onResume();
        // The orientation stored in onStart is passed here; onPause calls the one-argument form
        // with false.
        controlOrientationFix(true, mOrientation);
    }

    /**
     * アクティビティ一時停止メソッド <br/>
     */
    @Override
    public void onPause() {
        super.onPause();
        controlOrientationFix(false);
    }

    /**
     * アクティビティ終了メソッド <br>
     * 動画再生にかかるリソースの解放を行う
     */
    @Override
    public void onStop() {
        super.onStop();
        // The main layout replaces this screen's views before the playback resources held by
        // P05Util are released.
        mContext.setContentView(Resource.getLayoutId(mContext, "main"));
        mUtil.deinitialize();
        BLog.d(TAG, "onPause Finish.");
    }

    /**
     * アクティビティ回転時メソッド <br>
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation rebuilds the whole screen, including a new video view, so the listener's
        // once-only start runs again.
        setLayoutItems(newConfig.orientation);
    }

    /**
     * 動画再生・操作クラスに処理を移すため<br>
     * インテント引数にパラメータを設定<br>
     * アクティビティ再生の開始・回復に必要なデータを設定
     * @param intent {@link Intent} クラス
     */
    public void setStartP11Param(Intent intent) {
        // The position is added only once the video is prepared; otherwise the intent carries just
        // MOVIE_PATH.
        if (mVideoView.isPrepared()) {
            intent.putExtra("POS", mUtil.getCurrentPosition());
        }
        intent.putExtra("MOVIE_PATH", mBean.getP05FileName());
    }
    
    /**
     * リソース生成メソッド <br>
     * 画面設定・イベントリスナの生成を行う
     * @param orientation 端末方向 {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_LANDSCAPE}
     */
    private void setLayoutItems(int orientation) {
        BLog.d(TAG, "setLayoutItems");
        // On devices DeviceChecker flags, a back broadcast is sent and no views, video view or
        // listeners are set up.
        if (DeviceChecker.isEchoDevice(mContext)) {
        	mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
        	return;
        }
        // The progress indicator is requested here.
        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
        mRotate = 0;
        // Width and height come from the default display, not from the layout.
        mDispWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
        mDispHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
        // Each build creates a new video view with the current display size and orientation, and
        // reports to mListener.
        mVideoView = new P05VideoView(mContext,
                mBean.getP05FileName(), mDispWidth, mDispHeight, orientation, mListener);
        mVideoThumbnailView = new ImageView(mContext);
        
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
        	mContext.setContentView(Resource.getLayoutId(mContext, "p05_layout_side"));
        } else {
        	mContext.setContentView(Resource.getLayoutId(mContext, "p05_layout"));
        }
        // The container is cleared so the new video view is its only child.
        LinearLayout layout = (LinearLayout) Resource.findView(mContext, "preview_back");
        layout.removeAllViews();
        layout.addView(mVideoView);
        // The options request bounds only, so outWidth and outHeight give the ring's size without
        // keeping a decoded image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Resource.getDrawable(mContext, "p05_11_rulercircle", options);
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        // In landscape the ring is centred on the display; with display width 800 and a 480x480
        // ring the centre is (400, 240) and the edge point is (160, 240), so the radius is 240.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            Matrix matrix = new Matrix();
            matrix.postTranslate(0, CENTER_PADDING_Y);
            ImageView img = (ImageView) Resource.findView(mContext, "p05_center");
            img.setImageMatrix(matrix);
            img = (ImageView) Resource.findView(mContext, "p05_bsbtn");
            img.setImageMatrix(matrix);
            img = (ImageView) Resource.findView(mContext, "p05_center_click");
            img.setImageMatrix(matrix);
            mJogImgCenter = new Point(mDispWidth / 2, bmpHeight / 2);
            mJogImgDistance = getDistance(mJogImgCenter, new Point((mDispWidth - bmpWidth) / 2, bmpHeight / 2));
        } else {
            // In portrait the ring can be wider than the display and is shifted left by half the
            // overflow; a 600 px ring on a 480 px display gives gap 60, centre x 240, edge x -60
            // and radius 300.
            int gap= (bmpWidth - mDispWidth) / 2;
            mJogImgCenter = new Point(bmpWidth / 2 - gap, bmpHeight / 2);
            mJogImgDistance = getDistance(mJogImgCenter, new Point(0 - gap, bmpHeight / 2));
        }
        Matrix matrix = new Matrix();
        // A scale of (-1, 1) mirrors horizontally; the same matrix is reused for the right
        // frame-step images.
        matrix.setScale(-1, 1);
        Bitmap bmp01 = Resource.getDrawable(mContext, "p05_06_flick");
        Bitmap bmp02 = CustomBitmapFactory.createBitmap(
                bmp01, 0, 0, bmp01.getWidth(), bmp01.getHeight(), matrix, true);        
        ImageView imageView1 = (ImageView) Resource.findView(mContext, "p05_jog_left");
        ImageView imageView2 = (ImageView) Resource.findView(mContext, "p05_jog_right");
        imageView1.setImageBitmap(bmp01);
        imageView2.setImageBitmap(bmp02);
        
        Bitmap bmpUp = Resource.getDrawable(mContext, "p05_04a_1koma");
        Bitmap bmpDown = Resource.getDrawable(mContext, "p05_04b_1komaclick");
        mRight1KomaUp = CustomBitmapFactory.createBitmap(
                bmpUp, 0, 0, bmpUp.getWidth(), bmpUp.getHeight(), matrix, true);
        mRight1KomaDown = CustomBitmapFactory.createBitmap(
        		bmpDown, 0, 0, bmpDown.getWidth(), bmpDown.getHeight(), matrix, true);
        // The source images are recycled once the mirrored copies exist; only the copies in the
        // fields are used afterwards.
        bmpUp.recycle();
        bmpDown.recycle();
        imageView1 = (ImageView) Resource.findView(mContext, "p05_right");
        imageView1.setImageBitmap(mRight1KomaUp);
        
        ImageView jog = (ImageView) Resource.findView(mContext, "p05_jog");
        // The ring image is loaded in full here; its size drives the rotation pivot.
        Bitmap jogBitmap = Resource.getDrawable(mContext, "p05_11_rulercircle");
        mJogBmpW = jogBitmap.getWidth();
        mJogBmpH = jogBitmap.getHeight();
        jog.setImageBitmap(jogBitmap);
        jog.setOnTouchListener(new OnTouchListener() {
            // mMoveX is the x of the last applied step, and mCurrentPostion holds the last
            // position the jog reached.
            int mMoveX;
            int mCurrentPostion;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                int x = (int) event.getX();
                int y = (int) event.getY();
                // The jog acts only once the video is prepared and the touch lies in the ring
                // band.
                if (mVideoView.isPrepared()) {
                    if (isJogImgDistance(new Point(x, y))) {
                        // Touches lower than 200 px in the view are not consumed, even inside the
                        // band.
                        if (200 < event.getY()) {
                            return false;
                        }
                        flag = true;
                        ImageView btn;
                        switch (event.getAction()) {
                        // Pressing the ring pauses playback, shows the play image and records the
                        // starting x.
                        case MotionEvent.ACTION_DOWN:
                            btn = (ImageView) Resource.findView(mContext, "p05_stop");
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                            mUtil.stopMovie();
                            mMoveX = (int) event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A step needs more than 20 px of horizontal travel since the last
                            // step: forward adds 500 to the position and 5 degrees, backward
                            // subtracts both; moving from x=100 to x=125 gives one forward step.
                            int p = mUtil.getCurrentPosition();
                            int rotate = mRotate;
                            int duration = mUtil.getDuration();
                            // Forward stops once the position equals the duration, and backward
                            // stops at position 0.
                            if (20 < x - mMoveX && duration != p) {
                                p += 500;
                                rotate += 5;
                                // Wrapping keeps the angle in range: 365 becomes 5, and -365
                                // becomes -5.
                                if (360 < rotate) {
                                    rotate -= 360;
                                }
                            } else if (20 < mMoveX - x && 0 != p) {
                                p -= 500;
                                rotate -= 5;
                                if (-360 > rotate) {
                                    rotate += 360;
                                }
                            } else {
                               // Smaller moves leave mMoveX unchanged, so travel builds up until
                               // it passes 20 px.
                               return false; 
                            }
                            // The position and rotation are kept only when seekJog succeeds;
                            // mMoveX advances either way.
                            if (mUtil.seekJog(p)) {
                                mCurrentPostion = p;
                                mRotate = rotate;                                
                                rotateJog(mRotate);
                            }
                            mMoveX = x;
                            break;
                        case MotionEvent.ACTION_UP:                            
                            // Lifting the finger saves thumbnails for the position reached.
                            mUtil.saveThumbnails();
                            break;
                        default:
                            break;
                        }
                    }
                 }
                // True only when the video is prepared and the touch fell in the band.
                return flag;
            }
        });
        rotateJog(mRotate);
        
        // The centre control's active area is the view inset 28 px on each side.
        Resource.findView(mContext, "p05_center").setOnTouchListener(new OnTouchListener() {
            // Set when a press starts inside the active area, and cleared when the finger leaves
            // it.
            private boolean mON = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                if (mVideoView.isPrepared()) {
                    flag = true;
                    float y = event.getY();
                    float x = event.getX();
                    float w = v.getWidth() - 28;
                    float h = v.getHeight() - 28;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press inside pauses playback and shows the click overlays; a press
                        // outside returns false, so Android delivers no further events of that
                        // gesture here.
                        if (28 < x && x < w && 28 < y && y < h) {
                            mON = true;
                            BLog.d(TAG, "ACTION_DOWN: p05_center");
                            mUtil.stopMovie();
                            Resource.findView(mContext, "p05_video_click1").setVisibility(View.VISIBLE);
                            Resource.findView(mContext, "p05_video_click2").setVisibility(View.VISIBLE);
                            Resource.findView(mContext, "p05_video_click3").setVisibility(View.VISIBLE);
                            Resource.findView(mContext, "p05_center_click").setVisibility(View.VISIBLE);
                            ImageView btn = (ImageView) Resource.findView(mContext, "p05_stop");
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                        } else {
                            mON = false;
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release without a valid press does nothing.
                        if (!mON) {
                            break;
                        }
                        // Releasing inside saves the best-shot time and broadcasts back; the
                        // overlays are not hidden on this path.
                        if (28 < x && x < w && 28 < y && y < h) { // ベストショット画面への遷移
                            updateBestShotTime();
                            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
                            break;
                        }
                        Resource.findView(mContext, "p05_video_click1").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_video_click2").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_video_click3").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_center_click").setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving outside hides the overlays and clears the flag, so the later
                        // release does nothing.
                        if (28 < x && x < w && 28 < y && y < h) {
                            break;
                        }
                        Resource.findView(mContext, "p05_video_click1").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_video_click2").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_video_click3").setVisibility(View.GONE);
                        Resource.findView(mContext, "p05_center_click").setVisibility(View.GONE);
                        mON = false;
                        break;
                   default:
                       break;
                    }
                }
                return flag;
            }
        });
        // Any event here, once prepared, hides the thumbnail view.
        Resource.findView(mContext, "p05_stop").setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                
                if (mVideoView.isPrepared()) {
                    flag = true;
                    mVideoThumbnailView.setVisibility(View.INVISIBLE);
                    // isPlaying is read again on each event, so the release shows the new state:
                    // paused at press means false at release and the play image; started at press
                    // means true at release and the stop image.
                    boolean playMode = mVideoView.isPlaying();
                    ImageView btn = (ImageView) v;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BLog.d(TAG, "ACTION_DOWN: p05_stop");
                        if (playMode) {
                            // Pausing also saves thumbnails, while starting does not.
                            mUtil.stopMovie();
                            mUtil.saveThumbnails();
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p03_05b_stop"));
                        } else {
                            mUtil.startMovie();
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_playclick"));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (playMode) {
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
                        } else {
                            btn.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                        }
                        break;
                    default:
                        break;
                    }
                }
                return flag;
            }
        });
        // Pressing pauses playback; releasing restores the button image and broadcasts the
        // full-screen action.
        Resource.findView(mContext, "p05_fullscreen").setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                if (!mVideoView.isPrepared()) {
                    return flag;
                }
                flag = true;
                ImageView btn = (ImageView) v;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    BLog.d(TAG, "ACTION_DOWN: p05_fullscreen");
                    mUtil.stopMovie();
                    btn.setImageBitmap(Resource.getDrawable(mContext, "p03_06b_fullscreen"));
                    break;
                case MotionEvent.ACTION_UP:
                    btn.setImageBitmap(Resource.getDrawable(mContext, "p03_06a_fullscreen"));
                    mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P11"));
                    break;
                default:
                    break;
                }
                return flag;
            }
        });
        // Holding this button steps back one frame at a time on a worker thread until release or
        // cancel.
        Resource.findView(mContext, "p05_left").setOnTouchListener(new OnTouchListener() {
            // Volatile, so the worker thread sees the value the UI thread writes on release.
            private volatile boolean mStop;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mVideoView.isPrepared()) return false;
                ImageView btn = (ImageView) v;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mUtil.stopMovie();
                	// Each press starts a new worker; its loop seeks back by one frame size with
                	// no delay between steps, then saves thumbnails once it stops.
                	mStop = false;
                    // 指を離すまで1コマずつ戻す
                    new Thread(new Runnable() {
						@Override
						public void run() {
                            while (!mStop) {
                                int p = mUtil.getCurrentPosition();
                                p -= mUtil.getSeekOneFrameSize();
                                mUtil.seekTo(p);
                            }
                            mUtil.saveThumbnails();
						}
                    }).start();
                    ImageView img = (ImageView) Resource.findView(mContext, "p05_stop");
                    img.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                    btn.setImageBitmap(Resource.getDrawable(mContext, "p05_04b_1komaclick"));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mStop = true;
                    btn.setImageBitmap(Resource.getDrawable(mContext, "p05_04a_1koma"));
                    break;
                default:
                    break;
                }
                // Always consumed once prepared, so the release or cancel that stops the worker is
                // delivered here.
                return true;
            }
        });
        // Mirror of the left button, stepping forward, and using the mirrored bitmaps instead of
        // loading images.
        Resource.findView(mContext, "p05_right").setOnTouchListener(new OnTouchListener() {
            private volatile boolean mStop;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mVideoView.isPrepared()) return false;
                ImageView btn = (ImageView) v;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mUtil.stopMovie();
                	mStop = false;
                    // 指を離すまで1コマずつ進める
                    new Thread(new Runnable() {
						@Override
						public void run() {
                            while (!mStop) {
                                int p = mUtil.getCurrentPosition();
                                p += mUtil.getSeekOneFrameSize();
                                mUtil.seekTo(p);
                            }
                            mUtil.saveThumbnails();
						}
                    }).start();
                    ImageView img = (ImageView) Resource.findView(mContext, "p05_stop");
                    img.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                    btn.setImageBitmap(mRight1KomaDown); //p05_04b_1komaclick
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mStop = true;
                    btn.setImageBitmap(mRight1KomaUp); //p05_04a_1koma
                    break;
                default:
                    break;                        
                }
                return true;
            }
        });
    }
    
    /**
     * Rotates the ring about its bitmap centre, then shifts it left by half the ring's overflow
     * past the display width, the same gap the portrait geometry uses; all halves use integer
     * division.
     */
    private void rotateJog(float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, mJogBmpW / 2, mJogBmpH / 2);
        matrix.postTranslate(-((mJogBmpW - mDispWidth) / 2), 0);
        ImageView jog = (ImageView) Resource.findView(mContext, "p05_jog");
        jog.setImageMatrix(matrix);
    }

    /**
     * Euclidean distance between the points; the squares are computed in int before the square
     * root.
     */
    private double getDistance(Point p1, Point p2) {
        int a = p1.x - p2.x;
        int b = p1.y - p2.y;
        double c = Math.sqrt(a * a + b * b);
        return c;
    }

    /**
     * Accepts distances from radius - 80 to radius, inclusive; a 240 px radius accepts 160 through
     * 240.
     */
    private boolean isJogImgDistance(Point jogImg) {
        double jogPointDistance = getDistance(jogImg, mJogImgCenter);
        if (mJogImgDistance - 80 <= jogPointDistance && jogPointDistance <= mJogImgDistance) {
            return true;
        }
        return false;
    }
    
    private void updateBestShotTime() {
    	// Does nothing once the activity is finishing.
    	if (!mContext.isFinishing()) {
            String filePath = mBean.getP05FileName();
            BestShotTimeOpenHelper helper = new BestShotTimeOpenHelper(mContext);
            // Looks up an existing row for this file path; null means none exists yet.
            BestShotTimeOpenHelper.DataSet data = helper.select(filePath);
            int bestshotTime;
            // The position is read and written while holding the video view's lock, so the time
            // stored is the one just read.
            synchronized (mVideoView) {
	            bestshotTime = mUtil.getCurrentPosition();
	            if (data != null) {
	                helper.update(data.getId(), bestshotTime);
	            } else {
	                helper.insert(filePath, bestshotTime);
	            }
            }
            // The helper is closed before the in-memory items are updated.
            helper.close();
            
            long itemNum = mBean.getP05ItemNum();
            int size = mBean.getBestShotItemSize();
            // Only the first item whose number matches the current item gets the new time, with
            // the flag set to true.
            for (int i = 0; i < size; ++i) {
            	ThumbnailBitmap t = mBean.getBestShotItem(i);
            	if (t.getNumber() == itemNum) {
            		t.setBestShotTime(bestshotTime, true);
            		break;
            	}
            }
    	}
    }
    
    
}
