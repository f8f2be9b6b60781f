/*
 * Picks its manifest by device type, closes itself when the user leaves, and routes actions. P04
 * opens directly, P06_SERVICE starts P06Service while staying on this screen, and P07 saves a
 * caller value on a worker thread before opening.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P06;
import com.welrevia.android.bestshot.manifest.P06Echo;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.preferences.P07Preferences;

/**
 * P06画面Activityクラス<!br/>
 */
public class P06Activity extends BestShotActivity {

	public P06Activity() {
		super(7);
	}

	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();

		// Finishing here means that leaving the screen by the user's choice, such as pressing
		// Home, drops this activity instead of keeping it in the back stack.
		finish();
	}

	@Override
	protected BaseManifest createManifest() {

		// Echo端末向けマニフェストを優先し、無ければ通常のマニフェストを使用
		BaseManifest manifest = createEchoManifest();
		if (manifest == null) {
			manifest = new P06(mContext, P06Service.class.getName());
		}

		return manifest;
	}

	@Override
	protected BaseManifest createEchoManifest() {
		// Returns null on other devices, which is how createManifest knows to fall back to P06;
		// both manifests receive P06Service's class name.
		return DeviceChecker.isEchoDevice(mContext) ? new P06Echo(mContext,
				P06Service.class.getName()) : null;
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
		if (action.equals("com.welrevia.bestshot.P04")) {

			// P04
			startActivityFinish(P04Activity.class);
		} else if (action.equals("com.welrevia.bestshot.P06_SERVICE")) {
			// 画面遷移前にサービス起動命令を行う
			startService(new Intent(this, P06Service.class));
		} else if (action.equals("com.welrevia.bestshot.P07")) {

			// 別スレッドでの保存を行う
			new Thread(new Runnable() {
				public void run() {

					// 呼出元設定
					P07Preferences.saveResultActivity(mContext, "com.welrevia.bestshot.P04");

					// P07 : 検知設定画面
					startActivityFinish(P07Activity.class);
				}
			}).start();
		} else {
			return super.onReceive(con, intent);
		}
		
		return true;
	}
}
