/*
 * Creates one shared BaseItem in onCreate and keeps it in a static field that getBeanItem returns
 * to every caller.
 */
package com.welrevia.android.bestshot.lite;

import android.app.Application;

import com.welrevia.android.bestshot.manifest.BaseItem;

/**
 * クラス概要：共有情報格納用クラス<br/>
 */
public class Bean extends Application {

	private static BaseItem bean;

	@Override
	public void onCreate() {
		super.onCreate();

		// 共有データ作成
		bean = new BaseItem();
	}

	public BaseItem getBeanItem() {
		return bean;
	}
}
