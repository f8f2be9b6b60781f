/*
 * Reacts to the com.welrevia.bestshot.P13 action by starting P13Activity via startActivityFinish
 * and returning true; every other action gets whatever the BestShotActivity handler returns.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

public class SettingsActivity extends BestShotActivity {
	
	public SettingsActivity() {
		super(15);
	}
	
	@Override
	protected boolean onReceive(Context con, Intent intent) {
		boolean rtn;
		if (intent.getAction().equals("com.welrevia.bestshot.P13")) {
			startActivityFinish(P13Activity.class);
			rtn = true;
		} else {
			rtn = super.onReceive(con, intent);
		}
		return rtn;
	}
}
