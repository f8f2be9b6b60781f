/*
 * Produces a sequence of sleep times, one for each getSleepTime call. It gives nine shrinking
 * ramp-in values, then the base time mNormaCntMax+1 times, then nine ramp-out values starting at
 * 30, then -1 on every call until reset. reset also picks the base from the orientation and the
 * device check.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.content.res.Configuration;

public class BestShotScrollAnimation 
{
	private static final int IZU_CNT_MAX 	= 8;
	
	private Context mContext 				= null;
	private int mIzuInCnt 					= 0;
	private int mNormalCnt 					= 0;
	private int mIzuOutCnt 					= 0;
	private int mMinSleepTime 				= 5;
	private int mNormaCntMax 				= 70;
	
	public BestShotScrollAnimation(Context context, int orientation)
	{
		mContext 							= context;
		reset(orientation);
	}
	
	public void reset(int orientation)
	{
		mIzuInCnt 	= 0;
		mIzuOutCnt 	= 0;
		mNormalCnt 	= 0;
		
		if (Configuration.ORIENTATION_LANDSCAPE == orientation || DeviceChecker.isEchoDevice(mContext))
		{
			mMinSleepTime = 10;
			mNormaCntMax 	= 50;
		}
		else
		{
			mMinSleepTime 	= 5;
			mNormaCntMax 	= 70;
		}
	}
	
	public int getSleepTime()
	{
		return izuIn();
	}
	
	private int izuIn()
	{
		int ret = 0;
		if (IZU_CNT_MAX < mIzuInCnt)
		{
			ret 		= normal();
		}
		else
		{
			// Integer division shapes the ramp: with a base of 5, counts 0 to 8 give
			// 4,4,3,3,2,2,1,1,0; with a base of 10 they give 8 down to 0.
			ret 	= mMinSleepTime * (IZU_CNT_MAX) / 10 - mIzuInCnt * mMinSleepTime / 10 + 0;
			mIzuInCnt++;
		}
		return ret;
	}
	
	private int normal()
	{
		int ret = 0;
		if (mNormaCntMax < mNormalCnt)
		{
			ret 		= izuOut();
		}
		else
		{
			ret 	= mMinSleepTime;
			mNormalCnt++;
		}
		return ret;
	}
	
	private int izuOut()
	{
		int ret		= 0;
		if (IZU_CNT_MAX < mIzuOutCnt)
		{
			ret 	= -1;
		}
		else
		{
			// With a base of 5, counts 0 to 8 give 30,30,31,31,32,32,33,33,34; with a base of 10
			// they give 30 up to 38.
			ret 	= (mMinSleepTime) * mIzuOutCnt / 10 + 30;
			mIzuOutCnt++;
		}
		return ret;
	}
	
}
