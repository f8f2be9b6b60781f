/*
 * Keeps a set of welrevia ids in a SQLite table. insert calls select(String) first and adds an id
 * only if it is non-empty and not stored yet, which keeps ids distinct. select() lists all ids
 * newest first, and delete and deleteAll remove one id or every row. Null and empty ids are never
 * stored or queried: each method taking an id returns false or does nothing for them.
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

public class FriendOpenHelper extends OpenHelperBase {
  /**
   * id is the autoincrement key that orders the list in select(); welrevia_id holds the value that
   * callers pass.
   */
  private static final String COLUMN_ID = "id";
  private static final String COLUMN_WELREVIA_ID = "welrevia_id";

  public FriendOpenHelper(Context context) {
    // Version 1 with no onBackup hook, so a version change would recreate the table empty.
    super(context, Resource.getString(context, "db_friend"), 1);
  }

  @Override
  protected String getTableName() {
    return Resource.getString(mContext, "tbl_friend");
  }

  @Override
  protected StringBuilder getCreateSql() {
    StringBuilder createSql = new StringBuilder();
    createSql.append("create table " + TABLE_NAME + " (");
    createSql.append(COLUMN_ID + " integer primary key autoincrement not null,");
    createSql.append(COLUMN_WELREVIA_ID + " text not null");
    createSql.append(")");
    return createSql;
  }

  //フレンドをDBに追加する関数
  //宛先RanDIDをDBの引数に取るイメージ
  public boolean insert(String welreviaId) {
    // Returns false for null, empty or already stored ids. It also returns false when the insert
    // throws; otherwise it returns true.
    boolean ret = true;
    // The duplicate check runs the select(String) below, which opens and closes its own handle
    // before this method opens the writable one.
    if (welreviaId != null && !welreviaId.equals("") && select(welreviaId) == false) {
      BLog.d(TAG, "insert(" + welreviaId + ")");
      SQLiteDatabase db = getWritableDatabase();
      // The transaction covers the one insert and is rolled back if building values or inserting
      // throws.
      db.beginTransaction();
      try {
        ContentValues values = new ContentValues();
        values.put(COLUMN_WELREVIA_ID, welreviaId);
        db.insert(TABLE_NAME, null, values);
        db.setTransactionSuccessful();
      } catch (Exception e) {
        BLog.e(TAG, e);
        ret = false;
      } finally {
        db.endTransaction();
        db.close();
      }
    } else {
      ret = false;
    }
    return ret;
  }

  //宛先のRanDIDがDBにあるかどうかを調べる
  public boolean select(String welreviaId) {
    // A query error is logged and reads as "not stored", which lets insert go on and add the id.
    boolean bRet = false;
    try {
      //既に登録されているかどうかを調べる
      if (welreviaId != null && !welreviaId.equals("")) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " where " + COLUMN_WELREVIA_ID + " = ?;";
        // The id is bound as an argument rather than joined into the SQL, so quotes in it need no
        // escaping.
        Cursor cs = db.rawQuery(sql, new String[] { welreviaId });
        cs.moveToFirst();
        if (0 < cs.getCount()) {
          cs.close();
          db.close();
          bRet = true;
        } else {
          cs.close();
          db.close();
        }
      }
    } catch (SQLiteException se) {
      BLog.e(TAG, se);
    }
    return bRet;
  }

  //DBに登録されている（welreviaIDだけ）リスト
  public List<String> select() {
    // Newest first, by id descending; column 1 is welrevia_id. The list is empty when the table is
    // empty or the query fails.
    List<String> list = new ArrayList<String>();
    try {
      SQLiteDatabase db = getReadableDatabase();
      String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_ID + " DESC;";
      Cursor cs = db.rawQuery(sql, null);
      cs.moveToFirst();
      // The loop runs count times from the first row; with an empty table count is 0 and the list
      // stays empty.
      int count = cs.getCount();
      for (int i = 0; i < count; ++i) {
        String welreviaId = cs.getString(1);
        list.add(welreviaId);
        cs.moveToNext();
      }
      cs.close();
      db.close();
    } catch (SQLiteException se) {
      BLog.e(TAG, se);
    }
    return list;
  }

  //DBに登録されているフレンド全てを削除
  public void deleteAll() {
    try {
      SQLiteDatabase db = getWritableDatabase();
      // A null where clause deletes every row.
      db.delete(TABLE_NAME, null, null);
      db.close();
    } catch (SQLiteException se) {
      BLog.e(TAG, se);
    }
  }

  public void delete(String welreviaId) {
    if (welreviaId != null && !welreviaId.equals("")) {
      BLog.d(TAG, "delete: " + welreviaId);
      try {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row holding this id. insert's duplicate check means there is normally at
        // most one.
        db.delete(TABLE_NAME, COLUMN_WELREVIA_ID + "=?", new String[] { welreviaId });
        db.close();
      } catch (SQLiteException se) {
        BLog.e(TAG, se);
      }
    }
  }
}
