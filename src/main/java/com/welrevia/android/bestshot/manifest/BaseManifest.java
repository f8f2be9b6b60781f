/*
 * Base for screen controllers tied to a BaseActivity, with lifecycle, key, broadcast and
 * configuration hooks that subclasses override. On resume it reads the activity intent's "RESULT"
 * extra and chooses to finish the activity, run the back hook, run the home hook or pass the code
 * on. Back and home navigation broadcast intents carrying a RESULT code. Shared state is the
 * owning activity, a Handler made at construction and a BaseItem set through setBeanItem.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.welrevia.android.bestshot.util.BLog;

public abstract class BaseManifest {

	protected static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	
	protected static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	protected BaseActivity mContext;
	
	protected Handler mHandler;
	
	protected BaseItem mBean;
	
	/**
	 * The constructor always overwrites this, and a null value there makes onKeyBack finish the
	 * activity instead of broadcasting.
	 */
	private String mBackIntentStr = "";
	
	public BaseManifest(BaseActivity context, String backIntentStr) {
		mHandler = new Handler();
		mContext = context;
		mBackIntentStr = backIntentStr;
	}

	public void onCreate(Bundle savedInstanceState) {
		BLog.d(toString(), "onCreate");
	}
	
	public void onStart() {
		BLog.d(toString(), "onStart");
	}
	
	public void onResume() {
		BLog.d(toString(), "onResume");
				
		Intent intent = mContext.getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// getInt yields 0 when the key is missing, so an extras bundle without RESULT reaches
			// the default case as onResult(0, intent).
			switch (bundle.getInt("RESULT")) {
				case 10:
					mContext.finish();
					break;
					
				case 1:
					onResultForBack(bundle);
					break;
				
				case 2:
					onResultForHome(bundle);
					break;
				default:
					onResult(bundle.getInt("RESULT"), intent);
					break;
			}
		}
	}
	
	protected void onResult (int resultCord, Intent iOK) {
		
	}
	
	protected void onResultForBack (Bundle bundle) {
		BLog.d(mContext.toString(), "onResultForBack");
	}
	
	protected void onResultForHome (Bundle bundle) {
		BLog.d(mContext.toString(), "onResultForHome");
		
		// Same broadcast as onKeyHome, with code 2, the value onResume routes to onResultForHome.
		Intent intent = new Intent("com.welrevia.bestshot.P01");
		intent.putExtra("RESULT", 2);

		mContext.sendBroadcast(intent);
	}
	
	public void onPause() {
		BLog.d(toString(), "onPause");
	}
	
	public void onStop() {
		BLog.d(toString(), "onStop");
	}
	
	public void onDestroy() {
		BLog.d(toString(), "onDestroy");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public boolean onReceive(Context context, Intent intent) {
		return false;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public void onSaveInstanceState(Bundle bundle) {
		
	}
	
	public void setBeanItem(BaseItem bean) {
		mBean = bean;
	}
	
	public void onKeyBack() {
		BLog.d(mContext.toString(), "onKeyBack");
		
		if (mBackIntentStr != null) {
			Intent intent = new Intent(mBackIntentStr);
			// Code 1 is the value onResume routes to onResultForBack.
			intent.putExtra("RESULT", 1);

			mContext.sendBroadcast(intent);
		} else {
			mContext.finish();
		}
	}
	
	public void onKeyHome() {
		BLog.d(mContext.toString(), "onKeyHome");
		
		Intent intent = new Intent("com.welrevia.bestshot.P01");
		intent.putExtra("RESULT", 2);

		mContext.sendBroadcast(intent);
	}
	
	protected void controlOrientationFix(boolean isFix) {
		// mContext is already a BaseActivity, so this check only skips the call when mContext is
		// null.
		if (mContext instanceof BaseActivity) {
			mContext.controlOrientationFix(isFix);
		}
	}
	
	protected void controlOrientationFix(boolean isFix, int orientation) {
		if (mContext instanceof BaseActivity) {
			mContext.controlOrientationFix(isFix, orientation);
		}
	}
}
