/*
 * Drives the style selection screen. It loads the stored styles once in onCreate, then rebuilds
 * the whole view on each resume and orientation change, choosing a portrait, side or echo layout
 * and wiring the next, sample, play and change buttons. Selecting a style, either from a broadcast
 * or from the style already held in mBean, reveals the buttons and stores that style in mBean,
 * which the screens opened by broadcast read. Preview music is held in mMp: setMusic loads it,
 * downloading the style archive on a background thread when the default music file is absent, and
 * the player is built and started on mHandler. stopMusic drops the player, so each new playback
 * reloads it.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ZipUtil;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.P02StyleListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class P02 extends BaseManifest {

    /** TAG */
    private static final String TAG = "manifest.P02";

    /**
     * Styles read from the database in onCreate. setLayoutItems copies the bean's music choice
     * into the matching entry, and setSelectStyle and onReceive look entries up by style name.
     */
    private ArrayList<StyleInfo> mStyleList = new ArrayList<StyleInfo>();

    /**
     * Preview player, where null means nothing is loaded. It is set by setMusicData, cleared by
     * stopMusic and by a failed prepare, and read by the play button handler.
     */
    private MediaPlayer mMp;

    /**
     * Position returned by getStylePos; reset to 0 in onCreate and replaced by the STYLE_POS extra
     * in onResult.
     */
    private int mStylePos;

    /**
     * Lock guarding mDownloadThreadRun, which is written from both the calling thread and the
     * download thread.
     */
    private Object DOWNLOAD_SYNC = new Object();

    /**
     * True while a download thread is running, so only one download runs at a time.
     */
    private boolean mDownloadThreadRun = false;

    /**
     * コンストラクタ
     * 
     * @param context BaseActivity
     */
    public P02(BaseActivity context) {
        super(context, "com.welrevia.bestshot.P01");
    }

    /***************************************************************************
     * CREATE
     **************************************************************************/

    protected void onResult(int resultCode, Intent data) {
        super.onResult(resultCode, data);

        // Expects a result Intent carrying a STYLE_POS extra; its value replaces the position
        // exposed by getStylePos.
        int pos = data.getExtras().getInt("STYLE_POS");
        mStylePos = pos;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StylesOpenHelper dbOpenHelper = new StylesOpenHelper(mContext);
        // The list is loaded once per creation and later layout rebuilds reuse these StyleInfo
        // objects, so music choices copied into them are kept across orientation changes.
        mStyleList = dbOpenHelper.select();
        dbOpenHelper.close();

        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        mStylePos = 0;
    }

    /***************************************************************************
     * RESUME
     **************************************************************************/

    public void onResume() {
        super.onResume();

        // When the movie settings are flagged as saved, the screen forwards straight to the P04
        // action instead of building its own layout. Otherwise any leftover preview is stopped and
        // the layout is rebuilt for the current orientation.
        if (MovieCreatePreferences.isSave(mContext)) {
            mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P04"));
        } else {
            stopMusic(null);

            Configuration config = mContext.getResources().getConfiguration();
            setLayoutItems(config.orientation);
        }
    }

    /***************************************************************************
     * PAUSE
     **************************************************************************/

    public void onPause() {
        super.onPause();
        // Playback stops and the screen's layout is swapped for the main layout, so the views
        // wired in setLayoutItems are discarded until onResume rebuilds them.
        stopMusic(null);
        mContext.setContentView(Resource.getLayoutId(mContext, "main"));
    }

    /***************************************************************************
     * ACTION
     **************************************************************************/

    public boolean onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        // Selects the style named in the NAME extra. The action counts as handled even when no
        // stored style has that name, in which case nothing changes; every other action returns
        // false.
        if (action.equals("com.welrevia.android.bestshot.ACTION_P02_UPDATE")) {

            String name = intent.getExtras().getString("NAME");
            for (StyleInfo info : mStyleList) {
                if (info.getStyleName().equals(name)) {
                    setSelectStyle(name);
                }
            }

            return true;
        }

        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding replaces the content view, so all button listeners and the style list view
        // are recreated for the new orientation.
        setLayoutItems(newConfig.orientation);
    }

    /***************************************************************************
     * METHODS
     **************************************************************************/

    private void downloadMusic(final StyleInfo info) {
        
        // Checking and setting the flag under one lock lets a second call return at once while a
        // download is in flight. The running thread's finally block then clears the flag and
        // dismisses the progress indicator for both calls.
        synchronized (DOWNLOAD_SYNC) {
            if (mDownloadThreadRun) {
                return;
            }
            mDownloadThreadRun = true;
        }
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean ret = false;

                try {
                    // The stored account credentials are used to log in before the style archive
                    // can be fetched.
                    UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
                    UserAccountOpenHelper.DataSet set = usHelper.select();
                    usHelper.close();

                    BestShotHttpClient client = new BestShotHttpClient(mContext);
                    client.initialize(true);
                    boolean login = client.login(set.welrevia_id, set.welrevia_pass, true);
                    if (login) {
                        // Downloads the archive for this style and unpacks it. ret stays false if
                        // the login fails, if unzip returns false or if unzip throws IOException.
                        String path = client.downloadStyle(info.getStyleName(), false, false, true);
                        try {
                            ret = ZipUtil.unzip(mContext, path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    client.deinitialize();
                    
                    // On failure an error dialog is requested with finish false, so the screen
                    // stays open. On success the unpacked music is loaded and started through
                    // setMusicData.
                    if (!ret) {
                        Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                        err.putExtra("MSG", Resource.getString(mContext, "error_download"));
                        err.putExtra("finish", false);
                        mContext.sendBroadcast(err);
                    } else {
                        setMusicData(info);
                    }
                } finally {
                    // Runs whether the download succeeded, failed or threw, so the flag is cleared
                    // and the progress indicator shown by setMusic is dismissed in each case.
                    synchronized (DOWNLOAD_SYNC) {
                        mDownloadThreadRun = false;
                    }
                    
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
                }
            }
        });
        
        thread.start();
    }

    /**
     * Posted to mHandler so it can be called from any thread. The dialog cannot be cancelled and
     * closes only through its OK button.
     */
    private void showNetworkErrorDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                AlertDialogEx dialog = new AlertDialogEx(mContext);
                dialog.setGravity(Gravity.TOP);
                dialog.setTitle(Resource.getString(mContext, "title_alertdialog")).setMessage(
                    Resource.getString(mContext, "error_network")).setCancelable(false)
                    .setPositiveButton(Resource.getString(mContext, "ok"), new OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            }
        });
    }

    /**
     * Builds, prepares and starts the preview player for a style on mHandler's thread. It is
     * called directly from setMusic, and from the download thread after a successful unzip.
     */
    private void setMusicData(final StyleInfo info) {

        mHandler.post(new Runnable() {
            public void run() {

                // Skips the work if the activity is closing by the time the runnable runs, for
                // example after a slow download.
                if (mContext.isFinishing()) {
                    return;
                }

                // Continues only while the style layout is present in the current content view;
                // otherwise mMp is left untouched.
                FrameLayout layout = (FrameLayout) Resource.findView(mContext, "p02_style_layout");
                if (layout != null) {
                    boolean ret = false;

                    try {
                        mMp = info.getMusic();
                        if (mMp != null) {
                            // When the track ends the player is dropped and the play button
                            // returns to its play image, so the next press reloads the music.
                            mMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    ImageView iview = (ImageView) Resource.findView(mContext,
                                        "p02_play");
                                    stopMusic(iview);
                                }
                            });

                            try {
                                // ret turns true only if prepare succeeds. An
                                // IllegalStateException is caught without logging and an
                                // IOException is logged, and both leave ret false.
                                mMp.prepare();
                                ret = true;
                            } catch (IllegalStateException ie) {

                            } catch (IOException io) {
                                BLog.e(TAG, io.toString());
                            }
                        } else {
                            BLog.e(TAG, "Can not music file.");
                        }
                    } finally {
                        // Any failure, including a missing music file, clears mMp and shows a
                        // cancelable error dialog whose OK button only closes it. On success
                        // playback starts and the play button shows its stop image.
                        if (!ret) {
                            if (mMp != null) {
                                mMp = null;
                            }
                            AlertDialogEx dialog = new AlertDialogEx(mContext);
                            dialog.setGravity(Gravity.TOP);
                            dialog
                                .setTitle(Resource.getString(mContext, "title_alertdialog"))
                                .setMessage(Resource.getString(mContext, "error_music_play"))
                                .setCancelable(true).setPositiveButton(
                                    Resource.getString(mContext, "ok"), new OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).show();
                        } else {
                            ImageView iview = (ImageView) Resource.findView(mContext, "p02_play");
                            startMusic(iview);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the preview player when none is held, returning true except when mBean has no style.
     * Each loading branch is asynchronous: setMusicData posts to mHandler and downloadMusic runs a
     * thread, so mMp is not yet set when this returns.
     */
    private boolean setMusic() {

        boolean ret = true;

        if (mMp == null) {

            if (mBean.getStyleInfo() == null) {
                BLog.e(TAG, "Can not bean.");
                ret = false;
            } else {
                StyleInfo info = mBean.getStyleInfo();
                // Only a style using its default music needs that file on disk. If the file is
                // missing, the style archive is downloaded after a progress broadcast, or a
                // network error is shown when offline. Both paths return true without loading
                // anything now.
                if (info.isDefaultMusic()) {
                    File musicFile = new File(info.getDefaultMusicPath());
                    if (!musicFile.exists()) {
                        if (Network.isConnected(mContext.getApplicationContext())) {
                            mContext.sendBroadcast(new Intent(
                                "com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD"));
                            downloadMusic(info);
                            return ret;
                        } else {
                            showNetworkErrorDialog();
                            return ret;
                        }
                    }
                }
                // Reached when the style uses non-default music or the default file already
                // exists.
                setMusicData(info);
            }
        }

        return ret;
    }

    /**
     * Starts only a loaded player that is not playing, and switches the button to its stop image.
     * Returns whether playback started.
     */
    private boolean startMusic(ImageView iview) {

        boolean ret = false;

        if (mMp != null && mMp.isPlaying() == false) {
            mMp.start();
            ret = true;

            if (iview != null) {
                iview.setImageBitmap(Resource.getDrawable(mContext, "p11_02a_stop"));
            }
        }

        return ret;
    }

    /**
     * Pauses and then forgets the player instead of keeping it, so a later start goes back through
     * setMusic to build a new one. Returns false when nothing was loaded, and leaves the button
     * image alone when iview is null.
     */
    private boolean stopMusic(ImageView iview) {

        boolean ret = false;

        if (mMp != null) {
            mMp.pause();
            mMp = null;
            ret = true;

            if (iview != null) {
                iview.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
            }
        }

        return ret;
    }

    /**
     * Returns 0 until onResult supplies a STYLE_POS extra.
     */
    public int getStylePos() {
        return mStylePos;
    }

    /**
     * Rebuilds the full screen for the given orientation and relies on onCreate having filled
     * mStyleList. Echo devices always get the echo layout and are treated as horizontal, whatever
     * the orientation.
     */
    private void setLayoutItems(int orientation) {

        // Clears any progress indicator left from before the rebuild.
        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));

        boolean hori = false;
        if (DeviceChecker.isEchoDevice(mContext)) {
            mContext.setContentView(Resource.getLayoutId(mContext, "p02_layout_echo"));
            hori = true;
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            hori = true;
            mContext.setContentView(Resource.getLayoutId(mContext, "p02_layout_side"));
        } else {
            mContext.setContentView(Resource.getLayoutId(mContext, "p02_layout"));
        }

        // When License.get returns 1, a message and a clickable DOWNLOAD link are appended to
        // bottom_layout. LinkMovementMethod is what makes the anchor built from the market_path
        // string respond to taps.
        if (License.get(mContext) == 1) {

            // スタイルを追加するためのメッセージ
            String msg = Resource.getString(mContext, "msg_style_infomation");
            TextView msgView = new TextView(mContext);
            msgView.setText(msg);
            msgView.setGravity(Gravity.CENTER);

            // ダウンロードリンク
            MovementMethod movementmethod = LinkMovementMethod.getInstance();
            String html = "<A href=\"" + Resource.getString(mContext, "market_path") + "\">"
                + "DOWNLOAD" + "</a>";

            CharSequence spanned = Html.fromHtml(html);
            TextView view = new TextView(mContext);
            view.setMovementMethod(movementmethod);
            view.setText(spanned);
            view.setGravity(Gravity.CENTER);

            // Horizontal layouts size both views to their content with 40 pixels of right padding;
            // vertical ones stretch them to full width with no side padding.
            if (hori) {
                msgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

                msgView.setPadding(0, 0, 40, 5);
                view.setPadding(0, 0, 40, 10);

            } else {

                msgView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                msgView.setPadding(0, 0, 0, 5);
                view.setPadding(0, 0, 0, 10);
            }

            ViewGroup layout = (ViewGroup) Resource.findView(mContext, "bottom_layout");
            layout.addView(msgView);
            layout.addView(view);
        }

        // Copies the music chosen for the bean's style into the list entry with the same name. def
        // is true when the bean's music path equals the path the entry already holds, and only the
        // first match is updated.
        StyleInfo beanInfo = mBean.getStyleInfo();
        if (beanInfo != null) {
            for (StyleInfo info : mStyleList) {
                if (beanInfo.getStyleName().equals(info.getStyleName())) {
                    boolean def = beanInfo.getMusicPath().equals(info.getMusicPath());
                    info.setMusic(beanInfo.getMusicPath(), def);
                    info.setMusicTitle(beanInfo.getMusicTitle(), def);
                    break;
                }
            }
        }

        // Passes 2 for horizontal layouts and 1 otherwise.
        P02StyleListView styleView = null;
        if (hori) {
            styleView = new P02StyleListView(mContext, mStyleList, mBean, 2);
        } else {
            styleView = new P02StyleListView(mContext, mStyleList, mBean, 1);
        }

        FrameLayout layout = (FrameLayout) Resource.findView(mContext, "p02_style_layout");
        layout.addView(styleView);

        /** 次へボタン */
        Resource.findView(mContext, "next").setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                // Before a style is chosen the touch is declined, so the button neither changes
                // image nor advances.
                if (mBean.getStyleInfo() == null) {
                    return false;
                }

                ImageView iview = (ImageView) Resource.findView(mContext, "next");
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iview.setImageBitmap(Resource.getDrawable(mContext, "p02_03b_nextclick"));
                        break;
                    // Release restores the normal image and broadcasts the P04 action to move on.
                    case MotionEvent.ACTION_UP:
                        iview.setImageBitmap(Resource.getDrawable(mContext, "p02_03a_next"));
                        mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P04"));
                        break;
                }
                
                return true;
            }
        });

        /** サンプル表示ボタン */
        Resource.findView(mContext, "p02_sample").setVisibility(View.GONE);
        // The sample, play and change buttons start hidden and are shown only by setSelectStyle.
        Resource.findView(mContext, "p02_sample").setOnTouchListener(
            new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    ImageView iview = (ImageView) view;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            iview.setImageBitmap(Resource.getDrawable(mContext,
                                "p02_04b_sampleclick"));
                            // The 2 pixel top padding shifts the image down while pressed; release
                            // resets it.
                            iview.setPadding(0, 2, 0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            iview.setImageBitmap(Resource
                                .getDrawable(mContext, "p02_04a_sample"));
                            iview.setPadding(0, 0, 0, 0);

                            // The sample screen is opened through the P03 broadcast only when a
                            // style is selected.
                            if (mBean.getStyleInfo() != null) {
                                mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P03"));
                            }
                            break;
                    }
                    return true;
                }
            });

        /** 再生ボタン */
        Resource.findView(mContext, "p02_play").setVisibility(View.GONE);
        Resource.findView(mContext, "p02_play").setOnTouchListener(
            new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {

                    // setMusic only starts loading, so on the touch that triggers a load mMp is
                    // usually still null and the event is declined. The posted setMusicData then
                    // starts playback by itself, and later touches toggle the loaded player.
                    setMusic();

                    if (mMp == null) {
                        return false;
                    }

                    ImageView iview = (ImageView) view;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mMp.isPlaying()) {
                                iview.setImageBitmap(Resource.getDrawable(mContext,
                                    "p11_02b_stopclick"));
                            } else {
                                iview.setImageBitmap(Resource.getDrawable(mContext,
                                    "p11_05b_playclick"));
                            }
                            break;
                        // Release toggles playback. Stopping drops the player, so the next press
                        // reloads it through setMusic.
                        case MotionEvent.ACTION_UP:
                            if (mMp.isPlaying()) {
                                stopMusic(iview);
                            } else {
                                startMusic(iview);
                            }
                            break;
                    }
                    return true;
                }
            });

        /** 曲変更ボタン */
        Resource.findView(mContext, "p02_change").setVisibility(View.GONE);
        Resource.findView(mContext, "p02_change").setOnTouchListener(
            new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    ImageView iview = (ImageView) view;

                    // Playback is stopped on every touch event on this button, before the pressed
                    // state is handled.
                    stopMusic(null);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            iview.setImageBitmap(Resource.getDrawable(mContext,
                                "p02_05b_changeclick"));
                            iview.setPadding(0, 2, 0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            iview.setImageBitmap(Resource
                                .getDrawable(mContext, "p02_05a_change"));

                            iview.setPadding(0, 0, 0, 0);

                            if (mBean.getStyleInfo() != null) {
                                // The music selection screen is opened through the P02_MUSIC
                                // broadcast only when a style is selected.
                                mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P02_MUSIC"));
                            }
                            break;
                    }
                    return true;
                }
            });

        // Reselecting the style already held by mBean restores the visible buttons, music title
        // and image after the layout rebuild.
        if (mBean.getStyleInfo() != null) {
            StyleInfo info = mBean.getStyleInfo();
            if (info != null) {
                setSelectStyle(info.getStyleName());
            }
        }
    }

    /**
     * Shows the play, change and sample buttons and stops playback. Then, for each stored style
     * whose name matches, it shows that style's music title and title image and stores it in
     * mBean. With no match the buttons still appear but mBean keeps its old style.
     */
    private void setSelectStyle(String styleName) {

        /** 再生ボタン */
        ImageView playView = (ImageView) Resource.findView(mContext, "p02_play");
        playView.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
        Resource.findView(mContext, "p02_play").setVisibility(View.VISIBLE);

        /** 曲変更ボタン */
        Resource.findView(mContext, "p02_change").setVisibility(View.VISIBLE);

        /** サンプル表示ボタン */
        Resource.findView(mContext, "p02_sample").setVisibility(View.VISIBLE);

        stopMusic(null);

        for (StyleInfo info : mStyleList) {
            if (info.getStyleName().equals(styleName)) {
                Resource.findView(mContext, "p02_text1").setVisibility(View.VISIBLE);
                TextView musicText = (TextView) Resource.findView(mContext, "p02_text2");
                String textStr = info.getMusicTitle();
                // Titles longer than 17 characters are cut to 17 and given an ellipsis. A
                // 20-character title becomes its first 17 characters plus "...", while a
                // 17-character title is shown unchanged.
                if (17 < textStr.length()) {
                    textStr = textStr.substring(0, 17);
                    textStr += "...";
                }
                musicText.setText(textStr);
                musicText.setVisibility(View.VISIBLE);

                ImageView selectStyle = (ImageView) Resource.findView(mContext,
                    "p02_select_style");
                selectStyle.setImageBitmap(info.getTitleImg());
                selectStyle.setVisibility(View.VISIBLE);

                mBean.setStyleInfo(info);
            }
        }
    }
}
