/*
 * Handles only the action back to P08. Any other action goes to the inherited onReceive, and its
 * result is returned.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

public class P12Activity extends BestShotActivity {

    public P12Activity() {
        super(13);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        // equals is called on the action, so it must not be null.
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P08")) {
            startActivityFinish(P08Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
