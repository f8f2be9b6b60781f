/*
 * Handles only the action that opens SettingsActivity, which offers the way back here. Everything
 * else goes to the inherited onReceive.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class P13Activity extends BestShotActivity {

    public P13Activity() {
        super(14);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        // equals is called on the action, so the intent must carry one.
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.SETTINGS")) {
            startActivityFinish(SettingsActivity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
