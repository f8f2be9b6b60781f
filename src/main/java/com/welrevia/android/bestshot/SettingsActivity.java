/*
 * Handles only the P13 action. P13Activity and P01Activity both reach this screen through the
 * SETTINGS action.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class SettingsActivity extends BestShotActivity {

    public SettingsActivity() {
        super(15);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        // Replaced by the inherited onReceive result for any action other than P13.
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P13")) {
            startActivityFinish(P13Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
