/*
 * Opens the music list, P03 or P04, and passes any other action to the inherited onReceive. The
 * P03 launch carries the style position from the P02 manifest as the STYLE extra.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P02;

public class P02Activity extends BestShotActivity {

    public P02Activity() {
        super(2);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        // equals is called on the action, so the intent must carry one.
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P02_MUSIC")) {
            startActivityFinish(P02MusicListActivity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P03")) {
            // The style position is read and the launch made on a new thread, so onReceive returns
            // true before P03Activity starts.
            new Thread(new Runnable() {
                public void run() {
                    int stylePos = ((P02) mManifest).getStylePos();
                    Intent intent = new Intent(mContext, P03Activity.class);
                    intent.putExtra("STYLE", stylePos);
                    startActivityFinish(intent);
                }
            }).start();
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P04")) {
            startActivityFinish(P04Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
