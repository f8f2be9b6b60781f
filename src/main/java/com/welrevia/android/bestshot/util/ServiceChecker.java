/*
 * Tells by class name whether a service is in the list ActivityManager currently reports as
 * running.
 */
package com.welrevia.android.bestshot.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

public class ServiceChecker {

	private ServiceChecker() {
	}

	/**
	 * Whether the service of that class name is running now.
	 */
	public static boolean isServiceRun(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the loop ends only at a match or at
		// the end of the list.
		for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
