/*
 * Holds the settings of one style as file paths and strings, and turns the image paths into
 * Bitmaps on demand by opening them from the app's private file storage through the Context. Each
 * image getter decodes afresh on every call, with no caching, so callers should keep the result if
 * they need it again. The music setters share one flag: each call records the current track and,
 * when it is marked default, also remembers it as the default, which survives later non-default
 * calls.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.FileNotFoundException;

public class StyleInfo {
	private static final String TAG = "Style";

	/**
	 * Used only to open the stored image files by name.
	 */
	private Context mContext;

	private int mNum;
	private int mDbID;
	private String mImgPath;
	private String mImgTitlePath;

	private String mTitleImgPath;
	private String mMusicPath;
	private String mMusicTitle;
	private boolean mDefaultMusicFlg = false;
	private String mDefaultMusicPath;
	private String mDefaultMusicTitle;
 	private String mMoviePath;

	private String mDetailTitleImgPath;
	private String mDetailTitleWImgPath;
	private String mDetailLineImgPath;
	private String mDetailText;

	private String mStyleName;
	private String mDate;

	public StyleInfo( Context context, int num ) {
		mContext = context;
		// The stored number is one above the argument, so an index of 0 gives a getNum() of 1.
		mNum = num+1;

	}

	public void setDbId( int dbId ) {
		mDbID = dbId;
	}

	public int getDbID() {
		return mDbID;
	}

	public int getNum() {
		return mNum;
	}

	/**
	 * Returns null when the file is missing or decoding runs out of memory; both cases are logged.
	 */
	public Bitmap getImg() {
		try {
			return CustomBitmapFactory.decodeStream( mContext.openFileInput( mImgPath ) );
		} catch ( OutOfMemoryError e ) {
			BLog.e( TAG, e.toString() );
		} catch ( FileNotFoundException e ) {
			BLog.e( TAG, e.toString() );
		}

		return null;
	}

	public Bitmap getImgTitle() {
		try {
			return CustomBitmapFactory.decodeStream( mContext.openFileInput( mImgTitlePath ) );
		} catch ( OutOfMemoryError e ) {
			BLog.e( TAG, e.toString() );
		} catch ( FileNotFoundException e ) {
			BLog.e( TAG, e.toString() );
		}

		return null;
	}

	public String getImgTitlePath() {
		return mImgTitlePath;
	}


	public String getMoviePath() {
		return mMoviePath;
	}

	/**
	 * Only a missing file is caught here, so an OutOfMemoryError while decoding reaches the
	 * caller, as in the other detail image getters below.
	 */
	public Bitmap getTitleImg() {
		Bitmap bmp = null;
		try {
			bmp = CustomBitmapFactory.decodeStream( mContext.openFileInput( mTitleImgPath ) );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	public String getTitlePath() {
		return mTitleImgPath;
	}

	public String getMusicPath() {
		return mMusicPath;
	}

	public MediaPlayer getMusic() {
		MediaPlayer mp = null;
		// Returns null when no path is set or setDataSource fails, whatever it throws. The player
		// comes back unprepared, so the caller must prepare it before playing.
		if( mMusicPath != null ) {
			mp = new MediaPlayer();
			try {
				mp.setDataSource( mMusicPath );
			} catch ( Exception e ) {
				e.printStackTrace();
				// Releases the unusable player so its native resources are freed before the
				// reference is dropped.
				mp.release();
				mp = null;
			}
		}

		return mp;
	}

	public String getMusicTitle() {
		return mMusicTitle;
	}

	public String getDefaultMusicPath() {
		return mDefaultMusicPath;
	}

	public String getDefaultMusicTitle() {
		return mDefaultMusicTitle;
	}

	public Bitmap getDetailTitle() {
		Bitmap bmp = null;
		try {
			bmp = CustomBitmapFactory.decodeStream( mContext.openFileInput( mDetailTitleImgPath ) );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	public String getDetailTitlePath() {
		return mDetailTitleImgPath;
	}

	public Bitmap getDetailTitleW() {
		Bitmap bmp = null;
		try {
			bmp = CustomBitmapFactory.decodeStream( mContext.openFileInput( mDetailTitleWImgPath ) );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			bmp = null;
		}

		return bmp;
	}

	public String getDetailTitleWPath() {
		return mDetailTitleWImgPath;
	}

	public Bitmap getDetailLine() {
		Bitmap bmp = null;
		try {
			bmp = CustomBitmapFactory.decodeStream( mContext.openFileInput( mDetailLineImgPath ) );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			bmp = null;
		}

		return bmp;
	}

	public String getDetailLinePath() {
		return mDetailLineImgPath;
	}

	public String getDetailText() {
		return mDetailText;
	}

	public String getStyleName() {
		return mStyleName;
	}

	public String getDate() {
		return mDate;
	}

	public String getImgPath() {
		return mImgPath;
	}


	public void setImg( String path ) {
		mImgPath = path;
	}

	public void setImgTitle( String path ) {
		mImgTitlePath = path;
	}

	public void setMovie( String path ) {
		mMoviePath = path;
	}

	public void setTitle( String path ) {
		mTitleImgPath = path;
	}

	public boolean isDefaultMusic() {
		return mDefaultMusicFlg;
	}

	/**
	 * The flag is overwritten on every call, but the default path only changes when it is true.
	 * For example, setMusic("a", true) then setMusic("b", false) leaves getMusicPath() as b,
	 * getDefaultMusicPath() as a and isDefaultMusic() false.
	 */
	public void setMusic( String path, boolean bDefaultMusic ) {
		mMusicPath = path;
		mDefaultMusicFlg = bDefaultMusic;
		if( bDefaultMusic ) {
			mDefaultMusicPath = path;
		}
	}

	public void setMusicTitle( String title, boolean bDefaultMusic ) {
		mMusicTitle = title;
		// Writes the same flag as setMusic, so isDefaultMusic() reflects whichever of the two
		// setters ran last.
		mDefaultMusicFlg = bDefaultMusic;
		if( bDefaultMusic ) {
			mDefaultMusicTitle = title;
		}
	}

	public void setDetailTitle( String path ) {
		mDetailTitleImgPath = path;
	}

	public void setDetailWTitle( String path ) {
		mDetailTitleWImgPath = path;
	}

	public void setDetailLine( String path ) {
		mDetailLineImgPath = path;
	}

	public void setDetailText( String str ) {
		mDetailText = str;
	}

	public void setStyleName( String name ) {
		mStyleName = name;
	}

	public void setDate( String date ) {
		mDate = date;
	}
}
