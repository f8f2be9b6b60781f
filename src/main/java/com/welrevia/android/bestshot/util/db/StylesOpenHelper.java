/*
 * Stores one row per style package in a SQLite table and turns rows back into StyleInfo objects.
 * insert builds a row from a style file name and a date string: it reads an explanation text and a
 * default music title from app-private files named after the style, and derives the image file
 * names and the sample movie and music paths under external storage. select returns either every
 * row, newest date first, or the newest row for one style name. delete removes a style's rows and
 * the files its stored paths name. getStyleInfo reads columns by position, so it depends on the
 * column order that getCreateSql declares.
 */
package com.welrevia.android.bestshot.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StylesOpenHelper extends OpenHelperBase {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_IMG_PATH = "img_path";
    public static final String COLUMN_IMG_TITLE_PATH = "img_title_path";
    public static final String COLUMN_TITLE_PATH = "title_path";
    public static final String COLUMN_MOVIE_PATH = "movie_path";
    public static final String COLUMN_MUSIC_PATH = "music_path";
    public static final String COLUMN_MUSIC_TITLE = "music_title";
    public static final String COLUMN_DETAIL_TITLE_PATH = "detail_title_path";
    public static final String COLUMN_DETAIL_TITLE_W_PATH = "detail_title_w_path";
    public static final String COLUMN_DETAIL_LINE_PATH = "detail_line_path";
    public static final String COLUMN_DETAIL_TEXT = "detail_text";
    public static final String COLUMN_STYLE_NAME = "style_name";
    public static final String COLUMN_DATE = "date";

    /**
     * The database name comes from a string resource, and 1 is passed to the base class as the
     * schema version.
     */
    public StylesOpenHelper(Context context) {
        super(context, Resource.getString(context, "db_style"), 1);
    }

    @Override
    protected String getTableName() {
        return Resource.getString(this.mContext, "tbl_style");
    }

    @Override
    protected StringBuilder getCreateSql() {
        StringBuilder createSql = new StringBuilder();
        // The column order here fixes the positional indexes that getStyleInfo reads, from id at 0
        // to date at 12, so reordering or inserting a column means updating both places.
        createSql.append("create table " + TABLE_NAME + " (");
        createSql.append( StylesOpenHelper.COLUMN_ID + " integer primary key autoincrement not null,");
        createSql.append( StylesOpenHelper.COLUMN_IMG_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_IMG_TITLE_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_TITLE_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_MOVIE_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_MUSIC_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_MUSIC_TITLE + " text,");
        createSql.append( StylesOpenHelper.COLUMN_DETAIL_TITLE_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_DETAIL_TITLE_W_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_DETAIL_LINE_PATH + " text,");
        createSql.append( StylesOpenHelper.COLUMN_DETAIL_TEXT + " text,");
        createSql.append( StylesOpenHelper.COLUMN_STYLE_NAME + " text,");
        // date is a text column, so the DESC ordering in select compares strings and puts the
        // newest first only when the date strings sort as text in time order.
        createSql.append( StylesOpenHelper.COLUMN_DATE + " text");
        createSql.append( ")" );

        return createSql;
    }

    /**
     * Opens a readable database, copies every row into the list in cursor order and closes the
     * cursor and database. An empty table gives an empty list because the loop runs zero times.
     */
    public ArrayList<StyleInfo> select() {
        BLog.d(TAG, "select all");
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " order by " +
                    StylesOpenHelper.COLUMN_DATE + " DESC;";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        ArrayList<StyleInfo> list = new ArrayList<StyleInfo>();
        for (int i = 0; i < c.getCount(); i++) {
            // The loop index is passed as the StyleInfo number, so each item carries its position
            // in the returned list.
            list.add( getStyleInfo(c, i) );
            c.moveToNext();
        }
        c.close();
        db.close();

        return list;
    }

    /**
     * Returns the first row for this name after newest-first ordering, so if a name was inserted
     * twice the later date wins. When no row matches, getStyleInfo sees a zero count and this
     * method returns null.
     */
    public StyleInfo select(String styleName) {
        BLog.d(TAG, "select: " + styleName);

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " where " +
                StylesOpenHelper.COLUMN_STYLE_NAME + "=? order by " +
                StylesOpenHelper.COLUMN_DATE + " DESC;";
        // The name is bound as a selection argument rather than concatenated into the SQL, and
        // String.valueOf turns a null name into the text "null".
        Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(styleName) });
        c.moveToFirst();
        StyleInfo info = getStyleInfo(c, 0);
        c.close();
        db.close();
        return info;
    }

    /**
     * A null info does nothing. Every row whose style_name equals the info's name is deleted.
     */
    public void delete(StyleInfo info) {
        if ( info != null ) {
            BLog.d(TAG, "delete: " + info.getStyleName());
            String styleName = info.getStyleName();
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME, StylesOpenHelper.COLUMN_STYLE_NAME + "=?", new String[]{ String.valueOf(styleName) });
            // Context.deleteFile takes a bare name in the app's private files directory, which
            // matches the bare image names insert stores. The movie and music columns hold
            // absolute paths, so those two go through File instead.
            this.mContext.deleteFile(info.getImgPath());
            this.mContext.deleteFile(info.getImgTitlePath());
            this.mContext.deleteFile(info.getTitlePath());
            this.mContext.deleteFile(info.getDetailTitlePath());
            this.mContext.deleteFile(info.getDetailTitleWPath());
            this.mContext.deleteFile(info.getDetailLinePath());
            (new File(info.getMoviePath())).delete();
            (new File(info.getDefaultMusicPath())).delete();
        }
    }

    public void insert(String styleName, String dateStr) {
        BLog.d(TAG, "insert: " + styleName + ", " + dateStr);
        // replace strips every occurrence of ".mst", not only a trailing one; for example
        // "summer.mst" becomes "summer", the prefix of every derived file name.
        String name = styleName.replace(".mst", "");
        InputStream in = null;
        String detail = new String();
        String title = new String();
        try {
            in = this.mContext.openFileInput(name + "_extension_bestshot_explanation.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String tmp = null;
            // readLine drops line terminators, so lines are joined with no separator: a file
            // holding "ab" and "cd" on two lines yields "abcd".
            while ( (tmp = reader.readLine()) != null ) {
                detail += tmp;
            }

            // The first stream is closed here because the variable is then reused; the finally
            // block closes only whichever stream it holds last.
            in.close();
            in = this.mContext.openFileInput(name + "_extension_bestshot_default_music_name.txt");
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ( (tmp = reader.readLine()) != null ) {
                title += tmp;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            File sdDir = Environment.getExternalStorageDirectory();
            // The sample directory is external storage plus a resource-defined relative path; the
            // movie and music paths below are built from it.
            File outFile = new File( sdDir.getAbsolutePath() + "/" + Resource.getString(this.mContext, "samples_path") );

            ContentValues values = new ContentValues();
            values.put(StylesOpenHelper.COLUMN_IMG_PATH, name + "_extension_bestshot_01.png");
            values.put(StylesOpenHelper.COLUMN_IMG_TITLE_PATH, name + "_extension_bestshot_02.png");
            values.put(StylesOpenHelper.COLUMN_TITLE_PATH, name + "_extension_bestshot_03.png");
            values.put(StylesOpenHelper.COLUMN_MOVIE_PATH, outFile.getAbsolutePath() + "/" + name + "_sample.mp4");
            values.put(StylesOpenHelper.COLUMN_MUSIC_PATH, outFile.getAbsolutePath() + "/" + name + "_extension_bestshot_default.m4a");
            values.put(StylesOpenHelper.COLUMN_MUSIC_TITLE, title);
            values.put(StylesOpenHelper.COLUMN_DETAIL_TITLE_PATH, name + "_extension_bestshot_04.png");
            values.put(StylesOpenHelper.COLUMN_DETAIL_TITLE_W_PATH, name + "_extension_bestshot_04w.png");
            values.put(StylesOpenHelper.COLUMN_DETAIL_LINE_PATH, name + "_extension_bestshot_05.png");
            values.put(StylesOpenHelper.COLUMN_DETAIL_TEXT, detail);
            // The full style name, still including ".mst", is stored, so lookups by name and
            // delete must use that same form.
            values.put(StylesOpenHelper.COLUMN_STYLE_NAME, styleName);
            values.put(StylesOpenHelper.COLUMN_DATE, dateStr);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns null for an empty cursor; otherwise it reads whatever row the cursor is on. num is
     * only handed to the StyleInfo constructor and does not move the cursor, so the caller must
     * position it first.
     */
    private StyleInfo getStyleInfo(Cursor c, int num) {
        if ( c.getCount() <= 0 ) return null;
        StyleInfo info = new StyleInfo(this.mContext, num);
        info.setDbId( c.getInt(0) );
        info.setImg( c.getString(1) );
        info.setImgTitle( c.getString(2) );
        info.setTitle( c.getString(3) );
        info.setMovie( c.getString(4) );
        info.setMusic(c.getString(5), true);
        info.setMusicTitle(c.getString(6), true);
        info.setDetailTitle( c.getString(7) );
        info.setDetailWTitle( c.getString(8) );
        info.setDetailLine( c.getString(9) );
        info.setDetailText(c.getString(10));
        info.setStyleName(c.getString(11));
        info.setDate(c.getString(12));
        return info;
    }

}
