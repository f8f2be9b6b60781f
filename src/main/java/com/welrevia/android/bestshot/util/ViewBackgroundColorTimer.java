/*
 * Flashes a view to a pressed colour and back: start posts the down colour, then a worker thread
 * polls every 10 ms and posts the up colour once 500 ms pass since start or the last accept, or
 * once stop is called.
 */
package com.welrevia.android.bestshot.util;

import android.os.Handler;
import android.view.View;

public class ViewBackgroundColorTimer {

	private static final long MAX_TIME = 500;
	
	private View mView;
	private int mDownColor;
	private int mUpColor;

	private	Handler mHandler;

	private TimerRunnable mRunnable;


	public ViewBackgroundColorTimer( View view, int down_color, int up_color ) {
		mView = view;
		mDownColor = down_color;
		mUpColor = up_color;

		// The Handler binds to the constructing thread's Looper, so both colour changes run on
		// that thread.
		mHandler = new Handler();
	}

	public synchronized void start() {
		// Waits for any earlier timer thread to exit, which still posts its up colour, so only one
		// timer runs at once.
		stop();

		mHandler.post(new Runnable() {
			public void run() {
				try {
					mView.setBackgroundColor( mDownColor );
				} catch ( Exception e ) {
				}
			}
        });		

		mRunnable = new TimerRunnable();
		(new Thread( mRunnable )).start();
	}

	public synchronized void stop() {
		if( mRunnable != null ) {
			mRunnable.stop();
			while( mRunnable.isRun() ) {
				try {
					Thread.sleep( 10 );	
				} catch ( InterruptedException e ) {

				}
			}
		}
	}

	public synchronized void accept() {
		if( mRunnable != null ) {
			mRunnable.accept();
		}
	}

	public synchronized boolean isRun() {
		if( mRunnable != null ) {
			return mRunnable.isRun();
		}

		return false;
	}

	private class TimerRunnable implements Runnable {
		private volatile boolean mStop;
		/**
		 * Starts true so that stop() and isRun() treat the timer as running before the new thread
		 * reaches run(), which makes stop() wait for it.
		 */
		private volatile boolean mRun = true;

		private long mStartTime = 0;

		@Override
		public void run() {
				mRun = true;
			    mStartTime = System.currentTimeMillis();

				try {
					while( !( ((System.currentTimeMillis()-mStartTime) >= MAX_TIME) || mStop ) ) {
						try {
							Thread.sleep( 10 );
						} catch ( InterruptedException e ) {
							
						}
					}

					mHandler.post(new Runnable() {
						public void run() {
							mView.setBackgroundColor( mUpColor );
						}
			        });		
				} catch ( Exception e ) {

				} finally {
					mRun = false;
				}				
		}

		public void accept() {
			// Restarts the 500 ms window: an accept at 400 ms moves the up colour to about 900 ms.
			mStartTime = System.currentTimeMillis();
		}

		public void stop() {
			mStop = true;
		}

		public boolean isRun() {
			return mRun;
		}
	}
}
