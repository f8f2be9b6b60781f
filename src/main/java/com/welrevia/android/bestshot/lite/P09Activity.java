/*
 * Starts P09Service each time the activity is created, routes the P08 and P07 actions to those
 * screens, and leaves other actions to the base class.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * P09画面Activityクラス<!br/>
 */
public class P09Activity extends BestShotActivity {

	public P09Activity() {
		super(10);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// SDカード容量監視用サービス起動
		startService(new Intent(this, P09Service.class));
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P08")) {

			// P08 : 各種設定画面
			startActivityFinish(P08Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P07")) {

			// P07 : 検知設定画面
			startActivityFinish(P07Activity.class);
		} else {
			return super.onReceive(con, intent);
		}

		return true;
	}
}
