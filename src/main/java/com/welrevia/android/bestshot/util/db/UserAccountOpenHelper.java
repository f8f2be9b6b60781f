/*
 * Keeps one account record in SQLite: a name, a password, the time the style list was last checked
 * and an integer netstorage value. update and updateCheckDate replace the table's contents by
 * deleting all rows and then calling insert, and select reads the first row as the account.
 * onBackup copies the name and password from the first row into two fields, and onInsert writes
 * them into a new row with the check date and netstorage reset, so the credentials carry over when
 * these hooks run in that order. checkDate reads the stored timestamp to decide whether the style
 * list was checked within the last day.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

public class UserAccountOpenHelper extends OpenHelperBase {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_STYLE_CHK_DATE = "style_chk_date";
    public static final String COLUMN_NETSTORAGE = "netstorage";
    private static final String TAG = "UAOpenHelper";
    /**
     * Set by onBackup and read by onInsert. They default to empty strings so onInsert never writes
     * null into the not-null name and password columns, even when no row was found.
     */
    private String mBackupName = "";
    private String mBackupPass = "";

    /**
     * The defaults match what select returns when there is no record. This is an inner, non-static
     * class, so creating one needs a helper instance.
     */
    public class DataSet {
        public String    welrevia_id = "";
        public String    welrevia_pass = "";
        public String    style_chk_date = "";
        public int        netstorage = 0;
    }

    public UserAccountOpenHelper(Context context) {
        // The database name comes from a string resource, and 2 is passed to the base class as the
        // schema version.
        super(context, Resource.getString(context, "db_user_info"), 2);
    }

    @Override
    protected String getTableName() {
        return Resource.getString(mContext, "tbl_user_info");
    }

    @Override
    protected StringBuilder getCreateSql() {
        StringBuilder createSql = new StringBuilder();
        createSql.append("create table " + getTableName() + " (");
        createSql.append( UserAccountOpenHelper.COLUMN_ID + " integer primary key autoincrement not null,");
        createSql.append( UserAccountOpenHelper.COLUMN_NAME + " text not null,");
        createSql.append( UserAccountOpenHelper.COLUMN_PASSWORD + " text not null,");
        createSql.append( UserAccountOpenHelper.COLUMN_STYLE_CHK_DATE + " text not null,");
        // Every column is not null, so a DataSet with a null string field would not be stored.
        createSql.append( UserAccountOpenHelper.COLUMN_NETSTORAGE + " integer not null");
        createSql.append( ")" );

        return createSql;
    }

    @Override
    protected void onBackup(SQLiteDatabase db) {
        super.onBackup(db);

        try {
            String sql = "SELECT * FROM " + getTableName() + ";";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            // Only the first row is read; any other rows are ignored.
            if ( c.getCount() > 0 ) {
                mBackupName = c.getString(1);
                mBackupPass = c.getString(2);
            }
            c.close();

        } catch (SQLiteException e) {
            BLog.e(TAG, e);
        } finally {
            // Cursor.getString can return null, so both fields are turned back into empty strings
            // whether the query succeeded or threw.
            mBackupName = (mBackupName == null) ? "": mBackupName;
            mBackupPass = (mBackupPass == null) ? "": mBackupPass;
        }
    }

    @Override
    protected void onInsert(SQLiteDatabase db) {
        super.onInsert(db);

        db.beginTransaction();
        try {
            BLog.d(TAG, "onInsert id=" + mBackupName);
            ContentValues values = new ContentValues();
            values.put(UserAccountOpenHelper.COLUMN_NAME, mBackupName);
            values.put(UserAccountOpenHelper.COLUMN_PASSWORD, mBackupPass);
            // A check date of "0" is what checkDate treats as never checked, so a restored account
            // fetches the style list again.
            values.put(UserAccountOpenHelper.COLUMN_STYLE_CHK_DATE, "0");
            values.put(UserAccountOpenHelper.COLUMN_NETSTORAGE, 0);
            db.insert(getTableName(), null, values);
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a row without clearing old ones; update and updateCheckDate delete first so that only
     * one record remains. The row is committed only if nothing throws before
     * setTransactionSuccessful.
     */
    public void insert(DataSet set) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(UserAccountOpenHelper.COLUMN_NAME, set.welrevia_id);
            values.put(UserAccountOpenHelper.COLUMN_PASSWORD, set.welrevia_pass);
            values.put(UserAccountOpenHelper.COLUMN_STYLE_CHK_DATE, set.style_chk_date);
            values.put(UserAccountOpenHelper.COLUMN_NETSTORAGE, set.netstorage);
            db.insert(getTableName(), null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Never returns null: it returns the first row if there is one, and a default DataSet when the
     * table is empty or the query throws SQLiteException, for example when the table does not
     * exist.
     */
    public DataSet select() {
        DataSet set = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT * FROM " + getTableName() + ";";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();

            if ( c.getCount() > 0 ) {
                set = new DataSet();
                set.welrevia_id = c.getString(1);
                set.welrevia_pass = c.getString(2);
                set.style_chk_date = c.getString(3);
                set.netstorage = c.getInt(4);
                c.close();
                db.close();
                return set;
            }
            c.close();
            db.close();

        } catch (SQLiteException e) {
            BLog.e(TAG, "no such table.");
        }

        BLog.d(TAG, "no record.");
        set = new DataSet();
        return set;
    }

    public void update(DataSet new_set) {
        // This sets the field on the caller's object, and it makes the next checkDate return
        // false.
        new_set.style_chk_date = "0";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // An empty where clause deletes every row, so the table holds only the record that
            // insert adds next.
            db.delete(TABLE_NAME, "", null);
            db.close();
            insert(new_set);

        } catch (SQLiteException e) {
            BLog.e(TAG, e);
        }
    }

    // スタイル一覧の最終チェック時刻の確認
    public static boolean checkDate(Context context) {
        boolean check = false;
        UserAccountOpenHelper helper = new UserAccountOpenHelper(context);
        UserAccountOpenHelper.DataSet    data = helper.select();
        helper.close();

        try {
            // 前回のチェック日取得
            long checkDate = Long.parseLong( data.style_chk_date );
            // 現在時刻取得
            long now = System.currentTimeMillis();
            // 差分取得
            long diff = now - checkDate;

            BLog.d("Account", "checkDate date=" + checkDate + ", now=" + now);
            // 前回のチェック日が未チェックの場合は更新する
            if ( checkDate == 0 ) return false;
            // 差分が１日以内の場合は更新しない
            if ( diff <= (1000 * 60 * 60 * 24) ) {
                check = true;
            }

        } catch (Exception e) {
            // 例外発生時は一旦チェックスルー
            BLog.d(TAG, "checkDate: " + e.toString());
            check = true;
        }

        return check;
    }

    /**
     * Re-reads the current record, stamps it with the current time in milliseconds and replaces
     * the table with it. If no record existed, select's defaults are written, so the name and
     * password are empty.
     */
    public void updateCheckDate() {
        DataSet set = select();

        try {
            set.style_chk_date = String.valueOf(System.currentTimeMillis());
        } catch (Exception e) {
            BLog.e(TAG, "updateCheckDate: " + e.toString());
            set.style_chk_date = "0";
        }

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME, "", null);
            db.close();
            insert(set);

        } catch (SQLiteException e) {
            BLog.e(TAG, e);
        }
    }
}
