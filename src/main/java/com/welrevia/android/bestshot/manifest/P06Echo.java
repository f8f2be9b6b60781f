/*
 * Shows upload and server-side movie creation progress over an OpenGL effect, then hands off to
 * playback, with a saved-movie list and a video area in the same layout. The onReceive handlers
 * only record the incoming stage and percentage. A worker thread started in onResume polls those
 * fields, feeds P06Renderer and posts text changes to the UI thread through mHandler. On
 * completion the worker blinks the result, waits for the closing animation, clears stored creation
 * data and notifications, then broadcasts the P07 action. The list's broadcasts swap in a
 * VideoView, and ending or pausing playback rebuilds the list surface. onPause sets mCancel, which
 * stops the worker and the receivers.
 */
package com.welrevia.android.bestshot.manifest;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ServiceChecker;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.OutOfMemoryErrorDialogBuilder;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.rendere.P06Renderer;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;

/**
 * Registers itself as the touch listener for the P10 GL surface and as the prepared, completion,
 * seek and error listener for the playback VideoView, so all of those callbacks arrive in the
 * methods below.
 */
public class P06Echo extends BaseManifest
                     implements View.OnTouchListener,
                                MediaPlayer.OnCompletionListener,
                                MediaPlayer.OnPreparedListener,
                                MediaPlayer.OnSeekCompleteListener,
                                MediaPlayer.OnErrorListener {

    private static final String TAG = "manifest.P06Echo";

    /**
     * 処理の状態：アップロード中。
     */
    private static final int STATE_UPLOADING = 0;

    /**
     * 処理の状態：アップロード完了。
     */
    private static final int STATE_UPLOADED = 1;

    /**
     * 処理の状態：サーバ側での動画作成。
     */
    private static final int STATE_RENDERING = 2;

    /**
     * 処理の状態：動画作成完了。
     */
    private static final int STATE_COMPLETE = 3;

    /**
     * 処理の状態：終了。
     */
    private static final int STATE_FINISH = 4;

    /**
     * アルファ値の最大値。
     */
    private static final int ALPHA_MAX = 255;

    /**
     * LayoutParams#FILL_PARENT(FP)の定数短縮。
     */
    private static final int FP = FrameLayout.LayoutParams.FILL_PARENT;

    /**
     * LayoutParams#WRAP_CONTENT(WC)の定数短縮。
     */
    private static final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Passes a fixed identifier to BaseManifest and keeps serviceName for isServiceRun; fields are
     * reset in onCreate and the views are built later in onResume.
     */
    public P06Echo(BaseActivity context, String serviceName) {
        super(context, "com.welrevia.bestshot.P04");

        mServiceName = serviceName;
    }

    /** P07が起動しているか。 */
    private boolean mP07Start = false;

    /**
     * Name handed to ServiceChecker; it decides whether onResume queries a running service for its
     * status or starts a new upload.
     */
    private String mServiceName;

    /** エフェクトGLSurfaceViewクラス。 */
    private GLSurfaceView mSurface = null;

    /** AlertDialogEx。 */
    private AlertDialogEx mAlertBuilder = null;

    /** 動画作成中のレンダラ。 */
    private P06Renderer mP06Render;

    /** 動画再生のレンダラ。 */
    private P10Renderer mP10Render;

    /** MediaPlayer。 */
    private CustomMediaPlayer mMp;

    /** 自動再生。 */
    private boolean mP07AutoStart = true;

    /** MediaPlayer エラーフラグ。 */
    private boolean mP07Error = false;

    /** this. */
    private P06Echo mManifest = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set once here, before onResume builds and attaches the GL surfaces.
        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Starts a recreated screen at the upload state with 0 % and no dialog pending;
        // mAlertBuilder also serves as the one-dialog guard in onP06Receive.
        mAlertBuilder = null;
        mPercent = 0;
        mState = STATE_UPLOADING;
        mP07Start = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, because the worker loop and onReceive both stop or ignore input while
        // mCancel is true; without this nothing would run again after a pause.
        mCancel = false;

        // Once a hand-off to playback has happened, later resumes do nothing here, so the upload
        // is not restarted and no new worker is started.
        if (mP07Start) {
            return;
        }

        // 作成中に動画パスを保存している場合、動画再生に移動させます
        MovieCreatePreferences.resume(mContext, mBean);
        // A non-empty stored path means a movie was finished while this screen was away. The same
        // cleanup as the worker's finish step is then done, and control goes straight to P07
        // without building the progress layout or starting a worker.
        String createMovie = MovieCreatePreferences.getCreateMovie(mContext);
        if (!createMovie.equals("")) {

            mP07Start = true;

            // 各サービスに削除の通知を送信
            Intent intent;
            intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
            mContext.sendBroadcast(intent);

            // プリファレンスをクリア
            MovieCreatePreferences.clear(mContext);
            // 動画がサーバに存在する旨をクリア
            MovieCreatePreferences.clearCreateMovie(mContext);

            // 通知をクリア
            NotificationManager nm;
            nm = (NotificationManager)mContext.getSystemService(
                                                 Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            // Puts the finished path in mBean, the same place ACTION_RENDERING_FINISH stores it,
            // before P07 is requested.
            mBean.setCreateMoviePath(createMovie);
            intent = new Intent("com.welrevia.bestshot.P07");
            mContext.sendBroadcast(intent);
            return;
        }

        // 動画が存在するかチェックし、無ければ
        // ダイアログを表示する(キャッシュのクリア等)
        setLayoutItem(mOrientation);
        // Lists the movies folder on external storage. A null result, from a missing or unreadable
        // folder, and an empty listing both show the no-movie dialog, but the method carries on
        // and still starts or queries the upload.
        File sdDir = Environment.getExternalStorageDirectory();
        File file = new File(sdDir.getAbsolutePath(),
                             Resource.getString(mContext, "movies_path"));
        String[] availableFiles = file.list();
        if (availableFiles == null || availableFiles.length == 0) {
            showMovieNothingDialog();
        }

        // サービス実行中？
        if (isServiceRun()) {
            // A running service is only asked for its status, and its ACTION_STATUS reply is
            // handled in onP06Receive; otherwise the P06_SERVICE broadcast starts a new upload.
            Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_GET_STATUS");
            mContext.sendBroadcast(intent);

        } else {
            // アップロードの開始
            Intent intent = new Intent("com.welrevia.bestshot.P06_SERVICE");
            mContext.sendBroadcast(intent);
        }

        // A new worker thread is started on every resume. It runs until onPause sets mCancel,
        // the activity finishes, or a later resume replaces it.
        mWorker = new Thread(mMainRunnable);
        // mWorker is volatile, so an older thread sees the new reference on its next identity
        // check and leaves its loop.
        mWorker.start();

        // P07を非表示
        View view = Resource.findView(mContext, "p07_layout");
        view.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the worker stop at its next loop check, and makes onReceive and any UI posts still
        // queued ignore updates.
        mCancel = true;

        FrameLayout layout;
        layout = (FrameLayout)Resource.findView(mContext, "p06_layout");
        if (layout != null) {
            // Drops the GL surface, text views and buttons of the progress layout and switches to
            // the main layout; onResume rebuilds all of them through setLayoutItem.
            layout.removeAllViews();
        }

        // mMp exists only after a VideoView has been prepared, hence the null check.
        if (mMp != null) {
            mMp.stop();
        }

        mContext.setContentView(Resource.getLayoutId(mContext, "main"));
        System.gc();
    }

    @Override
    public boolean onReceive(Context con, Intent intent) {
        boolean exec = false;
        // Intents are ignored while finishing or paused. The || short-circuits, so onP10Receive
        // only sees actions the P06 handler did not claim; the back and home actions are acted on
        // there but still return false.
        if (!mContext.isFinishing() && !mCancel) {
            if (onP06Receive(intent) || onP10Receive(intent)) {
                exec = true;
            }
        }
        return exec;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout, which replaces both renderers, all text views and the button
        // bar with new instances.
        setLayoutItem(mOrientation);
    }

    /**
     * サービスの実施状況を取得します。
     * @return true 実行中/ false 実行されていない。
     */
    private boolean isServiceRun() {
        return ServiceChecker.isServiceRun(mContext, mServiceName);
    }

    /** 処理状態。 */
    private int mState;

    /** 進捗率。 */
    private int mPercent;

    /** 完了表示の点滅回数。 */
    private int mBlinkingCnt;

    /** 中間テキスト透明度。 */
    private int mText1Alpha;

    /** 上下テキスト透明度。 */
    private int mText2Alpha;

    /** 中間テキスト透明度の増減方向（true で増加）。 */
    private boolean mText1AlphaTurn;

    /** 文字列位置MAX。 */
    private static final int TEXT_POS_MAX = 50;

    /** X軸描画モード。 */
    private boolean mLineDraw;

    /** 処理を中止するか? */
    private boolean mCancel;

    /** 現在の処理メインスレッド。 */
    private volatile Thread mWorker;

    /** 画面れいあうと。 */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /** エフェクト中に表示するタイトル文字。 */
    private String mTitle;

    /** エフェクト中に表示する本文文字。 */
    private String mBody;

    /** エフェクト中に表示するメッセージ文字。 */
    private String mText3Str;

    /** 処理メインスレッドRunnable。 */
    private Runnable mMainRunnable = new Runnable() {
        @Override
        public void run() {

            BLog.d(TAG, "MainThread Start.");

            // Set when a pass sees STATE_FINISH; the cleanup runs at the top of a later pass, so
            // the loop's exit checks are made once more before it.
            boolean finish = false;

            // The strings are read once per thread run rather than on every 50 ms pass.
            String uploading
                = Resource.getString(mContext, "msg_state_uploading");
            String uploaded
                = Resource.getString(mContext, "msg_state_uploaded");
            String rendering
                = Resource.getString(mContext, "msg_state_rendering");
            String complete
                = Resource.getString(mContext, "msg_state_complete");
            String uploadingMsg
                = Resource.getString(mContext, "msg_uploading");
            String renderingMsg
                = Resource.getString(mContext, "msg_rendering");

            // Runs until the screen is paused or finishing, or until a newer worker replaces this
            // one; a replaced thread leaves without doing the finish step.
            while (!mCancel && !mContext.isFinishing() && Thread.currentThread() == mWorker) {

                if (finish) {

                    // エフェクトの最終段階を表示
                    mP07Start = true;

                    // エフェクトの終了
                    P06Renderer.onFinishAnimation();
                    // mP07Start is set first so that a resume during this wait does not start a
                    // new upload. The loop polls every 100 ms until the renderer reports that the
                    // closing animation is done, and it does not check mCancel while waiting.
                    while (!P06Renderer.isFinishAnimation()) {
                        sleep(100);
                    }

                    // 各サービスに削除の通知を送信
                    Intent intent;
                    // Same cleanup as the early hand-off in onResume: the services are told to
                    // cancel, the stored creation state is forgotten and notifications are removed
                    // before P07 is requested.
                    intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
                    mContext.sendBroadcast(intent);

                    // プリファレンスをクリア
                    MovieCreatePreferences.clear(mContext);
                    // 動画がサーバに存在する旨をクリア
                    MovieCreatePreferences.clearCreateMovie(mContext);

                    // 通知をクリア
                    NotificationManager nm;
                    nm = (NotificationManager) mContext.getSystemService(
                                             Context.NOTIFICATION_SERVICE);
                    nm.cancelAll();

                    // 再生へ遷移
                    intent = new Intent("com.welrevia.bestshot.P07");
                    mContext.sendBroadcast(intent);
                    // Leaving the loop here means each worker requests P07 at most once.
                    break;
                }

                // エフェクタ等の状態
                int waitTime = 50;
                switch (mState) {
                // While uploading, the title pulses and the percentage from the last
                // ACTION_UPLOAD_PERCENT is shown; the rendering bar is held at 0.
                case STATE_UPLOADING:
                    P06Renderer.setUploading(mPercent);
                    P06Renderer.setRendering(0);
                    resetTitleText();
                    mTitle = uploading;
                    mBody = mPercent + "%";
                    mText3Str = uploadingMsg;
                    break;

                // After the upload the percentage text blinks at 300 ms. mText3Str keeps the
                // upload message because this case does not reassign it.
                case STATE_UPLOADED:
                    P06Renderer.setUploading(100);
                    P06Renderer.setRendering(0);
                    resetBodyText();
                    mTitle = uploaded;
                    mBody = mPercent + "%";
                    waitTime = 300;
                    break;

                // Same pulsing title as while uploading; the server's percentage feeds the
                // rendering bar and the upload bar is held full.
                case STATE_RENDERING:
                    P06Renderer.setUploading(100);
                    P06Renderer.setRendering(mPercent);
                    resetTitleText();
                    mTitle = rendering;
                    mBody = mPercent + "%";
                    mText3Str = renderingMsg;
                    break;

                case STATE_COMPLETE:
                    P06Renderer.setUploading(100);
                    P06Renderer.setRendering(100);

                    // 完了表示をちかちかさせる
                    final int completeBlickingMax = 4;
                    // Blinks four times at 300 ms, each pass being one toggle of the percentage
                    // alpha. Example: mBlinkingCnt values 0, 1, 2 and 3 blink, and at 4 the else
                    // branch hides both texts and the line, moves to STATE_FINISH and resets the
                    // counter so a later completion blinks again.
                    if (mBlinkingCnt < completeBlickingMax) {
                        resetBodyText();
                        mTitle = complete;
                        mBody = mPercent + "%";
                        mBlinkingCnt++;
                        waitTime = 300;
                    } else {
                        // This pass still posts the zero alphas and sleeps 50 ms. The next pass
                        // sets finish and continues without sleeping, and the pass after that runs
                        // the cleanup.
                        mText1Alpha = 0;
                        mText2Alpha = 0;
                        mLineDraw = false;
                        mState = STATE_FINISH;
                        // 点滅回数を初期化
                        mBlinkingCnt = 0;
                    }
                    break;

                case STATE_FINISH:
                    finish = true;
                    continue;

                default:
                    continue;

                }

                // Pushed on every pass; the flag is set by the upload-finish and rendering Intents
                // and cleared at the end of completion.
                P06Renderer.setLineDraw(mLineDraw);

                // Views may only be touched on the UI thread. The Runnable reads the fields when
                // it runs, not when it is posted, so it shows the latest values even if several
                // passes ran before it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update if the screen was paused or began finishing after the
                        // post was queued.
                        if (!mContext.isFinishing() && !mCancel) {
                            mText1.setTextColor(
                                           Color.argb(mText1Alpha, 255, 255, 255));
                            mText1.setText(mTitle);
                            mText2.setTextColor(
                                           Color.argb(mText2Alpha, 255, 255, 255));
                            mText2.setText(mBody);
                            mText3.setText(mText3Str);
                        }
                    }
                });

                sleep(waitTime);
            }

            BLog.d(TAG, "MainThread Stop.");
        }
    };

    /** タイトル View。 */
    private TextView mText1;

    /** パーセント View。 */
    private TextView mText2;

    /** message View。 */
    private TextView mText3;

    /** 再接続カウント。 */
    private TextView mText4;

    /** 上部ボタンのレイアウト。 */
    private LinearLayout mTopButtonLayout;

    /** キャンセルボタン。 */
    private ImageView mBackButton;

    /** ホームボタン。 */
    private ImageView mHomeButtom;

    /**
     * レイアウト項目を設定します。
     * @param orientation
     */
    private void setLayoutItem(int orientation) {
        // Replacing the content view discards the previous views, so both parts are built from
        // scratch: first the progress overlay, then the P10 surface.
        mContext.setContentView(Resource.getLayoutId(mContext, "p06_layout_echo"));

        // P06
        setP06LayoutItem(orientation);

        // P10
        setP10LayoutItem(orientation);
    }

    /**
     * P10用レイアウトを設定します。
     * @param orientation
     */
    private void setP10LayoutItem(int orientation) {

        // 表示中のレイアウトを初期化
        LinearLayout movieLayout;
        // Removes any VideoView left from playback before the new renderer is attached.
        movieLayout = (LinearLayout) Resource.findView(mContext, "movie_layout");
        movieLayout.removeAllViews();

        // A new renderer is made on every call, including after playback ends or is paused, so it
        // starts from mBean rather than from the previous instance.
        mP10Render = new P10Renderer(mContext, mBean);
        mP10Render.setDialogGravity(Gravity.BOTTOM);

        FrameLayout fl;
        fl = (FrameLayout) Resource.findView(mContext, "p10_layout");
        GLSurfaceView surface;
        surface = new GLSurfaceView(mContext);
        surface.setEGLConfigChooser(false);
        surface.setRenderer(mP10Render);
        // Touches on this surface reach onTouch, which passes them to mP10Render.
        surface.setOnTouchListener(this);
        fl.addView(surface);

        // Re-armed on each rebuild so the next prepared video starts by itself; no code in this
        // class sets it to false.
        mP07AutoStart = true;

        // P10を表示
        View view = Resource.findView(mContext, "p10_layout");
        // Shows the list and hides playback, the reverse of what ACTION_P10_UPDATE does.
        view.setVisibility(View.VISIBLE);

        // P07を非表示
        view = Resource.findView(mContext, "p07_layout");
        view.setVisibility(View.GONE);
    }

    /**
     * P06用レイアウトを設定します。
     * @param orientation
     */
    private void setP06LayoutItem(int orientation) {

        // テキスト設定
        makeTextView();

        // キャンセルボタン設定
        makeButtonImageView();

        // おまけpadding設定
        setText3Padding(orientation);

        // エフェクタを設定
        mP06Render = new P06Renderer(mContext, orientation);

        mSurface = new GLSurfaceView(mContext);
        mSurface.setLayoutParams(
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                         FrameLayout.LayoutParams.FILL_PARENT));
        mSurface.setEGLConfigChooser(false);
        mSurface.setRenderer(mP06Render);

        FrameLayout layout
            = (FrameLayout) Resource.findView(mContext, "p06_layout");
        // The GL surface is added first so the text views and button bar added after it are drawn
        // on top of the effect.
        layout.addView(mSurface);
        layout.addView(mText1, new FrameLayout.LayoutParams(FP, FP));
        layout.addView(mText2, new FrameLayout.LayoutParams(FP, FP));
        layout.addView(mText3, new FrameLayout.LayoutParams(FP, FP));
        layout.addView(mText4, new FrameLayout.LayoutParams(FP, FP));
        layout.addView(mTopButtonLayout, new FrameLayout.LayoutParams(FP, WC));
        // Keeps the display on while this layout is attached.
        layout.setKeepScreenOn(true);
    }

    /**
     * P07のレイアウトを設定します。
     */
    private void setP07LayoutItems() {

        // Calls onSave on the P10 renderer before its surface is taken out of p10_layout.
        mP10Render.onSave();

        FrameLayout fl;
        fl = (FrameLayout) Resource.findView(mContext, "p10_layout");
        fl.removeAllViews();

        String filePath = mBean.getCreateMoviePath();
        // A null or empty path is logged and no VideoView is added.
        if (filePath == null || filePath.equals("")) {
            BLog.e(TAG, "Movie path nothing.");
            return;
        }

        // Reset for each video so onError reports at most one error per playback.
        mP07Error = false;

        // 動画再生VideoViewを表示
        VideoView videoView = new VideoView(mContext);
        videoView.requestFocus();
        // This object handles prepare, completion and error for the video; mMp is only set once
        // onPrepared runs.
        videoView.setOnPreparedListener(mManifest);
        videoView.setOnCompletionListener(mManifest);
        videoView.setVideoPath(filePath);
        videoView.setKeepScreenOn(true);
        videoView.setOnErrorListener(mManifest);

        LinearLayout movieLayout;
        movieLayout = (LinearLayout) Resource.findView(mContext, "movie_layout");
        movieLayout.addView(videoView);

        ImageView stop;
        stop = (ImageView) Resource.findView(mContext, "p07_stop");
        // Attached again on every call, each call replacing the previous listener. It returns
        // false until a player exists, so presses before preparation are not consumed.
        stop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (mMp == null) {
                    return false;
                }

                ImageView iview = (ImageView) view;
                switch (event.getAction()) {
                // On press the icon shows the pressed form of whichever action a release will
                // perform.
                case MotionEvent.ACTION_DOWN:
                    if (mMp.isPlaying()) {
                        iview.setImageBitmap(Resource.getDrawable(
                                mContext, "p03_05b_stop"));
                    } else {
                        iview.setImageBitmap(Resource.getDrawable(
                                mContext, "p05_10a_playclick"));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing while playing pauses and rebuilds the P10 surface, which also
                    // clears movie_layout and hides the playback area; releasing while stopped
                    // resumes playback.
                    if (mMp.isPlaying()) {
                        iview.setImageBitmap(Resource.getDrawable(
                                mContext, "p05_10a_play"));
                        mMp.pause();
                        setP10LayoutItem(mOrientation);
                    } else {
                        iview.setImageBitmap(Resource.getDrawable(
                                mContext, "p03_05a_stop"));
                        mMp.start();
                    }
                    break;
                default:
                    break;
                }

                return true;
            }
        });
    }

    /**
     * テキストをpaddingします。
     * @param orientation 画面のれいあうと
     */
    private void setText3Padding(int orientation) {
        // Uses the display size at the time of the call. Example: on an 800x480 landscape display
        // the bottom padding is 400 px, which with centred gravity lifts the message toward the
        // top.
        int dispWidth
            = mContext.getWindowManager().getDefaultDisplay().getWidth();
        int dispHeight
            = mContext.getWindowManager().getDefaultDisplay().getHeight();

        // 横表示
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            int margin = dispWidth / 2;
            mText3.setPadding(0, 0, 0, margin);

        // 縦表示
        } else {
            int margin = dispHeight / 2;
            mText3.setPadding(0, 0, 0, margin);
        }
    }

    /**
     * 本文のアルファ値を修正します。
     */
    private void resetBodyText() {
        mText1Alpha = ALPHA_MAX;
        // Makes the title fully opaque and flips the percentage between 0 and 255, so each call at
        // the 300 ms pace is one half of a blink.
        mText2Alpha = (mText2Alpha == ALPHA_MAX) ? 0 : ALPHA_MAX;
    }

    /**
     * タイトルのアルファ値を修正します。
     */
    private void resetTitleText() {
        // Keeps the percentage opaque while the title alpha swings between 180 and 255 in steps of
        // 5. Trace from 255 falling: 250 down to 180 takes 15 calls, then 175 is clamped to 180
        // and the direction turns. Rising reaches 255, then 260 is clamped and it turns back. Each
        // half swing takes 16 calls, about 0.8 s at 50 ms.
        mText2Alpha = ALPHA_MAX;

        if (mText1AlphaTurn) {
            mText1Alpha += 5;
            if (ALPHA_MAX < mText1Alpha) {
                mText1AlphaTurn = false;
                mText1Alpha = ALPHA_MAX;
            }
        } else {
            mText1Alpha -= 5;
            final int thread = 180;
            if (mText1Alpha < thread) {
                mText1AlphaTurn = true;
                mText1Alpha = thread;
            }
        }
    }

    /**
     * スレッドを休止させます。
     * @param msec ミリ秒
     */
    private void sleep(int msec) {
        try {
            // An interrupt is logged and swallowed, so the caller simply continues; the worker
            // loop then rechecks its exit conditions.
            Thread.sleep(msec);

        } catch (InterruptedException e) {
            BLog.d(TAG, "Catch InterruptedException.");
        }
    }

    /**
     * テキストViewを設定します。
     */
    private void makeTextView() {

        // mText1 and mText2 fill the same layout with centred gravity. A 50 px bottom padding on
        // the title and an 80 px top padding on the percentage place them just above and just
        // below the centre.
        mText1 = new TextView(mContext);
        mText1.setText("");
        mText1.setGravity(Gravity.CENTER);
        mText1.setPadding(0, 0, 0, TEXT_POS_MAX);

        mText2 = new TextView(mContext);
        mText2.setText("");
        mText2.setGravity(Gravity.CENTER);
        mText2.setPadding(0, 80, 0, 0);
        mText2.setTextSize(28);
        mText2.setTypeface(Typeface.SERIF, Typeface.BOLD);

        // Cleared so a rebuilt layout does not show the previous message before the worker sets it
        // again.
        mText3Str = "";
        mText3 = new TextView(mContext);
        mText3.setText(mText3Str);
        mText3.setGravity(Gravity.CENTER);
        mText3.setTextSize(16);
        mText3.setTypeface(Typeface.SERIF, Typeface.BOLD);
        mText3.setTextColor(Color.WHITE);
        setText3Padding(mOrientation);

        // 再接続カウント
        int retryCount = MovieCreatePreferences.getRetryCount(mContext);
        mText4 = new TextView(mContext);
        String msg = "";
        // The retry count selects the message: 0 shows nothing, 1 the first text, and any other
        // value the second. %d is then replaced, so a count of 3 gives the second message with 3
        // in it.
        switch (retryCount) {
        case 0:
            msg = "";
            break;
        case 1:
            msg = Resource.getString(mContext, "msg_disconnected_1");
            break;
        default:
            msg = Resource.getString(mContext, "msg_disconnected_2");
            break;
        }
        msg = msg.replace("%d", String.valueOf(retryCount));
        mText4.setText(msg);
        // Sits in the bottom-right corner, 10 px in from each edge.
        mText4.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        mText4.setPadding(0, 0, 10, 10);
        mText4.setTextSize(14);
        mText4.setTextColor(Color.WHITE);

        // Both texts start opaque and the title starts by fading down, which is the starting point
        // of the trace in resetTitleText.
        mText1Alpha = ALPHA_MAX;
        mText2Alpha = ALPHA_MAX;

        mText1AlphaTurn = false;
    }

    /**
     * ボタンImageViewを設定します。
     */
    private void makeButtonImageView() {

        // 戻るボタン設定
        mBackButton = new ImageView(mContext);
        mBackButton.setImageBitmap(Resource.getDrawable(mContext, "p06_01a_cancel"));
        mBackButton.setScaleType(ImageView.ScaleType.CENTER);
        mBackButton.setLayoutParams(new FrameLayout.LayoutParams(WC, WC));
        // Returning true for every action consumes the press, which keeps the matching ACTION_UP
        // arriving at this listener.
        mBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                BLog.d(TAG, "BackButton::onTouch");

                final int buttonState = motionEvent.getAction();

                // ボタンを押下状態に遷移させる
                if (buttonState == MotionEvent.ACTION_DOWN) {
                    mBackButton.setImageBitmap(
                            Resource.getDrawable(mContext, "p06_01b_cancelclick"));

                    // ボタンを離した時の動作
                } else if (buttonState == MotionEvent.ACTION_UP) {

                    // ボタンを通常状態に遷移させる
                    Intent intent;
                    // ACTION_BACK_BUTTON_DOWN comes back to onP06Receive while the screen is
                    // active; there it clears the stored creation data and sends another
                    // ACTION_CANCEL.
                    intent = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
                    mContext.sendBroadcast(intent);
                    mBackButton.setImageBitmap(
                            Resource.getDrawable(mContext, "p06_01a_cancel"));

                    intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
                    mContext.sendBroadcast(intent);
                }

                return true;
            }
        });

        // HOMEボタン設定
        mHomeButtom = new ImageView(mContext);
        mHomeButtom.setImageBitmap(Resource.getDrawable(mContext, "p03_08a_home"));
        mHomeButtom.setScaleType(ImageView.ScaleType.CENTER);
        mHomeButtom.setLayoutParams(new FrameLayout.LayoutParams(WC, WC));
        mHomeButtom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                BLog.d(TAG, "HomeButtom::onTouch");

                final int buttonState = motionEvent.getAction();

                if (buttonState == MotionEvent.ACTION_DOWN) {
                    mHomeButtom.setImageBitmap(
                            Resource.getDrawable(mContext, "p03_08b_home"));

                } else if (buttonState == MotionEvent.ACTION_UP) {

                    Intent intent;
                    // Handled in onP06Receive like the back action: the stored data is cleared and
                    // ACTION_CANCEL is sent.
                    intent = new Intent("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN");
                    mContext.sendBroadcast(intent);
                    mHomeButtom.setImageBitmap(
                            Resource.getDrawable(mContext, "p03_08a_home"));
                }

                return true;
            }
        });

        // Back button, a zero-width spacer with weight 1, then the home button. The spacer takes
        // all spare width and pushes the two buttons to opposite edges.
        mTopButtonLayout = new LinearLayout(mContext);
        mTopButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        mTopButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
        mTopButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mTopButtonLayout.addView(mBackButton);
        mTopButtonLayout.addView(
                new View(mContext), new LinearLayout.LayoutParams(0, 1, 1));
        mTopButtonLayout.addView(mHomeButtom);
    }

    /**
     * 動画アップロード/ファイル作成画面からの受信処理を行います。
     * @param intent 受信Intent
     * @return true 処理終了/ false 未処理
     */
    public boolean onP06Receive(Intent intent) {
        boolean exec = false;

        String action = intent.getAction();

        // Activity状態同期
        if (action.equals("com.welrevia.android.bestshot.ACTION_UPDATE_TEXT")) {
            exec = true;

            String title = intent.getExtras().getString("TITLE");
            String value = intent.getExtras().getString("VALUE");
            // Sets the texts at once; the worker overwrites them with its own values on its next
            // pass.
            mText1.setText(title);
            mText2.setText(value);
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")
                   || action.equals("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN")) {
            // 各サービスに削除の通知を送信
            MovieCreatePreferences.clear(mContext);
            // exec stays false for these two actions, so onReceive also offers the Intent to
            // onP10Receive.
            MovieCreatePreferences.clearCreateMovie(mContext);
            Intent intent2 = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
            mContext.sendBroadcast(intent2);
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_ON_START")) {
            exec = true;

            Intent intent2;
            // On start the service's status is requested; the reply is handled in the
            // ACTION_STATUS branch below.
            intent2 = new Intent("com.welrevia.android.bestshot.ACTION_GET_STATUS");
            mContext.sendBroadcast(intent2);

        } else if (action.equals("com.welrevia.android.bestshot.ACTION_STATUS")) {
            exec = true;

            int status = intent.getExtras().getInt("STATUS");

            Intent intent2;
            // A STATUS of -1 leads to ACTION_START_HTTP and any other value to
            // ACTION_P06_CONTINUE_STATE. Bundle.getInt returns 0 when the extra is absent, which
            // takes the continue branch.
            if (-1 == status) {
                intent2 = new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP");
            } else {
                intent2 = new Intent("com.welrevia.android.bestshot.ACTION_P06_CONTINUE_STATE");
            }
            mContext.sendBroadcast(intent2);

            // アップロードの通知
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT")) {
            exec = true;

            // The progress handlers only store the state and percent; the worker reads them on its
            // next pass, up to 50 ms later, and updates the renderer and texts.
            mState = STATE_UPLOADING;
            mPercent = intent.getExtras().getInt("PERCENT");

        } else if (action.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH")) {
            exec = true;

            mLineDraw = true;
            mState = STATE_UPLOADED;
            // Pinned to 100 whatever the last reported upload percentage was.
            mPercent = 100;

            // サーバでの作成の通知
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT")) {
            exec = true;

            mLineDraw = true;
            mState = STATE_RENDERING;
            mPercent = intent.getExtras().getInt("PERCENT");

        } else if (action.equals("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH")) {
            exec = true;

            mLineDraw = true;
            // The movie name is kept in mBean; the worker's finish step later hands off to P07.
            String name = intent.getExtras().getString("MOVIE_NAME");
            BLog.d(TAG, "file name: " + name);
            mBean.setCreateMoviePath(name);
            mState = STATE_COMPLETE;
            mPercent = 100;

        } else if (action.equals("com.welrevia.android.bestshot.ACTION_P06_RENDER_RESTART")) {
            exec = true;
            // Rebuilds the whole layout; mState and mPercent are kept, so the worker redraws the
            // current stage on its next pass.
            setLayoutItem(mOrientation);

        } else if (action.equals("com.welrevia.android.bestshot.ACTION_P06_ERROR")) {
            exec = true;

            final String msg = intent.getExtras().getString("MSG");
            final boolean finish = intent.getExtras().getBoolean("finish", false);
            final String type = intent.getExtras().getString("type");
            final String path = intent.getExtras().getString("file_path");

            // ダイアログ表示中の場合は処理しない
            if (mAlertBuilder != null) {
                // mAlertBuilder is non-null while a dialog is pending or shown, so further errors
                // are dropped and reported as unhandled, even though exec was set above.
                return false;
            }
            // Claimed here, before the post, so a second error arriving before the Runnable runs
            // is also dropped.
            mAlertBuilder = new AlertDialogEx(mContext);

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // If the screen went away in the meantime, the claim is released without
                    // showing anything.
                    if (mContext.isFinishing() || mCancel) {
                        mAlertBuilder = null;
                        return;
                    }

                    // メモリ不足による場合
                    if (type != null && !type.equals("")) {
                        // Only the type MEMORY builds the out-of-memory dialog showing the image
                        // at file_path; it replaces the placeholder builder created above.
                        if (type.equals("MEMORY")) {
                            mAlertBuilder
                                = new OutOfMemoryErrorDialogBuilder(mContext)
                                        .setImageView(path)
                                        .setTitle(
                                            Resource.getString(mContext,
                                                "title_alertdialog"))
                                        .setCancelable(false)
                                        .setMessage(msg);
                            mAlertBuilder.setPositiveButton(
                                  Resource.getString(mContext, "skip"),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface arg0, int arg1) {
                                          // 処理を再開 (元の画像を使用する)
                                          Intent intent;
                                          intent = new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP");
                                          mContext.sendBroadcast(intent);
                                          arg0.dismiss();
                                          // Releasing the guard after dismissing lets a later
                                          // error show a new dialog; every button below does the
                                          // same.
                                          mAlertBuilder = null;
                                      }
                              });
                            mAlertBuilder.setNegativeButton(
                                  Resource.getString(mContext, "cancel"),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // 画面を戻る
                                          dialog.dismiss();
                                          Intent intent;
                                          // Cancel stops the services and then sends the back
                                          // action, which onP06Receive turns into clearing the
                                          // stored data.
                                          intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
                                          mContext.sendBroadcast(intent);
                                          intent = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
                                          mContext.sendBroadcast(intent);
                                          mAlertBuilder = null;
                                      }
                              });
                        }
                    } else {
                        // 通常エラー
                        mAlertBuilder.setGravity(Gravity.TOP);
                        // Ordinary errors reuse the placeholder builder. The finish extra, false
                        // when absent, chooses between a single OK that leaves the screen and a
                        // retry and cancel pair.
                        mAlertBuilder.setTitle(
                                Resource
                                    .getString(mContext, "title_alertdialog"));
                        mAlertBuilder.setMessage(msg);
                        mAlertBuilder.setCancelable(false);
                        if (finish) {
                            mAlertBuilder.setPositiveButton(
                                    Resource.getString(mContext, "ok"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int arg1) {
                                            // 画面を戻る
                                            dialog.dismiss();
                                            Intent intent;
                                            intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
                                            mContext.sendBroadcast(intent);
                                            intent = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
                                            mContext.sendBroadcast(intent);
                                            mAlertBuilder = null;
                                        }
                                    });
                        } else {
                            mAlertBuilder.setPositiveButton(
                                    Resource.getString(mContext, "retry"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // 処理を再開
                                            Intent intent;
                                            // Retry sends the same ACTION_START_HTTP as a STATUS
                                            // of -1 does.
                                            intent = new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP");
                                            mContext.sendBroadcast(intent);
                                            arg0.dismiss();
                                            mAlertBuilder = null;
                                        }
                                    });
                            mAlertBuilder.setNegativeButton(
                                    Resource.getString(mContext, "cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 画面を戻る
                                            dialog.dismiss();
                                            Intent intent;
                                            intent = new Intent("com.welrevia.android.bestshot.ACTION_CANCEL");
                                            mContext.sendBroadcast(intent);
                                            intent = new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
                                            mContext.sendBroadcast(intent);
                                            mAlertBuilder = null;
                                        }
                                    });
                        }
                    }
                    // Shown on the UI thread. Apart from onCreate and the early return above, only
                    // the button handlers set mAlertBuilder back to null.
                    mAlertBuilder.show();
                }
            });

            // 再接続時のリトライカウント
        } else if (action.equals("con.welrevia.android.bestshot.ACTION_P06_RETRY")) {
            // Re-reads the retry count from preferences rather than from the Intent, and updates
            // the corner text with the same mapping of 0, 1 and other counts as makeTextView.
            exec = true;

            int count = MovieCreatePreferences.getRetryCount(mContext);
            switch (count) {
            case 0:
                mText4.setText("");
                break;
            case 1:
                String msg = Resource.getString(mContext, "msg_disconnected_1");
                mText4.setText(msg.replace("%d", String.valueOf(count)));
                break;
            default:
                msg = Resource.getString(mContext, "msg_disconnected_2");
                mText4.setText(msg.replace("%d", String.valueOf(count)));
                break;
            }
        }

        return exec;
    }

    /**
     * Handles the saved-movie list's broadcasts and returns true only for the three actions it
     * recognises.
     */
    private boolean onP10Receive(Intent intent) {

        boolean exec = false;
        String action = intent.getAction();

        // ATRE動画保存からの通知
        if (action.equals("com.welrevia.android.bestshot.ACTION_P10_UPDATE")) {
            exec = true;

            // P10を非表示
            View view = Resource.findView(mContext, "p10_layout");
            // Swaps the list for the playback area, then builds the VideoView in
            // setP07LayoutItems.
            view.setVisibility(View.GONE);

            // P07を表示
            view = Resource.findView(mContext, "p07_layout");
            view.setVisibility(View.VISIBLE);

            setP07LayoutItems();

            // ATREファイル削除からの通知
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_P10_FILE_DELETE")) {
            exec = true;

            // P07を非表示
            View view = Resource.findView(mContext, "p07_layout");
            view.setVisibility(View.GONE);

            // 動画再生中の場合、終了させる
            if (mMp != null && mMp.isPlaying()) {
                // Stops the player only if one exists and is playing.
                mMp.stop();
            }

            // ATRE動画が一つも無い場合
        } else if (action.equals("com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING")) {
            exec = true;

            showMovieNothingDialog();
        }

        return exec;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Broadcasts a dialog request at most once per playback: mP07Error is set after the first
        // call and cleared only when setP07LayoutItems starts the next video. Returning true marks
        // the error as handled, so VideoView shows no dialog of its own.
        if (!mContext.isFinishing() && !mP07Error) {
            BLog.d(TAG, "Movie error.");
            Intent intent;
            intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
            intent.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
            intent.putExtra("finish", false);
            intent.putExtra("gravity", Gravity.BOTTOM);
            intent.putExtra("padding", 100);
            mContext.sendBroadcast(intent);
        }

        mP07Error = true;
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        BLog.d(TAG, "onSeekComplete");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        BLog.d(TAG, "onPrepared");

        // シーク完了の通知を受け取る
        mp.setOnSeekCompleteListener(mManifest);

        // mMp wraps the prepared player and is used by the stop button, onPause and onCompletion;
        // it is replaced on each prepare.
        mMp = new CustomMediaPlayer(mp, this);

        // setP10LayoutItem always sets mP07AutoStart to true, so playback starts here and the stop
        // icon is shown; the play icon covers the other case.
        if (mP07AutoStart) {
            mMp.start();

            ImageView stop;
            stop = (ImageView) Resource.findView(mContext, "p07_stop");
            stop.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
        } else {
            ImageView stop;
            stop = (ImageView) Resource.findView(mContext, "p07_stop");
            stop.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        BLog.d(TAG, "onCompletion");

        // After an error the rewind is skipped; otherwise the player goes back to 0 so a later
        // start replays from the beginning.
        if (!mP07Error) {
            BLog.d(TAG, "MediaPlayer.seekTo(0)");
            mMp.seekTo(0);
        }

        ImageView stop;
        stop = (ImageView) Resource.findView(mContext, "p07_stop");
        // Null-checked before the icon is reset to play.
        if (stop != null) {
            stop.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
        }

        // Ending playback always rebuilds the P10 surface, which removes the VideoView and hides
        // the playback area.
        setP10LayoutItem(mOrientation);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false before the first layout build, so the touch is not consumed.
        if (mP10Render == null) {
            return false;
        }

        return mP10Render.onTouchEvent(event);
    }

    /**
     * 動画ファイルが無いメッセージダイアログを表示します。
     */
    private void showMovieNothingDialog() {
        // The dialog can't be cancelled, and its OK only dismisses it; no state changes, so the
        // upload or status query started in onResume continues behind it.
        new AlertDialogEx(mContext)
            .setGravity(Gravity.TOP)
            .setTitle( Resource.getString(mContext, "title_alertdialog"))
            .setMessage(
                Resource.getString(mContext, "error_public_movie_nothing"))
            .setCancelable(false)
            .setPositiveButton(
                Resource.getString(mContext, "ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                })
            .show();
    }

}
