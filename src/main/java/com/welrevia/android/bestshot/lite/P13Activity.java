/*
 * Handles only the SETTINGS action, which opens SettingsActivity, and returns the base class
 * result for any other action.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

/**
 * P13画面Activityクラス<!br/>
 */
public class P13Activity extends BestShotActivity {

	public P13Activity() {
		super(14);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		boolean result = true;

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.SETTINGS")) {

			// 設定画面
			startActivityFinish(SettingsActivity.class);
		} else {
			result = super.onReceive(con, intent);
		}

		return result;
	}
}
