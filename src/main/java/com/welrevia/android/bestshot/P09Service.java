/*
 * Wraps a P09S manifest in a service and forwards the create, start and destroy callbacks to it.
 * onBind returns null, so binding is not supported.
 */
package com.welrevia.android.bestshot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrevia.android.bestshot.manifest.BaseManifest;
import com.welrevia.android.bestshot.manifest.P09S;

public class P09Service extends Service {

    private BaseManifest mManifest;

    public P09Service() {
        mManifest = new P09S(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Unlike P06Service, no BaseItem is set on this manifest before its onCreate.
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
