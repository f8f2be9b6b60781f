/*
 * Lets an edit through only when the inserted text wholly matches the regex chosen by type, and
 * calls the optional callback for each accepted insert. An unknown type gives an empty pattern, so
 * nothing is filtered.
 */
package com.welrevia.android.bestshot.util;

import android.text.InputFilter;
import android.text.Spanned;

public class AsciiFilter implements InputFilter {
	private static final String PATTERN_USER_ID 	= "^[a-zA-Z0-9_@.-]+$";
	private static final String PATTERN_YOUTUBE 	= "^[^<>]+$";
	
	public static final int TYPE_USER_ID 			= 0;
	public static final int TYPE_YOUTUBE 			= 1;
	
	private String mPattern;
	private CallBack mCall;
	
	public interface CallBack 
	{
		abstract void press();
	}
	
	public AsciiFilter(int type) 
	{
		switch (type) {
		case TYPE_USER_ID:
			mPattern 				= PATTERN_USER_ID;
			break;
		case TYPE_YOUTUBE:
			mPattern 				= PATTERN_YOUTUBE;
			break;
		default:
			mPattern 				= "";
			break;
		}
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	{
		if (!mPattern.equals(""))
		{
			// Only the inserted chunk is tested, not the resulting field: pasting "a b" under
			// TYPE_USER_ID is dropped whole because of its space.
			if (!source.toString().matches(mPattern))
			{
				source 				= "";
			}
			else
			{
				if (mCall != null)
				{
					mCall.press();
				}
			}
		}
		return source;
	}

	public void setCallBack(CallBack call)
	{
		mCall 						= call;
	}

}
