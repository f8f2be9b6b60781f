/*
 * Background service whose lifecycle calls go to a P09S manifest built in the constructor. Unlike
 * P06Service, it gives the manifest no BaseItem before onCreate, and it refuses binding by
 * returning null.
 */
package com.welrevia.android.bestshot.lite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P09S;

/**
 * SDカード容量監視サービス<br/>
 * 
 * クラス詳細：<br/>
 * 画面を持たない起動し続けるサービスを提供する
 */
public class P09Service extends Service {

	/** マニフェストクラス */
	private BaseManifest mManifest;

	public P09Service() {
		mManifest = new P09S(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
