/*
 * Goes back to P04 or on to P11. For P11 it first stores its own action string in P11Preferences,
 * then lets the P05 manifest add the start parameters.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P05;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

public class P05Activity extends BestShotActivity {

    public P05Activity() {
        super(6);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P04")) {
            startActivityFinish(P04Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P11")) {
            // Runs in that order on a new thread, so the stored action and the parameters are set
            // before P11Activity is launched. The method returns true at once.
            new Thread(new Runnable() {
                public void run() {
                    P11Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P05");
                    Intent intent = new Intent(mContext, P11Activity.class);
                    ((P05) mManifest).setStartP11Param(intent);
                    startActivityFinish(intent);
                }
            }).start();
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
