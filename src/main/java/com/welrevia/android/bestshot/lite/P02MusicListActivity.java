/*
 * Handles only the P02 action, which goes back to P02Activity, and passes every other action to
 * the base class, returning its result.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

/**
 * P02音楽リスト画面Activityクラス<!br/>
 */
public class P02MusicListActivity extends BestShotActivity {

	public P02MusicListActivity() {
	    super(3);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

	    boolean result = true;

		// 各インテントごとに処理判断
		String action = intent.getAction();
        if (action.equals("com.welrevia.bestshot.P02")) {

            // P02
            startActivityFinish(P02Activity.class);
        } else {
			result = super.onReceive(con, intent);
		}

		return result;
	}
}
