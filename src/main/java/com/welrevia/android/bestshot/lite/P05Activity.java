/*
 * Handles actions for this screen. P04 is reopened directly, and P11 saves this screen as the
 * caller in P11Preferences, then opens the sharing screen from a worker thread. Other actions go
 * to the base class.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P05;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

/**
 * P05画面Activityクラス<!br/>
 */
public class P05Activity extends BestShotActivity {

	public P05Activity() {
		super(6);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P04")) {

			// P04
			startActivityFinish(P04Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P11")) {

			// 別スレッドで動作
			new Thread(new Runnable() {
				public void run() {
					// 遷移元を保存
					P11Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P05");

					// P11 : ファイル共有画面
					Intent intent = new Intent(mContext, P11Activity.class);
					((P05)mManifest).setStartP11Param(intent);
					startActivityFinish(intent);
				}
			}).start();
		} else {
			return super.onReceive(con, intent);
		}
		
		return true;
	}
}
