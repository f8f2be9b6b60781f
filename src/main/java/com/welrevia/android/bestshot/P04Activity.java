/*
 * Goes back to P02, on to P06, or on to P05 with parameters supplied by the P04 manifest.
 * Unmatched actions go to the inherited onReceive.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P04;

public class P04Activity extends BestShotActivity {

    public P04Activity() {
        super(5);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P02")) {
            startActivityFinish(P02Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P05")) {
            // The P05 intent is built and launched on a new thread, usually after this method has
            // returned true.
            new Thread(new Runnable() {
                public void run() {
                    // If mManifest is not a P04, nothing is launched, but the branch still reports
                    // true.
                    if (mManifest instanceof P04) {
                        Intent intent = new Intent(mContext, P05Activity.class);
                        ((P04) mManifest).setStartP05Param(intent);
                        startActivityFinish(intent);
                    }
                }
            }).start();
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P06")) {
            startActivityFinish(P06Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
