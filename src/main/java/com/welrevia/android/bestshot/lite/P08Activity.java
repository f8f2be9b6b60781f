/*
 * Opens P07, P09 or P12 for the matching action and returns the base class result for anything
 * else.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

/**
 * P08画面Activityクラス<!br/>
 */
public class P08Activity extends BestShotActivity {

	public P08Activity() {
		super(9);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P07")) {

			// P07 : 検知設定画面
			startActivityFinish(P07Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P09")) {

			// P09 : 保存フォルダ確認画面
			startActivityFinish(P09Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P12")) {

			// P12 : カメラ設定
			startActivityFinish(P12Activity.class);
		} else {
			return super.onReceive(con, intent);
		}

		// Reached only when one of the three actions matched.
		return true;
	}
}
