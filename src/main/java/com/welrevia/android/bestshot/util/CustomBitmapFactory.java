/*
 * Static wrappers over BitmapFactory decoding and Bitmap.createBitmap that catch OutOfMemoryError,
 * log it, print its trace and request a GC, then return null instead of throwing. Callers must
 * handle null, which also comes back when the platform call itself returns null, for example on an
 * undecodable file. Because these statics share BitmapFactory's signatures, a call through this
 * class's name reaches the wrappers, while a call through BitmapFactory bypasses them.
 */
package com.welrevia.android.bestshot.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class CustomBitmapFactory extends BitmapFactory 
{
	private static final String TAG = "BitmapFactory";
	
	public static Bitmap decodeByteArray(byte[] data, int offset, int length) 
	{
		Bitmap ret = null;
		try 
		{
			ret = BitmapFactory.decodeByteArray(data, offset, length);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			// System.gc() only requests a collection and the decode is not retried, so the null
			// stands as this call's result.
			System.gc();
		}
		return ret;
	}
	public static Bitmap decodeFile(String pathName) 
	{
		Bitmap ret = null;
		try 
		{
			ret = BitmapFactory.decodeFile(pathName);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;
	}

	public static Bitmap decodeFile(String pathName, Options opts) 
	{
		Bitmap ret = null;
		try 
		{
			ret = BitmapFactory.decodeFile(pathName, opts);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;
	}

	public static Bitmap decodeResource(Resources res,  int id) 
	{
		Bitmap ret = null;
		try 
		{
			ret = BitmapFactory.decodeResource(res, id);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;

	}
	
	public static Bitmap decodeResource(Resources res,  int id, Options opts)
	{
		Bitmap ret = null;
		try 
		{
			ret = BitmapFactory.decodeResource(res, id, opts);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;
	}
	
	/**
	 * Bitmap.createBitmap belongs to Bitmap, not BitmapFactory, so these two wrappers hide nothing
	 * and are reached only through this class's name.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) 
	{
		Bitmap ret = null;
		try 
		{
			ret = Bitmap.createBitmap(width, height, config);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) 
	{
		Bitmap ret = null;
		try 
		{
			ret = Bitmap.createBitmap(source, x, y, width, height, m, filter);
		}
		catch (OutOfMemoryError e)
		{
			BLog.e(TAG, e.toString());
			e.printStackTrace();
			System.gc();
		}
		return ret;
	}

}
