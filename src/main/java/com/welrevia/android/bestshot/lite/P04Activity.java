/*
 * Handles actions for this screen. P02 and P06 are opened directly, P05 is opened from a worker
 * thread, and other actions fall to the base class.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P04;

/**
 * P04画面Activityクラス<!br/>
 */
public class P04Activity extends BestShotActivity {

	public P04Activity() {
		super(5);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P02")) {

			// P02
			startActivityFinish(P02Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P05")) {

			// 別スレッドで動作
			new Thread(new Runnable() {
				public void run() {

					// Unlike the other screens, this checks the manifest type before casting. If
					// it is not a P04, nothing is started, yet the action still counts as handled
					// because the method returns true.
					if (mManifest instanceof P04) {
						// P05 : カメラ画面
						Intent intent = new Intent(mContext, P05Activity.class);
						((P04)mManifest).setStartP05Param(intent);
						startActivityFinish(intent);
					}
				}
			}).start();
		} else if (action.equals("com.welrevia.bestshot.P06")) {

			// P06
			startActivityFinish(P06Activity.class);
		} else {
			return super.onReceive(con, intent);
		}
		
		return true;
	}
}
