/*
 * Handles only the action that goes back to P02. Every other action goes to the inherited
 * onReceive, and its result is returned.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class P02MusicListActivity extends BestShotActivity {

    public P02MusicListActivity() {
        super(3);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        // equals is called on the action, so it must not be null.
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P02")) {
            startActivityFinish(P02Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
