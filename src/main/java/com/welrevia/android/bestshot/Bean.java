/*
 * Creates one BaseItem when the application starts and returns that same static instance to every
 * caller of getBeanItem.
 */
package com.welrevia.android.bestshot;

import android.app.Application;

import com.welrevia.android.bestshot.manifest.BaseItem;

/**
 * アプリケーションレベルで共有するデータクラス。<br>
 * アクティビティ間でのデータ共有などに利用する<br>
 *
 */
public class Bean extends Application {
    private static BaseItem bean;

    @Override
    public void onCreate() {
        super.onCreate();
        bean = new BaseItem();
    }

    public BaseItem getBeanItem() {
        return bean;
    }
}
