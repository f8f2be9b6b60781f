package com.welrevia.android.bestshot.manifest;

import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;

import java.util.ArrayList;

public class BaseItem {
	private long mP05ItemNum; //item number of selected content from P05
	private int mP05BestShotTime; //time of Best Shot image from P05
	private String mP05FileName;  //file name of selected content  from P05                 
	private ArrayList<ThumbnailBitmap> mBestShotItemList; // List of Best Shot images for creating JPEG video.
	private StyleInfo mStyleInfo;
	private String mCreateMoviePath; // File path of created JPEG video.
	
	public BaseItem() {
		mBestShotItemList = new ArrayList<ThumbnailBitmap>();
	}

	public void setP05Param(long itemNum, String fileName, int bestshotTime) {
		mP05FileName = fileName;
		mP05ItemNum = itemNum;
		mP05BestShotTime = bestshotTime;
	}

	public String getP05FileName() {
		return mP05FileName;
	}
	
	public long getP05ItemNum() {
		return mP05ItemNum;
	}
	
	public int getP05BestShotTime() {
		return mP05BestShotTime;
	}

	/**
	 * Only the best-shot list is guarded by this object's lock; the other fields are set and read
	 * without it.
	 */
	public synchronized void addBestShotItem(ThumbnailBitmap item) {
		mBestShotItemList.add(item);
	}
	
	/**
	 * An index at or past the end yields null instead of throwing; a negative index still throws.
	 */
	public synchronized ThumbnailBitmap getBestShotItem(int number) {
		return (number < mBestShotItemList.size())? mBestShotItemList.get(number) : null;
	}
	
	public synchronized int getBestShotItemSize() {
		return mBestShotItemList.size();
	}
	
	/**
	 * Removes by position and shifts later items down one; an index at or past the end is ignored.
	 */
	public synchronized void removeBestShotItem(int number) {
		if (number < mBestShotItemList.size()) {
			mBestShotItemList.remove(number);
		}
	}
	
	public synchronized void clerBestShotItem() {
		mBestShotItemList.clear();
	}
	
	public void setStyleInfo(StyleInfo styleInfo) {
		mStyleInfo = styleInfo;
	}
	
	public StyleInfo getStyleInfo() {
		return mStyleInfo;
	}

	public void setCreateMoviePath(String path) {
		mCreateMoviePath = path;
	}
	
	public String getCreateMoviePath() {
		return mCreateMoviePath;
	}
	
	
}
