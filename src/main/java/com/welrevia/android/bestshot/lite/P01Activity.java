/*
 * Maps action strings received on this screen to the next screen. Four actions switch to another
 * activity through startActivityFinish, the user-registration action opens a web activity for a
 * result, and any other action returns false.
 */
package com.welrevia.android.bestshot.lite;

import android.content.Context;
import android.content.Intent;

public class P01Activity extends BestShotActivity {

    public P01Activity() {
        super(1);
    }

    @Override
    protected boolean onReceive(final Context con, final Intent intent) {

        boolean result = true;

        // 各インテントごとに処理判断
        String action = intent.getAction();
        if (action.equals("com.welrevia.bestshot.P02")) {

            // P02
            startActivityFinish(P02Activity.class);
        } else if (action.equals("com.welrevia.bestshot.P06")) {

            // P06
            startActivityFinish(P06Activity.class);
        } else if (action.equals("com.welrevia.bestshot.P10")) {

            // P10 : ヘルプ
            startActivityFinish(P10Activity.class);
        } else if (action.equals("com.welrevia.bestshot.SETTINGS")) {
            // 設定画面起動
            startActivityFinish(SettingsActivity.class);
        } else if (action.equals("com.welrevia.bestshot.USERREGIST")) {
            // ユーザ登録WEB起動
            Intent intentView = new Intent(this, UserRegistWebActivity.class);
            // Request code 0; unlike the other branches, this does not go through
            // startActivityFinish, so it makes no call that finishes this screen.
            startActivityForResult(intentView, 0);
        } else {
            // Unknown actions are reported as unhandled and are not passed on to the base class.
            result = false;
        }

        return result;
    }
}
