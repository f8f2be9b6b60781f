/*
 * Keeps a single action string in its own private preferences file, separate from the P07 file, so
 * the two stored actions never affect each other.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class P11Preferences {

    private static final String NAME = "BS_SHARED_PREFERENCES_P11";

    private static final String ACTION = "ACTION";
    
    public static synchronized void saveResultActivity(Context context, String action) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(ACTION, action);
        editor.commit();
    }
    
    /**
     * Returns "" when no action has been saved.
     */
    public static synchronized String getResultActivity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(ACTION, "");
    }
}
