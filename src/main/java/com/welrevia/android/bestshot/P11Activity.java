/*
 * Returns to whichever of P03, P05 or P07 the action names, after the P11 manifest adds its start
 * parameters to that intent.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P11;

public class P11Activity extends BestShotActivity {

    public P11Activity() {
        super(12);
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        // Final so the anonymous Runnable can use it. Each path that reaches the thread assigns it
        // exactly once.
        final Intent intent2;
        if (action.equals("com.welrevia.bestshot.P03")) {
            intent2 = new Intent(this, P03Activity.class);
        } else if (action.equals("com.welrevia.bestshot.P05")) {
            intent2 = new Intent(this, P05Activity.class);
        } else if (action.equals("com.welrevia.bestshot.P07")) {
            intent2 = new Intent(this, P07Activity.class);
        } else {
            // Unknown actions return the inherited result and start no thread.
            return super.onReceive(con, intent);
        }

        new Thread(new Runnable() {
            public void run() {
                ((P11) mManifest).setStartParam(intent2);
                startActivityFinish(intent2);
            }
        }).start();

        return true;
    }
}
