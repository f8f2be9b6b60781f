/*
 * Reads the first line of the asset license.txt and returns LICENSE_NORMAL only when it is exactly
 * "normal". A missing asset, an empty file or any other text gives LICENSE_LITE.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class License {

	public static final int LICENSE_NORMAL 						= 0;
	public static final int LICENSE_LITE 						= 1;
	
	public static int get(Context context)
	{
		int ret 												= LICENSE_LITE;
		AssetManager assets 									= context.getResources().getAssets();
		try {
			// An IOException, such as a missing asset, is caught silently, which leaves the LITE
			// default in place.
			InputStream is 										= assets.open("license.txt");
			BufferedReader readFile 							=  new BufferedReader(new InputStreamReader(is));
	
			String line 										= readFile.readLine();
			if (line != null &&
					line.equals("normal")) {
					ret 										= LICENSE_NORMAL;
			}
	
		} catch (IOException e) {
		}
		
		return ret;
	}
	
}
