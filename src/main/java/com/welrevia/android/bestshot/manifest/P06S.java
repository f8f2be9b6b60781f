/*
 * Runs a movie-creation job inside an Android service: it uploads the selected photos and any
 * custom background music to a server, asks the server to render a movie, polls the rendering
 * progress and then downloads the result. A broadcast receiver registered in onCreate drives the
 * job; ACTION_START_HTTP starts httpRequest, whose single worker thread steps through status
 * values 0 to 3 and can resume from the stored status or from saved MovieCreatePreferences after a
 * restart. Progress lives in mPercent, which the worker, the upload threads and the HTTP callbacks
 * all update, and is reported both as broadcasts and as one ongoing notification. Errors are kept
 * in the mError fields so later status requests can replay them, and ACTION_CANCEL stops the
 * service and removes uploaded files from the server.
 */
package com.welrevia.android.bestshot.manifest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.loader.NetStorageLoader;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class P06S extends BaseManifest {
    private static final String TAG = "manifest.P06S";
    
    /**
     * Progress is split into bands: net storage fetches fill 0 to 20, uploads add up to MAX, and
     * the movie download fills 90 to 100. Rendering is reported on its own 0 to 90 scale after
     * mPercent is reset to 0.
     */
    private static final int UPLOAD_START_PERCENT = 20;
    private static final int DOWNLOAD_START_PERCENT = 90;
    
    /**
     * Share of the upload bar given to file uploads; downloadNetStorageFile sets it to 100 when
     * there is nothing to fetch from net storage, so uploads then use the whole range.
     */
    private int MAX = 80;

    private Service mContext;

    /**
     * Guards httpRequest so only one worker thread runs; the worker's finally block clears it.
     */
    private boolean mThreadRun = false;
    private boolean mCancel;
    /**
     * Passed to client initialize and login; true only until the first successful login, and set
     * false when onCreate resumes a saved job.
     */
    private boolean mClientInitialize = true;

    private IntentFilter mFilter;

    /**
     * Holds -1 before a job starts or after a cancel, then 0 uploading, 1 uploaded, 2 rendering, 3
     * complete; a restarted worker skips every stage below the stored value.
     */
    private int mStatus;
    private int mPercent;

    /**
     * Number of upload threads in flight. It changes only inside blocks synchronized on this
     * object and is read by the polling loops in uploadMaterials.
     */
    private volatile int mUploadCnt;
    private boolean mUploadError;

    /**
     * Last reported error. A non-empty id makes ACTION_GET_STATUS and ACTION_P06_CONTINUE_STATE
     * replay it, and the next httpRequest run clears it. For an out-of-memory error mErrorPath
     * keeps the file that failed.
     */
    private String mErrorId = "";
    private boolean mErrorFlg = false;
    private String mErrorType = "";
    private String mErrorPath = "";

    private long mTotalLength = 0;
    
    private ArrayList<ThumbnailBitmap> mUploadList = new ArrayList<ThumbnailBitmap>();

    private BestShotHttpClient mClient = null;

    private StyleInfo mInfo;

    private NotificationManager mNotificationManager = null;
    
    /**
     * Set before each net storage fetch and cleared by its callback; downloadNetStorageFile polls
     * it to turn the asynchronous fetch into a blocking one.
     */
    private boolean mNetStorageDownloading;
    
    /**
     * Maps movie download progress onto 90 to 100 percent and broadcasts only when the
     * whole-number value changes.
     */
    private BestShotHttpClient.CallBack mDownloadCallBack = new BestShotHttpClient.CallBack() {

        @Override
        public void initialize() {
        }

        @Override
        public void execute(long reponseLength, long fileLength) {
            send(reponseLength, fileLength);
        }

        @Override
        public void finish(long reponseLength, long fileLength) {
            send(reponseLength, fileLength);

        }

        private void send(long reponseLength, long fileLength) {

            // For example, 500 of 1000 bytes gives 0.5 * 10 = 5, so percent becomes 95.
            int percent = (int) (((float) reponseLength / (float) fileLength) * 10.0f);
            percent += DOWNLOAD_START_PERCENT;
            if (mPercent != percent) {
                mPercent = percent;
                sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");
            }
        }
    };

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public P06S(Service context) {
        super(null, null);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BLog.d(TAG, "onCreate =============");

        mClient = new BestShotHttpClient(mContext);

        mThreadRun = false;
        mPercent = 0;
        mStatus = -1;

        mFilter = new IntentFilter();

        mFilter.addAction("com.welrevia.android.bestshot.ACTION_START_HTTP");
        mFilter.addAction("com.welrevia.android.bestshot.ACTION_CANCEL");
        mFilter.addAction("com.welrevia.android.bestshot.ACTION_GET_STATUS");
        mFilter.addAction("com.welrevia.android.bestshot.ACTION_P06_CONTINUE_STATE");

        // The receiver stays registered until onDestroy unregisters it.
        mContext.registerReceiver(mReceiver, mFilter);

        mClientInitialize = true;
        // A saved job whose movie was never finished is resumed: the bean is restored from
        // preferences, the retry count is raised and the worker starts at once without
        // reinitialising the client. If a movie name is already saved, the job is done and the
        // service stops itself.
        if (MovieCreatePreferences.isSave(mContext)) {
            if (MovieCreatePreferences.getCreateMovie(mContext).equals("")) {
                MovieCreatePreferences.resume(mContext, mBean);
                MovieCreatePreferences.addRetryCount(mContext);

                mContext.sendBroadcast(new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY"));

                mClientInitialize = false;

                httpRequest();
            } else {
                mContext.stopSelf();
            }
        } else {
            // A fresh job discards earlier saved state and saves the current bean so it can be
            // resumed later; the upload itself waits for ACTION_START_HTTP.
            MovieCreatePreferences.clear(mContext);
            MovieCreatePreferences.save(mContext, mBean);

            mContext.sendBroadcast(new Intent("con.welrevia.android.bestshot.ACTION_P06_RETRY"));
        }
    }

    /**
     * ブロードキャストレシーバー
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            BLog.d(TAG, "onReceive:" + action);
            if (action.equals("com.welrevia.android.bestshot.ACTION_START_HTTP")) {
            	httpRequest();

            } else if (action.equals("com.welrevia.android.bestshot.ACTION_CANCEL")) {
                // Cancel stops the service, sets the flag every worker loop checks and resets the
                // status. It then stops the client and deletes the uploaded custom music and
                // materials from the server on a separate thread, which keeps network calls off
                // the thread that delivers broadcasts.
                mContext.stopSelf();

                mCancel = true;
                mStatus = -1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mClient.stop();
                        if (mInfo != null) {
                            if (!mInfo.getMusicPath().equals(mInfo.getDefaultMusicPath()) && mClient != null) {
                                mClient.deleteBgm(new File(mInfo.getMusicPath()).getName());
                            }
                            if (mUploadList != null && mClient != null) {
                                for (ThumbnailBitmap item : mUploadList) {
                                    if (item != null && item.getRealPath() != null && !item.getRealPath().equals("")) {
                                        mClient.deleteMaterial(new File(item.getRealPath()).getName());
                                    }
                                }
                            }
                        }
                        mClient.deinitialize();
                    }
                }).start();

            } else if (action.equals("com.welrevia.android.bestshot.ACTION_GET_STATUS")) {
                // A stored error takes priority over the status, so a screen that asks late still
                // sees it.
                if (!mErrorId.equals("")) {
                    error(mErrorId, mErrorFlg, mErrorType, mErrorPath);
                } else {
                    Intent send = new Intent("com.welrevia.android.bestshot.ACTION_STATUS");
                    send.putExtra("STATUS", mStatus);
                    mContext.sendBroadcast(send);
                }

            } else if (action.equals("com.welrevia.android.bestshot.ACTION_P06_CONTINUE_STATE")) {
                /*
                 * P06起動時に現在の状態が何かをBROADCASTにより通知する。
                 */

                BLog.d(TAG, "ACTION_P06_CONTINUE_STATE: ");

                // Replays the broadcasts that match the current status so a screen opened mid-job
                // shows the right progress; completed stages report 100 percent.
                switch (mStatus) {
                case 0:
                    BLog.d(TAG, "ACTION_P06_CONTINUE_STATE: STATE_UPLOADING");
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
                    break;
                case 1:
                    BLog.d(TAG, "ACTION_P06_CONTINUE_STATE: STATE_UPLOADED");
                    mPercent = 100;
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH");
                    break;
                case 2:
                    BLog.d(TAG, "ACTION_P06_CONTINUE_STATE: STATE_RENDERING");
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");
                    break;
                case 3:
                    BLog.d(TAG, "ACTION_P06_CONTINUE_STATE: STATE_COMPLETE");
                    mPercent = 100;
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");
                    sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH");
                    break;
                default:
                    break;
                }

                // Any stored error is sent after the status broadcasts, so it arrives last.
                if (!mErrorId.equals("")) {
                    error(mErrorId, mErrorFlg, mErrorType, mErrorPath);
                }
            }
        }
    };

    @Override
    public void onStart() {
        BLog.d(TAG, "onStart");

        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_ON_START"));
    }

    @Override
    public void onDestroy() {
        BLog.d(TAG, "onDestroy");

        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Activityへ状態をBROADCASTにより通知する。
     * 
     * @param msg
     */
    private void sendBroadcast(String msg) {
        // Each percent or finish action also refreshes the notification. Only the percent actions
        // carry mPercent, and only RENDERING_FINISH carries the saved movie name.
        Intent intent = new Intent(msg);

        if (msg.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT")) {
            notification(Resource.getString(mContext, "msg_uploading"), null);
            intent.putExtra("PERCENT", mPercent);

        } else if (msg.equals("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH")) {
        	
        } else if (msg.equals("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT")) {
            notification(Resource.getString(mContext, "msg_rendering"), null);
            intent.putExtra("PERCENT", mPercent);

        } else if (msg.equals("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH")) {
            // Passing a non-null second text makes notification play the default sound and clear
            // older notifications.
            notification(Resource.getString(mContext, "msg_finish_create_movie"),
                    Resource.getString(mContext, "msg_finish_create_movie"));
            intent.putExtra("MOVIE_NAME", MovieCreatePreferences.getCreateMovie(mContext));
        }

        mContext.sendBroadcast(intent);
    }

    /**
     * Returns false without reporting an error when the job is cancelled; a failed login is
     * reported as error_login.
     */
    private boolean login(BestShotHttpClient client, String id, String pass, boolean makeUserDir) {
        if (!mCancel) {
            if (!client.login(id, pass, makeUserDir)) {
                error("error_login");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads the background music with an UploadCallBack so its bytes count toward upload
     * progress; a cancel yields false with no error.
     */
    private boolean uploadBgm(BestShotHttpClient client, String musicPath) {
        if (!mCancel) {
            File file = new File(musicPath);
            if (!client.uploadMusic(file, new UploadCallBack())) {
                error("error_upload");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests movie creation, re-uploading any materials the server reports as missing.
     * Returns the server file name, or "" on cancel or error.
     */
    private String createMovie(BestShotHttpClient client) {
        String result = "";

        List<String> uploadFailed = new ArrayList<String>();

        // The server fills uploadFailed with the names of materials it lacks. The continue jumps
        // to the loop condition, which uploads them again and asks again, and the method returns
        // "" if that upload fails.
        do {
            uploadFailed.clear();

            if (mCancel) {
                return "";
            }
            result = client.createMovie(uploadFailed, mBean);

            if (uploadFailed.size() > 0) {
                continue;
            }

            // With nothing missing, a null or empty name is a rendering error.
            if (result == null || result.equals("")) {
                BLog.d(TAG, "error_rendering 1");
                error("error_rendering");
                return "";
            }

            return result;

        } while (uploadFailedMaterials(uploadFailed));

        return "";
    }

    /**
     * Shows one ongoing notification under id 0, so each call replaces the last one; nothing is
     * posted after a cancel.
     */
    private void notification(String errMsg, String msg) {
        if (!mCancel) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            boolean ringtone = false;
            // A null msg means a progress update: the ticker is the start message and no sound
            // plays. A non-null msg marks a finish or an error, which clears other notifications
            // and plays the default sound.
            if (msg == null) {
                msg = Resource.getString(mContext, "msg_start_create_movie");
            } else {
                ringtone = true;
                mNotificationManager.cancelAll();
            }

            String message = "";
            // Progress text such as " (45%)" after msg_progress is added whenever mPercent is not
            // negative.
            if (-1 < mPercent) {
                message = Resource.getString(mContext, "msg_progress") + " (" + mPercent + "%)";
            }

            Notification notification = new Notification(Resource.getDrawableId(mContext, "icon"), msg,
                    System.currentTimeMillis());
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            if (ringtone) {
                notification.sound = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
            }

            Intent intent = new Intent();
            // Tapping the notification opens P06Activity in this package with NOTIFICATION set to
            // ON.
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".P06Activity");
            intent.putExtra("NOTIFICATION", "ON");
            PendingIntent notificationIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(mContext, errMsg, message, notificationIntent);

            mNotificationManager.notify(0, notification);
        }
    }

    /**
     * Returns the rendering progress (0-100), or -1 on cancel or error.
     */
    private int getCreateProgress(BestShotHttpClient client) {
        int result = -1;
        if (!mCancel) {
            BestShotHttpClient.ProgressData data = client.getCreateProgress();

            BLog.d(TAG, "Progress:" + data.progress);

            // Negative progress values are failures. Status drops back to 1 so a restart asks for
            // rendering again, or to 0 when the server names a failed file, so a restart uploads
            // again.
            if (0 <= data.progress) {
                result = data.progress;
            } else {
                mStatus = 1;
                if (data.errFile != null && !data.errFile.equals("")) {
                    mStatus = 0;
                    error("error_upload");
                } else {
                    // Codes -44 and -27 get their own messages and set the finish flag in the
                    // error broadcast; any other negative value becomes error_rendering.
                    if (data.progress == -44) {
                        error("error_code_44", true);
                    } else if (data.progress == -27) {
                        error("error_code_27", true);
                    } else {
                        BLog.d(TAG, "error_rendering 2");
                        error("error_rendering");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the upload size the client reports for the music file, if one is given, to the size of
     * every material; this total is the denominator for upload progress.
     */
    private long getUploadTotalLength(List<ThumbnailBitmap> uploadList, String bgm, BestShotHttpClient client) {
        long result = 0;

        if (bgm != null && !bgm.equals("")) {
            File file = new File(bgm);
            result += client.getUploadMusicLenght(file);
        }

        for (ThumbnailBitmap item : uploadList) {
            result += client.getUploadLength(new File(item.getRealPath()));
        }

        return result;
    }

    private void downloadNetStorageFile() {
        // An empty list returns before MAX is changed.
        if (mUploadList.size() == 0) {
            return;
        }

        BestShotClientImpl client = NetStorageLoader.getClient(mContext);
        // Without a net storage client, or with no item that has a URL, nothing is fetched and
        // uploads take the whole 0 to 100 range.
        if (client == null) {
            MAX = 100;
            return;
        }

        List<ThumbnailBitmap> newList = new ArrayList<ThumbnailBitmap>();
        for (ThumbnailBitmap item : mUploadList) {
            if (item.getUrl() != null && !item.getUrl().equals("")) {
                newList.add(item);
            }
        }

        if (newList.size() == 0) {
            MAX = 100;
            return;
        }

        // Each fetched item advances the bar by an equal share of the first 20 percent. The
        // division is on ints, so 3 items give 20 / 3 = 6 each, and the bar is set to exactly 20
        // after the loop.
        float p = UPLOAD_START_PERCENT / newList.size();
        for (final ThumbnailBitmap item : newList) {
            mNetStorageDownloading = true;
            client.photo(item.getUrl(), new BestShotClientImpl.PhotoCallBack() {

                @Override
                public void exec(String path) {
                    try {
                        BLog.d(TAG, "downloadNetStorageFile url=" + item.getUrl() + " path=" + path);

                        if (path != null && !path.equals("")) {
                            // A successful fetch replaces the item's real path with the local
                            // file, so the upload that follows sends that file; an empty path
                            // leaves the item unchanged.
                            item.setRealPath(path);
                        }
                    } finally {
                        mNetStorageDownloading = false;
                    }
                }
            });
            // Polls every 50 ms until the callback clears the flag, so fetches run one at a time.
            while (mNetStorageDownloading == true) {
                sleep(50);
            }
            mPercent += p;
            sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
        }
        mPercent = UPLOAD_START_PERCENT;
        sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
    }

    /**
     * Runs upload, rendering and download on a worker thread, resuming from the current state.
     */
    private synchronized void httpRequest() {
        BLog.d(TAG, "httpRequest");

        // The method is synchronized and checks mThreadRun, so a repeated start request while the
        // worker runs does nothing.
        if (!mThreadRun) {
            mThreadRun = true;
            mCancel = false;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    mInfo = mBean.getStyleInfo();
                    mUploadList.clear();
                    
                    // After an out-of-memory upload, every item whose real path equals the failed
                    // path is removed. The scan restarts after each removal because indices shift,
                    // and stops when a full pass removes nothing. If no items remain, the job ends
                    // with error_code_44 and the finish flag.
                    if (mErrorId.equals("error_outofmemory_upload")) {
                    	BLog.d(TAG, "Remove material.");
                    	String path = mErrorPath;
                    	while(true) {
                            int size = mBean.getBestShotItemSize();
                            int num = 0;
                            for(; num < size; num++) {
                                ThumbnailBitmap tbmp = mBean.getBestShotItem(num);
                                if (tbmp != null && path != null && path.equals(tbmp.getRealPath())) {
                                	BLog.d(TAG, "Remove[" + mErrorPath + "]");
                                    mBean.removeBestShotItem(num);
                                    break;
                                }
                            }
                            
                            if (num != size) {
                            	continue;
                            }
                            
                            if (mBean.getBestShotItemSize() == 0) {
                            	error("error_code_44", true);
                            	return;
                            }
                            
                            break;
                        }
                    }
                    
                    // Clears the notification left by the previous error before the stored error
                    // id is reset for this retry.
                    if (!mErrorId.equals("")) {
                        mNotificationManager.cancelAll();
                    }

                    mErrorId = "";

                    try {
                        BLog.d(TAG, "STATE: " + mStatus);

                        UserAccountOpenHelper db = new UserAccountOpenHelper(mContext);
                        UserAccountOpenHelper.DataSet ds = db.select();
                        db.close();

                        // The account id and password come from the local database; if either is
                        // empty, the run ends with error_login.
                        if (ds.welrevia_id.equals("") || ds.welrevia_pass.equals("")) {
                            error("error_login");
                            return;
                        }

                        mClient.initialize(mClientInitialize);
                        if (!login(mClient, ds.welrevia_id, ds.welrevia_pass, mClientInitialize)) {
                            mClient.deinitialize();
                            return;
                        }

                        // Later runs reuse the client session set up here.
                        mClientInitialize = false;

                        // 0: uploading, 1: uploaded, 2: rendering, 3: complete
                        if (mStatus == -1) {
                            mStatus = 0;
                        }

                        BLog.d(TAG, "STATE: " + mStatus + ", PERCENT: " + mPercent);

                        // The list was cleared at the start of the run, so it now holds each bean
                        // item once, keyed by real path.
                        getUploadList(mUploadList);

                        // Stage 0 fetches net storage items, totals the upload sizes, then uploads
                        // music and materials. Any failure or cancel returns, and the finally
                        // block ends the run with status still 0, so a restart uploads again.
                        if (mStatus == 0) {
                            mPercent = 0;

            				downloadNetStorageFile();							            				
                            
                            String musicPath = "";
                            int uploadSize = mUploadList.size();
                            if (mInfo != null && !mInfo.isDefaultMusic()) {
                                ++uploadSize;
                                musicPath = mInfo.getMusicPath();
                            }

                            // The total is taken after downloadNetStorageFile, so any real paths
                            // it replaced are the ones measured.
                            mTotalLength = getUploadTotalLength(mUploadList, musicPath, mClient);

                            if (mInfo != null && !mInfo.isDefaultMusic()) {
                                if (!uploadBgm(mClient, mInfo.getMusicPath())) {
                                    return;
                                }
                            }

                            if (mCancel) {
                                return;
                            }

                            if (!uploadMaterials()) {
                                return;
                            }

                            if (mCancel) {
                                return;
                            }

                            mStatus = 1;
                            sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH");
                            BLog.d(TAG, "STATE: " + mStatus);
                        }

                        String result = "";

                        // Stage 1 requests rendering only if no server file name is saved, then
                        // waits 2 seconds before polling begins.
                        if (mStatus == 1) {
                            if (MovieCreatePreferences.getServerFileName(mContext).equals("")) {

                                result = createMovie(mClient);
                                if (result == null || result.equals("")) {
                                    return;
                                }

                                sleep(2000);
                            }

                            mPercent = 0;

                            mStatus = 2;

                            BLog.d(TAG, "STATE: " + mStatus + ", PERCENT: " + mPercent);
                        }

                        // Stage 2 polls every 7 seconds and maps server progress 0 to 100 onto 0
                        // to 90, so 50 becomes 45; the bar only moves forward. At 100 the server
                        // file name is saved, and later runs read it instead of polling again.
                        if (mStatus == 2) {
                            int progress = 0;
                            if (MovieCreatePreferences.getServerFileName(mContext).equals("")) {
                                sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");

                                while (true) {
                                    if (mCancel) {
                                        return;
                                    }

                                    progress = getCreateProgress(mClient);
                                    if (-1 == progress) {
                                        return;
                                    } else if (100 == progress) {
                                        MovieCreatePreferences.saveServerFileName(mContext, result);
                                        break;
                                    }

                                    progress = (int) (((float) progress / 100.0f) * 90.0f);

                                    if (mPercent < progress) {
                                        mPercent = progress;
                                        sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");
                                    }
                                    sleep(7000);
                                }
                            } else {
                                result = MovieCreatePreferences.getServerFileName(mContext);
                            }
                        }

                        // Downloading fills 90 to 100 through mDownloadCallBack.
                        mPercent = 90;
                        sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT");

                        String movieName = mClient.downloadMovie(result, mDownloadCallBack);
                        if (movieName == null || movieName.equals("")) {
                            BLog.d(TAG, "error_rendering 3");
                            error("error_downloading");
                            return;
                        }

                        // The saved movie name makes onCreate stop the service instead of
                        // resuming, and it is sent with RENDERING_FINISH.
                        MovieCreatePreferences.save(mContext, movieName);

                        P10Renderer.writeCashFile(mContext, movieName, "");

                        // Server copies of the music and the materials are deleted once the movie
                        // is local.
                        if (mInfo != null && !mInfo.isDefaultMusic()) {
                            mClient.deleteBgm(new File(mInfo.getMusicPath()).getName());
                        }

                        for (ThumbnailBitmap item : mUploadList) {
                            mClient.deleteMaterial(new File(item.getRealPath()).getName());
                        }

                        mStatus = 3;

                        BLog.d(TAG, "STATE: " + mStatus);

                        // A cancel that arrives during the download keeps status 3 but sends no
                        // finish broadcast and skips deinitialize here.
                        if (mCancel) {
                            return;
                        }

                        sendBroadcast("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH");

                        mClient.deinitialize();

                    } finally {
                        // Runs on every exit, early returns included, so a later start request can
                        // run the worker again.
                        mClient.cancel();
                        mThreadRun = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Uploads the materials with at most two concurrent upload threads.
     */
    private boolean uploadMaterials() {
        // Counters are reset on each call. Each material gets its own thread, but the loop waits
        // while two are running.
        mUploadError = false;
        mUploadCnt = 0;
        for (final ThumbnailBitmap item : mUploadList) {
            if (mCancel) {
                return false;
            }

            if (mUploadError) {
                return false;
            }

            while (2 <= mUploadCnt) {
                if (mUploadError) {
                    return false;
                }
                sleep(50);
            }

            // Counter changes are synchronized on this P06S object, the monitor httpRequest also
            // uses, so increments and decrements from different threads do not interleave.
            synchronized (P06S.this) {
                ++mUploadCnt;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String path = item.getRealPath();

                        File file = new File(path);

                        // A file that an earlier run marked finished in preferences is not sent
                        // again; its share of the bar is added directly. For example, 250 of 1000
                        // total bytes with MAX 80 adds 20.
                        if (MovieCreatePreferences.isUploadFinish(mContext, item.getRealPath())) {
                            mPercent += (int)(((float) file.length() / (float) mTotalLength) * MAX);
                            sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
                            return;
                        }

                        if (mClient.upload(file, new UploadCallBack())) {
                            // Each finished upload is recorded so a resumed job skips it.
                            MovieCreatePreferences.saveUploadFinish(mContext, item.getRealPath());
                        } else {
                            mUploadError = true;
                            error("error_upload");
                        }
                    } catch (Exception e) {
                        mUploadError = true;
                        error("error_upload");
                    } catch (OutOfMemoryError e) {
                    	// Out of memory records the error with type MEMORY and the file path,
                    	// which the next httpRequest run uses to drop that item.
                    	error("error_outofmemory_upload", "MEMORY", item.getRealPath());
                    } finally {
                        synchronized (P06S.this) {
                            --mUploadCnt;
                        }
                    }
                }
            }).start();
        }
        // Waits for the remaining threads, stopping early on an upload error, then sets the bar to
        // 100.
        while (0 < mUploadCnt) {
            if (mUploadError) {
                return false;
            }
            sleep(50);
        }
        if (!mUploadError) {
            mPercent = 100;
            sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
            return true;
        }
        return true;
    }

    private boolean uploadFailedMaterials(List<String> uploadFailed) {
        // Matches each name the server reported against the end of each real path and uploads the
        // matches again without a progress callback. A failed upload or out of memory reports the
        // error and returns false, and a cancel returns false without an error.
        for (String str : uploadFailed) {
            for (ThumbnailBitmap item : mUploadList) {
            	try {
            		if (mCancel) {
            			return false;
            		}
            		
                    if (item.getRealPath().endsWith(str)) {
                        if (!mClient.upload(new File(item.getRealPath()), null)) {
                            error("error_upload");
                            return false;
                        }
                    }
            	} catch(OutOfMemoryError e) {
            		error("error_outofmemory_upload", "MEMORY", item.getRealPath());
            		return false;
            	}
            }
        }

        return true;
    }

    /**
     * Appends each bean item whose real path is not already in the list, keeping the bean order.
     */
    private void getUploadList(List<ThumbnailBitmap> uploadList) {
        BLog.d(TAG, "getUploadList");
        int size = mBean.getBestShotItemSize();
        for (int i = 0; i < size; i++) {
            ThumbnailBitmap bitmap = mBean.getBestShotItem(i);
            boolean add = true;
            for (ThumbnailBitmap obj : uploadList) {
                if (obj.getRealPath().equals(bitmap.getRealPath())) {
                    add = false;
                    break;
                }
            }
            if (add) {
                uploadList.add(bitmap);
            }
        }
    }

    /**
     * Shorthands that fill the unused parts with false and empty strings.
     */
    private void error(String id) {
        error(id, false, "", "");
    }

    private void error(String id, String type, String path) {
        error(id, false, type, path);
    }

    private void error(String id, boolean finish) {
        error(id, finish, "", "");
    }

    /**
     * Stores the error and reports it by broadcast and notification.
     */
    private void error(String id, boolean finish, String type, String file_path) {
        // The fields are stored first so status requests can replay the error. The broadcast
        // carries the resolved message, the finish flag, the type and the path.
        mErrorId = id;
        mErrorFlg = finish;
        mErrorType = type;
        mErrorPath = file_path;

        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P06_ERROR");
        intent.putExtra("MSG", Resource.getString(mContext, id));
        intent.putExtra("finish", finish);
        intent.putExtra("type", type);
        intent.putExtra("file_path", file_path);
        mContext.sendBroadcast(intent);

        // Both texts are given, so the error notification clears others and plays a sound.
        notification(Resource.getString(mContext, id), Resource.getString(mContext, id));
    }

    /**
     * An interrupt is only logged, so the polling loops keep going.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each upload gets its own instance, which remembers the last percent it reported so only the
     * growth is added to the shared mPercent; this lets parallel uploads add up.
     */
    private class UploadCallBack implements BestShotHttpClient.CallBack {
        private int mPercentTmp = 0;

        @Override
        public void initialize() {
        }

        @Override
        public void execute(long reponseLength, long fileLength) {
            send(reponseLength);
        }

        @Override
        public void finish(long reponseLength, long fileLength) {
            send(reponseLength);

        }

        private void send(long reponseLength) {
            // Scaled against the total of all uploads rather than this file alone. For example,
            // 500 of 2000 total bytes with MAX 80 gives 20; if 12 was reported last, 8 is added.
            int percent = (int) (((float) reponseLength / (float) mTotalLength) * MAX);
            int tmp = percent - mPercentTmp;
            if (0 < tmp) {
                mPercentTmp = percent;
                mPercent += tmp;
                BLog.d(TAG, "Upload:" + mPercent);
                sendBroadcast("com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT");
            }
        }
    }

}
