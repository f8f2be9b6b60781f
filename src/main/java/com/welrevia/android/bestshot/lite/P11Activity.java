/*
 * Returns to P03, P05 or P07 by action. It first picks the target intent, then on a worker thread
 * lets the P11 manifest fill return parameters into it before starting it.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P11;

/**
 * P11画面Activityクラス<!br/>
 */
public class P11Activity extends BestShotActivity {

	public P11Activity() {
		super(12);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		Intent intentView = null;

		if (action.equals("com.welrevia.bestshot.P03")) {
			// 遷移先
			intentView = new Intent(this, P03Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P05")) {
			intentView = new Intent(this, P05Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P07")) {
			intentView = new Intent(this, P07Activity.class);
		} else {
			// Returns early, so only the three known targets reach the worker thread.
			return super.onReceive(con, intent);
		}

		// 別スレッドで動作
		final Intent intent1 = intentView;
		new Thread(new Runnable() {
			public void run() {

				// 本画面の戻り動作を設定する
				((P11)mManifest).setStartParam(intent1);
				startActivityFinish(intent1);
			}
		}).start();

		return true;
	}
}
