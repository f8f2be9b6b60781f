/*
 * Shows the user's friends and pending friend requests as a grid of checkboxes, publishes a movie
 * to the ticked IDs, and sends friend requests. On resume and on an orientation change,
 * setLayoutItems saves the ticked IDs, reloads the layout and rebuilds the grid. The two ID lists
 * are fetched on a worker thread, and the rows are then added on the UI thread through mHandler.
 * The publish image opens a confirmation dialog whose OK button starts an upload thread that
 * reports progress by broadcast, while the header text opens a friend request dialog whose success
 * redraws the screen. mStop, set in onDestroy, and the activity's finishing state make the worker
 * threads give up early.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.http.FriendsClient;
import com.welrevia.android.bestshot.http.PublishMovieClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.FriendOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper.DataSet;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.FriendDialogBuilder;
import com.welrevia.android.bestshot.util.dialog.PublishMovieDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen controller driven by its lifecycle overrides: onCreate must run first, because it creates
 * the mClient that onDestroy cancels and that the publish thread uses.
 */
public class P12 extends BaseManifest {
    private final static String TAG = "manifest.P12";

    /**
     * Width in pixels of each checkbox cell; it also sets how many cells fit in one row.
     */
    private final static int ITEM_SIZE_W = 230;
    /**
     * Height in pixels of every grid row and of every cell and spacer in it.
     */
    private final static int ITEM_SIZE_H = 70;
    /**
     * Subtracted once from the display width and added to each cell's width when counting how many
     * cells fit in a row.
     */
    private final static int PADDING_W = 5;

    /**
     * Header text that acts as the friend request button; a new view is created on every rebuild,
     * and mUserAddListener checks it for null.
     */
    private TextView mWelreviaIdText;

    /**
     * Set to true only in onDestroy; isStop() combines it with the activity's finishing state.
     */
    private boolean mStop;
    /**
     * Created in onCreate and cancelled in onDestroy; the publish thread initializes and
     * deinitializes it around each upload.
     */
    private PublishMovieClient mClient;

    /**
     * Last orientation passed to setLayoutItems, reused to redraw after a friend request succeeds.
     */
    private int mOrientation;
    /**
     * Snapshot of the ticked IDs taken just before the layout is reloaded; the rows built in
     * setCheckBoxList tick any box whose label is in it.
     */
    private List<String> mCheckList;

    /**************************
     * コンストラクタ
     **************************/
    public P12(BaseActivity context) {
        super(context, "com.welrevia.bestshot.P08");

    }

    /**************************
     *
     * onCreate()
     *
     **************************/    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the window pixel format to translucent before onResume sets any content view.
        mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        // Clears the stop flag so that threads started by this instance run.
        mStop = false;

        // The client exists from here on, so onDestroy can always call cancel() on it.
        mClient = new PublishMovieClient(mContext);
    }

    /**************************
     *
     * onResume()
     *
     **************************/    
    @Override
    public void onResume() {
        super.onResume();

        // Every resume rebuilds the whole screen, so the friend and pending lists are fetched
        // again each time.
        Configuration config = mContext.getResources().getConfiguration();
        setLayoutItems(config.orientation);
    }

    /**************************
     *
     * onDestroy()
     *
     **************************/    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is raised before the client is cancelled, so threads that check isStop() stop
        // broadcasting and posting results.
        mStop = true;
        mClient.cancel();
    }
    
    /**************************
     *
     * onConfigurationChanged(Configuration)
     * 
     **************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The grid is rebuilt for the new orientation because the number of cells per row depends
        // on the display width.
        setLayoutItems(newConfig.orientation);
    }

    /**************************
     * 
     * 表示項目名の設定
     * 
     * @param orientation
     * 
     **************************/
    private void setLayoutItems(int orientation) {
        mOrientation = orientation;
        // Read before the new layout replaces the boxes, so that the rebuilt rows tick them again.
        mCheckList = getCheckList();

        // Replacing the content view discards the old checkboxes, which is why their ticks must be
        // read first.
        mContext.setContentView(Resource.getLayoutId(mContext, "p12_layout"));
        
        // Wires the publish image, then starts rebuilding the grid.
        setFriendList();
    }

    /**************************
     * 
     * 選択中のユーザID一覧取得
     * 
     * @return
     * 
     **************************/
    private List<String> getCheckList() {
        // When no "linear" view is found, the empty list is returned.
        List<String> list = new ArrayList<String>();

        LinearLayout base = (LinearLayout)Resource.findView(mContext, "linear");
        if( base == null ) {
            return list;
        }

        // Walks two levels, the row layouts under base and then the CheckBox children of each row;
        // header TextViews and spacer Views fail the instanceof checks and are skipped. Once
        // isStop() turns true, the list gathered so far is returned. An ID ticked in both the
        // friend and the pending section is added twice.
        for( int i = 0; i < base.getChildCount() && !isStop(); i++ ) {
            View v1 = base.getChildAt(i);
            if( v1 instanceof LinearLayout ) {
                LinearLayout linear = (LinearLayout)v1;
                for( int j = 0; j < linear.getChildCount() && !isStop(); j++ ) {
                    View v2 = linear.getChildAt(j);
                    if( v2 instanceof CheckBox ) {
                        CheckBox box = (CheckBox)v2; 
                        if( box.isChecked() ) {
                            list.add(box.getText().toString());
                            BLog.d(TAG, box.getText().toString());
                        }
                    }
                }
            }
        }

        return list;
    }

    /**************************
     * 
     * ユーザID一覧の設定
     * 
     **************************/
    private void setFriendList() {
        // Sets up the publish image as a press-and-release button, then builds the checkbox grid.
        final ImageView publishView = (ImageView)Resource.findView(mContext, "publish");
        
        publishView.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // With nothing ticked, the press is not consumed and the pressed image is not
                    // shown.
                    List<String> checkList = getCheckList();
                    if( checkList.size() == 0 ) {
                        return false;
                    }
                    publishView.setImageBitmap(Resource.getDrawable(mContext, "p07_01b_kokaiclick"));
                    break;

                // On release the normal image is restored and the confirmation dialog opens; the
                // OK handler reads the ticks again, so the list read on press is not reused.
                case MotionEvent.ACTION_UP:
                    publishView.setImageBitmap(Resource.getDrawable(mContext, "p07_01a_kokai"));
                    showPublishDialog();
                    break;
                }

                return true;
            }
        });
        
        setCheckBoxList();
    }

    /**************************
     * 
     * チェックボックスの設定
     * 
     **************************/
    private void setCheckBoxList() {
        // Shows the progress indicator; the finally block of the worker thread sends the matching
        // dismiss, even if fetching throws.
        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));

        final LinearLayout base = (LinearLayout)Resource.findView(mContext, "linear");
        // Clears any rows and headers before the fresh header views are added.
        base.removeAllViews();

        TextView text1 = new TextView(mContext);
        text1.setText(Resource.getString(mContext, "msg_friend_publish"));
        text1.setTextColor(Color.WHITE);
        text1.setTextSize(15.0f);
        text1.setGravity(Gravity.CENTER);
        text1.setPadding(0, 0, 0, 0);
        text1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        base.addView(text1);
        
        // Header text that works as a button: mUserAddListener widens its shadow on press and
        // opens the friend request dialog on release.
        mWelreviaIdText = new TextView(mContext);
        mWelreviaIdText.setText("[ "+Resource.getString(mContext, "title_friend_request")+" ]");
        mWelreviaIdText.setTextColor(Color.WHITE);
        mWelreviaIdText.setTextSize(20.0f);
        mWelreviaIdText.setGravity(Gravity.CENTER);
        mWelreviaIdText.setPadding(0, 6, 0, 6);
        mWelreviaIdText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mWelreviaIdText.setShadowLayer(4.0f, 0.0f, 0.0f, Color.rgb(187, 187, 187));
        mWelreviaIdText.setOnTouchListener(mUserAddListener);
        base.addView(mWelreviaIdText);

        // Example: with a display width of 720, w = 715, W = 235 and itemMax = 715 / 235 = 3, so
        // padding = (715 - 690) / 4 = 6, and a row takes 6 + 3 × (230 + 6) = 714 pixels.
        int w = mContext.getWindowManager().getDefaultDisplay().getWidth() - PADDING_W;
        final int W = ITEM_SIZE_W + PADDING_W;
        final int itemMax =  w / W;
        final int padding = (w - itemMax * ITEM_SIZE_W) / (itemMax + 1);

        // Final local copy of the saved ticks, for use inside the posted runnable.
        final List<String> checkList = mCheckList;
        
        TextView text2 = new TextView(mContext);
        text2.setText(Resource.getStringId(mContext, "msg_friend_list"));
        text2.setTextColor(Color.WHITE);
        text2.setTextSize(18.0f);
        text2.setGravity(Gravity.CENTER);
        text2.setPadding(0, 6, 0, 6);
        text2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        base.addView(text2);
        
        // Fetches both lists off the UI thread, because each fetch logs in over the network and
        // touches the database; views are then built in a runnable posted to mHandler.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    /* ユーザ一覧の取得 */
                    final List<String> friendList = getFriendList();
                    final List<String> pendingList = getPendingList();

                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            // If the activity is finishing, no rows are built, since the views
                            // would be discarded.
                            if( mContext.isFinishing() ) {
                                return;
                            }

                            /* チェックボックスの設定 */
                            for( int index = 0; index < friendList.size(); ) {
                                LinearLayout linear = new LinearLayout(mContext);
                                linear.setGravity(Gravity.CENTER);
                                linear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ITEM_SIZE_H));
                                View s = new View(mContext);
                                s.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));
                                linear.addView(s);

                                for( int j = 0; j < itemMax; j++ ) {
                                    View v;

                                    if( index < friendList.size() ) {
                                        CheckBox box = new CheckBox(mContext);
                                        box.setText(friendList.get(index));
                                        box.setTextSize(17.0f);
                                        box.setGravity(Gravity.CENTER_VERTICAL);
                                        box.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));

                                        // Ticks the box again if its ID was ticked before the
                                        // rebuild, so the ticks survive rotation and resume.
                                        for( String check : checkList ) {
                                            if( box.getText().toString().equals(check) ) {
                                                box.setChecked(true);
                                            }
                                        }
                                        v = box;

                                        index++;
                                    } else {
                                        v = new View(mContext);
                                        v.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));
                                    }

                                    View s1 = new View(mContext);
                                    s1.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));

                                    linear.addView(v);
                                    linear.addView(s1);
                                }

                                base.addView(linear);
                            }

                            // The pending section and its header appear only when the server
                            // returned at least one pending ID; its rows use the same layout as
                            // the friend rows.
                            if( pendingList.size() > 0 ) {
                                TextView text3 = new TextView(mContext);
                                text3.setText(Resource.getStringId(mContext, "msg_friend_pending_list"));
                                text3.setTextColor(Color.WHITE);
                                text3.setTextSize(18.0f);
                                text3.setGravity(Gravity.CENTER);
                                text3.setPadding(0, 6, 0, 6);
                                text3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                                base.addView(text3);

                                /* チェックボックスの設定 */
                                for( int index = 0; index < pendingList.size(); ) {
                                    LinearLayout linear = new LinearLayout(mContext);
                                    linear.setGravity(Gravity.CENTER);
                                    linear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ITEM_SIZE_H));
                                    View s = new View(mContext);
                                    s.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));
                                    linear.addView(s);

                                    for( int j = 0; j < itemMax; j++ ) {
                                        View v;

                                        if( index < pendingList.size() ) {
                                            CheckBox box = new CheckBox(mContext);
                                            box.setText(pendingList.get(index));
                                            box.setTextSize(17.0f);
                                            box.setGravity(Gravity.CENTER_VERTICAL);
                                            box.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));

                                            // Pending boxes are ticked from the same saved list,
                                            // so an ID in both sections is ticked in each.
                                            for( String check : checkList ) {
                                                if( box.getText().toString().equals(check) ) {
                                                    box.setChecked(true);
                                                }
                                            }
                                            v = box;

                                            index++;
                                        } else {
                                            v = new View(mContext);
                                            v.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));
                                        }

                                        View s1 = new View(mContext);
                                        s1.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));

                                        linear.addView(v);
                                        linear.addView(s1);
                                    }

                                    base.addView(linear);
                                }
                            }

                            // Adds a 30-pixel blank space after the last row.
                            View space = new View(mContext);
                            space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 30));
                            base.addView(space);
                        }
                    });
                } finally {
                    // Runs when the thread ends, which can be before the posted runnable has added
                    // the rows.
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
                }
            }
        }).start();
    }

    /**************************
     * 
     * 停止確認
     * 
     * @return
     * 
     **************************/
    private boolean isStop() {
        // True once onDestroy has run or the activity is finishing; checked before each step that
        // would touch the UI or send a broadcast.
        return (mStop || mContext.isFinishing());
    }

    /**************************
     * 
     * 公開確認ダイアログの表示
     * 
     **************************/
    private void showPublishDialog() {
        // No dialog is shown once the screen is stopping.
        if( isStop() ) {
            return;
        }
        
        // The builder is kept final so that the OK handler can read the comment typed into it.
        final PublishMovieDialogBuilder builder = new PublishMovieDialogBuilder(mContext);
        builder.setGravity(Gravity.TOP)
               .setTitle(Resource.getStringId(mContext, "title_confirmation"))
               .setMessage(Resource.getStringId(mContext, "msg_friend_publish_confirmation"))
               .setPositiveButton(Resource.getStringId(mContext, "ok"), new DialogInterface.OnClickListener() {
                            
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // The upload runs on its own thread so that network I/O stays off the UI
                       // thread.
                       new Thread(new Runnable(){
                           @Override
                           public void run() {
                               boolean ret = true;

                               if( isStop() ) {
                                   return;
                               }
                               
                               mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));

                               /* 選択リスト取得 */
                               final List<String> list = getCheckList();
                               // With nothing ticked, the progress indicator is dismissed and no
                               // upload is made.
                               if( list.size() == 0 ) {
                                   mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
                                   return;
                               }

                               // Passed to publisuMovie; any IDs it holds afterwards are listed in
                               // the failure message.
                               final List<String> errorId = new ArrayList<String>();

                               if( isStop() ) {
                                   return;
                               }
                               
                               if( list.size() > 0 ) {
                                   String fileName = mBean.getCreateMoviePath();
                                   BestShotHttpClient.CallBack callBack = new BestShotHttpClient.CallBack(){
                                       // Last percentage that was broadcast; because it starts at
                                       // -1, the first callback always broadcasts, even at 0%.
                                       private int mPBack = -1;

                                       @Override
                                       public void initialize() {
                                           mPBack = -1;
                                       }

                                       @Override
                                       public void execute(long reponseLength, long fileLength) {
                                           if( isStop() ) {
                                               return;
                                           }
                                           
                                           // Example: 512 of 2048 bytes gives (512 / 2048) × 100 =
                                           // 25.
                                           int p = (int)((float)reponseLength / (float)fileLength * 100.0f);

                                           // Only a rise is broadcast, so callbacks giving 25, 25,
                                           // 26 send "(25%)" and "(26%)".
                                           if( mPBack < p ) {
                                               mPBack = p;
                                               Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW");
                                               intent.putExtra("MSG", " ("+p+"%)");
                                               mContext.sendBroadcast(intent);
                                           }
                                       }

                                       @Override
                                       public void finish(long reponseLength, long fileLength) {
                                           if( isStop() ) {
                                               return;
                                           }
                                           
                                           // Completion always reports 100%.
                                           Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW");
                                           intent.putExtra("MSG", " (100%)");
                                           mContext.sendBroadcast(intent);
                                       }
                                   };
                                   
                                   // The client is initialized before each upload and
                                   // deinitialized after it, so a later upload starts from the
                                   // same state.
                                   mClient.initialize(true);

                                   String comment = builder.getComment();
                                   int code = mClient.publisuMovie(fileName, comment, list, errorId, callBack);
                                   // A negative return code marks the upload as failed; zero or
                                   // above counts as success.
                                   if( code < 0 ) {
                                       ret = false;
                                   }

                                   mClient.deinitialize();
                               } else {
                                   ret = true;
                               }

                               if( isStop() ) {
                                   return;
                               }

                               // The progress indicator is dismissed before the result is posted
                               // to the UI thread.
                               mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));

                               // Final copy of the result, so the posted runnable can read it.
                               final boolean succeeded = ret;
                               mHandler.post(new Runnable(){
                                   @Override
                                   public void run() {
                                       if( succeeded == false ) {
                                           if( mContext.isFinishing() ) {
                                               return;
                                           }
                                           String msg = Resource.getString(mContext, "error_friend_publish");
                                           // When failed IDs were collected, the per-user message
                                           // is used with the IDs appended; for example, IDs a and
                                           // b give the message followed by "[a, b]". Otherwise
                                           // the generic failure text is shown.
                                           if( errorId.size() > 0 ) {
                                               msg = Resource.getString(mContext, "error_friend_publish_user");
                                               msg += "[";
                                               for( int i = 0; i < errorId.size(); i++ ) {
                                                   msg += errorId.get(i);
                                                   if( i < errorId.size() - 1 ) {
                                                       msg += ", ";
                                                   }
                                               }
                                               msg += "]";
                                           }
                                           new AlertDialogEx(mContext)
                                               .setGravity(Gravity.TOP)
                                               .setTitle(Resource.getStringId(mContext, "title_alertdialog"))
                                               .setMessage(msg)
                                               .setPositiveButton(Resource.getStringId(mContext, "ok"), new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                   }
                                               })
                                               .show();
                                       } else {
                                           // On success only a long toast is shown; the ticks stay
                                           // as they were.
                                           Toast.makeText(mContext, Resource.getString(mContext, "msg_friend_publish_finish"), Toast.LENGTH_LONG).show();
                                       }
                                   }
                               });
                           } 
                       }).start();
                   }
               })
               .setNegativeButton(Resource.getStringId(mContext, "cancel"), new DialogInterface.OnClickListener() {
                            
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                   }
               });

        builder.show();
    }

    /**************************
     * 
     * ユーザ一覧の取得
     * 
     * @return
     * 
     **************************/
    private List<String> getFriendList() {
        List<String> list = new ArrayList<String>();

        // Reads the stored account, whose ID and password are used for the login below; the helper
        // is closed before any network call.
        UserAccountOpenHelper userHeloper = new UserAccountOpenHelper(mContext);
        DataSet set = userHeloper.select();
        userHeloper.close();

        FriendsClient client = new FriendsClient(mContext);
        // Initialized here and deinitialized in the finally block, so the client is released even
        // if login or the fetch throws.
        client.initialize(true);

        try {
            /* ログイン処理 */
            client.login(set.welrevia_id, set.welrevia_pass, true);

            /* ユーザ情報取得 */
            List<FriendsClient.FriendInfo> friendList = client.getFriendsList();

            // A non-null server list replaces the local friend table, so the table holds the last
            // list the server returned.
            if( friendList != null ) {
                FriendOpenHelper helper = new FriendOpenHelper(mContext);

                /* DB情報削除 */
                helper.deleteAll();
                for( FriendsClient.FriendInfo info : friendList ) {
                    list.add(info.friendID);
                    helper.insert(info.friendID);
                }
                helper.close();
            } else {
                /* ネットワークに接続でき無い場合はローカルDBの情報を使用する */
                FriendOpenHelper helper = new FriendOpenHelper(mContext);
                // Without a server list, the IDs stored by the last successful fetch are used.
                list = helper.select();
                helper.close();
            }
        } finally {
            client.deinitialize();
        }

        return list;
    }
    
    /******************************
     * 
     * 申請待ち一覧取得
     * 
     * @return
     * 
     ******************************/
    private List<String> getPendingList() {
        BLog.d(TAG, "getPendingList");
        
        // Logs in with the stored account in the same way as getFriendList.
        UserAccountOpenHelper userHeloper = new UserAccountOpenHelper(mContext);
        DataSet set = userHeloper.select();
        userHeloper.close();

        FriendsClient client = new FriendsClient(mContext);
        client.initialize(true);

        try {
            /* ログイン処理 */
            client.login(set.welrevia_id, set.welrevia_pass, true);

            /* ユーザ情報取得 */
            List<String> friendList = client.getPendingList();
            // A null result becomes an empty list, so the caller can call size() on it.
            if( friendList != null ) {
                return friendList;
            } else {
                return new ArrayList<String>();
            }
        } finally {
            client.deinitialize();
        }
    }

    /**
     * Makes the header text act as a button: a press widens its shadow, sliding outside the view
     * cancels the gesture and restores the shadow, and releasing without a cancel opens the friend
     * request dialog.
     */
    OnTouchListener mUserAddListener = new OnTouchListener() {
        // Per-gesture flag, reset on each press and set when the touch leaves the view's bounds.
        private boolean cancel;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Ignores touches until setCheckBoxList has created the header.
            if( mWelreviaIdText == null ) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();
            switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                mWelreviaIdText.setShadowLayer(10.0f, 0.0f, 0.0f, Color.rgb(221, 221, 221));
                cancel = false;
                break;

            case MotionEvent.ACTION_UP:
                // A cancelled gesture's release opens nothing.
                if( cancel ) {
                    return false;
                }

                final FriendDialogBuilder builder = new FriendDialogBuilder(mContext);
                builder.setCancelable(true)
                       .setTitle(Resource.getString(mContext, "title_friend_request"))
                       .setPositiveButton(Resource.getStringId(mContext, "ok"), new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               String welreviaId = builder.getID();
                               String comment = builder.getComment();
                               
                               // An empty ID sends no request.
                               if( !welreviaId.equals("") ) {
                                   sendFriendRequest(welreviaId, comment);
                               }
                           }
                       })
                       .setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                           }
                       }).show();
                
                // Restores the normal shadow once the dialog is shown.
                mWelreviaIdText.setShadowLayer(4.0f, 0.0f, 0.0f, Color.rgb(187, 187, 187));
                break;

            case MotionEvent.ACTION_MOVE:
                if( cancel ) {
                    return false;
                }

                // getX and getY are relative to the touched view, so the touch stays in bounds
                // while it lies within 0 to the view's width and 0 to its height.
                if( 0 <= x && x <= v.getWidth()
                &&  0 <= y && y <= v.getHeight() ) 
                {
                    /*　タッチ範囲内なので何もしない */
                } else {
                    cancel = true;
                    mWelreviaIdText.setShadowLayer(4.0f, 0.0f, 0.0f, Color.rgb(187, 187, 187));
                    return false;
                }
                break;

            default:
                break;
            }

            return true;
        }

    };

    /***********************************
     * 
     * 友達申請
     * 
     * @param welreviaId
     * @param comment
     * 
     ***********************************/
    private void sendFriendRequest(final String welreviaId, final String comment) {
        // Sends the request on a worker thread, with a progress indicator that the finally block
        // dismisses on every path, including the failed login return.
        new Thread(new Runnable(){
            @Override
            public void run() {
                mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));

                FriendsClient client = new FriendsClient(mContext);
                client.initialize(true);

                try {
                    /* ログイン */
                    if( !client.login(true) ) {
                        Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                        intent.putExtra("MSG", Resource.getString(mContext, "error_login"));
                        intent.putExtra("finish", false);
                        mContext.sendBroadcast(intent);

                        return;
                    }

                    /* 友達申請 */
                    int ret = client.entryFriend(welreviaId, comment);

                    /* エラー処理 */
                    String error;
                    // Maps the result code to a message: 0 means success and leaves the message
                    // empty, 1 to 3 each have their own text, and 4 or any unknown code share one
                    // text.
                    switch( ret ) {
                    case 0:
                        error = "";
                        break;
                    case 1:
                        error = Resource.getString(mContext, "error_friend_error_1");
                        break;
                    case 2:
                        error = Resource.getString(mContext, "error_friend_error_2");
                        break;
                    case 3:
                        error = Resource.getString(mContext, "error_friend_error_3");
                        // Puts the requested ID in place of every "%s" in the message for code 3.
                        error = error.replace("%s", welreviaId);
                        break;
                    case 4:
                    default:
                        error = Resource.getString(mContext, "error_friend_error_4");
                        break;
                    }

                    final String finalMsg = error;
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            if( mContext.isFinishing() ) {
                                return;
                            }

                            // An empty message means success: a toast is shown, and the screen is
                            // rebuilt with the saved orientation, which fetches both lists again.
                            if( finalMsg.equals("") ) {
                                /* 申請成功 */
                                Toast.makeText(mContext, Resource.getStringId(mContext, "mas_friend_request"), Toast.LENGTH_LONG).show();

                                /* 再描画 */
                                setLayoutItems(mOrientation);
                            } else {
                                // Any other code is shown through the error dialog broadcast,
                                // again with finish false.
                                Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
                                intent.putExtra("MSG", finalMsg);
                                intent.putExtra("finish", false);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    });
                } finally {
                    // The client is always deinitialized and the progress indicator dismissed,
                    // whichever path the thread took.
                    client.deinitialize();
                    mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
                }
            }
        }).start();
    }
}
