/*
 * Queues load requests for three sources (SD card, thumbnail database, network) and runs them one
 * at a time on a single background thread. Callers add requests with addQueue and then call start,
 * which launches the worker unless one is already marked running. The worker waits until all three
 * loaders report finished, takes the oldest request and hands it, with the stored context, to the
 * matching loader. All state is static, and the queue and loader calls are guarded by SYNC; stop
 * ends the worker's loop and drops pending requests through cancelAll.
 */
package com.welrevia.android.bestshot.util.loader;

import android.content.Context;

import com.welrevia.android.bestshot.util.BLog;

import java.util.ArrayList;
import java.util.List;

public class StorageLoadService {
    private static final String TAG = "Loader";
    
    /**
     * Lock shared by the queue, the loader calls and isFinish, so dequeuing and dispatch never
     * overlap with adding, cancelling or clearing.
     */
    private static final Object SYNC = new Object();
    
    public static final int TYPE_SD = 0;
    public static final int TYPE_DB = 1;
    public static final int TYPE_NET= 2;
    
    private static Context mContext;
    
    /**
     * Starts true, so the worker loop only runs between a start call and the next stop call.
     */
    private static boolean mStop = true;
    
    private static SdCardLoader mSdLoader = new SdCardLoader();
    private static ThumbnailDBLoader mDbLoader = new ThumbnailDBLoader();
    private static NetStorageLoader mNetLoader = new NetStorageLoader();
    
    /**
     * FIFO queue: requests are appended at the end and the worker always removes index 0.
     */
    private static List<LoadInfo> mLoadInfoList = new ArrayList<LoadInfo>();
    
    private static class LoadInfo{
        public int type;
        public LoaderCallBack callBack;
        public String albumId;
    }
    
    public static void addQueue(int type, LoaderCallBack callBack){
        addQueue(type, callBack, "");
    }
    
    /**
     * The albumId is only read for TYPE_NET requests; the two-argument overload passes "" for it.
     */
    public static void addQueue(int type, LoaderCallBack callBack, String albumId){
        LoadInfo info = new LoadInfo();
        info.type = type;
        info.callBack= callBack;
        info.albumId = albumId;
        synchronized(SYNC){
            BLog.d(TAG, "ADD Queue: " + type);
            mLoadInfoList.add(info);
        }
    }
    
    /**
     * Cancels whatever the three loaders are doing but keeps queued requests, so the worker
     * dispatches the next one once the loaders report finished.
     */
    public static void cancel() {
        synchronized(SYNC){
            mSdLoader.cancel();
            mDbLoader.cancel();
            mNetLoader.cancel();
        }
    }
    
    /**
     * Runs cancel and clears the queue under the same lock, so the worker cannot take a request
     * between the two steps.
     */
    public static void cancelAll() {
        synchronized(SYNC){
            cancel();
            mLoadInfoList.clear();
        }
    }
    
    /**
     * The context is stored before the thread is created because every later dispatch passes this
     * same context to the loaders.
     */
    public static void start(Context context) {
        mContext = context;
        mStop = false;
        synchronized (LoadRunnable.class) {
            if (!LoadRunnable.isRunnable()) {
                // mRun is set here, before the thread exists, so a second start call that arrives
                // before run() begins sees a running worker and does not spawn another one.
                LoadRunnable.mRun = true;
                Thread thread = new Thread(new LoadRunnable());
                thread.start();
            }
        }
    }
    
    /**
     * Setting mStop first makes the worker leave its loop on its next check; cancelAll then drops
     * the queued requests.
     */
    public static void stop() {
        mStop = true;
        cancelAll();
    }
    
    private static class LoadRunnable implements Runnable {
        public static boolean mRun = false;
        
        @Override
        public void run() {
            mRun = true;
            try {
                BLog.d(TAG, "Thread start.");
                LoadInfo info;
                while (mStop == false) {
                    // Polls every 10 ms while any loader is busy, so a new request is dispatched
                    // only after all three report finished.
                    if (!isFinish()) {
                        sleep(10);
                        continue;
                    }

                    // load is called while SYNC is held, so addQueue, cancel and cancelAll wait
                    // until that call returns.
                    synchronized (SYNC) {
                        info = null;
                        if (mLoadInfoList.size() > 0) {
                            info = mLoadInfoList.get(0);
                            mLoadInfoList.remove(0);
                        }
                        if(info != null){
                            switch(info.type){
                            case TYPE_SD:
                                BLog.d(TAG, "TYPE_SD: load start.");
                                mSdLoader.load(info.callBack, mContext);
                                break;
                                
                            case TYPE_DB:
                                BLog.d(TAG, "TYPE_DB: load start.");
                                mDbLoader.load(info.callBack, mContext);
                                break;
                                
                            case TYPE_NET:
                                BLog.d(TAG, "TYPE_NET: load start.");
                                // The network loader is a single shared instance, so the album id
                                // is set just before each network load.
                                mNetLoader.setAlbumId(info.albumId);
                                mNetLoader.load(info.callBack, mContext);
                                break;
                                
                            // A request with an unknown type is removed from the queue and
                            // dropped.
                            default:
                                break;
                            }
                        }
                    }
                }
                BLog.d(TAG, "Thread stop.");
            } catch (Exception e) {
                BLog.e(TAG, e);
            }
            // Reached on a normal exit and after a caught exception, so a later start can always
            // launch a new thread.
            mRun = false;
        }

        public static boolean isRunnable() {
            return mRun;
        }
    }
    
    private static boolean isFinish() {
        synchronized (SYNC) {
            return (mSdLoader.isFinish() && mDbLoader.isFinish()
                    && mNetLoader.isFinish());
        }
    }
    
    /**
     * An interrupt is ignored and only shortens the wait; the caller's loop simply polls again.
     */
    private static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }
}
