/*
 * Common base for the activities in this package: each passes its own number to BaseActivity, and
 * the friend-request check is switched off for all of them.
 */
package com.welrevia.android.bestshot.lite;

import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.manifest.BaseItem;

/**
 * クラス概要：Lite版画面Activityの共通基底クラス<br/>
 */
public class BestShotActivity extends BaseActivity {

    public BestShotActivity(final int manifestType) {
        super(manifestType);
        // フレンド申請認証チェックは行わない
        mFriendRequestCheck = false;
    }

    @Override
    protected BaseItem getBeanItem() {
        // Requires the app's Application class to be Bean, otherwise this cast throws
        // ClassCastException; every screen then reads the same BaseItem.
        return ((Bean) mContext.getApplication()).getBeanItem();
    }
}
