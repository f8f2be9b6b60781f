/*
 * Handles actions for this screen. P02 goes back to P02Activity directly, P11 opens the file
 * sharing screen from a worker thread, and other actions go to the base class.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P03;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

/**
 * P03画面Activityクラス<!br/>
 */
public class P03Activity extends BestShotActivity {

	public P03Activity() {
		super(4);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		boolean result = true;

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P02")) {

			// P02
			startActivityFinish(P02Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P11")) {

			// 別スレッドで動作
			new Thread(new Runnable() {
				public void run() {
					// 遷移元を保存
					P11Preferences.saveResultActivity(mContext,
							"com.welrevia.bestshot.P03");

					// P11 : ファイル共有画面
					Intent intent = new Intent(mContext, P11Activity.class);
					((P03)mManifest).setStartP11Param(intent);
					startActivityFinish(intent);
				}
			}).start();
		} else {
			result = super.onReceive(con, intent);
		}

		return result;
	}
}
