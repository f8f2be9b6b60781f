/*
 * Shows UserRegistView full screen, with a back button laid over its top right corner. Cookie
 * syncing runs only while the screen is in front, and failed cookie calls are logged and skipped.
 */
package com.welrevia.android.bestshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.view.loginview.UserRegistView;

public class UserRegistWebActivity extends Activity {

    private static final String TAG = "Web";

    private Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Set at creation and not changed here, so the caller gets 999 when this screen finishes.
        setResult(999);

        try {
            // createInstance must come before the getInstance calls in onResume and onPause.
            CookieSyncManager.createInstance(this);
        } catch (IllegalStateException e) {
            BLog.e(TAG, e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().removeExpiredCookie();
            // Expired cookies are dropped, and new cookies are refused while this screen is shown.
            CookieManager.getInstance().setAcceptCookie(false);
        } catch (IllegalStateException e) {
            BLog.e(TAG, e.toString());
        }

        // The whole view tree, including a new UserRegistView, is rebuilt on every resume and
        // replaces the old one through setContentView.
        Button button = new Button(this);
        LinearLayout linear = new LinearLayout(this);
        UserRegistView view = new UserRegistView(this);
        FrameLayout layout = new FrameLayout(this);

        button.setText(Resource.getString(mContext, "back"));
        button.setTextSize(16);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mContext.finish();
            }
        });
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The button row spans the width at its natural
        // height, with the button pushed right.
        linear.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        linear.setGravity(Gravity.RIGHT);
        linear.addView(button);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        layout.addView(view);
        // Added after the registration view, so the button row is drawn on top of it.
        layout.addView(linear);

        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            CookieSyncManager.getInstance().stopSync();
        } catch (IllegalStateException e) {
            BLog.e(TAG, e.toString());
        }
    }
}
