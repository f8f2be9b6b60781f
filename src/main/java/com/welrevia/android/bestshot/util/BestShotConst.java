/*
 * Holds shared constants with no behaviour of their own: action strings, key names, and int codes
 * for results, styles and states. Each string is compared by exact value, so two pieces of code
 * stay in step only when both refer to the same constant here.
 */
package com.welrevia.android.bestshot.util;

public class BestShotConst 
{
	public static final String ACTION_STATUS					= "com.welrevia.android.bestshot.ACTION_STATUS";
	public static final String EXTRA_INT_RESULT_CODE 			= "RESULT";
	/**
	 * The RESULT_ codes are 1, 2 and 10, all distinct and none of them 0, so a lookup default of 0
	 * cannot be mistaken for any of them.
	 */
	public static final int RESULT_BACK 						= 1;
	public static final int RESULT_HOME 						= 2;
	public static final int RESULT_ALL_FINISH					= 10;
	/**
	 * Each service action value drops the SERVICE_ part of its constant name; for example,
	 * ACTION_SERVICE_CANCEL holds text ending in ACTION_CANCEL, so searching logs for the
	 * constant's name will not find its value.
	 */
	public static final String ACTION_SERVICE_START_HTTP		= "com.welrevia.android.bestshot.ACTION_START_HTTP";
	public static final String ACTION_SERVICE_GET_STATUS 		= "com.welrevia.android.bestshot.ACTION_GET_STATUS";
	public static final String ACTION_SERVICE_CANCEL 			= "com.welrevia.android.bestshot.ACTION_CANCEL";
	public static final String ACTION_SERVICE_P06_CONTINUE_STATE= "com.welrevia.android.bestshot.ACTION_P06_CONTINUE_STATE";
	public static final String ACTION_P06_RENDER_RESTART		= "com.welrevia.android.bestshot.ACTION_P06_RENDER_RESTART";
	/**
	 * Rendering and upload each have a FINISH and a PERCENT action. These upload values differ
	 * from ACTION_P09_UPLOAD_FINISH and ACTION_P09_PROGRESS below, so neither pair matches the
	 * other.
	 */
	public static final String ACTION_RENDERING_FINISH 			= "com.welrevia.android.bestshot.ACTION_RENDERING_FINISH";
	public static final String ACTION_RENDERING_PERCENT 		= "com.welrevia.android.bestshot.ACTION_RENDERING_PERCENT";
	public static final String ACTION_OUT_OF_MEMORY 			= "com.welrevia.android.bestshot.ACTION_OUT_OF_MEMORY";
	public static final String ACTION_UPLOAD_FINISH 			= "com.welrevia.android.bestshot.ACTION_UPLOAD_FINISH";
	public static final String ACTION_UPLOAD_PERCENT 			= "com.welrevia.android.bestshot.ACTION_UPLOAD_PERCENT";
	/**
	 * Each failure action has a matching lower-case key further down, EXTRA_BOOL_FACEBOOK through
	 * EXTRA_BOOL_MIXI, whose values are the same four names.
	 */
	public static final String ACTION_P09_FACEBOOK_FAILED		= "com.welrevia.android.bestshot.ACTION_P09_FACEBOOK_FAILED";
	public static final String ACTION_P09_TWITTER_FAILED		= "com.welrevia.android.bestshot.ACTION_P09_TWITTER_FAILED";
	public static final String ACTION_P09_AMEBLO_FAILED			= "com.welrevia.android.bestshot.ACTION_P09_AMEBLO_FAILED";
	public static final String ACTION_P09_MIXI_FAILED			= "com.welrevia.android.bestshot.ACTION_P09_MIXI_FAILED";
	public static final String ACTION_P09_YOUTUBE_LOGIN_FAIL	= "com.welrevia.android.bestshot.ACTION_P09_YOUTUBE_LOGIN_FAIL";
	public static final String ACTION_P09_UPLOAD				= "com.welrevia.android.bestshot.ACTION_P09_UPLOAD"; 
	public static final String ACTION_P09_UPLOAD_FAILED			= "com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED"; 
	public static final String ACTION_P09_PROGRESS				= "com.welrevia.android.bestshot.ACTION_P09_PROGRESS"; 
	public static final String ACTION_P09_UPLOAD_FINISH			= "com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FINISH"; 
	public static final String ACTION_P09_CANCEL		 		= "com.welrevia.android.bestshot.ACTION_P09_CANCEL"; 
	public static final String ACTION_VIEW_RESIZE 				= "com.welrevia.android.bestshot.ACTION_VIEW_RESIZE"; 
	public static final String EXTRA_INT_PADDING				= "padding";
	public static final String EXTRA_INT_GRAVITY 				= "gravity";
	/**
	 * Screen-specific actions carry the screen code, such as P02 or P10, in both the constant name
	 * and the value.
	 */
	public static final String ACTION_P02_UPDATE 				= "com.welrevia.android.bestshot.ACTION_P02_UPDATE";
	public static final String ACTION_P10_FILE_DELETE			= "com.welrevia.android.bestshot.ACTION_P10_FILE_DELETE";
	public static final String ACTION_P10_UPDATE 				= "com.welrevia.android.bestshot.ACTION_P10_UPDATE";
	public static final String ACTION_P10_ITEM_NOTHING 			= "com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING";
	public static final String ACTION_REMOVE_ITEM 				= "com.welrevia.android.bestshot.ACTION_REMOVE_ITEM";
	public static final String ACTION_SEND 						= "com.welrevia.android.bestshot.ACTION_SEND";
	public static final String ACTION_BACK_BUTTON_DOWN 			= "com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN";
	public static final String ACTION_HOME_BUTTON_DOWN 			= "com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN";
	public static final String ACTION_SEARCH_REQUEST_HIT		= "com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT";
	public static final String ACTION_IMG_FILE_CLICK			= "com.welrevia.android.bestshot.ACTION_IMG_FILE_CLICK";
	public static final String ACTION_MOVIE_FILE_CLICK			= "com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK";
	public static final String ACTION_ON_START					= "com.welrevia.android.bestshot.ACTION_ON_START";
	public static final String ACTION_OK_BUTTON_DOWN 			= "com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN";
	public static final String ACTION_ERROR_DIALOG_SHOW 		= "com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW";
	public static final String ACTION_TWITTER_LOGIN             = "com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN";
	
	/**
	 * The idle-check action and its result action are separate strings that differ only by the
	 * _RESULT suffix in their values.
	 */
	public static final String ACTION_P09_SERVICE_IDLE_CHECK 	= "com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK";
	public static final String ACTION_P09_SERVICE_IDLE_CHECK_SRESULT = "com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK_RESULT";
	public static final String ACTION_PROGRESS_SHOW 			= "com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW";
	public static final String ACTION_PROGRESS_DOWNLOAD 		= "com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD";
	public static final String ACTION_PROGRESS_LOGIN 			= "com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN";
	public static final String ACTION_PROGRESS_DISMISS 			= "com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS";
	
	public static final String ACTION_P06_RETRY					= "con.welrevia.android.bestshot.ACTION_P06_RETRY";
	public static final String ACTION_P06_ERROR					= "com.welrevia.android.bestshot.ACTION_P06_ERROR";
	
	/**
	 * These screen-start actions use the shorter com.welrevia.bestshot prefix, unlike the actions
	 * above. The exact string is what gets matched, so keep it as written.
	 */
	public static final String ACTION_START_P01 				= "com.welrevia.bestshot.P01";
	public static final String ACTION_START_SETTINGS 			= "com.welrevia.bestshot.SETTINGS";
	public static final String ACTION_START_USERREGIST			= "com.welrevia.bestshot.USERREGIST";
	public static final String ACTION_START_P02 				= "com.welrevia.bestshot.P02";
	public static final String ACTION_START_P03 				= "com.welrevia.bestshot.P03";
	public static final String ACTION_START_P04 				= "com.welrevia.bestshot.P04";
	public static final String ACTION_START_P05 				= "com.welrevia.bestshot.P05";
	public static final String ACTION_START_P06 				= "com.welrevia.bestshot.P06";
	/**
	 * The _SERVICE variants of P06 and P09 are separate strings from the plain screen actions; for
	 * example, ending in P06 versus P06_SERVICE means one never matches the other.
	 */
	public static final String ACTION_START_P06_SERVICE 		= "com.welrevia.bestshot.P06_SERVICE";
	public static final String ACTION_START_P07 				= "com.welrevia.bestshot.P07";
	public static final String ACTION_START_P08 				= "com.welrevia.bestshot.P08";
	public static final String ACTION_START_P09 				= "com.welrevia.bestshot.P09";
	public static final String ACTION_START_P09_SERVICE 		= "com.welrevia.bestshot.P09_SERVICE";
	public static final String ACTION_START_P10 				= "com.welrevia.bestshot.P10";
	public static final String ACTION_START_P11 				= "com.welrevia.bestshot.P11";
	public static final String ACTION_START_P12 				= "com.welrevia.bestshot.P12";
	/**
	 * This key's text is "fail", not "idle", so anything that reads it by a literal string must
	 * use "fail".
	 */
	public static final String EXTRA_BOOL_IDLE					= "fail";
	public static final String ACTION_START_P13 				= "com.welrevia.bestshot.P13";
	
	public static final String ACTION_START_P02_MUSIC 			= "com.welrevia.bestshot.P02_MUSIC";

	
	/**
	 * STYLE is the key "STYLE", and the STYLE_ values run from 0 to 3 with no gaps, so any value
	 * outside 0..3 names no known style.
	 */
	public static final String STYLE 							= "STYLE";
	public static final int STYLE_CINEMA 						= 0;
	public static final int STYLE_BIRTHDAY 						= 1;
	public static final int STYLE_RETRO 						= 2;
	public static final int STYLE_WEDDING 						= 3;
	
	public static final String EXTRA_STR_MSG 					= "MSG";
	
	/**
	 * STATE_NONE is -1, below every other state; the rest run from 0 to 4 in the order listed,
	 * from STATE_UPLOADING through STATE_FINISH.
	 */
	public static final int STATE_NONE 							= -1;
	public static final int STATE_UPLOADING 					= 0;
	public static final int STATE_UPLOADED 						= 1;
	public static final int STATE_RENDERING 					= 2;
	public static final int STATE_COMPLETE 						= 3;
	public static final int STATE_FINISH						= 4;
	
	public static final String EXTRA_STR_FILE_PATH 				= "file_path";
	public static final String EXTRA_STR_MOVIE_PATH				= "movie_path";
	public static final String EXTRA_STR_TAG 					= "tag";
	public static final String EXTRA_STR_TYPE 					= "type";
	public static final String EXTRA_BOOL_OUTOFMEMORY 			= "out_of_memory";
	public static final String EXTRA_BOOL_FINISH 				= "finish";
	public static final String EXTRA_BOOL_FACEBOOK 				= "facebook";
	public static final String EXTRA_BOOL_TWITTER 				= "twitter";
	public static final String EXTRA_BOOL_AMEBLO 				= "ameblo";
	public static final String EXTRA_BOOL_MIXI 					= "mixi";
	
	/**
	 * These keys are plain lower-case words and must be read back with exactly this text,
	 * including the spelling "explantion".
	 */
	public static final String EXTRA_STR_VIDEO_ID 				= "videoid";
	public static final String EXTRA_STR_TITLE 					= "title";
	public static final String EXTRA_STR_EXPLANTION 			= "explantion";
	public static final String EXTRA_STR_CLASS_NAME 			= "class_name";
	/**
	 * Unlike the screen-start actions, this uses the longer com.welrevia.android.bestshot prefix.
	 */
	public static final String ACTION_UPDATE_TEXT				= "com.welrevia.android.bestshot.ACTION_UPDATE_TEXT";

}
