/*
 * Replays the file records stored in the thumbnail database to the callback and removes any record
 * whose file is missing or whose last-modified time no longer matches the stored value.
 */
package com.welrevia.android.bestshot.util.loader;

import com.welrevia.android.bestshot.util.db.SdCardOpenHelper;

import java.io.File;
import java.util.List;

public class ThumbnailDBLoader extends LoaderBase {

    @Override
    protected void load(String url) {
        SdCardOpenHelper helper = new SdCardOpenHelper(mContext);
        
        List<SdCardOpenHelper.DataSet> list = helper.select();
        for(SdCardOpenHelper.DataSet data : list){
            // Checking the cancel flag before each record lets a cancel stop the loop without
            // reading further records.
            if(mCalcel) {
                break;
            }
            
            // Drop entries whose file is gone or changed since it was recorded
            File f = new File(data.getPath());
            // The stored date must equal the decimal string of the file's last-modified
            // milliseconds; any difference deletes the record.
            if(!f.exists() || !String.valueOf(f.lastModified()).equals(data.getDate())) {
                helper.delete(data.getPath());
                continue;
            }
            
            // The flag is checked again under the lock, so once a cancel is set under the same
            // lock, no further callback is delivered.
            synchronized(SYNC){
                if(!mCalcel){
                    if(mCallBack != null) {
                        mCallBack.load(f, null, false, true);
                    }
                    continue;
                }
            }
            break;
        }
        
        // Reached after the loop ends normally and after either cancel break, so the helper is
        // closed in both cases.
        helper.close();
    }
}
