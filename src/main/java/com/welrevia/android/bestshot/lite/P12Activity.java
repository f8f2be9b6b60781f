/*
 * Handles only the P08 action, which goes back to P08Activity, and returns the base class result
 * for any other action.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

/**
 * P12画面Activityクラス<!br/>
 */
public class P12Activity extends BestShotActivity {

	public P12Activity() {
		super(13);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		boolean result = true;

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P08")) {

			// P08 : 設定画面
			startActivityFinish(P08Activity.class);
		} else {
			result = super.onReceive(con, intent);
		}

		return result;
	}
}
