package com.welrevia.android.bestshot.util;

import android.media.MediaPlayer;
import android.os.Handler;

public class CustomMediaPlayer 
{
	private static final String TAG 		= "MP";
	
	/**
	 * The Handler binds to the constructing thread's Looper. So the player must be built on a
	 * Looper thread, and completion and seeks run on that thread.
	 */
	private Handler mHandler 				= new Handler();
	private MediaPlayer mMp 				= null;
	private MediaPlayer.OnCompletionListener mListener 	= null;
	private volatile boolean mCompleteCheckerCancel 	= false;
	// Polls the position and reports completion 150 ms before the end.
	private Runnable mCompleteChcker = new Runnable() {
		
		@Override
		public void run() {
			// The duration is read once when the checker starts. The loop then checks the position
			// without sleeping until cancelled.
			int duration 	= mMp.getDuration() - 150;
			while (true)
			{
				if (mCompleteCheckerCancel)
				{
					break;
				}
				
				try {
					if (duration <= mMp.getCurrentPosition()) {
						// pause() also sets the cancel flag, and the listener is posted to the
						// handler thread, not called from the checker thread.
						pause();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mListener.onCompletion(mMp);
							}
						});
						break;
					}
					
				}
				catch (IllegalStateException e) {
					// After reset, release or another invalid state, the checker stops silently
					// and never calls the listener.
					break;
				}
			}
		}
	};
	
	public CustomMediaPlayer(MediaPlayer mp, MediaPlayer.OnCompletionListener listener)
	{
		mMp 								= mp;
		mListener 							= listener;
	}
	
    /**
     * Starts or resumes playback if it is not playing.
     */
	public void start() 
	{
		try {
			// The check on isPlaying stops repeated calls from starting extra checker threads. The
			// flag is cleared before the thread starts, or the new checker would exit at once.
			if (!mMp.isPlaying()) {
				mCompleteCheckerCancel 	= false;
				new Thread(mCompleteChcker).start();
				
				mMp.start();
			}
		} catch (IllegalStateException e) {
		}
	}

    /**
     * Pauses playback. Call start() to resume.
     */
	public void pause() 
	{
		try {
			if (mMp.isPlaying()) {
				// Cancels the current checker. start() launches a new one when playback resumes.
				mCompleteCheckerCancel 	= true;
				mMp.pause();
			}
		} catch (IllegalStateException e) {
		}
	}

    /**
     * Stops playback.
     */
	public void stop() 
	{
		BLog.d(TAG, "MediaPlayer.stop()");
		try {
			// This cancels the checker even if the player was not playing.
			mCompleteCheckerCancel 	= true;
			mMp.stop();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Posts the seek to the handler's thread.
	 * @param msec
	 */
	public void seekTo(final int msec)
	{
		// The seek runs later on the handler thread. A getCurrentPosition() right after this call
		// may not reflect it yet.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					BLog.d(TAG, "MediaPlayer.seekTo("+ msec +")");
					mMp.seekTo(msec);
				} catch (IllegalStateException e) {
				}
			}
		});

	}
	
    /**
     * Resets the MediaPlayer to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepare().
     */
	public void reset() 
	{
		try {
			mCompleteCheckerCancel 	= true;
			mMp.reset();
		} catch (IllegalStateException e) {
		}
	}
	
	public void release() 
	{
		try {
			// After this, every wrapper call on mMp fails inside its catch and returns its
			// default.
			mMp.release();
		} catch (IllegalStateException e) {
		}
	}
	
    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise or in an invalid state
     */
	public boolean isPlaying() 
	{
		boolean ret = false;
		try {
			ret = mMp.isPlaying();
		} catch (IllegalStateException e) {
		}
		return ret;
	}
	
    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds, or -1 in an invalid state
     */
	public int getDuration() 
	{
		int ret = -1;
		try {
			ret = mMp.getDuration();
		} catch (IllegalStateException e) {
		}
		return ret;
	}
	
    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds, or -1 in an invalid state
     */
	public int getCurrentPosition() 
	{
		int ret = -1;
		try {
			ret = mMp.getCurrentPosition();
		} catch (IllegalStateException e) {
		}
		return ret;
	}
	
    /**
     * Sets the volume on this player.
     * @param leftVolume left volume scalar
     * @param rightVolume right volume scalar
     */
	public void setVolume(int leftVolume, int rightVolume) 
	{
		try {
			// The ints widen to floats on a 0.0 to 1.0 scale, so only mute (0) and full volume (1)
			// can be expressed.
			mMp.setVolume(leftVolume, rightVolume);
		} catch (IllegalStateException e) {
		}
	}

}
