/*
 * Keeps one integer start position in its own private preferences file; each save overwrites the
 * previous value.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class P10Preferences {

    private static final String NAME = "BS_SHARED_PREFERENCES_P10";

    private static final String START_POS = "START_POS";
    
    public static synchronized void saveStartPos(Context context, int pos){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(START_POS, pos);
        editor.commit();
    }

    /**
     * Returns 0 when no position has been saved, so callers cannot tell an unsaved position from a
     * saved 0.
     */
    public static synchronized int getStartPos(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getInt(START_POS, 0);
    }
}
