/*
 * Keeps a bs_time integer for each file path in its own SQLite table. insert adds a row, and
 * select finds a row by path and wraps its id, path and time in a DataSet. update rewrites bs_time
 * for a row id, such as one taken from that DataSet. insert does not check for an existing path,
 * so a path can hold several rows, and select returns the first one the query yields.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

public class BestShotTimeOpenHelper extends OpenHelperBase {

  public static final String COLUMN_ID = "id";
  public static final String COLUMN_FILE_PATH = "file_path";
  public static final String COLUMN_BS_TIME = "bs_time";

  /**
   * Read-only snapshot of one row; its id is the autoincrement key that update expects.
   */
  public class DataSet {
    private String mFilePath;
    private int mTime;
    private int mId;

    public DataSet(int id, String filePath, int time) {
      mId = id;
      mFilePath = filePath;
      mTime = time;
    }

    public int getId() {
      return mId;
    }

    public String getFilePath() {
      return mFilePath;
    }

    public int getTime() {
      return mTime;
    }
  }

  public BestShotTimeOpenHelper(Context context) {
    // Schema version 1. No onBackup hook is overridden, so a version change recreates the table
    // empty.
    super(context, Resource.getString(context, "db_bestshot_item"), 1);
  }

  @Override
  protected String getTableName() {
    return Resource.getString(mContext, "tbl_bestshot_item");
  }

  @Override
  protected StringBuilder getCreateSql() {
    StringBuilder createSql = new StringBuilder();
    createSql.append("create table " + TABLE_NAME + " (");
    createSql.append(COLUMN_ID + " integer primary key autoincrement not null,");
    createSql.append(COLUMN_FILE_PATH + " text not null,");
    createSql.append(COLUMN_BS_TIME + " integer not null");
    createSql.append(")");
    return createSql;
  }

  public void insert(String filePath, int time) {
    BLog.d(TAG, "insert(" + filePath + ", " + time + ")");
    SQLiteDatabase db = getWritableDatabase();
    // A failing insert is printed, and the transaction ends without being marked successful, so
    // nothing is written.
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put(COLUMN_FILE_PATH, filePath);
      values.put(COLUMN_BS_TIME, time);
      db.insert(TABLE_NAME, null, values);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  public DataSet select(String filePath) {
    try {
      SQLiteDatabase db = getReadableDatabase();
      String sql = "SELECT * FROM " + TABLE_NAME + " where " + COLUMN_FILE_PATH + " = ?;";

      // String.valueOf turns a null path into the text "null", which is then matched like any
      // other path.
      Cursor cs = db.rawQuery(sql, new String[] { String.valueOf(filePath) });
      cs.moveToFirst();

      if (0 < cs.getCount()) {
        // Column order from getCreateSql: id 0, file_path 1, bs_time 2.
        int id = cs.getInt(0);
        filePath = cs.getString(1);
        int time = cs.getInt(2);
        cs.close();
        db.close();
        return new DataSet(id, filePath, time);
      } else {
        cs.close();
        db.close();
      }
    } catch (SQLiteException se) {
      BLog.e(TAG, se);
    }
    // Reached both when no row matches and when the query throws, so a null result does not tell
    // the two apart.
    return null;
  }

  public void update(int id, int time) {
    BLog.d(TAG, "update(" + id + ", " + time + ")");
    SQLiteDatabase db = getWritableDatabase();
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_BS_TIME, time);
    // Matches by primary key, so at most one row changes; an unknown id changes nothing.
    db.update(TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
  }

}
