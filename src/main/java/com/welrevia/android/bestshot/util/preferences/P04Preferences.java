/*
 * Remembers one position value together with the orientation it was saved for, and returns it only
 * when the same orientation is requested.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class P04Preferences {

    private static final String NAME = "BS_SHARED_PREFERENCES_P04";

    private static final String MOVIE_X = "MOVIE_X";
    private static final String ORIENTATION = "ORIENTATION";
    
    public static synchronized void saveMoveX(Context context, long x, int orientation){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(MOVIE_X, x);
        editor.putInt(ORIENTATION, orientation);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is saved (orientation read as -1) or when the orientation differs.
     * For example, after saveMoveX(ctx, 120, 1), getMoveX(ctx, 1) gives 120 and getMoveX(ctx, 2)
     * gives 0. An orientation of -1 can never match.
     */
    public static synchronized long getMoveX(Context context, int orientation){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        int tmp = preferences.getInt(ORIENTATION, -1);
        if(tmp != -1 && tmp == orientation) {
            return preferences.getLong(MOVIE_X, 0);
        }
        return 0;
    }
}
