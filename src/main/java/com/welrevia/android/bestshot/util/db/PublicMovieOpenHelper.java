/*
 * Maps a file path to a video id in a SQLite table and keeps the stored paths across schema
 * upgrades. When the base onUpgrade runs, onBackup copies each stored path into mBackup before the
 * table is dropped. The onCreate that follows calls onInsert, which puts those paths back with an
 * empty video id. insert skips paths that select already finds, and select returns the first row
 * for a path, or null.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

import java.util.ArrayList;
import java.util.List;

public class PublicMovieOpenHelper extends OpenHelperBase {

    // PUBLIC MOVIE DATASET
    public static final String COLUMN_ID = "Http";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_VIDEO_ID = "video_id";

    /**
     * Filled by onBackup and read by onInsert within one upgrade. It is empty on a first create,
     * so onInsert then adds nothing, and it is cleared only at the next backup.
     */
    List<DataSet> mBackup = new ArrayList<DataSet>();

    public class DataSet {
        public String filePath;
        public String videoId;

        public DataSet(String _path, String _videoId) {
            filePath = _path;
            videoId = _videoId;
        }
    }

    public PublicMovieOpenHelper(Context context) {
        // Version 3: opening a database stored at an older version runs the backup, drop and
        // restore path.
        super(context, Resource.getString(context, "db_publicmovie"), 3);
    }

    @Override
    protected String getTableName() {
        return Resource.getString(mContext, "tbl_public_movie");
    }

    @Override
    protected StringBuilder getCreateSql() {
        StringBuilder createSql = new StringBuilder();
        createSql.append("create table " + TABLE_NAME + " (");
        // COLUMN_ID names the autoincrement key. select reads file_path at index 1 and video_id at
        // index 2 from this order.
        createSql.append(COLUMN_ID + " integer primary key autoincrement not null,");
        createSql.append(COLUMN_FILE_PATH + " text not null,");
        createSql.append(COLUMN_VIDEO_ID + " text not null");
        createSql.append(")");
        return createSql;
    }

    @Override
    protected void onBackup(SQLiteDatabase db) {
        try {
            mBackup.clear();
            String sql = "SELECT * FROM " + TABLE_NAME + ";";
            Cursor cs = db.rawQuery(sql, null);
            cs.moveToFirst();
            int count = cs.getCount();
            for (int i = 0; i < count; ++i) {
                // Only column 1, the path, is copied; the backup holds "" in place of each video
                // id.
                String path = cs.getString(1);
                mBackup.add(new DataSet(path, ""));
                cs.moveToNext();
            }
            cs.close();
        } catch (SQLiteException e) {
            BLog.e(TAG, e);
        }
    }

    @Override
    protected void onInsert(SQLiteDatabase db) {
        try {
            for (DataSet item : mBackup) {
                // Skips a backed-up path that is already present, so a path stored twice in the
                // old table is restored once.
                Cursor cs = db.rawQuery("SELECT * FROM " + TABLE_NAME + " where " + COLUMN_FILE_PATH
                        + " = ?;", new String[] { String.valueOf(item.filePath) });
                boolean exists = 0 < cs.getCount();
                cs.close();
                if (!exists) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_FILE_PATH, item.filePath);
                    values.put(COLUMN_VIDEO_ID, item.videoId);
                    // Runs inside onCreate on the handle passed in, rather than opening a handle
                    // of its own.
                    db.insert(TABLE_NAME, null, values);
                }
            }
        } catch (SQLiteException e) {
            BLog.e(TAG, e);
        }
    }

    public void insert(String filePath, String videoId) {
        // The existence check closes its handle in its finally block before this method opens the
        // writable one.
        DataSet ds = select(filePath);
        if (ds == null) {
            SQLiteDatabase db = getWritableDatabase();
            // A throwing insert is printed and rolled back by ending the transaction without
            // marking it successful.
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_PATH, filePath);
                values.put(COLUMN_VIDEO_ID, videoId);
                db.insert(TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public DataSet select(String filePath) {
        SQLiteDatabase db = null;
        Cursor cs = null;
        try {
            db = getReadableDatabase();
            String sql = "SELECT * FROM " + TABLE_NAME + " where " + COLUMN_FILE_PATH
                    + " = ?;";

            // String.valueOf turns a null path into the text "null".
            cs = db.rawQuery(sql, new String[] { String.valueOf(filePath) });
            cs.moveToFirst();

            if (0 < cs.getCount()) {
                filePath = cs.getString(1);
                String videoId = cs.getString(2);
                // Returning from inside try still runs the finally block, which closes the cursor
                // and the database.
                return new DataSet(filePath, videoId);
            } else {
                return null;
            }
        } catch (SQLiteException se) {
            BLog.e(TAG, se.toString());
        } finally {
            if (cs != null) {
                cs.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // Reached only when the query throws; a missing row has already returned null above.
        return null;
    }
}
