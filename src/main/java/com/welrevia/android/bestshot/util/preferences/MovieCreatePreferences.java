/*
 * Persists an in-progress movie creation in one private preferences file so it can be restored.
 * The file holds the chosen style, optional custom music, an indexed list of best-shot items, a
 * CREATE_MOVIE name, a server file name, a retry counter and per-name upload-finished flags.
 * save(BaseItem) writes the snapshot and resume rebuilds a BaseItem from it. isSave reports
 * whether a style or a CREATE_MOVIE name is stored, and clear wipes the whole file and also
 * dismisses all of the app's notifications. All values, including counts and numbers, are stored
 * as strings.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;

public class MovieCreatePreferences {

    private static final String NAME = "BS_SHARED_PREFERENCES_MOVIE_CREATE";

    private static final String STYLE_NAME = "STYLE_NAME";
    private static final String MUSIC_NAME = "MUSIC_NAME";
    private static final String MUSIC_PATH = "MUSIC_PATH";
    
    private static final String BS_SIZE = "BS_SIZE";
    private static final String BS_FILE = "BS_%d_FILE";
    private static final String BS_TYPE = "BS_%d_TYPE";
    private static final String BS_URL = "BS_%d_URL";
    private static final String BS_TIME = "BS_%d_TIME";
    
    private static final String RETRY = "RETRY";
    
    private static final String CREATE_MOVIE = "CREATE_MOVIE";
    private static final String SERVER_FILE_NAME = "SERVER_FILE_NAME";
    
    private static final String NONE = "none";

    /**
     * True when either STYLE_NAME or CREATE_MOVIE holds a non-empty string; the retry count and
     * upload flags do not count.
     */
    public static synchronized boolean isSave(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String create = preferences.getString(CREATE_MOVIE, "");
        if((!preferences.getString(STYLE_NAME, "").equals(""))
                || (!create.equals(""))){
            return true;
        }
        return false;
    }
    
    /**
     * Clearing the editor removes every key in this file, including the retry count and all
     * upload-finished flags, and then every notification the app has posted is cancelled.
     */
    public static synchronized void clear(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        if(preferences != null){
            Editor editer = preferences.edit();
            editer.clear();
            editer.commit();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }
    
    public static synchronized void clearCreateMovie(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CREATE_MOVIE, "");
        editor.commit();
    }
    
    public static synchronized String getCreateMovie(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(CREATE_MOVIE, "");
    }
    
    /**
     * Upload flags use the caller's name directly as the key in this file, so a name must not
     * equal one of the fixed keys. A name never saved reads as NONE and gives false;
     * saveUploadFinish stores "" (finished) and clearUploadFinish writes NONE back.
     */
    public static synchronized boolean isUploadFinish(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String str = preferences.getString(name, NONE);
        if(str.equals(NONE)){
            return false;
        }
        return true;
    }
    
    public static synchronized void saveUploadFinish(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(name, "");
        editor.commit();
    }
    
    public static synchronized void clearUploadFinish(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(name, NONE);
        editor.commit();
    }
    
    /**
     * Only sets CREATE_MOVIE; the style and item snapshot are written by the BaseItem overload.
     */
    public static synchronized void save(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CREATE_MOVIE, name);
        editor.commit();
    }
    
    public static synchronized void saveServerFileName(Context context, String name){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(SERVER_FILE_NAME, name);
        editor.commit();
    }
    
    public static synchronized String getServerFileName(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences.getString(SERVER_FILE_NAME, "");
    }
    
    /**
     * Nothing is written, not even a commit, when the bean has no style info. With default music
     * the MUSIC_NAME and MUSIC_PATH keys are left untouched.
     */
    public static synchronized void save(Context context, BaseItem bean){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        
        StyleInfo info = bean.getStyleInfo();
        if(info != null) {
            editor.putString(STYLE_NAME, info.getStyleName());
            if(!info.isDefaultMusic()){
                editor.putString(MUSIC_NAME, info.getMusicTitle());
                editor.putString(MUSIC_PATH, info.getMusicPath());
            }
            
            int size = bean.getBestShotItemSize();
            // The count is stored as a string; entries from an earlier, larger save stay in the
            // file, but resume reads only up to this count.
            editor.putString(BS_SIZE, String.valueOf(size));
            
            for(int i = 0; i < size; i++){
                String idx = Integer.toString(i);
                ThumbnailBitmap bmp = bean.getBestShotItem(i);
                // The "%d" placeholder is replaced literally, so item 2 is stored under
                // "BS_2_FILE", "BS_2_TYPE", "BS_2_URL" and "BS_2_TIME".
                editor.putString(BS_FILE.replace("%d", idx), bmp.getFilePath());
                editor.putString(BS_TYPE.replace("%d", idx), String.valueOf(bmp.getFileType()));
                editor.putString(BS_URL.replace("%d", idx), bmp.getUrl());
                // Only best-shot items store a time; other items get "" so resume skips restoring
                // it.
                if(bmp.isItemBS()) {
                    editor.putString(BS_TIME.replace("%d", idx), String.valueOf(bmp.getBestShotTime()));
                } else {
                    editor.putString(BS_TIME.replace("%d", idx), "");
                }
            }
            
            editor.commit();
        }
    }
    
    /**
     * The counter starts from "0" when absent, so the first call stores "1"; only clear resets it.
     */
    public static synchronized void addRetryCount(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String tmp = preferences.getString(RETRY, "0");
        int count = Integer.parseInt(tmp) + 1;
        Editor editor = preferences.edit();
        editor.putString(RETRY, String.valueOf(count));
        editor.commit();
    }
    
    public static synchronized int getRetryCount(Context context){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String tmp = preferences.getString(RETRY, "0");
        return Integer.parseInt(tmp);
    }
    
    /**
     * Returns false and leaves the bean unchanged when no style name is saved. Otherwise it loads
     * the style from the styles database by name and restores custom music only when both name and
     * path are non-empty. It then replaces the bean's items with rebuilt, selected
     * ThumbnailBitmaps.
     */
    public static synchronized boolean resume(Context context, BaseItem bean){
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String name = preferences.getString(STYLE_NAME, "");
        if(!name.equals("")){
            StylesOpenHelper helper = new StylesOpenHelper(context);
            StyleInfo info = helper.select(name);
            helper.close();
            bean.setStyleInfo(info);
            
            name = preferences.getString(MUSIC_NAME, "");
            String path = preferences.getString(MUSIC_PATH, "");
            if(!name.equals("") && !path.equals("")){
                info.setMusicTitle(name, false);
                info.setMusic(path, false);
            }
            
            bean.clerBestShotItem();
            
            String tmp = preferences.getString(BS_SIZE, "0");
            int size = Integer.parseInt(tmp);
            for(int i = 0; i < size; i++) {
                String idx = Integer.toString(i);
                String file = preferences.getString(BS_FILE.replace("%d", idx), "");
                tmp = preferences.getString(BS_TYPE.replace("%d", idx), "0");
                int type = Integer.parseInt(tmp);
                String url = preferences.getString(BS_URL.replace("%d", idx), "");
                
                ThumbnailBitmap bmp = new ThumbnailBitmap(context, file, type, url, "");
                // The saved time is restored only for items whose file type is 2 and only when a
                // non-empty time string was stored.
                if(bmp.getFileType() == 2){
                    tmp = preferences.getString(BS_TIME.replace("%d", idx), "");
                    if(!tmp.equals("")) {
                        int time = Integer.parseInt(tmp);
                        bmp.setBestShotTime(time, false);
                    }
                }
                bmp.selected(true);
                bean.addBestShotItem(bmp);
            }
            return true;
        }
        return false;
    }
}
