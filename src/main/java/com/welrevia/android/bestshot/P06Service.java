/*
 * Runs a P06S manifest inside a service and forwards the create, start and destroy callbacks to
 * it. Binding returns null.
 */
package com.welrevia.android.bestshot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P06S;

public class P06Service extends Service {

    private BaseManifest mManifest;

    public P06Service() {
        mManifest = new P06S(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // とりあえず使用しないのでnullを返す
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The shared BaseItem must be set before the manifest's onCreate. The cast requires Bean
        // as the application class.
        mManifest.setBeanItem(((Bean) getApplication()).getBeanItem());
        mManifest.onCreate(null);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Runs for every startService call, while onCreate runs once per service instance.
        mManifest.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mManifest.onDestroy();
    }
}
