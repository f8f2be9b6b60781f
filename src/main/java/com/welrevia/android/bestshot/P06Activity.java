/*
 * Picks one of two manifests depending on the device check, and finishes itself when the user
 * leaves it. It starts P06Service when asked, and goes back to P04 or on to P07 after recording a
 * return action in P07Preferences.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P06;
import com.welrevia.android.bestshot.manifest.P06Echo;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.preferences.P07Preferences;

public class P06Activity extends BestShotActivity {

    public P06Activity() {
        super(7);
        // Assigned after super(7), so this value replaces whatever the base constructor left in
        // the inherited flag.
        mFriendRequestCheck = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint runs when the user sends the screen to the background by choice, for
        // example with Home. Finishing here means it does not stay behind.
        finish();
    }

    /**
     * 通常とエコ機の2種類に対応するためオーバーライド<br>
     */
    @Override
    protected BaseManifest createManifest() {
        // The echo manifest is used when the device check passes. Only a null result falls through
        // to the plain P06 manifest, and both get P06Service's class name.
        BaseManifest manifest = createEchoManifest();
        if (manifest != null) {
            return manifest;
        }

        return new P06(mContext, P06Service.class.getName());
    }

    @Override
    protected BaseManifest createEchoManifest() {
        return DeviceChecker.isEchoDevice(mContext)
                ? new P06Echo(mContext, P06Service.class.getName()) : null;
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P04")) {
            startActivityFinish(P04Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P06_SERVICE")) {
            // Starts a service rather than an activity, yet the action still counts as handled.
            Intent intent2 = new Intent(this, P06Service.class);
            startService(intent2);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P07")) {
            new Thread(new Runnable() {
                public void run() {
                    // Stores the P04 action string before P07Activity is launched on this thread.
                    P07Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P04");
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
