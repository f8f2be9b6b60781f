/*
 * Handles only the P07 action, storing this screen as the caller in P07Preferences on a worker
 * thread before opening P07Activity; other actions return the base class result.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.util.preferences.P07Preferences;

/**
 * P10画面Activityクラス<!br/>
 */
public class P10Activity extends BestShotActivity {

	public P10Activity() {
		super(11);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		boolean result = true;

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P07")) {

			// 別スレッドでの保存を行う
			new Thread(new Runnable() {
				public void run() {

					// 呼出元設定
					P07Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P10");

					// P07 : 検知設定画面
					startActivityFinish(P07Activity.class);
				}
			}).start();
		} else {
			result = super.onReceive(con, intent);
		}

		return result;
	}
}
