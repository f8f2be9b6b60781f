/*
 * Base for the app's single-table SQLite helpers: each subclass supplies its table name and create
 * statement, and this class creates, upgrades and resets the table. A version change drops the
 * table and rebuilds it through onCreate. onBackup is called before the drop and onInsert after
 * the create, so a subclass can carry rows across.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrevia.android.bestshot.util.BLog;

public abstract class OpenHelperBase extends SQLiteOpenHelper {

    /**
     * Replaced with the database name in the constructor and used as the log tag by the
     * subclasses.
     */
    protected String TAG = "DBBase";
    protected Context mContext = null;

    protected String TABLE_NAME;

    public OpenHelperBase(Context context, String name, int version) {
        super(context, name, null, version);
        TAG = name;
        // mContext must be set before getTableName runs, because subclasses read it there to look
        // up the table name. Subclass field initializers have not run yet at this point.
        mContext = context;

        TABLE_NAME = getTableName();
    }

    abstract protected String getTableName();

    abstract protected StringBuilder getCreateSql();

    /**
     * Both hooks do nothing unless a subclass overrides them.
     */
    protected void onBackup(SQLiteDatabase db) {
    }

    protected void onInsert(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BLog.d(TAG, "onCreate");
        try {
            db.execSQL(getCreateSql().toString());
            onInsert(db);
        } catch (SQLiteException e) {
            BLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BLog.d(TAG, "onUpgrade(" + oldVersion + ", " + newVersion + ")");
        // resetDB passes 0 as oldVersion, so for a reset this branch runs whenever the stored
        // version is not 0.
        if (oldVersion != newVersion) {
            BLog.d(TAG, "onUpgrade");
            try {
                onBackup(db);
                db.execSQL("drop table " + TABLE_NAME + ";");
            } catch (SQLiteException e) {
                BLog.e(TAG, e.toString());
            } finally {
                // Runs even when the backup or drop throws, so the table is still recreated and
                // onInsert still gets its turn.
                onCreate(db);
            }
        }
    }

    public OpenHelperBase resetDB() {
        SQLiteDatabase db = getWritableDatabase();
        // Forces the drop-and-recreate path at the current version, leaving only the rows onInsert
        // puts back.
        onUpgrade(db, 0, db.getVersion());
        return this;
    }

    protected static int getVersionCode(Context context) {
        String packegeName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packegeName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup reports version 0.
            return 0;
        }
        return packageInfo.versionCode;
    }
}
