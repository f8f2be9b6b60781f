/*
 * Abstract Activity base that hands each lifecycle step, key press, activity result and saved
 * state to a BaseManifest, chosen by the type code given to the constructor, with Echo variants
 * picked when DeviceChecker reports an Echo device. A single broadcast receiver is registered on a
 * static intent filter in onResume and removed in onPause, or in onStop when requested. Each
 * broadcast goes to the manifest first, then to the subclass hook, and anything left over is
 * handled on a worker thread. Progress and error dialogs are shown and dismissed by posting to a
 * main-thread Handler, so background threads can call them. On Echo devices the portrait lock can
 * defer the manifest's onResume until onConfigurationChanged.
 */
package com.welrevia.android.bestshot.manifest;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ServerCheckerRunnable;
import com.welrevia.android.bestshot.util.ViewUtil;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;

/**
 * Subclasses pass a MANIFEST_ type code to the constructor and supply the bean item that every
 * manifest receives before its onCreate.
 */
abstract public class BaseActivity extends Activity implements View.OnTouchListener {
	
	static {
		BLog.d("", "System.loadLibrary(bestshot)");
		// Running in the static initializer loads the native library once, when the class is first
		// loaded and before any activity instance exists.
		System.loadLibrary("bestshot");
	}
	
	
	// static / final
	public static final int MANIFEST_P01					= 1;
	/**
	 * These type codes are matched in createManifest, createEchoManifest and isManifestChecnge to
	 * choose the manifest class.
	 */
	public static final int MANIFEST_P02					= 2;
	public static final int MANIFEST_P02MUSIC				= 3;
	public static final int MANIFEST_P03					= 4;
	public static final int MANIFEST_P04					= 5;
	public static final int MANIFEST_P05					= 6;
	public static final int MANIFEST_P06					= 7;
	public static final int MANIFEST_P07					= 8;
	public static final int MANIFEST_P08					= 9;
	public static final int MANIFEST_P09					= 10;
	public static final int MANIFEST_P10					= 11;
	public static final int MANIFEST_P11					= 12;
	public static final int MANIFEST_P12					= 13;
	public static final int MANIFEST_P13					= 14;
	public static final int MANIFEST_SETTINGS				= 15;
	
	protected static final int STATE_CREATE					= 1;
	protected static final int STATE_START					= 2;
	protected static final int STATE_RESUME					= 3;
	protected static final int STATE_PAUSE					= 4;
	protected static final int STATE_STOP					= 5;
	protected static final int STATE_DESTORY				= 6;
	
	/**
	 * Static, so every activity instance shares it; the first onCreate builds it and later
	 * activities reuse it unchanged.
	 */
	private static IntentFilter mFilter;
	/**
	 * Static and shared: each constructor replaces it, so getServerChecker, onResume and onPause
	 * act on the runnable built by the most recently constructed activity.
	 */
	private static ServerCheckerRunnable mFriendRequestRunnable;
	
	
	// method
	protected BaseActivity(int manifestType) {
		mManifestType = manifestType;
		mUtil = new ViewUtil(this);
		mHandler = new Handler();
		// mContext already equals this here because field initializers run before the constructor
		// body.
		mFriendRequestRunnable = new ServerCheckerRunnable(mContext);
		mFlashing = false;
	}
	
	
	public ServerCheckerRunnable getServerChecker() {
		// Returns the shared static runnable, not one owned by this instance.
		return mFriendRequestRunnable;
	}
	
	public void startServerChecker() {
		// Starts a thread only when isRun reports false; onResume starts its thread without this
		// check.
		if (!mFriendRequestRunnable.isRun())	{
			new Thread(mFriendRequestRunnable).start();
		}
	}
	
	
	public void startActivityFinish(final Intent intent) {
		// Runs off the main thread; the dismissal is posted to the Handler, then the intent is
		// started and this activity finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				BaseActivity.this.mContext.startActivity(intent);
				BaseActivity.this.mContext.finish();
			}
		}).start();
	}

	
	/**
	 * Same sequence as the Intent overload, building an explicit intent for the given class.
	 */
	protected void startActivityFinish(final Class<?> dest) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				BaseActivity.this.mContext.startActivity(new Intent(BaseActivity.this.mContext, dest));
				BaseActivity.this.mContext.finish();
			}
		}).start();
	}
	
	
	/**
	 * Adds an int extra "RESULT", which the P01 branch of the receiver reads back; for example,
	 * result 2 reaches the next activity as RESULT=2.
	 */
	protected void startActivityFinish(final Class<?> dest, final int result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				Intent intent = new Intent(BaseActivity.this.mContext, dest);
				intent.putExtra("RESULT", result);
				BaseActivity.this.mContext.startActivity(intent);
				BaseActivity.this.mContext.finish();
			}
		}).start();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BLog.d(toString(), "onCreate");

		// Ids are resolved by resource name here; until then both fields hold -1, so onTouch
		// matches neither view before onCreate.
		RID_BACK = Resource.getId(this, "back");
		RID_HOME = Resource.getId(this, "home");
		
		mOnResumeSkip = false;
		// On Echo devices the screen is locked to portrait. A false return means the previously
		// requested value differed from portrait, so a rotation is expected. For example,
		// SCREEN_ORIENTATION_UNSPECIFIED (-1) differs from ORIENTATION_PORTRAIT (1). The
		// manifest's resume then waits for onConfigurationChanged.
		if (DeviceChecker.isEchoDevice(mContext))	{
			boolean ret = controlOrientationFix(true, Configuration.ORIENTATION_PORTRAIT);
			if (!ret) {
				mOnResumeSkip = true;
			}
			BLog.d(toString(), "mOnResumeSkip == " + mOnResumeSkip);
		} else	{
			controlOrientationFix(false);
		}
		// requestWindowFeature throws AndroidRuntimeException once content has been added; that
		// case is ignored and the title stays.
		try	{	mContext.requestWindowFeature(Window.FEATURE_NO_TITLE);	}
		catch (AndroidRuntimeException e) {}
		
		// No dialog exists yet on a first creation, so this does nothing then.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(Resource.getString(this, "msg_waiting"));
		// Cancelling the spinner broadcasts the back action, so it takes the same path as the back
		// button.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
			}
		});
		

		// The dialog is built before the manifest, so the manifest's onCreate can already show
		// progress.
		mManifest = createManifest();

		// Only actions listed here reach mReceiver. Because the filter is built once and is
		// static, an action must be added here to be delivered to any activity.
		if (mFilter == null)	{
			mFilter = new IntentFilter();
			mFilter.addAction("com.welrevia.bestshot.P01");
			mFilter.addAction("com.welrevia.bestshot.P02");
			mFilter.addAction("com.welrevia.bestshot.P03");
			mFilter.addAction("com.welrevia.bestshot.P04");
			mFilter.addAction("com.welrevia.bestshot.P05");
			mFilter.addAction("com.welrevia.bestshot.P06");
			mFilter.addAction("com.welrevia.bestshot.P06_SERVICE");
			mFilter.addAction("com.welrevia.bestshot.P07");
			mFilter.addAction("com.welrevia.bestshot.P08");
			mFilter.addAction("com.welrevia.bestshot.P09");
			mFilter.addAction("com.welrevia.bestshot.P09_SERVICE");
			mFilter.addAction("com.welrevia.bestshot.P10");
			mFilter.addAction("com.welrevia.bestshot.P11");
			mFilter.addAction("com.welrevia.bestshot.P12");
			mFilter.addAction("com.welrevia.bestshot.P13");
			mFilter.addAction("com.welrevia.bestshot.SETTINGS");
			mFilter.addAction("com.welrevia.bestshot.USERREGIST");
			mFilter.addAction("com.welrevia.bestshot.P02_MUSIC");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_OUT_OF_MEMORY");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_UPDATE_TEXT");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_VIEW_RESIZE");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_STATUS");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_ON_START");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P02_UPDATE");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_SEND");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P06_ERROR");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P06_RENDER_RESTART");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD");
			mFilter.addAction("con.welrevia.android.bestshot.ACTION_P06_RETRY");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P10_FILE_DELETE");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P10_UPDATE");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_IMG_FILE_CLICK");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_REMOVE_ITEM");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK_RESULT");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_YOUTUBE_LOGIN_FAIL");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FINISH");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_PROGRESS");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_TWITTER_FAILED");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_MIXI_FAILED");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_FACEBOOK_FAILED");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_P09_AMEBLO_FAILED");
			mFilter.addAction("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT");
		}
		
		// The bean item must be set before onCreate so the manifest can read it during creation.
		mManifest.setBeanItem(getBeanItem());
		mManifest.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		BLog.d(toString(), "onStart");
		
		mManifest.onStart();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		BLog.d(toString(), "onResume");

		// Registered on every resume. The matching unregister happens in onPause, or in onStop
		// when mUnregisterOnStop is set, so broadcasts keep arriving while paused.
		registerReceiver(mReceiver, mFilter);

		// Once the configuration already reports portrait, no rotation is pending, so the deferred
		// resume is dropped and the manifest resumes now.
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mOnResumeSkip = false;
		}
		
		if (!mOnResumeSkip) {
			mManifest.onResume();
		}
		
		// Starts a new thread on each resume while the flag is true; onPause stops the runnable.
		if (mFriendRequestCheck)	{
			BLog.d(toString(), "FriendRequestRunnable start.");
			new Thread(mFriendRequestRunnable).start();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		BLog.d(toString(), "onPause");

		// Skipped when unregistration is deferred to onStop, so each registration is undone
		// exactly once.
		if (!mUnregisterOnStop)	{
			unregisterReceiver(mReceiver);
		}

		mManifest.onPause();
		
		BLog.d(toString(), "FriendRequestRunnable stop.");
		// Stopped on every pause, whichever flag chose the unregister point.
		mFriendRequestRunnable.stop();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		BLog.d(toString(), "onStop");
		
		// Pairs with the onPause branch: the receiver is unregistered here only when it was left
		// registered there.
		if (mUnregisterOnStop) { unregisterReceiver(mReceiver); }
		mManifest.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BLog.d(toString(), "onDestory");

		mManifest.onDestroy();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		BLog.d(toString(), "onConfigurationChanged");
		
		// A deferred resume is delivered on the first configuration change. That branch returns
		// without re-locking orientation or forwarding the new configuration to the manifest.
		if (mOnResumeSkip) {
			mOnResumeSkip = false;
			mManifest.onResume();
		} else	{
			dismissProgressDialog();
			
			// Reapplies the lock after rotation: Echo devices stay in portrait, other devices are
			// released to an unspecified orientation.
			if (DeviceChecker.isEchoDevice(mContext)) {
				controlOrientationFix(true, Configuration.ORIENTATION_PORTRAIT);
			} else	{
				controlOrientationFix(false);
			}
			
			// If the current manifest's class no longer matches the device type, a new manifest
			// replaces it, running the full teardown and startup in onManifestChange.
			if (isManifestChecnge())	{
				BaseManifest manifest = createManifest();
				onManifestChange(manifest);
			}
			
			if (mManifest != null)	{
				mManifest.onConfigurationChanged(newConfig);
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode and data are forwarded; requestCode is not passed to the manifest.
		mManifest.onResult(resultCode, data);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mManifest.onSaveInstanceState(outState);
	}

	
	/**
	 * An Echo variant is tried first. Otherwise the manifest is chosen by type code. MANIFEST_P06
	 * or a code with no case, such as 0, yields null.
	 */
	protected BaseManifest createManifest()	{
		BaseManifest manifest = null;
		
		manifest = createEchoManifest();
		if (manifest == null) {
			switch (mManifestType)	{
			case MANIFEST_P01:			manifest = new P01(mContext); break;
			case MANIFEST_P02:			manifest = new P02(mContext); break;
			case MANIFEST_P02MUSIC:		manifest = new P02Music(mContext); break;
			case MANIFEST_P03:			manifest = new P03(mContext); break;
			case MANIFEST_P04:			manifest = new P04(mContext); break;
			case MANIFEST_P05:			manifest = new P05(mContext); break;
			case MANIFEST_P06:			manifest = null; break;
			case MANIFEST_P07:			manifest = new P07(mContext); break;
			case MANIFEST_P08:			manifest = new P08(mContext); break;
			case MANIFEST_P09:			manifest = new P09(mContext); break;
			case MANIFEST_P10:			manifest = new P10(mContext); break;
			case MANIFEST_P11:			manifest = new P11(mContext); break;
			case MANIFEST_P12:			manifest = new P12(mContext); break;
			case MANIFEST_P13:			manifest = new P13(mContext); break;
			case MANIFEST_SETTINGS:		manifest = new Settings(mContext); break;
			}
		}
		
		return manifest;
	}
	
	
	protected BaseManifest createEchoManifest()	{
		// Echo variants exist only for P02, P04 and P10; any other type returns null, so
		// createManifest falls back to the standard class.
		BaseManifest manifest = null;
		
		if (DeviceChecker.isEchoDevice(mContext)) {
			switch (mManifestType)	{
			case MANIFEST_P02:	manifest = new P02Echo(mContext); break;
			case MANIFEST_P04:	manifest = new P04Echo(mContext); break;
			case MANIFEST_P10:	manifest = new P10Echo(mContext); break;
			}
		}
		
		return manifest;
	}
	
	
	private boolean isManifestChecnge() {
		// Returns true when the current manifest is not an instance of the class the device type
		// expects, for P02, P04, P06 and P10 only. For example, on an Echo device with type P04
		// and a manifest that is not a P04Echo, it returns true. Other types, or a null manifest,
		// give false.
		boolean rc = false;
		
		if (mManifest != null) {
			if (DeviceChecker.isEchoDevice(mContext)) {
				switch (mManifestType)	{
				case MANIFEST_P02:	
					if (!(mManifest instanceof P02Echo)) {
						rc = true;
					}
					break;
				case MANIFEST_P04:	
					if (!(mManifest instanceof P04Echo)) {
						rc = true;
					}
					break;
				case MANIFEST_P06:	
					if (!(mManifest instanceof P06Echo)) {
						rc = true;
					}
					break;
				case MANIFEST_P10:	
					if (!(mManifest instanceof P10Echo)) {
						rc = true;
					}
					break;
				}
			} else	{
				switch (mManifestType)	{
				case MANIFEST_P02:	
					if (!(mManifest instanceof P02)) {
						rc = true;
					}
					break;
				case MANIFEST_P04:	
					if (!(mManifest instanceof P04)) {
						rc = true;
					}
					break;
				case MANIFEST_P06:	
					if (!(mManifest instanceof P06)) {
						rc = true;
					}
					break;
				case MANIFEST_P10:	
					if (!(mManifest instanceof P10)) {
						rc = true;
					}
					break;
				}
			}
		}
		return rc;
	}
	
	
	protected void setUnregisterOnStop(boolean flg) {
		// Must be set before the next onPause to decide whether the receiver is unregistered there
		// or in onStop.
		mUnregisterOnStop = flg;
	}
	
	
	@Override
	public void setContentView(int layoutResID) {
		// After the layout is inflated, this activity is attached as touch listener to the views
		// named back and home, if the layout has them.
		super.setContentView(layoutResID);
		
		View view;
		view = Resource.findView(this, "back");
		if	(view != null) { view.setOnTouchListener(this); }
		
		view = Resource.findView(this, "home");
		if	(view != null) { view.setOnTouchListener(this); }
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press shows the pressed image and release restores it and broadcasts the button action.
		// Returning true consumes every touch on these views.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == RID_BACK) {
				mUtil.setImageResource("back", "p04_01b_backclick");
				
			} else	if (v.getId() == RID_HOME) {
				mUtil.setImageResource("home", "p03_08b_home");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (v.getId() == RID_BACK) {
				mUtil.setImageResource("back", "p04_01_back");
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
				
			} else	if (v.getId() == RID_HOME) {
				mUtil.setImageResource("home", "p03_08a_home");
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN"));
			}
		break;
		}
		return true;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		
		// The manifest gets the key first. If it handles the key, false is returned without
		// calling super. An unhandled key code 4 becomes the back broadcast; any other key goes to
		// the framework.
		if (mManifest.onKeyDown(keyCode, event)) {
			
		} else	{
			if (4 == keyCode)		{
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
			} else {
				rc = super.onKeyDown(keyCode, event);
			}
		}
		
		return rc;
	}
	
	
	/**
	 * Subclass hook, called only when the manifest declines a broadcast; returning true stops the
	 * base handling below.
	 */
	protected boolean onReceive(Context con, Intent intent) { return false; }
	
	
	/**
	 * Receives on the main thread. Broadcasts not taken by the manifest or the subclass are
	 * handled on a new thread, and actions with no branch below are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context con, final Intent intent) {
			final String action = intent.getAction();
			BLog.d(toString(), "onReceive : " + action);
			
			if	(mManifest.onReceive(con, intent) || mContext.onReceive(con, intent)) {
				// already handled by the manifest or the activity.
				
			} else	{
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (action.equals("com.welrevia.bestshot.P01"))	{
							BLog.d(mContext.toString(), "Start P01 Activity");
							
							// With License.get returning 1 the ".lite" package is targeted; for
							// example, the class becomes
							// com.welrevia.android.bestshot.lite.P01Activity, and the RESULT extra
							// is passed on.
							int result = intent.getExtras().getInt("RESULT");
							String packageName = "com.welrevia.android.bestshot";
							int lib = License.get(mContext); 
							if (1 == lib) { packageName += ".lite"; }
							
							Intent intent = new Intent();
							intent.setClassName(packageName, packageName + ".P01Activity");
							intent.putExtra("RESULT", result);
							startActivityFinish(intent);

						} else if (action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")) {
							BLog.d(mContext.toString(), "Intent ACTION_BACK_BUTTON_DOWN");
							// Cancels all of this app's notifications before the manifest handles
							// back.
							NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancelAll();
							mManifest.onKeyBack();
							
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN")) {
							BLog.d(mContext.toString(), "Intent ACTION_HOME_BUTTON_DOWN");
							NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancelAll();
							mManifest.onKeyHome();
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW")) {
							// Without extras the message is empty and centered. A missing MSG
							// extra gives null, which showProgressDialog turns into an empty
							// string.
							String msg = ""; int gravity = Gravity.CENTER;
							if (intent.getExtras() != null)	{
								msg = intent.getExtras().getString("MSG");
								gravity = intent.getExtras().getInt("gravity", Gravity.CENTER);
							}
							// Passing true prefixes the "msg_waiting" text to the given message.
							showProgressDialog(msg, true, gravity);
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS")) {
							dismissProgressDialog();
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW")) {
							// Any spinner is dismissed first so the error dialog is not covered;
							// this branch needs extras to be present.
							dismissProgressDialog();
							String msg = intent.getExtras().getString("MSG");
							boolean finish = intent.getExtras().getBoolean("finish");
							int gravity = intent.getExtras().getInt("gravity", Gravity.CENTER);
							int padding = intent.getExtras().getInt("padding", 0);
							showErrorDialog(msg, finish, gravity, padding);
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN")) {
							int gravity = Gravity.CENTER;
							if (intent.getExtras() != null)	{
								gravity = intent.getExtras().getInt("gravity", Gravity.CENTER);
							}
							// Login and download use fixed messages without the waiting prefix.
							showProgressDialog(Resource.getString(mContext, "msg_wait_login"), false, gravity);
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD")) {
							int gravity = Gravity.CENTER;
							if (intent.getExtras() != null)	{
								gravity = intent.getExtras().getInt("gravity", Gravity.CENTER);
							}
							showProgressDialog(Resource.getString(mContext, "msg_wait_download"), false, gravity);
	
						} else if (action.equals("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT")) {
							BLog.d(mContext.toString(), "onReceive ACTION_SEARCH_REQUEST_HIT");
	
							// Starts the home-button flashing loop the first time a search hit
							// arrives.
							changeFlashingButton();
						}
					}
				}).start();
			}
		}
	};
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	
	private void changeFlashingButton() {
		// mFlashing is never cleared here, so later hits do not start a second loop. The loop
		// swaps the home image every 400 ms (four 100 ms sleeps) and checks for finishing every
		// 100 ms.
		if (!mFlashing)	{
			mFlashing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean flg = false;
					while (!mContext.isFinishing())	{
						if (flg) { mUtil.setImageResource("home", "p03_08a_home"); }
						else { mUtil.setImageResource("home", "p03_08b_home"); }

						if (flg) { flg = false; } else { flg = true; }
						for (int loop = 0; loop < 4; loop++)	{
							if (mContext.isFinishing()) { return; }
							try { Thread.sleep(100); } catch (InterruptedException e) {}
						}
					}
				}
			}).start();
		}
	}
	
	
	public void showProgressDialog(String msg) {
		if (mContext.isFinishing()) {}
		
		// Unlike the three-argument overload, this one changes and shows the dialog on the calling
		// thread, so it belongs on the main thread. On Echo devices the dialog sits at the top
		// offset by h/9; for example, a height of 900 gives y = 100.
		synchronized (mProgressDialog)	{
			if (msg == null) { msg = ""; }

			int h = mContext.getWindowManager().getDefaultDisplay().getHeight();
			WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
			if (DeviceChecker.isEchoDevice(mContext))	{
				params.gravity = Gravity.TOP;
				params.y = h / 9;
			}
			mProgressDialog.setMessage(msg);

			// Shown only when not already showing, so a repeat call just updates the message;
			// keep-screen-on is added when showing.
			if (!mProgressDialog.isShowing())	{
				mProgressDialog.getWindow().setAttributes(params);
				if (!mContext.isFinishing()) {
					mProgressDialog.show();
				}
				mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	
	public void showProgressDialog(String infoMsg, boolean normalMsg, final int gravity) {
		if (mContext.isFinishing()) {}
		else	if (mProgressDialog != null)	{
			// The message and window parameters are prepared under the lock, and the show is
			// posted to the Handler so background threads can call this.
			synchronized (mProgressDialog)	{
				if (infoMsg == null) { infoMsg = ""; }
				String preMsg = "";
				if (normalMsg) { preMsg = Resource.getString(mContext, "msg_waiting") + " "; }
				final String msg = preMsg + infoMsg;


				int h = mContext.getWindowManager().getDefaultDisplay().getHeight();
				final WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
				// TOP places the dialog at the top offset by h/9. BOTTOM keeps it centered but
				// shifted by h/5; for example, a height of 1280 gives y = 256. Other values change
				// the position only on Echo devices.
				switch (gravity)	{
				case Gravity.TOP:
					params.gravity = Gravity.TOP;
					params.y = h / 9;
					break;
				case Gravity.BOTTOM:
					params.gravity = Gravity.CENTER;
					params.y = h / 5;
					break;
				default:
					if (DeviceChecker.isEchoDevice(mContext))	{
						params.gravity = Gravity.TOP;
						params.y = h / 9;
					}
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the activity may start
						// finishing between the post and the run.
						if (mContext.isFinishing()) {}
						else	{
							mProgressDialog.setMessage(msg);

							// A second show while visible only replaces the message; parameters
							// and flags are applied on the first show.
							if (!mProgressDialog.isShowing())	{
								mProgressDialog.getWindow().setAttributes(params);
								mProgressDialog.show();
								mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						}
					}
				});
			}
		}
	}

	
	public void dismissProgressDialog() {
		if (mProgressDialog != null)	{
			synchronized (mProgressDialog)	{
				// Posted so it can be called from any thread. Because the Handler runs posts in
				// order, a dismissal runs after any show queued before it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Keep-screen-on is cleared only when the dialog was actually showing.
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				});
			}
		}
	}
	

	private void showErrorDialog(final String msg, final boolean finish, int gravity, int padding) {
		// Built on the calling thread and shown through the Handler. It cannot be cancelled, so OK
		// is the only way out, and with finish set OK broadcasts the back action.
		final AlertDialogEx dialog = new AlertDialogEx(mContext).setGravity(gravity).setCancelable(false)
			.setTitle(Resource.getString(mContext, "title_alertdialog"))
			.setMessage(msg)
			.setPositiveButton(Resource.getString(mContext, "ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
						}
					}
				});
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mContext.isFinishing()) {}
				else { dialog.show(); }
			}
		});
	}
	
	
	protected void controlOrientationFix(boolean fixOrient) {
		// Fixing uses the current configuration orientation, locking the screen to whatever it
		// shows now.
		controlOrientationFix(fixOrient, getResources().getConfiguration().orientation);
	}
	protected boolean controlOrientationFix(boolean fixOrient, int ori) {
		// Returns whether the previously requested orientation equals ori. Landscape locks
		// landscape and any other value locks portrait; false releases the lock.
		boolean rc = true;
		mOrientationFix = fixOrient;
		int prientation = getRequestedOrientation();
		
		if (fixOrient) {
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		rc = prientation == ori;
		
		return rc;
	}
	
	
	protected boolean isOrientationFix() { return mOrientationFix; }

	
	protected boolean isProggressDialogShowing()	{
		// False before onCreate builds the dialog.
		return (mProgressDialog == null) ? false: mProgressDialog.isShowing();
	}
	
	
	protected void onManifestChange(BaseManifest manifest) {
		// A null manifest is ignored and the current one kept. Otherwise the old manifest gets
		// pause, stop and destroy, and the new one gets its bean item, then create with no saved
		// state, start and resume.
		if (manifest != null) {
			if (mManifest != null) {
				mManifest.onPause();
				mManifest.onStop();
				mManifest.onDestroy();
			}
			mManifest = manifest;
			mManifest.setBeanItem(getBeanItem());
			mManifest.onCreate(null);
			mManifest.onStart();
			mManifest.onResume();
		}
	}
	
	
	/**
	 * Called each time a manifest is created or replaced, to supply the item set before its
	 * onCreate.
	 */
	abstract protected BaseItem getBeanItem();
	
	
	
	
	// member
	private int RID_BACK	= -1;
	/**
	 * -1 until onCreate resolves the home view id.
	 */
	private int RID_HOME	= -1;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Created in the constructor; dialog work from background threads is posted through it.
	 */
	protected Handler mHandler;
	
	/**
	 * Set once flashing starts, so search hits start at most one flashing thread per activity.
	 */
	private boolean mFlashing = false;
	
	/**
	 * Chooses whether the receiver is unregistered in onStop rather than onPause.
	 */
	private boolean mUnregisterOnStop = false;
	
	private ViewUtil mUtil;

	// set while a requested orientation change is pending; the manifest's onResume then waits for onConfigurationChanged.
	private boolean mOnResumeSkip = false;
	
	/**
	 * While true, each onResume starts a checker thread; subclasses can clear it to skip that.
	 */
	protected boolean mFriendRequestCheck = true;
	
	private boolean mOrientationFix = false;
	
	/**
	 * Refers to this activity; used as the Context for intents, dialogs and manifests throughout.
	 */
	protected BaseActivity mContext = this;
	
	/**
	 * Fixed by the constructor; decides which manifest class createManifest builds.
	 */
	private int mManifestType;
	
	/**
	 * Receives every lifecycle, key, result and broadcast call forwarded from this activity.
	 */
	protected BaseManifest mManifest;
}
