/*
 * Drives a frame-stepping video screen by pairing a P05VideoView with the BestShotThumbnail engine
 * and an ImageView that shows still frames while the video is paused. initialize must run first:
 * its thread waits for the view to be prepared, starts the engine at the view's size, derives
 * duration and per-frame step, loads the starting frame and caches nearby thumbnails. The seek
 * methods and stopMovie lock on the video view, move it and show a frame, while loadThumbnail and
 * saveThumbnails skip starting a thread while a static flag shows one still running.
 */
package com.welrevia.android.bestshot.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;

import com.welrevia.android.bestshot.jni.BestShotThumbnail;
import com.welrevia.android.bestshot.view.P05VideoView;

public class P05Util {
    private static final String TAG = "P05Util";

    /**
     * Wraps one decoded frame for the static ImageView that all instances share. initialize sets
     * that view, and show and hidden do not check it for null. show records itself as the latest
     * frame and posts the view update to the given handler; a null bitmap leaves the view
     * unchanged.
     */
    static class CashOneFrame
    {
        public static ImageView mThumbnailView = null;
        Bitmap mBmp;
        static CashOneFrame mPreviouslyCash = null;

        public CashOneFrame(Bitmap bmp) {
            mBmp = bmp;
        }

        public static synchronized void setThumbnailView(ImageView thumbnailView) {
            mThumbnailView = thumbnailView;
        }

        public synchronized void hidden() {
            mThumbnailView.destroyDrawingCache();
        }

        public synchronized void show(Handler handler) {
            mPreviouslyCash = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBmp!=null) {
                        if (mPreviouslyCash!=null) {
                            mPreviouslyCash.hidden();
                        }
                        mThumbnailView.destroyDrawingCache();
                        mThumbnailView.setVisibility(ImageView.VISIBLE);
                        mThumbnailView.setImageBitmap(mBmp);
                    }
                }
            });
        }
    }

    /**
     * -1 until initialize derives it as duration divided by frame count with integer division, for
     * example 10000 ms over 300 frames gives 33 ms.
     */
    private int mSeekOneFrame = -1;
    // UIスレッドへの投稿用
    private Handler mHandler = new Handler();
    // 動画ファイルのパス
    private String mFilePath;
    // 現在の再生位置(ms)
    private int mCurrentMsec;
    // 動画ファイルの時間(ms)
    private int mDuration;
    // 動画ビュー
    private P05VideoView mVideoView;
    // 動画表示画像の幅、高さ
    private int mPicW, mPicH;
    // サムネイル保存スレッド実行中
    private static boolean mSaveThumbnailsRun = false;
    // サムネイル読込みスレッド実行中
    private static volatile boolean mLoadThumbnailRun = false;
    private boolean mShowErrorDialog = false;
    private Activity mContext;

    /**
     * Field initializers run here, and new Handler() binds mHandler to this thread's Looper, so
     * the object must be built on the UI thread for its posts to land there.
     */
    public P05Util(Activity context) {
        mContext = context;
    }

    public synchronized void initialize(P05VideoView videoView, ImageView thumbnailView, String filePath, int bestshotTime) {
        BLog.d(TAG,"initialize");
        mShowErrorDialog = false;
        mVideoView = videoView;
        mFilePath = filePath;
        mCurrentMsec = bestshotTime;
        CashOneFrame.setThumbnailView(thumbnailView);
        mPicW = mVideoView.getViewWidth();
        mPicH = mVideoView.getViewHeight();

        // Progress is shown first, and the finally block dismisses it on every exit, including the
        // early return when the activity is finishing before the view is prepared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BLog.d(TAG,"startInitilaizeThread:run");
                try {
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));;
                    while (mVideoView.isPrepared()==false) {
                        if (mContext.isFinishing()==true)
                            return;
                        sleep(100);
                    }

                    // MovieViewのサイズは生成直後には0が返ってくるため、準備完了後に取り直す
                    mPicW = mVideoView.getViewWidth();
                    mPicH = mVideoView.getViewHeight();

                    boolean ret = false;
                    ret = BestShotThumbnail.initialize(mFilePath,mPicW,mPicH);
                    // A failed engine initialize only posts the dialog; the thread still queries
                    // the frame count, and that count decides what happens next.
                    if (ret==false) {
                        mHandler.post(new Runnable(){
                            public void run() {
                                if (mContext.isFinishing()==false) {
                                    if (mShowErrorDialog==false) {
                                        BLog.e(TAG,"ERROR 1");
                                        mShowErrorDialog = true;
                                        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                                        intent.putExtra("MSG", Resource.getString(mContext, "error_movie_thumbnail"));
                                        intent.putExtra("finish", false);
                                        intent.putExtra("gravity", Gravity.BOTTOM);
                                        intent.putExtra("padding", 100);
                                        mContext.sendBroadcast(intent);
                                    }
                                }
                            }
                        });
                    }

                    BLog.d(TAG,"startInitilaizeThread:frame size");
                    int startFrameNum = BestShotThumbnail.getFrameSize();
                    // seekTo starts the first frame load, and the wait below holds the cache run
                    // back until that load's thread clears the flag. If bestshotTime is out of
                    // range, no load starts and the wait ends at once.
                    if (startFrameNum > 0) {
                        BLog.d(TAG,"startInitilaizeThread:duration");
                        mDuration = BestShotThumbnail.getDuration();
                        mSeekOneFrame = mDuration/startFrameNum;
                        seekTo(bestshotTime);
                        while (mLoadThumbnailRun) {
                            sleep(50);
                        }
                        saveThumbnails();
                        BLog.d(TAG,"startInitilaizeThread:finish");
                    } else {
                        BLog.d(TAG,"startInitilaizeThread:frame size error");
                        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));;
                        if (mShowErrorDialog==false) {
                            mShowErrorDialog = true;
                            Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                            intent.putExtra("MSG", Resource.getString(mContext, "error_movie_thumbnail"));
                            intent.putExtra("finish", false);
                            intent.putExtra("gravity", Gravity.BOTTOM);
                            intent.putExtra("padding", 100);
                            mContext.sendBroadcast(intent);
                        }
                    }
                } finally {
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));;
                }
            }
        }).start();
    }

    /**
     * Returns at once. The UI thread swaps in a blank 10x10 bitmap so the view drops the last
     * frame, and a separate thread cancels, deinitializes and deletes the engine's cache files in
     * that order.
     */
    public void deinitialize() {
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                if (CashOneFrame.mThumbnailView!=null) {
                    CashOneFrame.mThumbnailView.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
                }
            }
        });
        new Thread(new Runnable(){
            @Override
            public void run() {
                BestShotThumbnail.cancel();
                BestShotThumbnail.deinitialize();
                BestShotThumbnail.deleteCashFile();
                System.gc();
            }
        }).start();
        mShowErrorDialog = false;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * 1フレーム分のシーク幅(ms)を取得する.
     * @return
     */
    public int getSeekOneFrameSize() {
        return mSeekOneFrame;
    }

    /**
     * 現在位置の画像を読み込む（範囲外の位置は補正する）.
     */
    public boolean seekToZero() {
        // Clamps the remembered position into 0..mDuration and reloads it: -40 gives 0, and 12000
        // with a 10000 ms duration gives 10000. A true result only means a load thread started,
        // yet the position and the video move at once.
        synchronized (mVideoView) {
            int sec = mCurrentMsec;
            if (sec < 0) {
                sec = 0;
            }
            if (mDuration < sec) {
                sec = mDuration;
            }
            boolean ret = loadThumbnail(sec);
            if (ret==true) {
                mCurrentMsec = sec;
                mVideoView.seekTo(sec);
            }

            return ret;
        }
    }

    /**
     * 動画の指定された画像を読み込む.
     * @param msec
     * @return
     */
    public boolean seekTo(int msec) {
        // Out-of-range positions such as -1, or anything past mDuration, return false with no
        // change. It also returns false while a load is still running, so rapid calls are dropped
        // rather than queued.
        synchronized (mVideoView) {
            boolean ret = false;
            BLog.d(TAG,"seekTo duration="+mDuration+" msec="+msec);
            if (  (msec >= 0)
                &&(mDuration >= msec)) {
                ret = loadThumbnail(msec);
                if (ret==true) {
                    mCurrentMsec = msec;
                    mVideoView.seekTo(msec);
                }
            }

            return ret;
        }
    }

    /**
     * The flag is checked and set under this object's lock. It is cleared in the thread's finally
     * block, also after OutOfMemoryError, so later loads are not blocked.
     */
    synchronized private boolean loadThumbnail(final int msec) {

        boolean ret = false;
        if (  (mDuration >= msec)
            &&(mLoadThumbnailRun == false)) {
            mLoadThumbnailRun = true;
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    BLog.d(TAG, "loadThumbnail("+msec+") START");
                    try {
                        long start = System.currentTimeMillis();
                        BestShotThumbnail.cancel();
                        Bitmap bmp = BestShotThumbnail.getThumbnail(msec);
                        if (bmp==null) {
                            BLog.d(TAG,"loadThumbnail: Thumbnail is null");
                            // A missing frame at the very end shrinks mDuration by one step, for
                            // example 10000 to 9967 with a 33 ms step, so later range checks stop
                            // a frame earlier.
                            if (msec == mDuration) {
                                mDuration = msec - mSeekOneFrame;
                            }
                        } else {
                            long end = System.currentTimeMillis();
                            // Each successful load takes at least 200 ms: a 50 ms decode sleeps
                            // 150 ms. The flag stays set during the sleep, which limits how often
                            // seeks can start loads.
                            if ((end-start)<200) {
                                sleep(200-(end-start));
                            }
                            // The frame is dropped if playback has resumed, so it never covers the
                            // running video.
                            if (mVideoView.isPlaying()==false) {
                                new CashOneFrame(bmp).show(mHandler);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        BLog.d(TAG,"loadOneFrame: OutOfMemoryError 3");
                        System.gc();
                    } finally {
                        BLog.d(TAG, "loadThumbnail("+msec+") FINISH");
                        mLoadThumbnailRun = false;
                    }
                }
            });
            th.start();
            ret = true;
        }
        return ret;
    }

    synchronized public void saveThumbnails() {
        if(mSaveThumbnailsRun==false) {
            mSaveThumbnailsRun = true;
            Thread th = new Thread(new Runnable(){
                @Override
                public void run() {
                    BLog.d(TAG, "saveThumbnails START");
                    try {
                        // Start is the current position rounded down to 500 ms, minus 1500,
                        // floored at 0: 4730 gives 4500 then 3000, and 1200 gives 1000, then -500,
                        // then 0. That start and 10 go to saveThumbnailsFile.
                        int startMsec = (mCurrentMsec/500)*500;
                        startMsec -= 500*3;
                        if (startMsec < 0) {
                            startMsec = 0;
                        }
                        BestShotThumbnail.saveThumbnailsFile(startMsec,10);
                    } finally {
                        BLog.d(TAG, "saveThumbnails FINISH");
                        mSaveThumbnailsRun = false;
                    }
                }
            });
            th.start();
        }
    }

    /**
     * Tolerates a null view, and cancels engine work before playing at full volume on both
     * channels.
     */
    public void startMovie() {
        if (mVideoView!=null) {
            synchronized (mVideoView) {
                if (mVideoView.isPlaying()==false) {
                    BLog.d(TAG, "startMovie");
                    BestShotThumbnail.cancel();
                    mVideoView.setVolume(1,1);
                    mVideoView.start();
                }
            }
        }
    }

    /**
     * The paused position becomes mCurrentMsec and its frame is loaded so the still image matches;
     * if another load is running, that frame is skipped.
     */
    public void stopMovie() {
        synchronized (mVideoView) {
            if (mVideoView.isPlaying()==true) {
                BLog.d(TAG, "stopMovie");
                mVideoView.pause();
                int msec = mVideoView.getCurrentPosition();
                mCurrentMsec = msec;
                loadThumbnail(msec);
            }
        }
    }

    /**
     * Reads the cached frame synchronously on the caller's thread. On a hit the view moves and the
     * frame is shown. On a miss mCurrentMsec is left alone, and saveThumbnails rebuilds the cache
     * around that earlier position.
     */
    public boolean seekJog(int msec) {
        synchronized (mVideoView) {
            boolean ret = false;
            BLog.d(TAG, "seekJog msec="+msec);
            if (  (msec >= 0)
                &&(mDuration >= msec)) {
                Bitmap bmp = BestShotThumbnail.getCashFileOfJog(msec);
                if (bmp != null) {
                    mCurrentMsec = msec;
                    mVideoView.seekTo(msec);
                    new CashOneFrame(bmp).show(mHandler);
                    ret = true;
                } else {
                    saveThumbnails();
                }
            }
            return ret;
        }
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
