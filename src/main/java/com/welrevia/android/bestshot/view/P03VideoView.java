/*
 * Plays one video file on this surface, sizes the view to the video's proportions, and keeps a
 * play/stop button image in step with playback. surfaceCreated builds and synchronously prepares a
 * MediaPlayer, wraps it in a CustomMediaPlayer and registers this view for every callback;
 * surfaceDestroyed resets and releases it. onPrepared sizes the view, seeks to the requested start
 * time and starts playback if asked. The public controls do nothing while no player exists and
 * swallow any exception, so callers never see a failure from them.
 */
package com.welrevia.android.bestshot.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomMediaPlayer;
import com.welrevia.android.bestshot.util.Resource;

import java.io.IOException;

public class P03VideoView extends SurfaceView implements SurfaceHolder.Callback,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
	private static final String TAG = "P03";
	private Activity mContext;
    private CustomMediaPlayer mp;
    private SurfaceHolder mHolder;
    private int surface_w;
    private int surface_h;
    private int mOrientation;
    /**
     * Set by onError; onCompletion then skips rewinding to the start.
     */
    private boolean error;
    private int mDispW;
    /**
     * Start position in milliseconds, applied once the player is prepared; zero or less leaves the
     * position unchanged.
     */
    private int mStartMsec;
    private String mPath;
    private boolean mAutoStart;

	
	public P03VideoView(Activity context, String path, int orinentation, int dispW, int startMsec, boolean autoStart) {
		super(context);
		mContext = context;
		mOrientation = orinentation;
		mDispW = dispW;
		mStartMsec = startMsec;
		mAutoStart = autoStart;

        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setKeepScreenOn(true);
        requestFocus();

		error = false;
	   	mPath = path;
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
       	BLog.d(TAG, "surfaceChanged(" + w + ", "+ h + ")");

		// Add and remove a dummy view to force the layout to be redone
		View dumy = new View(mContext);
		LinearLayout layout = (LinearLayout)Resource.findView(mContext, "video_view_layout");
		layout.setGravity(Gravity.TOP);
		layout.addView(dumy, 0, new LinearLayout.LayoutParams(1, 100));
		layout.removeView(dumy);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// A player left over from an earlier surface is torn down first.
    	if (mp != null) {
    		surfaceDestroyed(null);
    	}

    	mHolder = holder;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mPath);
			player.setDisplay(mHolder);
			player.prepare();
		}
		catch (IOException e) {
			// On failure the player is released and mp stays null, which makes every control
			// method a no-op.
			BLog.e(TAG, e);
			player.release();
			return;
		}
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnVideoSizeChangedListener(this);
		
		// Assigned only after all listeners are set.
		mp = new CustomMediaPlayer(player, this);
     }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	mHolder = null;
        if (mp != null) {
	    	mp.reset();
	    	mp.release();
	    	mp = null;
        }
    }
    
    /**
     * Returns 0 when no player exists or the player throws.
     */
    public int getCurrentPosition() {
    	int current = 0;

    	if (mp != null) {
			try {
				current = mp.getCurrentPosition();
			}
    		catch (Exception e) {
			}
    	}

    	return current;
    }
    
    public void stop() {
    	if (mp != null) {
			try {
				mp.stop();
			}
    		catch (Exception e) {
			}
    	}
    }
    
    public boolean isPlaying() {
    	boolean isPlaying = false;

    	if (mp != null) {
			try {
				isPlaying = mp.isPlaying();
			}
    		catch (Exception e) {
			}
    	}

    	return isPlaying;
    }
    
    public void pause() {
    	if (mp != null) {
			try {
				mp.pause();
			}
    		catch (Exception e) {
			}
    	}
    }
    
    public void start() {
    	if (mp != null) {
			try {
				mp.start();
			}
    		catch (Exception e) {
			}
    	}
    }

    public boolean isMediaPlayerCreated() {
    	if (mp != null) {
    		return true;
    	}

    	return false;
    }

    /**
     * Sizes the view's layout to the scaled video while keeping the surface buffer at the video's
     * own resolution. In orientation 2 the width becomes the display width divided by 1.7, and the
     * preview_back frame is made 12 pixels wider and 10 taller; display 1280 with a 640x360 video
     * gives about 752x423. Otherwise the width becomes the display width minus 14, so 720 gives
     * 706x398.
     */
    private void setFixedSize(int w, int h) {
    	BLog.d(TAG, "    setFixedSize(" + w + ", "+ h + ")");
    	surface_w = w;
   		surface_h = h;
   		int layout_w = 0;
   		int layout_h = 0;

   		if (2 == mOrientation) {
   			float scale = (float)((float)mDispW / 1.7f) / (float)surface_w;
   			layout_w = (int)((float)surface_w * scale);
   			layout_h = (int)((float)surface_h * scale);

		    View f_b = Resource.findView(mContext, "preview_back");
			f_b.setLayoutParams(new FrameLayout.LayoutParams(layout_w + 12, layout_h + 10));
   		}
   		else {
   			float scale = (float)((float)(mDispW - 14) / (float)surface_w);

   			layout_w = (int)((float)surface_w * scale);
   			layout_h = (int)((float)surface_h * scale);
   		}

   		BLog.d(TAG, "    setLayoutParams(" + layout_w + ", "+ layout_h + ")");
   		setLayoutParams(new LinearLayout.LayoutParams(layout_w, layout_h));
   		
        // The buffer stays at the native video size and is scaled to the layout size set above.
        getHolder().setFixedSize(surface_w, surface_h);
        invalidate();
   }
    
    public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        BLog.d(TAG, "onVideoSizeChanged(" + w + ", "+ h + ")");
        // Reads the size back from the player instead of using the width and height passed in.
        setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());
    }

    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
    	BLog.d(TAG, "onError");
    	error = true;

		// Returning true reports the error as handled.
		return true;
    }

    public void onPrepared(MediaPlayer mp) {
    	BLog.d(TAG, "onPrepared(" + mp.getVideoWidth() + ", "+ mp.getVideoHeight() + ")");

		try {
			
	        setFixedSize(mp.getVideoWidth(), mp.getVideoHeight());

			if (mStartMsec > 0) {
				try {
					BLog.d(TAG, "MediaPlayer.seekTo(" + mStartMsec + ")");
					this.mp.seekTo(mStartMsec);
				}
				catch (IllegalStateException e) {
					BLog.e(TAG, e);
				}
			}

			// With autoStart the button shows the stop image; otherwise it shows the play image.
			if (mAutoStart) {
				this.mp.start();
				((ImageView)Resource.findView(mContext, "p03_05a_stop")).setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
			}
			else {
				((ImageView)Resource.findView(mContext, "p03_05a_stop")).setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
			}
    	}
		catch (Exception e) {
			BLog.e(TAG, e);
		}
    }

    public void onCompletion(MediaPlayer mp) {
    	BLog.d(TAG, "onCompletion");

		try {
	    	// After a normal finish the video is rewound to the start; the button returns to the
	    	// play image in either case.
	    	if (error == false) {
		    	try {
		    		BLog.d(TAG, "MediaPlayer.seekTo(0)");
		    		mp.seekTo(0);
		    	}
		    	catch (IllegalStateException e) {
					BLog.e(TAG, e);
		    	}
	    	}

    		ImageView _v = ((ImageView)Resource.findView(mContext, "p03_05a_stop"));
    		// The button view may be absent, so it is checked before use.
    		if (_v != null) {
    			_v.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
    		}
    	}
		catch (Exception e) {
			BLog.e(TAG, e);
		}
    }
    
    public String getFilePath() {
    	return mPath;
    }

}
