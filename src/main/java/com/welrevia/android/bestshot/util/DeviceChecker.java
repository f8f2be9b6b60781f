/*
 * Static checks on the default display's pixel size, read through WindowManager from the given
 * context.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DeviceChecker {
	
	/**
	 * Display size check
	 */
	public static boolean isEchoDevice(Context context) {
		// A null context returns false without touching the display.
		boolean ret = false;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display   display = wm.getDefaultDisplay();
			if(display.getWidth() % 800 == 0 && display.getHeight() % 960 == 0||
					display.getWidth() % 960 == 0 && display.getHeight() % 800 == 0) {
				ret = true;
			}
		}
		return ret;
		

	}
	
	public static boolean isSupportDevices(Context context) {
		boolean ret = false;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		// Passes at 800x480 or larger in either orientation; for example, 854x480 passes and
		// 640x480 fails. Unlike isEchoDevice there is no null guard, so the context must be
		// non-null.
		if (800 <= w && 480 <= h || 480 <= w && 800 <= h) {
			ret = true;
		}
		return ret;
	}
}
