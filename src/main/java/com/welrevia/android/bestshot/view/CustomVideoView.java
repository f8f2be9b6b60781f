/*
 * Plays the video at a stored path on this surface through a MediaPlayer that is rebuilt each time
 * the surface is created and released when it is destroyed. The setters only store the path and
 * listeners, and they are attached when a player is built. So setVideoPath and the listener
 * setters must run before surfaceCreated or resetMediaPlayer to take effect. The playback methods
 * pass straight through to the current player, and each surface size change is broadcast to the
 * hosting activity.
 */
package com.welrevia.android.bestshot.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welrevia.android.bestshot.util.BLog;

import java.io.IOException;

public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    private static final String TAG = "VideoView";
    /**
     * The constructor's context, cast to Activity; it is used to send the resize broadcast.
     */
    private Activity mContext;
    private String mPath;
    private MediaPlayer mMp;
    /**
     * False after construction and after setVideoPath, true once onPrepared has run; it is read
     * through isPrepared.
     */
    private boolean mOnPrepared;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnErrorListener mErrorListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BLog.d(TAG, "CustomVideoView");
        initialize(context);
    }

    public CustomVideoView(Context context) {
        super(context);
        BLog.d(TAG, "CustomVideoView");
        initialize(context);
    }

    private void initialize(Context context) {
        // The cast requires the view to be created with an Activity context; any other context
        // throws ClassCastException here.
        mContext = (Activity)context;
        mOnPrepared = false;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Replaces the current player with a fresh one for mPath on this view's holder and prepares it
     * synchronously. Passing false leaves onPrepared unhooked, so isPrepared keeps its old value
     * and the stored prepared listener is not called for this player.
     */
    public void resetMediaPlayer(boolean hasOnPrepareListener) {
        try {
            if (mMp != null) {
                mMp.release();
            }
            mMp = new MediaPlayer();
            mMp.setDataSource(mPath);
            mMp.setDisplay(getHolder());
            mMp.prepare();
        }
        catch (IOException e) {
            e.printStackTrace();
            // An IOException from setDataSource or prepare is reported as MEDIA_ERROR_UNKNOWN with
            // extra 0, and the stored listeners are still attached below.
            if (mErrorListener != null) {
                mErrorListener.onError(mMp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        if (hasOnPrepareListener) {
            mMp.setOnPreparedListener(this);
        }
        mMp.setOnCompletionListener(mCompletionListener);
        mMp.setOnErrorListener(mErrorListener);
    }

    /**
     * Uses the same build steps as resetMediaPlayer, but it always hooks onPrepared and draws on
     * the holder passed in.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        BLog.d(TAG, "surfaceCreated(" + mPath + ")");
        try {
            if (mMp != null) {
                mMp.release();
            }
            mMp = new MediaPlayer();
            mMp.setDataSource(mPath);
            mMp.setDisplay(holder);
            mMp.prepare();
        }
        catch (IOException e) {
            BLog.e(TAG, e);
            if (mErrorListener != null) {
                mErrorListener.onError(mMp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        mMp.setOnPreparedListener(this);
        mMp.setOnCompletionListener(mCompletionListener);
        mMp.setOnErrorListener(mErrorListener);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        BLog.d(TAG, "surfaceDestroyed");
        // Stops only while playing, then releases; the next surfaceCreated builds a new player.
        if (mMp.isPlaying()) {
            mMp.stop();
        }
        mMp.release();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        BLog.d(TAG, "surfaceChanged(" + width + ", "+ height + ")");
        // The receiver gets the new surface size in the WIDTH and HEIGHT int extras.
        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_VIEW_RESIZE");
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        mContext.sendBroadcast(intent);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        BLog.d(TAG, "setOnPreparedListener");
        mPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        BLog.d(TAG, "setOnCompletionListener");
        mCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        BLog.d(TAG, "setOnErrorListener");
        mErrorListener = l;
    }

    public void setVideoPath(String path) {
        BLog.d(TAG, "setVideoPath");
        // A new path clears the prepared state until the next player reports prepared.
        mOnPrepared = false;
        mPath = path;
    }

    public void start() {
        mMp.start();
        mMp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void stop() {
        mMp.stop();
    }

    public void prepare() {
        try {
            mMp.prepare();
        }
        catch (IOException e) {
            BLog.e(TAG, e.toString());
        }
    }

    public void seekTo(int seek) {
        try {
            BLog.d(TAG, "MediaPlayer.seekTo(" + seek + ")");
            // An IllegalStateException, thrown when the player's state does not allow seeking, is
            // logged and swallowed.
            mMp.seekTo(seek);
        }
        catch (IllegalStateException e) {
            BLog.e(TAG, e.toString());
        }
    }

    public int getCurrentPosition() {
        return mMp.getCurrentPosition();
    }

    public void onPrepared(MediaPlayer mp) {
        BLog.d(TAG, "onPrepared");
        // Forwards to the listener given to setOnPreparedListener, which has to be set before
        // preparation completes.
        mOnPrepared = true;
        mPreparedListener.onPrepared(mp);
    }

    public boolean isPrepared() {
        return mOnPrepared;
    }

    public void setVolume(float left, float right) {
        mMp.setVolume(left, right);
    }

    public void pause() {
        mMp.pause();
    }

}
