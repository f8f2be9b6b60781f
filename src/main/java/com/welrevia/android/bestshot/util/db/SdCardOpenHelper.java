/*
 * Records files by absolute path, with their last-modified time, in a SQLite table keyed on the
 * path. insert looks the path up with select(String) and adds a row only when none exists, so an
 * existing row keeps the time it was first recorded with. select() lists all rows by stored time,
 * newest first, and delete removes one path. Each method that opens a handle closes it in a
 * finally block.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SdCardOpenHelper extends OpenHelperBase {

    /**
     * file_path is the primary key, so the table holds at most one row per path.
     */
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_FILE_DATE = "file_date";

    /**
     * Pairs a stored path with its last-modified time, kept as the text that insert wrote.
     */
    public class DataSet {
        private String mFilePath;
        private String mFileDate;

        public DataSet(String path, String date) {
            mFilePath = path;
            mFileDate = date;
        }

        public String getPath() {
            return mFilePath;
        }

        public String getDate() {
            return mFileDate;
        }
    }

    public SdCardOpenHelper(Context context) {
        // Version 2 with no onBackup hook, so an upgrade from version 1 recreates the table empty.
        super(context, Resource.getString(context, "db_sd_card"), 2);
    }

    @Override
    protected String getTableName() {
        return Resource.getString(mContext, "tbl_sd_card");
    }

    @Override
    protected StringBuilder getCreateSql() {
        StringBuilder createSql = new StringBuilder();
        createSql.append("create table " + TABLE_NAME + " (");
        createSql.append(COLUMN_FILE_PATH + " text primary key not null,");
        createSql.append(COLUMN_FILE_DATE + " text not null");
        createSql.append(")");
        return createSql;
    }

    public void insert(File file) {
        // The absolute path is used for both the lookup and the insert, so a file given by a
        // relative path matches its stored row.
        DataSet ds = select(file.getAbsolutePath());
        if (ds == null) {
            BLog.d(TAG, "INSERT: " + file.getAbsolutePath());
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_PATH, file.getAbsolutePath());
                // lastModified is milliseconds since the epoch, stored as decimal text; a missing
                // file gives 0 and is stored as "0".
                values.put(COLUMN_FILE_DATE, String.valueOf(file.lastModified()));
                db.insert(TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                BLog.e(TAG, e.toString());
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    public List<DataSet> select() {
        List<DataSet> list = new ArrayList<DataSet>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // file_date is a text column, so ordering compares strings. Values of equal length
            // sort by time ("2000" before "1000"), but a shorter value sorts by its digits, so
            // "999" comes before "1000".
            String sql = "SELECT * FROM " + TABLE_NAME + " order by " + COLUMN_FILE_DATE
                    + " DESC;";
            Cursor cs = db.rawQuery(sql, null);
            cs.moveToFirst();
            int count = cs.getCount();
            for (int i = 0; i < count; ++i) {
                // Column 0 is file_path and column 1 is file_date, matching getCreateSql.
                String path = cs.getString(0);
                String date = cs.getString(1);
                list.add(new DataSet(path, date));
                cs.moveToNext();
            }
            cs.close();
        } catch (SQLiteException se) {
            BLog.e(TAG, se.toString());
        } finally {
            // Also runs after a query error, in which case the list returned is empty or partial.
            db.close();
        }
        return list;
    }

    public DataSet select(String filePath) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = "SELECT * FROM " + TABLE_NAME + " where " + COLUMN_FILE_PATH + " = ?;";
            // A null path is passed as the text "null".
            Cursor cs = db.rawQuery(sql, new String[] { String.valueOf(filePath) });
            cs.moveToFirst();
            if (0 < cs.getCount()) {
                String path = cs.getString(0);
                String date = cs.getString(1);
                cs.close();
                // The finally block still closes the database after this return.
                return new DataSet(path, date);
            } else {
                cs.close();
                return null;
            }
        } catch (SQLiteException se) {
            BLog.e(TAG, se.toString());
        } finally {
            db.close();
        }
        // Reached only when the query throws; a missing row has already returned null above.
        return null;
    }

    public void delete(String filePath) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "DELETE FROM " + TABLE_NAME + " where " + COLUMN_FILE_PATH + " = ?;";
            // Deleting a path that is not in the table changes nothing and raises no error.
            db.execSQL(sql, new Object[] { filePath });
            db.setTransactionSuccessful();
        } catch (SQLiteException se) {
            BLog.e(TAG, se.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
