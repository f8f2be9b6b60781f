/*
 * Stores a version string and a boolean checked flag in one private preferences file whose name
 * lacks the suffixes used by the other preference files.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class VersionPreferences {

    private static final String NAME = "BS_SHARED_PREFERENCES";
    
    private static final String VERSION = "version";
    private static final String CHECKED = "CHECKED";
    
    public static synchronized void saveVersion(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(VERSION, version);
        editor.commit();
    }
    
    /**
     * Returns "" until saveVersion has been called.
     */
    public static synchronized String getVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(VERSION, "");
    }
    
    public static synchronized void saveCheck(Context context, boolean check) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(CHECKED, check);
        editor.commit();
    }
    
    /**
     * Returns false until saveCheck has been called, so an unset flag reads the same as one saved
     * as false.
     */
    public static synchronized boolean getCheck(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getBoolean(CHECKED, false);
    }
}
