/*
 * Shows the progress of a movie being uploaded and then rendered, driven by broadcasts from a
 * background service. onReceive runs on the UI thread and writes the shared fields mState,
 * mPercent and mLineDraw, while a worker thread started in onResume reads them every 50 to 300 ms.
 * That thread feeds the percentages to P06Renderer's static setters and posts the label text
 * through mHandler. Setting mCancel in onPause stops the thread and makes onReceive ignore
 * broadcasts. When rendering completes, the thread waits for the renderer's finish animation,
 * clears the saved creation state and notifications, and broadcasts the P07 intent.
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
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ServiceChecker;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.OutOfMemoryErrorDialogBuilder;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.rendere.P06Renderer;

/**
 * P06 screen.
 */
public class P06 extends BaseManifest {
	
	private static final String TAG = "manifest.P06";
	
	// Display size.
	private int mDispWidth;
	/**
	 * Set by setLayoutItem and read by setText3Padding, so both stay 0 until the layout has been
	 * built once.
	 */
	private int mDispHeight;
	
	/**
	 * Set to true once the hand-off to P07 has begun, either from onResume or from the worker
	 * thread; onResume then skips all setup so the hand-off is not repeated.
	 */
	private boolean mP07Start = false;
	
	// Surface view.
	private GLSurfaceView mSurface = null;
	
	// Renderer.
	private P06Renderer mRender;
	
	// AlertDialog builder.
	private AlertDialogEx mAlertBuilder = null;
	
	// State.
	private static final int STATE_UPLOADING	= 0;
	/**
	 * Normal order is UPLOADING, UPLOADED, RENDERING, COMPLETE, FINISH. onReceive sets the first
	 * four from service broadcasts, and only the worker thread moves COMPLETE to FINISH.
	 */
	private static final int STATE_UPLOADED	= 1;
	private static final int STATE_RENDERING	= 2;
	private static final int STATE_COMPLETE	= 3;
	private static final int STATE_FINISH		= 4;

	private int mState;
	private int mPercent;
	/**
	 * Counts the 300 ms ticks spent in STATE_COMPLETE; after 4 the worker hides the texts and
	 * moves to STATE_FINISH.
	 */
	private int mBlinkingCnt;
	/**
	 * Passed to P06Renderer.setLineDraw on each worker tick; made true by the upload-finish and
	 * rendering broadcasts and false on leaving STATE_COMPLETE.
	 */
	private boolean mLineDraw;
	/**
	 * Direction of the title pulse in resetTitleText: true means the alpha is rising.
	 */
	private boolean mText1AlphaTurn;
	private int mText1Alpha;
	private int mText2Alpha;
	/**
	 * True between onPause and the next onResume; stops the worker loop and makes onReceive and
	 * posted runnables do nothing.
	 */
	private boolean mCancel;
	
	private static final int ALPHA_MAX = 255;
	
	private String mTitle;
	private String mBody;
	private String mText3Str;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	/**
	 * Shows the retry count read from MovieCreatePreferences; it is refreshed in onCreate and on
	 * the retry broadcast.
	 */
	private TextView mText4;
	
	private ImageView mBackButton;
	private ImageView mHomeButtom;
	/**
	 * Rebuilt by each setLayoutItem; onPause, orientation change and render restart empty it so
	 * the shared button views can be added to a new parent.
	 */
	private LinearLayout mTopButtonLayout;

	// Constant value
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	/**
	 * Passed to ServiceChecker to decide whether to start the service or only query its status.
	 */
	private String mServiceName;

	/**
	 * Constructor.
	 * 
	 * @param baseActivity base activity.
	 * @param serviceName name of the service to check.
	 */
	public P06(BaseActivity baseActivity, String serviceName) {
		super(baseActivity, "com.welrevia.bestshot.P04");
		mServiceName = serviceName;
	}
	
	/**
	 * OnCreate method.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared so a dialog left over from an earlier run cannot block new error dialogs, since
		// onReceive drops errors while this is non-null.
		mAlertBuilder = null;
		
		// Set view format.
		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		// Text view1.
		mText1 = new TextView(mContext);
		mText1.setText("");
		mText1.setGravity(Gravity.CENTER_HORIZONTAL |
						  Gravity.CENTER_VERTICAL);
		// Both labels fill the frame and are centred, so bottom padding 50 lifts the title and top
		// padding 80 pushes the percentage text down, keeping them apart.
		mText1.setPadding(0, 0, 0, 50);
		
		// Text view2.
		mText2 = new TextView(mContext);
		mText2.setText("");
		mText2.setGravity(Gravity.CENTER_HORIZONTAL |
						  Gravity.CENTER_VERTICAL);
		mText2.setPadding(0, 80, 0, 0);
		mText2.setTextSize(28);
		mText2.setTypeface(Typeface.SERIF, Typeface.BOLD);
		
		// Text view3.
		mText3Str = "";
		mText3 = new TextView(mContext);
		mText3.setText(mText3Str);
		mText3.setGravity(Gravity.CENTER_HORIZONTAL |
						  Gravity.CENTER_VERTICAL);
		mText3.setTextSize(16);
		mText3.setTypeface(Typeface.SERIF, Typeface.BOLD);
		mText3.setTextColor(Color.WHITE);
		
		// Text view4.
		int retryCount = MovieCreatePreferences.getRetryCount(mContext);
		mText4 = new TextView(mContext);
		// A count of 0 shows nothing, 1 uses msg_disconnected_1, and anything else uses
		// msg_disconnected_2, with "%d" replaced by the count. For example, 3 puts "3" into
		// msg_disconnected_2.
		switch( retryCount ) {
		case 0:
			mText4.setText("");
			break;
		case 1:
			mText4.setText(Resource.getString(mContext, "msg_disconnected_1").replace("%d", String.valueOf(retryCount)));
			break;
		default:
			mText4.setText(Resource.getString(mContext, "msg_disconnected_2").replace("%d", String.valueOf(retryCount)));
			break;
		}
		mText4.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		mText4.setPadding(0, 0, 10, 10);
		mText4.setTextSize(14);
		mText4.setTextColor(Color.WHITE);
		
		Configuration cfg = mContext.getResources().getConfiguration();
		// On a first create the display size is still 0, so this gives zero padding until
		// setLayoutItem runs it again with real sizes.
		setText3Padding(cfg.orientation);
		
		// ImageView(Back button).
		mBackButton = new ImageView(mContext);
		mBackButton.setImageBitmap(Resource.getDrawable(mContext, "p06_01a_cancel"));
		mBackButton.setScaleType(ImageView.ScaleType.CENTER);
		mBackButton.setLayoutParams(new FrameLayout.LayoutParams(WC, WC));
		// Returning true consumes ACTION_DOWN, so ACTION_UP is still delivered. Down shows the
		// pressed image; up restores it and broadcasts the back-button and cancel intents, which
		// onReceive turns into clearing the saved creation state.
		mBackButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				BLog.d(TAG, "BackButton::onTouch");
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBackButton.setImageBitmap(Resource.getDrawable(mContext, "p06_01b_cancelclick"));
					break;
				case MotionEvent.ACTION_UP:
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
					mBackButton.setImageBitmap(Resource.getDrawable(mContext, "p06_01a_cancel"));
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
					break;
				}
				return true;
			}
		});
		
		// ImageView(Home buttom).
		mHomeButtom = new ImageView(mContext);
		mHomeButtom.setImageBitmap(Resource.getDrawable(mContext, "p03_08a_home"));
		mHomeButtom.setScaleType(ImageView.ScaleType.CENTER);
		mHomeButtom.setLayoutParams(new FrameLayout.LayoutParams(WC, WC));
		mHomeButtom.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				BLog.d(TAG, "HomeButtom::onTouch");
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHomeButtom.setImageBitmap(Resource.getDrawable(mContext, "p03_08b_home"));
					break;
				case MotionEvent.ACTION_UP:
					// Handled in onReceive exactly like the back button: the saved state is
					// cleared and a cancel is broadcast.
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN"));
					mHomeButtom.setImageBitmap(Resource.getDrawable(mContext, "p03_08a_home"));
					break;
				}
				return true;
			}
		});
		
		mText1Alpha = ALPHA_MAX;
		mText2Alpha = ALPHA_MAX;
		mText1AlphaTurn = false;
		
		mPercent = 0;
		// The screen starts as uploading at 0% until the service reports otherwise.
		mState = STATE_UPLOADING;
		mP07Start = false;
	}
	
	/**
	 * onResume method.
	 */
	public void onResume() {
		super.onResume();
		// Re-enables onReceive and the worker thread that is about to be started.
		mCancel = false;
		
		if( !mP07Start ) {
			MovieCreatePreferences.resume(mContext, mBean);
			String moviePath = MovieCreatePreferences.getCreateMovie(mContext);
			
			// A non-empty stored path is taken as an already created movie. The code cancels the
			// service work, clears the saved state and notifications, and broadcasts P07 without
			// building this screen's layout.
			if( !moviePath.equals("") ) {
				mP07Start = true;
				// Cancel
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
				MovieCreatePreferences.clear(mContext);
				MovieCreatePreferences.clearCreateMovie(mContext);
				// Cancel notification.
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancelAll();
				
				mBean.setCreateMoviePath(moviePath);
				mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P07"));
			} else {
				// Create layout item.
				Configuration cfg = mContext.getResources().getConfiguration();
				setLayoutItem(cfg.orientation);
				
				// A running service is asked for its status, which comes back as ACTION_STATUS.
				// Otherwise P06_SERVICE is broadcast, and its ACTION_ON_START later leads to the
				// same status query.
				if( isServiceRun() ) {
					// Service is already running: ask for its status.
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_GET_STATUS"));
				} else {
					mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P06_SERVICE"));
				}
				
				// Start main thread.
				Thread thread = new Thread(mMainRunnable);
				thread.start();
			}
		}
	}

	/**
	 * Main thread which updates the P06 progress display.
	 */
	private Runnable mMainRunnable = new Runnable() {
		public void run() {
			BLog.d(TAG, "MainThread Start.");
			
			// Set when STATE_FINISH is seen, so that the next pass runs the completion hand-off
			// instead of the state display.
			boolean completeEnable = false;
			
			// Resource.
			String uploadingStr = Resource.getString(mContext, "msg_state_uploading");
			String uploadedStr = Resource.getString(mContext, "msg_state_uploaded");
			String renderingStr = Resource.getString(mContext, "msg_state_rendering");
			String completeStr = Resource.getString(mContext, "msg_state_complete");
			String body1 = Resource.getString(mContext, "msg_uploading");
			String body2 = Resource.getString(mContext, "msg_rendering");
			
			while( true ) {
				// Checked before any state work, so a pause or finishing activity ends the loop
				// without reaching P07.
				if( mCancel ) {
					break;
				}
				if( mContext.isFinishing() ) {
					break;
				}
				
				// mP07Start is set first so that a resume during the animation does not restart
				// the screen. The renderer is told to play its finish animation, and the thread
				// polls every 100 ms until it reports done, then cleans up and moves to P07.
				if( completeEnable ) {
					mP07Start = true;
					P06Renderer.onFinishAnimation();
					
					while( true ) {
						if( P06Renderer.isFinishAnimation() ) {
							break;
						}
						sleep(100);
					}
					
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
					MovieCreatePreferences.clear(mContext);
					MovieCreatePreferences.clearCreateMovie(mContext);
					// Cancel notification.
					NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancelAll();
					mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P07"));
					break;
				}
				
				// 50 ms gives about 20 updates a second for the pulsing title; the blinking states
				// use 300 ms instead.
				int waitTime = 50;
				switch(mState) {
				case STATE_UPLOADING:
					P06Renderer.setUploading(mPercent);
					P06Renderer.setRendering(0);
					resetTitleText();
					mTitle = uploadingStr;
					mBody = mPercent + "%";
					mText3Str = body1;
					break;
				// mText3Str is left as it was, and resetBodyText toggles the percentage between
				// visible and hidden on each 300 ms tick, so it blinks.
				case STATE_UPLOADED:
					P06Renderer.setUploading(100);
					P06Renderer.setRendering(0);
					resetBodyText();
					mTitle = uploadedStr;
					mBody =  mPercent + "%";
					waitTime = 300;
					break;
				case STATE_RENDERING:
					P06Renderer.setUploading(100);
					P06Renderer.setRendering(mPercent);
					resetTitleText();
					mTitle = renderingStr;
					mBody =  mPercent + "%";
					mText3Str = body2;
					break;
				case STATE_COMPLETE:
					P06Renderer.setUploading(100);
					P06Renderer.setRendering(100);
					// Four blinks of 300 ms are shown. On the fifth pass both labels are hidden
					// and the state becomes FINISH, with the counter reset for any later
					// completion.
					if( mBlinkingCnt < 4 ) {
						resetBodyText();
						mTitle = completeStr;
						mBody =  mPercent + "%";
						mBlinkingCnt ++;
						waitTime = 300;
					} else {
						mText1Alpha = 0;
						mText2Alpha = 0;
						mLineDraw = false;
						mState = STATE_FINISH;
						mBlinkingCnt = 0;
					}
					break;
				// continue skips the text update and the sleep, so the next pass goes straight
				// into the completion branch, after the cancel and finishing checks.
				case STATE_FINISH:
					completeEnable = true;
					continue;
				default:
					continue;
				}
				P06Renderer.setLineDraw(mLineDraw);
				
				// Text update.
				mHandler.post(new Runnable() {
					public void run() {
						if( !mContext.isFinishing() && !mCancel ){
							mText1.setTextColor(Color.argb(mText1Alpha, 255, 255, 255));
							mText1.setText(mTitle);
							mText2.setTextColor(Color.argb(mText2Alpha, 255, 255, 255));
							mText2.setText(mBody);
							mText3.setText(mText3Str);
						}
					}
				});
				sleep(waitTime);
			} // while() end.
			
			BLog.d(TAG, "MainThread Stop.");
		} // run() end.
	}; // Runnable() end.

	/**
	 * OnPause method.
	 */
	public void onPause() {
		super.onPause();
		// Stops the worker loop and makes onReceive ignore the service's broadcasts while the
		// screen is away.
		mCancel = true;
		
		// Release resource.
		if( mTopButtonLayout != null ) {
			// The label and button views are reused by the next setLayoutItem, and Android will
			// not add a view that still has a parent, so they are detached here.
			mTopButtonLayout.removeAllViews();
		}
		FrameLayout layout = (FrameLayout)Resource.findView(mContext, "p06_layout");
		if( layout != null ) {
			layout.removeAllViews();
		}
		
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	/**
	 * onReceive() method.
	 * @param intent Intent.
	 */
	public boolean onReceive(Context context, Intent intent) {
		// Returns false when the broadcast is ignored or unknown, for back and home, and for an
		// error that arrives while a dialog is already pending.
		boolean success = true;

		// Activity is finishing ??
		if( mContext.isFinishing() || mCancel ) {
			success = false;
			return success;
		}
		
		String action = intent.getAction();
		// Sets the labels directly, but the worker overwrites them on its next tick with mTitle
		// and mBody.
		if( action.equals("com.welrevia.android.bestshot.ACTION_UPDATE_TEXT") ){
			String title = intent.getExtras().getString("TITLE");
			String body = intent.getExtras().getString("VALUE");
			mText1.setText(title);
			mText2.setText(body);
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN") ||
				   action.equals("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN") ) {
			// Clears the saved creation state and cancels the service work.
			MovieCreatePreferences.clear(mContext);
			MovieCreatePreferences.clearCreateMovie(mContext);
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
			return false;
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_ON_START") ) {
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_GET_STATUS"));
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_STATUS") ) {
			int state = intent.getExtras().getInt("STATUS");
			// A status of -1 asks the service to start the HTTP work; any other value asks it to
			// continue from its current state.
			if( -1 == state ) {
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP"));
			} else {
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P06_CONTINUE_STATE"));
			}
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT") ) {
			// Each progress broadcast only records state and percent; the worker thread turns them
			// into display on its next tick.
			mState = STATE_UPLOADING;
			mPercent = intent.getExtras().getInt("PERCENT");
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH") ) {
			mLineDraw = true;
			mState = STATE_UPLOADED;
			mPercent = 100;
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT") ) {
			mLineDraw = true;
			mState = STATE_RENDERING;
			mPercent = intent.getExtras().getInt("PERCENT");
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH") ) {
			mLineDraw = true;
			String name = intent.getExtras().getString("MOVIE_NAME");
			BLog.d(TAG, "file name: " + name);
			// The finished movie's name is kept in mBean for the P07 screen.
			mBean.setCreateMoviePath(name);
			mState = STATE_COMPLETE;
			mPercent = 100;
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_P06_RENDER_RESTART") ) {
			// Rebuilds the whole layout, including a new renderer and GLSurfaceView, after first
			// detaching the reused views.
			if( mTopButtonLayout != null ) {
				mTopButtonLayout.removeAllViews();
			}
			FrameLayout oldLayout = (FrameLayout)Resource.findView(mContext, "p06_layout");
			if( oldLayout != null ) {
				oldLayout.removeAllViews();
			}
			Configuration cfg = mContext.getResources().getConfiguration();
			setLayoutItem(cfg.orientation);
		} else if( action.equals("com.welrevia.android.bestshot.ACTION_P06_ERROR") ) {
			final String msg = intent.getExtras().getString("MSG");
			final boolean finish = intent.getExtras().getBoolean("finish", false);
			final String type = intent.getExtras().getString("type");
			final String path = intent.getExtras().getString("file_path");
			
			// Only one error dialog at a time. A non-null builder means a dialog is pending or
			// shown, and every button handler resets it to null.
			if( mAlertBuilder != null ) {
				return false;
			}
			// Assigned before posting, so a second error that arrives before the runnable runs is
			// dropped.
			mAlertBuilder = new AlertDialogEx(mContext);
			
			mHandler.post(new Runnable() {
				public void run() {
					if( !mContext.isFinishing() && !mCancel ) {
						// A missing or empty type gives the generic dialog. With finish set, OK
						// cancels and goes back; otherwise Retry restarts the HTTP work and Cancel
						// goes back.
						if( type == null || type.equals("") ) {
							
							mAlertBuilder.setGravity(Gravity.TOP);
							mAlertBuilder.setTitle(Resource.getString(mContext, "title_alertdialog"));
							mAlertBuilder.setMessage(msg);
							mAlertBuilder.setCancelable(false);
							if( finish ) {
								mAlertBuilder.setPositiveButton(Resource.getString(mContext, "ok"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										dialogInterface.dismiss();
										mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
										mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
										mAlertBuilder = null;
									}
								});
							} else {
								mAlertBuilder.setPositiveButton(Resource.getString(mContext, "retry"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP"));
										dialogInterface.dismiss();
										mAlertBuilder = null;
									}
								});
								mAlertBuilder.setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
										mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
										mAlertBuilder = null;
									}
								});
							}
						} else if( type.equals("MEMORY") ) {
							// A MEMORY error replaces the builder with one that also shows the
							// image at file_path; Skip restarts the HTTP work and Cancel goes
							// back.
							mAlertBuilder = new OutOfMemoryErrorDialogBuilder(mContext)
							.setImageView(path)
							.setTitle(Resource.getString(mContext, "title_alertdialog"))
							.setCancelable(false)
							.setMessage(msg);
							mAlertBuilder.setPositiveButton(Resource.getString(mContext, "skip"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int whichButton) {
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP"));
									dialogInterface.dismiss();
									mAlertBuilder = null;
								}
							});
							mAlertBuilder.setNegativeButton(Resource.getString(mContext, "cancel"),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_CANCEL"));
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
									mAlertBuilder = null;
								}
							});
						}
						mAlertBuilder.show();
					} else {
						// The screen is gone, so the reservation is released and a later error can
						// still show a dialog.
						mAlertBuilder = null;
					}
				}
			});
		} else if( action.equals("con.welrevia.android.bestshot.ACTION_P06_RETRY") ) {
			// Same retry-count text rule as in onCreate.
			int retryCount = MovieCreatePreferences.getRetryCount(mContext);
			switch( retryCount ) {
			case 0:
				mText4.setText("");
				break;
			case 1:
				mText4.setText(Resource.getString(mContext, "msg_disconnected_1").replace("%d", String.valueOf(retryCount)));
				break;
			default:
				mText4.setText(Resource.getString(mContext, "msg_disconnected_2").replace("%d", String.valueOf(retryCount)));
				break;
			}
		} else {
			success = false;
		} // End if().
		return success;
	}

	/**
	 * onConfigurationChanged method.
	 * @param newConfig new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The layout is rebuilt for the new orientation, so the reused views must be detached from
		// their old parents first.
		if( mTopButtonLayout != null ) {
			mTopButtonLayout.removeAllViews();
		}
		FrameLayout layout = (FrameLayout)Resource.findView(mContext, "p06_layout");
		if( layout != null ) {
			layout.removeAllViews();
		}
		
		setLayoutItem(newConfig.orientation);
	}

	/**
	 * isServiceRun method.
	 * @return [true] : the service is running.<br>
	 * 		   [false] : the service is NOT running.
	 */
	private boolean isServiceRun() {
		// Checks the service named in the constructor.
		boolean run = ServiceChecker.isServiceRun(mContext, mServiceName);
		return run;
	}

	/**
	 * setLayoutItem method.
	 * @param orientation Orientation of screen.<br>
	 * 					  [Configuration.ORIENTATION_LANDSCAPE] : Landscape.<br>
	 * 					  [otherwize] : Portrait.<br>
	 */
	private void setLayoutItem(int orientation) {
		
		// Get display size.
		mDispWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		// Sizes are read before setText3Padding uses them at the end of this method.
		mDispHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
		
		mContext.setContentView(Resource.getLayoutId(mContext, "p06_layout"));
		
		FrameLayout layout = (FrameLayout)Resource.findView(mContext, "p06_layout");
		// Empties whatever the inflated layout contained so that only the views added below
		// remain.
		layout.removeAllViews();
		System.gc();
		
		Configuration cfg = mContext.getResources().getConfiguration();
		// The renderer is built with the current configuration's orientation, not the parameter,
		// and a fresh renderer and surface are made on every rebuild.
		mRender = new P06Renderer(mContext, cfg.orientation);
		mSurface = new GLSurfaceView(mContext);
		// false requests an EGL config without a depth buffer.
		mSurface.setEGLConfigChooser(false);
		mSurface.setRenderer(mRender);
		
		// Add order sets the drawing order: the GL surface is at the bottom, then the four labels,
		// then the button bar on top.
		layout.addView(mSurface);
		layout.addView(mText1, new FrameLayout.LayoutParams(FP, FP));
		layout.addView(mText2, new FrameLayout.LayoutParams(FP, FP));
		layout.addView(mText3, new FrameLayout.LayoutParams(FP, FP));
		layout.addView(mText4, new FrameLayout.LayoutParams(FP, FP));
		
		// Regist buttons.
		mTopButtonLayout = new LinearLayout(mContext);
		mTopButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		mTopButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		mTopButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mTopButtonLayout.addView(mBackButton);
		// A zero-width spacer with weight 1 takes the free width, pushing back to the left edge
		// and home to the right.
		mTopButtonLayout.addView(new View(mContext), new LinearLayout.LayoutParams(
				0, 1, 1));
		mTopButtonLayout.addView(mHomeButtom);
		layout.addView(mTopButtonLayout, new FrameLayout.LayoutParams(FP, WC));
		
		layout.setKeepScreenOn(true);
		
		setText3Padding(orientation);
	}

	/**
	 * setText3Padding method.
	 * @param orientation Orientation of screen.<br>
	 * 					  [Configuration.ORIENTATION_LANDSCAPE] : Landscape.<br>
	 * 					  [otherwize] : Portrait.<br>
	 */
	private void setText3Padding(int orientation){
		// Set text3 padding.
		if( Configuration.ORIENTATION_LANDSCAPE == orientation ) {
			// Bottom padding of half the relevant size lifts the centred body text. For example, a
			// portrait height of 800 gives padding 400, so the text centres in the top 400 pixels.
			int padding = mDispWidth / 2;
			mText3.setPadding(0, 0, 0, padding);
		} else {
			int padding = mDispHeight / 2;
			mText3.setPadding(0, 0, 0, padding);
		}
	}
	
	/**
	 * resetBodyText method.
	 */
	private void resetBodyText() {
		mText1Alpha = ALPHA_MAX;
		// The title is kept fully opaque and the percentage alternates 255, 0, 255 on successive
		// calls, which makes it blink.
		mText2Alpha = (mText2Alpha == ALPHA_MAX) ? 0 : ALPHA_MAX;
	}
	
	/**
	 * resetTitleText method.
	 */
	private void resetTitleText() {
		// The title alpha pulses between 180 and 255 in steps of 5. Going down, 16 steps reach
		// 175, which is clamped to 180 before it turns; going up, 16 steps reach 260, clamped to
		// 255. At 50 ms ticks each half takes about 0.8 s.
		mText2Alpha = ALPHA_MAX;
		if( mText1AlphaTurn ) {
			mText1Alpha += 5;
			if( ALPHA_MAX < mText1Alpha ) {
				mText1AlphaTurn = false;
				mText1Alpha = ALPHA_MAX;
			}
		} else {
			mText1Alpha -= 5;
			if( mText1Alpha < ALPHA_MAX - 75  ) {
				mText1AlphaTurn = true;
				mText1Alpha = ALPHA_MAX - 75;
			}
		}
	}
	
	/**
	 * sleep method.
	 * @param msec milli second.
	 */
	private void sleep(int msec) {
		// An interruption is only logged; the worker loop ends through mCancel and isFinishing,
		// not through interrupts.
		try{
			Thread.sleep(msec);
		}catch(InterruptedException e){
			BLog.d(TAG, "Catch InterruptedException.");
		}
	}
}
