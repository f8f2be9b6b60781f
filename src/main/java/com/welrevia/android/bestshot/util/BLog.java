/*
 * Static logging wrapper that writes every entry under one fixed tag, with the caller's tag as a
 * prefix. d and i are silent while mDebug is false, but w and e always log; in that case tag()
 * returns empty, so the entry reads "] message".
 */
package com.welrevia.android.bestshot.util;

import android.util.Log;

public class BLog 
{
	private static final String TAG 			= "BestShot";
	private static boolean mDebug 				= false;
	
	private BLog() {
		
	}

	public static void d(String tag, String log)
	{
		if (mDebug)
		{
			Log.d(TAG, tag(tag) + "] " + log);
		}
	}
	
	public static void i(String tag, String log)
	{
		if (mDebug)
		{
			Log.i(TAG, tag(tag) + "] " + log);
		}
	}
	
	public static void w(String tag, String log)
	{
		Log.w(TAG, tag(tag) + "] " + log);
	}
	
	public static void e(String tag, String log)
	{
		Log.e(TAG, tag(tag) + "] " + log);
	}
	
	public static void e(String tag, Exception e)
	{
		StackTraceElement elem[] 	= e.getStackTrace();
		String log 					= e.toString() + "\n";
		for (int i = 0; i < elem.length; i++)
		{
			log += elem[i] + "\n";
		}
		Log.e(TAG, tag(tag) + "] " + log);
	}
	
	private static String tag(String tag)
	{
		String ret 					= "";
		if (mDebug)
		{
			ret						= tag.replace("com.welrevia.android.bestshot.", "");
			// Cuts from the first '@' unless it is at index 0, so a default object toString such
			// as "Foo@1a2b" becomes "Foo".
			int pos 				= ret.indexOf("@");
			if (pos > 0)
			{
				ret 				= ret.substring(0, pos);
			}
		}
		return ret;
	}
	
}
