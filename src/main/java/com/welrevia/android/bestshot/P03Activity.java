/*
 * Goes back to P02 or on to P11. Before opening P11 it records its own action string in
 * P11Preferences and lets the P03 manifest fill the P11 intent.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P03;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

public class P03Activity extends BestShotActivity {

    public P03Activity() {
        super(4);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P02")) {
            startActivityFinish(P02Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P11")) {
            // Saving, filling the intent and launching run in that order on a new thread.
            // onReceive reports true without waiting for them.
            new Thread(new Runnable() {
                public void run() {
                    P11Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P03");
                    Intent intent = new Intent(mContext, P11Activity.class);
                    ((P03) mManifest).setStartP11Param(intent);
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
