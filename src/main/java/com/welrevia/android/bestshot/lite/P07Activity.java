/*
 * Handles actions for this screen, which can reach P04, P08, P09, P10 and P11. Most targets open
 * directly. P11 first stores this screen as the caller and fills parameters from the P07 manifest
 * on a worker thread. Unknown actions go to the base class.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P07;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

/**
 * P07画面Activityクラス<!br/>
 */
public class P07Activity extends BestShotActivity {

	public P07Activity() {
		super(8);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P04")) {

			// P04
			startActivityFinish(P04Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P08")) {

			// P08 : 各種設定画面
			startActivityFinish(P08Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P10")) {

			// P10 : ヘルプ画面
			startActivityFinish(P10Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P11")) {

			// 別スレッドで動作
			new Thread(new Runnable() {
				public void run() {
					// 遷移元を保存
					P11Preferences.saveResultActivity(mContext,
							"com.welrevia.bestshot.P07");

					// P11 : ファイル共有画面
					Intent intent = new Intent(mContext, P11Activity.class);
					((P07)mManifest).setStartP11Param(intent);
					startActivityFinish(intent);
				}
			}).start();
		} else if (action.equals("com.welrevia.bestshot.P09")) {

			// P09 : 保存フォルダ確認画面
			startActivityFinish(P09Activity.class);
		} else {
			return super.onReceive(con, intent);
		}

		return true;
	}
}
