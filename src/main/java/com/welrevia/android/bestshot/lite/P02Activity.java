/*
 * Routes actions for this screen. The music list and P04 screens are opened directly, P03 is
 * opened from a worker thread carrying the current style position, and anything else is left to
 * the base class, whose result is returned.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.manifest.P02;

/**
 * P02画面Activityクラス<!br/>
 */
public class P02Activity extends BestShotActivity {

	public P02Activity() {
		super(2);
	}

	@Override
	protected boolean onReceive(final Context con, final Intent intent) {

		// 各インテントごとに処理判断
		String action = intent.getAction();
        if (action.equals("com.welrevia.bestshot.P02_MUSIC")) {

            // P02_MUSIC : 音楽リスト画面
            startActivityFinish(P02MusicListActivity.class);
        } else if (action.equals("com.welrevia.bestshot.P03")) {

			// 別スレッドで動作
			new Thread(new Runnable() {
				public void run() {

					// スタイル位置取得
				    int stylePos = ((P02)mManifest).getStylePos();

					// P03 : 作成画像表示画面
					Intent intent = new Intent(mContext, P03Activity.class);
					intent.putExtra("STYLE", stylePos);
					startActivityFinish(intent);
				}
			}).start();
        } else if (action.equals("com.welrevia.bestshot.P04")) {

            // P04 : スナップ待ち受け画面
            startActivityFinish(P04Activity.class);
        } else {
			return super.onReceive(con, intent);
		}

		return true;
	}
}
