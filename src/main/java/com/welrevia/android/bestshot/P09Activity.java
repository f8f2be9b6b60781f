/*
 * Starts P09Service whenever this screen is created. It offers actions back to P08 or P07, and
 * passes others to the inherited onReceive.
 */
package com.welrevia.android.bestshot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class P09Activity extends BestShotActivity {

    public P09Activity() {
        super(10);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate. When the service is already running, this reaches its onStart
        // again, while its onCreate runs only on first start.
        startService(new Intent(this, P09Service.class));
    }

    @Override
    protected boolean onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        boolean isIntentStartActivity = false;
        if (action.equals("com.welrevia.bestshot.P08")) {
            startActivityFinish(P08Activity.class);
            isIntentStartActivity = true;
        } else if (action.equals("com.welrevia.bestshot.P07")) {
            startActivityFinish(P07Activity.class);
            isIntentStartActivity = true;
        } else {
            isIntentStartActivity = super.onReceive(con, intent);
        }
        return isIntentStartActivity;
    }
}
