/*
 * Maps action strings given to onReceive onto the screens to open. A matched action starts its
 * target and returns true. Any other action returns false.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class P01Activity extends BestShotActivity {

    public P01Activity() {
        super(1);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        // Stays false for unknown actions, because this class has no fallback to super.onReceive.
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P02")) {
            startActivityFinish(P02Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P06")) {
            startActivityFinish(P06Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P10")) {
            startActivityFinish(P10Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.SETTINGS")) {
            startActivityFinish(SettingsActivity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.USERREGIST")) {
            // Started for a result with request code 0 instead of through startActivityFinish.
            // UserRegistWebActivity sets its result to 999.
            startActivityForResult(new Intent(this, UserRegistWebActivity.class), 0);
            isIntentStartActivity = true;
        }
        return isIntentStartActivity;
    }
}
