/*
 * Gives BaseActivity the BaseItem held by Bean, and passes each subclass's manifest type number up
 * unchanged.
 */
package com.welrevia.android.bestshot;

import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.manifest.BaseItem;

public class BestShotActivity extends BaseActivity {

    public BestShotActivity(int manifestType) {
        super(manifestType);
    }

    @Override
    protected BaseItem getBeanItem() {
        // Casts the application to Bean, so the application class must be Bean.
        return ((Bean) mContext.getApplication()).getBeanItem();
    }

}
