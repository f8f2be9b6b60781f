/*
 * Stores one row of credentials per account type in a SQLite table and reads it back. Callers save
 * through insert, which asks isRecord whether a row for the type exists and then either overwrites
 * it through update or adds a new row in a transaction. select reads the row into a DataSet whose
 * fields start as empty strings. Each read or write opens its own database handle instead of
 * sharing one, and the table name and create statement plug into the base class.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

public class AccountOpenHelper extends OpenHelperBase {

	// アカウント種別1 フォトぞう
	public static final int ACCOUNT_TYPE_PHOTOZOU = 1;
	// アカウント種別2 Picasa
	public static final int ACCOUNT_TYPE_PICASA = 2;
	// アカウント種別 3 mixi
	public static final int ACCOUNT_TYPE_MIXI = 3;
	// アカウント種別 4 アメブロ
	public static final int ACCOUNT_TYPE_AMEBLO = 4;
	// アカウント種別 5 Flickr
	public static final int ACCOUNT_TYPE_FLICKR = 5;
	// アカウント種別 6 Facebook
	public static final int ACCOUNT_TYPE_FACEBOOK = 6;
	// アカウント種別 7 YouTube
	public static final int ACCOUNT_TYPE_YOUTUBE = 7;
	// アカウント種別 8 Twitter
	public static final int ACCOUNT_TYPE_TWITTER = 8;

	/**
	 * Column names. The create order below fixes the positions select reads: id 0, account_type 1,
	 * then account_id 2 through account_secret 8.
	 */
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_ACCOUNT_TYPE = "account_type";
	private static final String COLUMN_ACCOUNT_ID = "account_id";
	private static final String COLUMN_ACCOUNT_PASS = "account_pass";
	private static final String COLUMN_ACCOUNT_TOKEN = "account_token";
	private static final String COLUMN_ACCOUNT_ACE_TOKEN = "account_ace_token";
	private static final String COLUMN_ACCOUNT_REF_TOKEN = "account_ref_token";
	private static final String COLUMN_ACCOUNT_EXPIRES = "account_expires";
	private static final String COLUMN_ACCOUNT_SECRET = "account_secret";

	/**
	 * Value holder for one account row. Every field starts as "", so select on a type with no
	 * stored row returns empty strings rather than nulls.
	 */
	public class DataSet {
		public String id;
		public String pass;
		public String token;
		public String ace_token;
		public String ref_token;
		public String expires;
		public String secret;

		public DataSet() {
			id = "";
			pass = "";
			token = "";
			ace_token = "";
			ref_token = "";
			expires = "";
			secret = "";
		}
	}

	public AccountOpenHelper(Context context) {
		// Schema version 2. No onBackup hook is overridden here, so the base onUpgrade drops an
		// older table and recreates it empty.
		super(context, Resource.getString(context, "db_account"), 2);
	}

	@Override
	protected String getTableName() {
		return Resource.getString(mContext, "tbl_account");
	}

	@Override
	protected StringBuilder getCreateSql() {
		StringBuilder createSql = new StringBuilder();
		// TABLE_NAME is set by the base constructor from getTableName, so it is filled before
		// onCreate asks for this statement.
		createSql.append("create table " + TABLE_NAME + " (");
		createSql.append(COLUMN_ID
				+ " integer primary key autoincrement not null,");
		// account_type is not null but not unique; one row per type relies on insert checking
		// isRecord before adding a row.
		createSql.append(COLUMN_ACCOUNT_TYPE + " integer not null,");
		createSql.append(COLUMN_ACCOUNT_ID + " text,");
		createSql.append(COLUMN_ACCOUNT_PASS + " text,");
		createSql.append(COLUMN_ACCOUNT_TOKEN + " text,");
		createSql.append(COLUMN_ACCOUNT_ACE_TOKEN + " text,");
		createSql.append(COLUMN_ACCOUNT_REF_TOKEN + " text,");
		createSql.append(COLUMN_ACCOUNT_EXPIRES + " text, ");
		createSql.append(COLUMN_ACCOUNT_SECRET + " text");
		createSql.append(")");
		return createSql;
	}

	/**
	 * Writes every column for the type, so fields left empty in data overwrite saved values with
	 * "". Errors are logged and then rethrown as an unchecked exception.
	 */
	private void update(int accountType, DataSet data) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_ACCOUNT_ID, data.id);
			cv.put(COLUMN_ACCOUNT_PASS, data.pass);
			cv.put(COLUMN_ACCOUNT_TOKEN, data.token);
			cv.put(COLUMN_ACCOUNT_ACE_TOKEN, data.ace_token);
			cv.put(COLUMN_ACCOUNT_REF_TOKEN, data.ref_token);
			cv.put(COLUMN_ACCOUNT_EXPIRES, data.expires);
			cv.put(COLUMN_ACCOUNT_SECRET, data.secret);
			// Matches on account type only, so every row with that type is overwritten. If no row
			// matches, nothing is written and no error is raised.
			db.update(TABLE_NAME, cv, COLUMN_ACCOUNT_TYPE + " = "
					+ accountType, null);
		} catch (Exception e) {
			BLog.e(TAG, e);
			// Rethrown so that insert can turn the failure into a false return.
			throw new IllegalStateException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts or replaces by account type. Returns false when a fresh insert or the update of an
	 * existing row throws.
	 */
	public boolean insert(int accountType, DataSet data) {
		boolean ret = true;
		// isRecord turns a failed query into false, so a database error sends the call into the
		// insert branch.
		if (isRecord(accountType) == true) {
			try {
				update(accountType, data);
			} catch (IllegalStateException e) {
				ret = false;
			}
		} else {
			SQLiteDatabase db = getWritableDatabase();
			// The transaction wraps the single insert; ending it without setTransactionSuccessful
			// rolls the row back when building values or inserting throws.
			db.beginTransaction();
			try {
				BLog.d(TAG, "insert id=" + data.id);
				ContentValues values = new ContentValues();
				values.put(COLUMN_ACCOUNT_TYPE, accountType);
				values.put(COLUMN_ACCOUNT_ID, data.id);
				values.put(COLUMN_ACCOUNT_PASS, data.pass);
				values.put(COLUMN_ACCOUNT_TOKEN, data.token);
				values.put(COLUMN_ACCOUNT_ACE_TOKEN, data.ace_token);
				values.put(COLUMN_ACCOUNT_REF_TOKEN, data.ref_token);
				values.put(COLUMN_ACCOUNT_EXPIRES, data.expires);
				values.put(COLUMN_ACCOUNT_SECRET, data.secret);
				db.insert(TABLE_NAME, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				BLog.e(TAG, e);
				ret = false;
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return ret;
	}

	private boolean isRecord(int accountType) {
		boolean bRet = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Only getCount decides the answer; the result of moveToFirst is not used.
			String sql = "SELECT * FROM " + TABLE_NAME + " where "
					+ COLUMN_ACCOUNT_TYPE + " = \"" + accountType + "\";";
			Cursor cs = db.rawQuery(sql, null);
			cs.moveToFirst();

			if (0 < cs.getCount()) {
				bRet = true;
			}
			cs.close();
			db.close();
		} catch (SQLiteException se) {
			BLog.e(TAG, se);
		}
		return bRet;
	}

	public DataSet select(int accountType) {
		DataSet data = new DataSet();
		// Type 0 skips the query and returns the all-empty DataSet.
		if (0 != accountType) {
			try {
				SQLiteDatabase db = getReadableDatabase();
				String sql = "SELECT * FROM " + TABLE_NAME + " where "
						+ COLUMN_ACCOUNT_TYPE + " = \"" + accountType + "\";";
				Cursor cs = db.rawQuery(sql, null);
				cs.moveToFirst();

				// Only the first matching row is read. The indexes follow the column order from
				// getCreateSql, skipping id at 0 and account_type at 1.
				if (0 < cs.getCount()) {
					// ID
					data.id = cs.getString(2);
					// PASS
					data.pass = cs.getString(3);
					// TOKEN
					data.token = cs.getString(4);
					// ACE_TOKEN
					data.ace_token = cs.getString(5);
					// REF_TOKEN
					data.ref_token = cs.getString(6);
					// EXPIRES
					data.expires = cs.getString(7);
					// SECRET
					data.secret = cs.getString(8);
				}
				cs.close();
				db.close();
			} catch (SQLiteException se) {
				// On a query error the DataSet is still returned, with "" in any field not yet
				// read.
				BLog.e(TAG, se);
			}
		}
		return data;
	}
}
