/*
 * Leads to P04, P08, P09 and P10 directly. It also leads to P11, after recording its own action
 * string in P11Preferences and letting the P07 manifest fill the P11 intent. Unmatched actions go
 * to the inherited onReceive.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P07;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

public class P07Activity extends BestShotActivity {

    public P07Activity() {
        super(8);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        // Each matched branch sets this to true. Otherwise it takes the inherited result.
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P04")) {
            startActivityFinish(P04Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P08")) {
            startActivityFinish(P08Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P10")) {
            startActivityFinish(P10Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P11")) {
            // Only this branch works on a new thread, so onReceive returns true before the
            // preferences write and the launch have happened.
            new Thread(new Runnable() {
                public void run() {
                    P11Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P07");
                    Intent intent = new Intent(mContext, P11Activity.class);
                    ((P07) mManifest).setStartP11Param(intent);
                    startActivityFinish(intent);
                }
            }).start();
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P09")) {
            startActivityFinish(P09Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
