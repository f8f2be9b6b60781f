/*
 * Checks whether a video file can be prepared for playback, blocking the caller until it knows.
 * isPlayable posts MediaPlayer setup to the given Handler. A watchdog thread then waits for a
 * callback to set the shared Result, posts the player's release back to the handler, and turns a
 * timeout into an error. The caller polls that Result every 100 ms, so it must run on a thread
 * other than the handler's, or the posted setup never runs and the wait never ends.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MovieChecker {

    private static final String TAG = "Movie";

    /**
     * Flags written on the handler and watchdog threads and read by the polling caller, hence
     * volatile. Every writer sets error before finish, so once a reader sees finish true the error
     * value is final.
     */
    static class Result{
        public volatile boolean finish = false;
        public volatile boolean error = false;
    }

    /**
     * 動画ファイルが再生可能かどうかのチェック<br>
     * MediaPlayerで準備を行い、準備完了前にエラーまたはタイムアウトした場合は再生不可とします。<br>
     * 
     * @param context
     * @param filePath
     * @param handler
     * @return true:再生可能
     */
    public static boolean isPlayable(final Context context, final String filePath, final Handler handler) {

        final Result result = new Result();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final MediaPlayer mp = new MediaPlayer();
                // The SurfaceView is not added to any layout here; its holder only gives
                // setDisplay a target.
                SurfaceView sv = new SurfaceView(context);
                sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // prepared callback
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        result.finish = true;
                    }
                });
                // error callback
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                        result.error = true;
                        result.finish = true;
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call an OnCompletionListener.
                        return true;
                    }
                });
                try  {
                    mp.setDataSource(filePath);
                    mp.setDisplay(sv.getHolder());
                    // Any exception is only logged, so finish stays false and the watchdog below
                    // turns it into a not-playable result after its wait.
                    mp.prepare();
                } catch (Exception e) {
                    BLog.e(TAG, e);
                }

                Thread th = new Thread(new Runnable(){
                    @Override
                    public void run() {

                        // 最大5秒間、準備完了を待つ
                        for (int i=0 ; (i<500)&&(false==result.finish) ; i++) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                BLog.e(TAG, e);
                            }
                        }
                        // The player is released on the handler thread once the wait ends, whatever the outcome.
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    mp.release();
                                } catch (IllegalStateException e) {
                                    BLog.e(TAG, e);
                                }
                            }
                        });
                        // Reached after 500 rounds of 10 ms with no callback: the file counts as
                        // not playable.
                        if (result.finish == false) {
                            result.error = true;
                            result.finish = true;
                        }

                    }
                });
                th.start();
            }
        });

        // This wait has no limit of its own; it ends only once a callback or the watchdog sets
        // finish.
        while (result.finish == false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                BLog.e(TAG, e);
            }
        }
        BLog.d(TAG, "Movie check. " + !result.error + "=" + filePath);
        return !result.error;
    }
}
