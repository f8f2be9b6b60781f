/*
 * Opens P07 only after writing its own action string to P07Preferences. Other actions fall through
 * to the inherited onReceive.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.util.preferences.P07Preferences;

public class P10Activity extends BestShotActivity {

    public P10Activity() {
        super(11);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P07")) {
            // The write comes before the launch on one new thread, and onReceive returns true
            // without waiting for either.
            new Thread(new Runnable() {
                public void run() {
                    P07Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P10");
                    startActivityFinish(P07Activity.class);
                }
            }).start();
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
