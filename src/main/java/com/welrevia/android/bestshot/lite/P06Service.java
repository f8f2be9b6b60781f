/*
 * Background service that passes its lifecycle to a P06S manifest. The manifest is built in the
 * constructor and receives the shared BaseItem from Bean before its onCreate; onStart and
 * onDestroy are then passed through.
 */
package com.welrevia.android.bestshot.lite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P06S;

/**
 * スナップ検知サービス<br/>
 * 
 * クラス詳細：<br/>
 * 画面を持たない起動し続けるサービスを提供する
 */
public class P06Service extends Service {

	/** マニフェストクラス */
	private BaseManifest mManifest;

	public P06Service() {
		mManifest = new P06S(this);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so clients can only start the service.
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// ビーン情報設定
		mManifest.setBeanItem(((Bean)getApplication()).getBeanItem());

		// マニフェスト初期処理
		mManifest.onCreate(null);
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

		mManifest.onStart();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		mManifest.onDestroy();
	}
}
