/*
 * Moves to P07, P09 or P12 and passes every other action to the inherited onReceive. Each matched
 * action returns true.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class P08Activity extends BestShotActivity {

    public P08Activity() {
        super(9);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        // equals is called on the action, so the intent must carry one.
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P07")) {
            startActivityFinish(P07Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P09")) {
            startActivityFinish(P09Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P12")) {
            // P12Activity in turn handles only the action back to P08.
            startActivityFinish(P12Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
