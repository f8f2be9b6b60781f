/*
 * Read-only holder for one music entry: title, file path, duration text and whether it is the
 * default, all fixed by the constructor.
 */
package com.welrevia.android.bestshot.util;

public class MusicItem {

    private String mPath;
    private String mTitle;
    private String mDuration;
    private boolean mDefault;

    /**
     * Arguments come title first, then path.
     */
    public MusicItem(String title, String path, String duration, boolean DefFlg) {
        mPath = path;
        mTitle = title;
        mDuration = duration;
        mDefault = DefFlg;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public String getDuration() {
        return mDuration;
    }
}
