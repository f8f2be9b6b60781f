/*
 * Runs an echo screen that shows a GL renderer surface, plus a video panel with a seek bar, a
 * play/pause button and a publish button. On resume a worker thread checks the movie folder and
 * posts a dialog if it holds no files, while setLayoutItems rebuilds the layout, the renderer and
 * the bar polling thread. Broadcasts handled in onReceive show or hide the video panel. The
 * VideoView's onPrepared callback stores the player in mMp, which the buttons and the polling
 * thread read and onPause clears. Each new polling thread bumps mBarSeekGen, and older threads
 * stop at their next check.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;

/**
 * P10Echo画面
 */
public class P10Echo extends BaseManifest implements View.OnTouchListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "manifest.P10Echo";

    /** バーの幅 */
    private static final int BAR_WIDTH = 500;

    /** EchoRenderer */
    private P10Renderer mRender;

    /** 自動再生フラグ */
    private boolean mP07AutoStart = false;

    /** MediaPlayer */
    private CustomMediaPlayer mMp;

    /** P07からの遷移エラーフラグ */
    private boolean mP07Error = false;

    /** P10Echoのインスタンス(コールバック) */
    private P10Echo mManifest = this;

    /** ポイント画像パーセント値 */
    private int mPointPercent = -1;

    /** ポイント画像 */
    private Bitmap mPointImg;

    /** ポイント画像(ベース) */
    private Bitmap mPointBaseImg;

    /** 最新のバー表示スレッドの世代 */
    private volatile int mBarSeekGen = 0;

    /**
     * コンストラクタ
     * 
     * @param context
     *            BaseActivity
     */
    public P10Echo(BaseActivity context) {
        super(context, "com.welrevia.bestshot.P01");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the window a translucent pixel format before setLayoutItems attaches the GL
        // surface and the video view.
        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder listing runs on a worker thread while the layout below is built at once on
        // the calling thread, so the two do not wait on each other.
        new Thread(new Runnable() {

            public void run() {

                // 外部ストレージのパスを取得
                File sdDir = Environment.getExternalStorageDirectory();
                // 動画保存先のパス
                File files = new File(sdDir.getAbsolutePath(), Resource.getString(mContext, "movies_path"));

                // File.list returns null when the folder does not exist or cannot be read, so a
                // missing folder is handled the same as an empty one.
                String[] fileList = files.list();
                if (fileList == null || fileList.length == 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // The posted task runs later, so the activity may already be finishing
                            // by then; no dialog is shown in that case.
                            if (!mContext.isFinishing()) {
                                showMovieNothingDialog();
                            }
                        }
                    });
                }
            }
        }).start();
        // レイアウト
        setLayoutItems(mContext.getResources().getConfiguration().orientation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that an onPrepared arriving after the pause does not start playback.
        mP07AutoStart = false;
        if (mMp != null) {
            mMp.stop();
            // Once mMp is null, the polling thread and the play/pause button skip their work until
            // onPrepared sets a new player.
            mMp = null;
        }
        if (mRender != null) {
            mRender.finish();
        }
        // Replacing the content view drops the GL surface; onResume builds it again through
        // setLayoutItems.
        mContext.setContentView(Resource.getLayoutId(mContext, "main"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole layout for the new orientation, which also hides the video panel
        // again and starts a fresh polling thread.
        setLayoutItems(newConfig.orientation);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRender != null) {
            mRender.finish();
        }
    }

    /** onTouch */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mRender == null) {
            // Touches that arrive before a renderer exists are not consumed.
            return false;
        }
        return mRender.onTouchEvent(event);
    }

    /**
     * ブロードキャストレシーバ(オブジェクト個別)
     * 
     * @param con
     *            Context
     * @param intent
     *            Intent
     * @return true:呼び出し元処理終了、false:呼び出し元処理継続
     */
    @Override
    public boolean onReceive(Context con, Intent intent) {
        // Stays true when the activity is finishing, so every action is reported as handled
        // without doing anything.
        boolean ret = true;
        if (!mContext.isFinishing()) {
            String action = intent.getAction();
            if (action.equals("com.welrevia.android.bestshot.ACTION_P10_UPDATE")) {
                // Shows the video panel for the movie path held in mBean.
                setP07LayoutItems();
            } else if (action.equals("com.welrevia.android.bestshot.ACTION_P10_FILE_DELETE")) {
                // 動画アイテム表示を消す
                Resource.findView(mContext, "p07_layout").setVisibility(View.GONE);
                // The player is stopped but mMp keeps its reference.
                if (mMp != null) {
                    mMp.stop();
                }
            } else if (action.equals("com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING")) {
                showMovieNothingDialog();
            } else if (action.equals("com.welrevia.bestshot.P07")) {
                // The renderer state is saved before the base class handles this action.
                mRender.onSave();
                ret = super.onReceive(con, intent);
            } else {
                ret = super.onReceive(con, intent);
            }
        }
        return ret;
    }

    /**
     * 画面の設定を行う
     */
    private void setLayoutItems(int orientation) {
        // レイアウト
        mContext.setContentView(Resource.getLayoutId(mContext, "p10_layout_echo"));
        // Every call creates a fresh renderer and surface. It also starts a new polling thread,
        // which replaces the previous one.
        mRender = new P10Renderer(mContext, mBean);
        // Dialogs raised by the renderer appear at the top of the screen.
        mRender.setDialogGravity(Gravity.TOP);

        FrameLayout fl = (FrameLayout) Resource.findView(mContext, "p10_layout");
        GLSurfaceView surface = new GLSurfaceView(mContext);
        // Passing false asks for a surface configuration without a depth buffer.
        surface.setEGLConfigChooser(false);
        surface.setRenderer(mRender);
        // Touches on the surface go to onTouch, which forwards them to the current renderer.
        surface.setOnTouchListener(this);
        fl.addView(surface);

        Resource.findView(mContext, "back").setVisibility(View.VISIBLE);
        Resource.findView(mContext, "home").setVisibility(View.VISIBLE);

        // Starting a new thread raises the generation number, so the thread from an earlier layout
        // ends on its next loop.
        runBarSeekThread();

        // P07非表示
        Resource.findView(mContext, "p07_layout").setVisibility(View.GONE);
    }

    /**
     * P07画面の設定を行う
     */
    private void setP07LayoutItems() {
        String filePath = mBean.getCreateMoviePath();
        // With no movie path, only an error is logged and the video panel stays hidden.
        if (filePath == null || filePath.equals("")) {
            BLog.e(TAG, "Movie path nothing.");
            return;
        }
        // Resetting the error flag lets a new playback error be reported again and lets
        // onCompletion rewind.
        mP07Error = false;
        // Read by onPrepared, which starts playback as soon as the player is ready.
        mP07AutoStart = true;

        // 動画アイテム表示
        Resource.findView(mContext, "p07_layout").setVisibility(View.VISIBLE);
        // ビデオの作成とフォーカスリクエスト
        VideoView videoView = (VideoView) Resource.findView(mContext, "movie");
        videoView.requestFocus();
        // コールバック関数の設定
        videoView.setOnPreparedListener(mManifest);
        videoView.setOnCompletionListener(mManifest);
        // Preparation runs asynchronously; onPrepared later wraps the player and stores it in mMp.
        videoView.setVideoPath(filePath);
        videoView.setKeepScreenOn(true);
        videoView.setOnErrorListener(mManifest);

        ((ImageView) Resource.findView(mContext, "bar_base")).setImageBitmap(createBarImage());
        // createPointImage returns null when the percent has not changed, so the cached value is
        // reset to make the call below draw the thumb at 0.
        mPointPercent = -1;
        ((ImageView) Resource.findView(mContext, "bar")).setImageBitmap(createPointImage(0));
        // バー
        Resource.findView(mContext, "bar").setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mMp == null) {
                        break;
                    }
                    // Each percent covers 500 / 100 = 5 pixels of the bar.
                    int per = BAR_WIDTH / 100;
                    // パーセント計算
                    int percent = Math.round(event.getX() / per);
                    // ミリ秒を計算
                    int msec = mMp.getDuration() / 100 * percent;
                    BLog.d(TAG, "MediaPlayer.seekTo(" + msec + ")");
                    mMp.seekTo(msec);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
                }
                // The touch is consumed even with no player, so the view keeps getting the events
                // of that gesture.
                return true;
            }
        });
        ImageView kokai = (ImageView) Resource.findView(mContext, "p07_kokai");
        kokai.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageView iview = (ImageView) view;
                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // The pressed image is shown while the finger is down, and the normal image
                    // comes back on release.
                    iview.setImageBitmap(Resource.getDrawable(mContext, "p07_01b_kokaiclick"));
                    break;
                case MotionEvent.ACTION_UP:
                    iview.setImageBitmap(Resource.getDrawable(mContext, "p07_01a_kokai"));
                    // ビットマップ保存
                    if (mRender != null) {
                        // The renderer state is saved and playback is paused before the screen
                        // moves on.
                        mRender.onSave();
                    }
                    // 動画停止
                    if (mMp != null) {
                        mMp.pause();
                    }
                    // ネットワークチェック
                    if (Network.isConnected(mContext.getApplicationContext())) {
                        // P07キック
                        mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P07"));
                    } else {
                        // Without a network connection, an error dialog request is broadcast
                        // instead, shown at the bottom with a padding of 100.
                        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                        intent.putExtra("MSG", Resource.getString(mContext, "error_network"));
                        intent.putExtra("finish", false);
                        intent.putExtra("gravity", Gravity.BOTTOM);
                        intent.putExtra("padding", 100);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
        });
        ImageView stop = (ImageView) Resource.findView(mContext, "p07_stop");
        stop.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Before the player is prepared, touches are not consumed and the button does
                // nothing.
                if(mMp!=null){
                    ImageView iview = (ImageView) view;
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            VideoView movie = (VideoView) Resource.findView(mContext, "movie");
                            movie.setVisibility(View.VISIBLE);
                            // On press, the button shows the pressed form of the action that
                            // release will perform: stop while playing, play while paused.
                            if (mMp.isPlaying()) {
                                iview.setImageBitmap(Resource.getDrawable(mContext, "p03_05b_stop"));
                            } else {
                                iview.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_playclick"));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release, playback toggles and the button shows the opposite
                            // action.
                            if (mMp.isPlaying()) {
                                iview.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
                                mMp.pause();
                            } else {
                                iview.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
                                mMp.start();
                            }
                            break;
    
                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * MediaPlayerのコールバック メディアプレイヤーの準備ができたら呼び出される
     */
    public void onPrepared(MediaPlayer mp) {
        BLog.d(TAG, "onPrepared");
        // The listener is set on the raw player before it is wrapped, so seeks made through mMp
        // report to onSeekComplete.
        mp.setOnSeekCompleteListener(mManifest);
        // Publishing the wrapper in mMp is what lets the bar, the button and the polling thread
        // act on this player.
        mMp = new CustomMediaPlayer(mp, this);
        // Playback starts only when setP07LayoutItems requested it and no pause has cleared the
        // flag since then.
        if (mP07AutoStart) {
            // 再生
            mMp.start();
            // ボタン設定
            ((ImageView) Resource.findView(mContext, "p07_stop")).setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
        } else {
            // ボタン設定
            ((ImageView) Resource.findView(mContext, "p07_stop")).setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
        }
    }

    /**
     * MediaPlayerのコールバック メディアプレイヤーが再生完了したら呼び出される
     */
    public void onCompletion(MediaPlayer mp) {
        BLog.d(TAG, "onCompletion");
        // After a playback error the player is not rewound; only the button image is reset.
        if (!mP07Error) {
            BLog.d(TAG, "MediaPlayer.seekTo(0)");
            // 画面を最初に戻す
            mMp.seekTo(0);
        }
        ImageView stop = (ImageView) Resource.findView(mContext, "p07_stop");
        if (stop != null) {
            // The play image shows that the next tap will start playback again.
            stop.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
        }
    }

    /**
     * MediaPlayerのコールバック メディアプレイヤーのシーク処理が完了したら呼び出される
     */
    public void onSeekComplete(MediaPlayer mp) {
        BLog.d(TAG, "onSeekComplete");
    }

    /**
     * MediaPlayerのコールバック メディアプレイヤーのエラーが発生したら呼び出される
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!mContext.isFinishing()) {
            // Only the first error since setP07LayoutItems produces a dialog; the flag set below
            // keeps later errors silent.
            if (!mP07Error) {
                BLog.d(TAG, "Movie error.");
                Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                intent.putExtra("MSG", Resource.getString(mContext, "error_movie_play"));
                intent.putExtra("finish", false);
                intent.putExtra("gravity", Gravity.BOTTOM);
                intent.putExtra("padding", 100);
                mContext.sendBroadcast(intent);
            }
        }
        mP07Error = true;

        // trueを返すとonCompletionが呼び出されない
        return true;
    }

    /**
     * 動画が1件もない場合のダイアログを表示する
     */
    private void showMovieNothingDialog() {
        // The dialog cannot be cancelled, so its only exit is OK, which broadcasts the back-button
        // action and then dismisses it.
        new AlertDialogEx(mContext).setGravity(Gravity.TOP).setTitle(Resource.getString(mContext, "title_alertdialog"))
                .setMessage(Resource.getString(mContext, "error_public_movie_nothing")).setCancelable(false)
                .setPositiveButton(Resource.getString(mContext, "ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * バー画像を作成
     */
    private Bitmap createBarImage() {
        // 鏡像の変換を生成
        Matrix matrix = new Matrix();
        // Flipping horizontally turns the left end cap into the right one, with the same width and
        // height.
        matrix.setScale(-1, 1);

        Bitmap barPoint = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
        Bitmap barBase = Resource.getDrawable(mContext, "p11_02b_barbase_center");
        Bitmap barSideL = Resource.getDrawable(mContext, "p11_02a_barbase_side");
        Bitmap barSideR = CustomBitmapFactory.createBitmap(barSideL, 0, 0, barSideL.getWidth(), barSideL.getHeight(), matrix, true);

        // The bar is 500 pixels wide and as tall as the thumb image, so the bar and the thumb
        // layer line up when stacked.
        Bitmap newBmp = CustomBitmapFactory.createBitmap(BAR_WIDTH, barPoint.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);

        int offsetX = 0;
        int offsetY = 0;
        int padX = 0;
        int padY = 0;
        // 左端バーを描画
        offsetX = 0;
        // Each piece is centred vertically; for example, a 40-pixel thumb and a 10-pixel cap give
        // offsetY = 15.
        offsetY = (barPoint.getHeight() - barSideL.getHeight()) / 2;
        Rect src1 = new Rect(0, 0, barSideL.getWidth(), barSideL.getHeight());
        Rect dst1 = new Rect(0 + offsetX + padX, 0 + offsetY + padY, barSideL.getWidth() + offsetX + padX, barSideL.getHeight() + offsetY + padY);
        canvas.drawBitmap(barSideL, src1, dst1, null);

        // 右端バーを描画
        offsetX = newBmp.getWidth() - barSideR.getWidth();
        offsetY = (barPoint.getHeight() - barSideR.getHeight()) / 2;
        Rect src4 = new Rect(0, 0, barSideR.getWidth(), barSideR.getHeight());
        Rect dst4 = new Rect(0 + offsetX + padX, 0 + offsetY + padY, barSideR.getWidth() + offsetX + padX, barSideR.getHeight() + offsetY + padY);
        canvas.drawBitmap(barSideR, src4, dst4, null);

        // 中央バーを描画
        offsetX = barSideL.getWidth();
        offsetY = (barPoint.getHeight() - barBase.getHeight()) / 2;
        Rect src3 = new Rect(0, 0, barBase.getWidth(), barBase.getHeight());
        Rect dst3 = new Rect(0 + offsetX + padX, 0 + offsetY + padY, newBmp.getWidth() - offsetX + padX, barBase.getHeight() + offsetY + padY);
        canvas.drawBitmap(barBase, src3, dst3, null);

        return newBmp;
    }

    /**
     * ポイント画像を作成
     * 
     * @param percent
     *            パーセント
     */
    private Bitmap createPointImage(int percent) {

        Bitmap ret = null;
        // 指定された値が0未満、または100を超えている
        if (percent < 0 || 100 < percent) {
            return ret;
        }
        if (mPointPercent != percent) {
            mPointPercent = percent;

            if (mPointBaseImg == null) {
                // The thumb image is loaded once and reused for every redraw.
                mPointBaseImg = Resource.getDrawable(mContext, "p11_01b_tumamidrag");
            }
            // A new bitmap is allocated on each change instead of redrawing mPointImg, so a bitmap
            // already given to the bar view is not altered.
            mPointImg = CustomBitmapFactory.createBitmap(BAR_WIDTH, mPointBaseImg.getHeight(), Bitmap.Config.ARGB_8888);
            // Canvasを取得
            Canvas canvas = new Canvas(mPointImg);

            int offsetX = 0;
            int offsetY = 0;
            int padX = 0;
            int padY = 0;

            // 指定されたパーセント位置を計算する
            float w1per = (mPointImg.getWidth() - mPointBaseImg.getWidth()) / 100.0F;
            // For example, 47 percent gives round(216.2) = 216, and 100 percent gives 460, so the
            // thumb sits flush with the right end.
            offsetX = Math.round(mPointPercent * w1per);

            // ポイントを描画
            Rect src1 = new Rect(0, 0, mPointBaseImg.getWidth(), mPointBaseImg.getHeight());
            Rect dst1 = new Rect(0 + offsetX + padX, 0 + offsetY + padY, mPointBaseImg.getWidth() + offsetX + padX, mPointBaseImg.getHeight() + offsetY + padY);
            canvas.drawBitmap(mPointBaseImg, src1, dst1, null);

            ret = mPointImg;
        }

        return ret;
    }

    /**
     * 処理の休止を行う。
     * 
     * @param msec
     *            sleep時間
     */
    private void sleep(int msec) {
        try {
            // An interrupt only ends the wait early; the polling loop then carries on.
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // 処理を継続
        }
    }

    /**
     * BarViewの表示を行う.
     */
    private void runBarSeekThread() {
        // Each thread keeps the generation it was started with; the volatile field lets it see
        // when a newer thread has raised the counter.
        final int gen = ++mBarSeekGen;
        new Thread(new Runnable() {
            private ImageView view;
            public void run() {
                // Starting at -1 makes sure the first position read is always drawn.
                int currentBack = -1;
                while (!mContext.isFinishing() && gen == mBarSeekGen) {
                    // The position is polled every 100 ms. The loop ends when the activity is
                    // finishing or a newer thread replaces this one.
                    sleep(100);
                    
                    if(view==null)
                    {
                        // The first pass only finds the bar view and then sleeps again; after
                        // that, the view serves only to show that the layout exists.
                        view = (ImageView)Resource.findView(mContext, "bar");
                        continue;
                    }
                    
                    // 動画パーセントを計算
                    final CustomMediaPlayer mp = mMp;
                    if(mp==null){
                        continue;
                    }
                    // Gives the milliseconds per percent; for example, 60000 ms gives 600, and a
                    // position of 28200 maps to 47 percent.
                    int per = mp.getDuration() / 100;

                    // 0の場合は処理を行わない
                    if (per == 0) {
                        // Durations under 100 ms, including an unknown duration, give 0 here and
                        // are skipped to avoid dividing by zero.
                        continue;
                    }

                    int current = mp.getCurrentPosition();
                    // A paused player reports the same position each time, so no redraw happens.
                    if (currentBack != current) {
                        currentBack = current;
                        final Bitmap bmp = createPointImage(current / per);
                        if (bmp == null) {
                            continue;
                        }
                        // The view is updated through mHandler instead of from this thread, and
                        // the bar is looked up again in case the layout was replaced.
                        mHandler.post(new Runnable() {
                            public void run() {
                                ImageView bar = (ImageView) Resource.findView(mContext, "bar");
                                if (bar != null) bar.setImageBitmap(bmp);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
