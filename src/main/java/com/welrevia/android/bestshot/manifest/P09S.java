/*
 * Runs one video upload at a time on behalf of a Service, driven by broadcasts and answering with
 * broadcasts. An upload request claims the idle flag, records its title, body, file path and which
 * social sites to post to, then uploads to YouTube on a worker thread, or reuses a video id
 * already stored for that file. When the upload finishes, the YouTube callback saves the id and
 * posts the link to each chosen site on another thread. It then broadcasts the result and releases
 * the idle flag and the worker's wait loop.
 */
package com.welrevia.android.bestshot.manifest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welrevia.android.bestshot.http.sns.AmebloClient;
import com.welrevia.android.bestshot.http.sns.FaceBookClient;
import com.welrevia.android.bestshot.http.sns.MixiClient;
import com.welrevia.android.bestshot.http.sns.TwitterClient;
import com.welrevia.android.bestshot.http.sns.YouTubeClient;
import com.welrevia.android.bestshot.http.sns.YouTubeEntity;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.PublicMovieOpenHelper;

public class P09S extends BaseManifest
{
  private static final String TAG = "manifest.P09S";

  /**
   * The Service both sends every broadcast and serves as the lock object for the idle flag and the
   * YouTube client.
   */
  private Context mContext;

  /**
   * constructor
   * @param service Service
   */
  public P09S(Service service){
    super(null, null);
    mContext = service;
  }

  /**
   * True while no upload is running. The upload action claims it, and the finish, failure and
   * login-failure paths release it. Status replies carry it.
   */
  private boolean mIdle = true;

  /**
   * Per-upload choices taken from the upload intent. They are read only by the posting thread
   * after YouTube reports success.
   */
  private boolean mTwitter = false;
  private boolean mFacebook = false;
  private boolean mMixi = false;
  private boolean mAmeblo = false;

  /** BroadcastReceiver */
  private BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context con, Intent intent)
    {
      String action = intent.getAction();
      if(action.equals("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK")){
        synchronized(mContext){
          Intent iSend = new Intent("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK_RESULT");
          // The extra is named "fail" but carries mIdle, so true means the service is free.
          iSend.putExtra("fail", mIdle);
          mContext.sendBroadcast(iSend);
        }
      } else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_UPLOAD")){
        // The service is claimed before the fields of this upload are set, so a running upload
        // keeps its own.
        synchronized(mContext){
          if(mIdle == false){ // upload service is use now.
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED"));
            return;
          }else{
            mIdle = false;
            BLog.d(TAG, "idle = false___1");
          }
        }
        // The fields are read only after the claim succeeds, so a rejected request cannot
        // overwrite the data of a running upload. The body comes from the key "explantion" exactly
        // as spelled.
        mTitle = intent.getExtras().getString("title");
        mBody = intent.getExtras().getString("explantion");
        String tag = intent.getExtras().getString("tag");
        mMoviePath = intent.getExtras().getString("movie_path");
        mTwitter = intent.getExtras().getBoolean("twitter");
        mFacebook = intent.getExtras().getBoolean("facebook");
        mMixi = intent.getExtras().getBoolean("mixi");
        mAmeblo = intent.getExtras().getBoolean("ameblo");

        // Returns at once when a worker thread is started; mIdle stays false until the callback or
        // the login-failure path resets it.
        uploadYouTube(mTitle, mBody, tag);
      } else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_CANCEL")){
        // The lock keeps cancel from racing the worker that clears mYoutube after the upload;
        // nothing happens when no client exists.
        synchronized(mContext){
          if(mYoutube != null){
            mYoutube.cancel();
          }
        }
      }
    }
  };

  private String mTitle = "";
  private String mBody = "";
  private String mMoviePath = "";
  private YouTubeClient mYoutube = null;
  /**
   * Volatile because it is set by the callback or posting thread and polled by the upload worker's
   * loop.
   */
  private volatile boolean mThreadStop = false;

  /** CallBack for upload thread. */
  private YouTubeEntity.CallBack mYouTubeCallBack = new YouTubeEntity.CallBack(){
    // The last percentage broadcast, used to drop repeated progress values.
    private int mPercentBack = 0;

    public void write(long write, long total){
      // Example: write 512 of total 2048 gives 0.25 * 100 = 25, broadcast as "(25%)".
      int percent = (int)(((float)write/(float)total)*100f);
      if(mPercentBack != percent){
        // At 100 the stored value becomes -1. A later call at 100 is then broadcast again, and the
        // next upload's first value always differs.
        mPercentBack = (percent < 100) ? percent : -1;

        String msg = "("+new Integer(percent).toString()+"%)";
        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P09_PROGRESS");
        intent.putExtra("MSG", msg);
        mContext.sendBroadcast(intent);
      }
    }

    @Override
    public void exec(boolean ret, final String videoid, final boolean outOfMemory){
      BLog.d(TAG, "exec ret="+ret + " videoid="+videoid+ " oom="+outOfMemory);
      if(ret){
        // public movie data.
        PublicMovieOpenHelper helper = new PublicMovieOpenHelper(mContext);
        // Records the path-to-id pair so a later upload of the same file skips YouTube and goes
        // straight here.
        helper.insert(mMoviePath, videoid);
        helper.close();

        new Thread(new Runnable(){
          @Override
          public void run(){
            // Twitter gets the full link; the other sites get the bare id with the watch-URL
            // prefix removed.
            String id = videoid.replace("http://www.youtube.com/watch?v=", "");

          // twitter
            if(mTwitter == true){
              if( !uploadTwitter(videoid, mTitle) ){
              }else{
              }
            }

            // facebook
            if(mFacebook == true){
              if( !uploadFacebook(id, mTitle) ){
              }else{
              }
            }

            // mixi
            if(mMixi == true){
              if( !uploadMixi(id, mTitle, mBody) ){
              }else{
              }
            }

            // ameblo
            if(mAmeblo == true){
              if( !uploadAmeblo(id, mTitle, mBody) ){
              }else{
              }
            }
            // Sent after all chosen sites have been tried, whatever their results; each site
            // reports its own failure separately.
            Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FINISH");
            intent.putExtra("out_of_memory", outOfMemory);
            mContext.sendBroadcast(intent);
            // Setting mThreadStop ends the upload worker's wait loop, and setting mIdle lets the
            // next upload request through.
            mThreadStop = true;
            mIdle = true;
          }
        }).start();
      }else{
        // Failure leaves the site posts out and frees the service at once.
        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED");
        intent.putExtra("videoid", videoid);
        intent.putExtra("out_of_memory", outOfMemory);
        mContext.sendBroadcast(intent);
        mThreadStop = true;
        mIdle = true;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstance){
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK");
    filter.addAction("com.welrevia.android.bestshot.ACTION_P09_UPLOAD");
    filter.addAction("com.welrevia.android.bestshot.ACTION_P09_CANCEL");
    // Only senders that hold the app's own signature permission reach the receiver.
    mContext.registerReceiver(mReceiver, filter, mContext.getPackageName() + ".permission.UPLOAD", null);
  }

  @Override
  public void onStart(){
    // Reports idle status on start so a waiting sender learns whether an upload may be requested.
    synchronized(mContext){
      Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK_RESULT");
      intent.putExtra("fail", mIdle);
      mContext.sendBroadcast(intent);
    }
  }

  @Override
  public void onDestroy(){
    // Unregisters the receiver registered in onCreate, so no requests arrive after the service is
    // gone.
    mContext.unregisterReceiver(mReceiver);
  }

  /**
   * Looks up the movie path first. A stored non-empty id calls the callback directly on the
   * caller's thread; otherwise a worker thread uploads and then waits for the callback to finish.
   */
  private void uploadYouTube(final String title, final String explation, final String tag){

    PublicMovieOpenHelper helper = new PublicMovieOpenHelper(mContext);
    PublicMovieOpenHelper.DataSet set = helper.select(mMoviePath);
    helper.close();

    if(set != null && !set.videoId.equals("") ){
      mYouTubeCallBack.exec(true, set.videoId, false);

    }else{
      // Reset before the thread starts, or a value left true by the last upload would end the wait
      // loop at once.
      mThreadStop = false;
      new Thread(new Runnable(){
        @Override
        public void run(){
          AccountOpenHelper helper = new AccountOpenHelper(mContext);
          AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_YOUTUBE);
          helper.close();
          // Uses the stored YouTube account; the callback is attached before upload so progress
          // and the result reach mYouTubeCallBack.
          mYoutube = new YouTubeClient(mContext, set.id, set.pass);
          mYoutube.setCallBacl(mYouTubeCallBack);
          boolean ret = mYoutube.upload(mMoviePath, title, explation, tag);

          // A false return is treated as a failed login. Since the callback path will not release
          // the service here, this branch frees it and ends the wait.
          if(!ret){
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_YOUTUBE_LOGIN_FAIL"));
            mIdle = true;
            mThreadStop = true;
          }

          // Polls every 100 ms until the callback's posting thread, or the branch above, marks the
          // upload finished.
          while(mThreadStop == false){
            try{
              Thread.sleep(100);
            } catch(InterruptedException e){
              e.printStackTrace();
            }
          }

          // mYoutube is released.
          synchronized(mContext){
            mYoutube = null;
          }
        }
      }).start();
    }
  }

  private boolean uploadTwitter(final String videoId, final String title){
    BLog.d(TAG, "uploadTwitter");
    boolean ret = false;
    // Example: title "Goal" and link L give "Goal : L #bestshot".
    String msg = title + " : " + videoId + " #bestshot";

    TwitterClient client = new TwitterClient(mContext);
    ret = client.tweet(msg);
    if(ret == false){
      BLog.e(TAG, "Twitter failed.");
      mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_TWITTER_FAILED"));
    }
    return ret;
  }

  private boolean uploadFacebook(final String videoId, final String title){
    BLog.d(TAG, "uploadFacebook");
    boolean ret = false;

    FaceBookClient client = new FaceBookClient(mContext);
    // Facebook receives an empty body; only Mixi and Ameblo get the user's text.
    ret = client.uploadSns(videoId, title, "");
    if(ret == false){
      BLog.e(TAG, "Facebook failed.");
      mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_FACEBOOK_FAILED"));
    }
    return ret;
  }

  private boolean uploadMixi(final String videoId, final String title, final String body){
    BLog.d(TAG, "uploadMixi");
    boolean ret = false;

    MixiClient client = new MixiClient(mContext);
    ret = client.uploadSns(videoId, title, body);
    if(ret == false){
      BLog.e(TAG, "Mixi failed.");
      mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_MIXI_FAILED"));
    }
    return ret;
  }

  private boolean uploadAmeblo(final String videoId, final String title, final String body){
    BLog.d(TAG, "uploadAmeblo");
    boolean ret = false;

    // Ameblo needs the stored account id and password, read fresh for each post.
    AccountOpenHelper helper = new AccountOpenHelper(mContext);
    AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_AMEBLO);
    helper.close();
    AmebloClient client = new AmebloClient(set.id, set.pass);
    ret = client.uploadSns(videoId, title, body);
    if(ret == false){
      BLog.e(TAG, "Ameblo failed.");
      mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_AMEBLO_FAILED"));
    }
    return ret;
  }
}
