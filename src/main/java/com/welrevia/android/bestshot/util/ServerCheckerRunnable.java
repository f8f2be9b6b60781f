/*
 * Polls a server in the background for pending publish-movie approvals and friend requests,
 * broadcasting ACTION_SEARCH_REQUEST_HIT whenever either has entries. run is meant for its own
 * thread: it starts only with stored credentials and a License value other than 1, then loops
 * check rounds until stop() sets the volatile stop flag. Each round logs in with
 * PublishMovieClient and then FriendsClient, and friend requests are also saved to
 * FriendsPreferences.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.content.Intent;

import com.welrevia.android.bestshot.http.FriendsClient;
import com.welrevia.android.bestshot.http.PublishMovieClient;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.preferences.FriendsPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerCheckerRunnable implements Runnable {

    private static final String TAG = "FRR";
    /**
     * Static, so it is one lock for every instance; it guards the run flag and the start of stop.
     */
    private static final Object SYNC = new Object();

    private Context mContext;
    private PublishMovieClient mPClient;
    private FriendsClient mFClient;
    private boolean mServerCheckerThreadRun = false;
    private volatile boolean mServerCheckerThreadStop = false;

    public ServerCheckerRunnable(Context context) {
        mContext = context;
        mPClient = new PublishMovieClient(mContext);
        mFClient = new FriendsClient(mContext);
    }

    /**
     * Only sets the flag; the loop notices it at its next check, within about 100 ms while
     * sleeping, or after the current network request. Client teardown runs on a new thread so this
     * call does not wait for it.
     */
    public void stop() {
        synchronized (SYNC) {
            BLog.d(TAG, "stop()");
            mServerCheckerThreadStop = true;
            new Thread (new Runnable(){
                @Override
                public void run() {
                    mPClient.deinitialize();
                    mFClient.deinitialize();
                }
            }).start();
        }
    }

    public boolean isRun( ) {
        synchronized (SYNC) {
            return mServerCheckerThreadRun;
        }
    }

    @Override
    public void run() {
        if (License.get(mContext)!=1) {
            synchronized (SYNC) {
                UserAccountOpenHelper helper = new UserAccountOpenHelper(mContext);
                UserAccountOpenHelper.DataSet dataset = helper.select();
                helper.close();
                if (dataset.welrevia_id.equals("")==true) {
                    // Welrevia ID is not inputted by the user.
                    return;
                }
                if (dataset.welrevia_pass.equals("")==true) {
                    // Password is not inputted by the user.
                    return;
                }
                if (mServerCheckerThreadRun==true) {
                    // Already started.
                    return;
                }
                mServerCheckerThreadRun = true;
            }

            try {
                // Clearing the stop flag here means a stop() that came before this point has no
                // effect on this run.
                synchronized (SYNC) {
                    mServerCheckerThreadRun = true;
                    mServerCheckerThreadStop = false;
                }

                // Requests already saved are announced before the first network round.
                if (FriendsPreferences.getFriendRequest(mContext).size() > 0) {
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT"));
                }

                while (true) {
                    if (mServerCheckerThreadStop==true) {
                        break;
                    }
                    BLog.d(TAG, "checking...");

                    checkPublicMovie();
                    checkFriendRequest();

                    // Pauses up to 150 × 100 ms = 15 s between rounds, checked every 100 ms so
                    // stop takes effect quickly; interrupts are ignored.
                    for (int i=0 ; i<150 ; i++) {
                        if (mServerCheckerThreadStop==true) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            } finally {
                // The run flag is cleared even if a check throws, so isRun turns false and run can
                // be started again.
                BLog.d(TAG, "checking...stop");
                synchronized (SYNC) {
                    mServerCheckerThreadRun = false;
                }
            }
        }

    }

    /**
     * Each round initializes and logs in anew and deinitializes afterwards, whatever the login
     * result; only a non-empty list triggers the broadcast, and nothing is stored.
     */
    private void checkPublicMovie() {
        // ログインして公開申請ムービーの承認待ち一覧を取得する
        if (mServerCheckerThreadStop==true) {
            return;
        }
        mPClient.initialize(true);
        if (mPClient.login(true) == true) {
            List<PublishMovieClient.PublishMovieInfo> pmList = new ArrayList<PublishMovieClient.PublishMovieInfo>();
            mPClient.getPublishMovieList(pmList);
            if (pmList.size() > 0) {
                mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT"));
            }
        }
        mPClient.deinitialize();
    }

    /**
     * Each request is saved to FriendsPreferences before the broadcast, so the stored list already
     * holds them when receivers are told.
     */
    private void checkFriendRequest() {
        // ログインして友達申請を取得する
        if (mServerCheckerThreadStop==true) {
            return;
        }
        mFClient.initialize(true);
        if (mFClient.login(true) == true) {
            List<FriendsClient.FriendInfo> flist = mFClient.getFriendsRequestList();
            if (flist.size() > 0) {
                for (Iterator<FriendsClient.FriendInfo> ite = flist.iterator(); ite.hasNext();) {
                    FriendsClient.FriendInfo finfo = ite.next();
                    FriendsPreferences.saveFriendRequest(mContext, finfo.friendID, finfo.comment);
                }
                mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT"));
            }
        }
        mFClient.deinitialize();
    }
}
