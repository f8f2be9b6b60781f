/*
 * Builds and runs a form for uploading a recorded movie: a title, a description, tags and four SNS
 * checkboxes, drawn over bitmap frames that are assembled in code. setLayoutItems rebuilds every
 * widget on each onResume and rotation, copying the typed text and checkbox states from the old
 * widgets into new ones. The upload button validates input in checkTextEdit, asks for
 * confirmation, and then broadcasts an upload request. onReceive handles the service's broadcast
 * replies: idle checks, progress text, failures and completion. The flags mBusy, mShowLoginView
 * and mShowProgressStop are shared by onReceive and the dialog callbacks, and they decide how Back
 * and Home behave.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.AsciiFilter;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.PublicMovieOpenHelper;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.UserAccountDialogBuilder;
import com.welrevia.android.bestshot.view.loginview.FaceBookLoginView;
import com.welrevia.android.bestshot.view.loginview.MixiLoginView;
import com.welrevia.android.bestshot.view.loginview.TwitterLoginView;

public class P09 extends BaseManifest {

	/**
	 * Input limits enforced by checkTextEdit: lengths are counted in chars, and the title is also
	 * counted in bytes from getBytes() in the platform default charset, which is UTF-8 on Android.
	 */
	private static final int DESCRIPTION_MAX_LEN = 5000;
	private static final int TAG_MAX_LEN = 120;
	private static final int TAG_MIN_LEN = 2;
	private static final int TITLE_MAX_LEN = 60;
	/**
	 * A title of 34 chars that each encode to 3 bytes gives 102 bytes; that is over 100, so it
	 * fails even though it is under 60 chars.
	 */
	private static final int TITLE_MAX_BYTE = 100;

	private static final String TAG = "manifest.P09";

	/**
	 * Hosting activity, used for views, broadcasts, dialogs and the server checker.
	 */
	private BaseActivity mContext;
	/**
	 * Holds WRAP_CONTENT; it is passed wherever a layout height should wrap.
	 */
	private int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * The three text fields are replaced on every layout rebuild; setEditTextLayout copies the
	 * text from the previous instance.
	 */
	private EditText mTitleText;
	private EditText mSetumeiText;
	private EditText mTagText;
	/**
	 * Recreated on every rebuild; createCheckBox carries the checked state over from the box being
	 * replaced.
	 */
	private CheckBox mTwitter;
	private CheckBox mFacebook;
	private CheckBox mMixi;
	private CheckBox mAmeblo;
	/**
	 * True while an SNS login overlay or the ameblo account dialog is up; Back or Home then closes
	 * the overlay instead of passing through.
	 */
	private boolean mShowLoginView = false;
	/**
	 * Overlay added to p09_top_layout for mixi, Facebook or Twitter login; null when none is
	 * shown.
	 */
	private View mLoginView = null;
	/**
	 * When true, ACTION_P09_PROGRESS messages are not forwarded as progress display; set by the
	 * error and cancel paths that dismiss progress.
	 */
	private boolean mShowProgressStop = false;
	/**
	 * Movie to upload; it is the lookup key in PublicMovieOpenHelper and is sent in the upload
	 * intent.
	 */
	private String mMoviePath;
	/**
	 * Display height, or 480 on Echo devices; the description and tag box heights are fractions of
	 * it.
	 */
	private int mDispHeight;

	/**
	 * True while the service is working on an upload; Back or Home then opens the cancel dialog.
	 */
	private boolean mBusy;

	public P09(BaseActivity context) {
		// The second argument depends only on the device check. Echo devices get
		// "com.welrevia.bestshot.P07"; all others get "com.welrevia.bestshot.P08".
		super(context,
				DeviceChecker.isEchoDevice(context) ? "com.welrevia.bestshot.P07"
						: "com.welrevia.bestshot.P08");
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler = new Handler();

		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Read here, before onResume, because the layout build and the upload intent both use it.
		mMoviePath = mBean.getCreateMoviePath();

		mBusy = false;
	}

	/**
	 * Runs on every resume because onPause swaps the content to "main", so the form must be
	 * rebuilt.
	 */
	@Override 
	public void onResume() {
		super.onResume();
		Configuration config = mContext.getResources().getConfiguration();
		setLayoutItems(config.orientation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The P09 views are discarded here; their state survives only through the field references
		// used by the next rebuild.
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	// port: 1
	// land: 2
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds every widget for the new orientation; typed text and ticks survive because the
		// builders copy them from the old widgets.
		setLayoutItems(newConfig.orientation);
	}

	/**
	 * Passes an empty negative label and null listeners, so only the positive button appears.
	 */
	private void showAlertDialog(
			String titleR, String msgR, boolean cancel,
			String positive,
			DialogInterface.OnClickListener pListener) {
		showAlertDialog(titleR, msgR, cancel, positive, pListener, "", null, null);
	}

	private void showAlertDialog(
			String titleR, String msgR, boolean cancel,
			String positive,
			DialogInterface.OnClickListener pListener,
			String nagative,
			DialogInterface.OnClickListener nListener) {
		showAlertDialog(titleR, msgR, cancel, positive, pListener, nagative, nListener, null);
	}

	/**
	 * All text arguments are resource names resolved through Resource.getString. A button is added
	 * only when its name is non-null and non-empty, and a cancel listener only when one is given.
	 */
	private void showAlertDialog(
			String titleR, String msgR, boolean cancel,
			String positive,
			DialogInterface.OnClickListener pListener,
			String nagative,
			DialogInterface.OnClickListener nListener,
			DialogInterface.OnCancelListener cListener) {
		AlertDialogEx builder = new AlertDialogEx(mContext)
		.setGravity(Gravity.TOP)
		.setTitle(Resource.getString(mContext, titleR))
		.setMessage(Resource.getString(mContext, msgR))
		.setCancelable(cancel);
		if(!(null == positive || positive.equals("")))
			builder.setPositiveButton(Resource.getString(mContext, positive), pListener);
		if(!(null == nagative || nagative.equals("")))
			builder.setNegativeButton(Resource.getString(mContext, nagative), nListener);
		if(null != cListener) builder.setOnCancelListener(cListener);
		builder.show();
	}

	@Override
	public boolean onReceive(Context con, Intent intent) {
		// Returns true when the action is consumed here; false lets the caller handle it.
		String action = intent.getAction();
		// For Back and Home there is a priority order: an open login view is closed first;
		// otherwise, during an upload, the cancel dialog is offered; otherwise the key is not
		// consumed.
		if( action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN") ||
			action.equals("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN") ) {
			// login view がある
			if(mShowLoginView) {
				if(null != mLoginView) {
					FrameLayout layout = (FrameLayout)Resource.findView(mContext, "p09_top_layout");
					layout.removeView(mLoginView);
					// Only the Facebook view is logged out and has its cache, form data and
					// history cleared before it is dropped.
					if(mLoginView instanceof FaceBookLoginView) {
						BLog.d(TAG,"Clear cache of web view.");
						((FaceBookLoginView)mLoginView).logout();
						((FaceBookLoginView)mLoginView).clearCache(true);
						((FaceBookLoginView)mLoginView).clearFormData();
						((FaceBookLoginView)mLoginView).clearHistory();
					}
					mLoginView = null;
				}
				// 認証状態を再チェックし、表示状態を更新する
				recheck();
				mShowLoginView = false;
				return true;
			} else if(mBusy) {
				// Cleared before the dialog opens; choosing "no" in showCancelDialog sets it back
				// to true.
				mBusy = false;
				showCancelDialog(action);
				return true;
			}
			return false;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK_RESULT")) {
			// When the extra "fail" is false, the service is treated as busy: mBusy is set and the
			// progress display is requested.
			boolean idle = intent.getExtras().getBoolean("fail");
			BLog.d(TAG, "IDLE: "+idle);
			if(!idle) {
				mBusy = true;
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
			}
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_YOUTUBE_LOGIN_FAIL")) {
			// The server checker was stopped when the upload began in showYouTubeEntry, so each
			// terminal result restarts it.
			mBusy = false;
			mContext.startServerChecker();
			showLoginErrorDialog();
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED")) { 
			mBusy = false;
			mContext.startServerChecker();
			showUploadFailedDialog(intent);
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FINISH")) {
			// Completion clears busy, restarts the checker, dismisses progress and shows a dialog
			// whose OK button only closes it.
			mBusy = false;
			mContext.startServerChecker();
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
			// 完了メッセージ
			new AlertDialogEx(mContext)
			.setTitle(Resource.getStringId(
					mContext, "title_confirmation"))
					.setMessage(Resource.getStringId(
							mContext, "msg_friend_publish_finish"))
							.setPositiveButton(
									Resource.getStringId(mContext, "ok"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.show();

			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_PROGRESS")) {
			// Relays the service's "MSG" text to the progress display unless an error or cancel
			// path has stopped it.
			if(!mShowProgressStop) {
				Intent progress = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW");
				progress.putExtra("MSG", intent.getExtras().getString("MSG"));
				mContext.sendBroadcast(progress);
			}
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_TWITTER_FAILED")) {
			// The four SNS failure cases differ only in the message resource; each asks for an
			// error dialog with "finish" false.
			Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			err.putExtra(
					"MSG", Resource.getString(mContext, "error_twitter_failed"));
			err.putExtra("finish", false);
			mContext.sendBroadcast(err);
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_MIXI_FAILED")) {
			Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			err.putExtra(
					"MSG", Resource.getString(mContext, "error_mixi_failed"));
			err.putExtra("finish", false);
			mContext.sendBroadcast(err);
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_FACEBOOK_FAILED")) {
			Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			err.putExtra(
					"MSG", Resource.getString(mContext, "error_facebook_failed"));
			err.putExtra("finish", false);
			mContext.sendBroadcast(err);
			return true;
		} else if(action.equals("com.welrevia.android.bestshot.ACTION_P09_AMEBLO_FAILED")) {
			Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			err.putExtra(
					"MSG", Resource.getString(mContext, "error_ameblo_failed"));
			err.putExtra("finish", false);
			mContext.sendBroadcast(err);
			return true;
		}

		// Unknown actions are left to the caller.
		return false;
	}

	/**
	 * Sets the content view before any findView lookup so the lookups hit the new layout, sends
	 * the service an idle-check request, then builds the three frames and fields, lays out the
	 * checkboxes, and finally runs recheck.
	 */
	@SuppressWarnings("deprecation")
	private void setLayoutItems(int orientation) {
		// Each rebuild allows progress messages again.
		mShowProgressStop = false;

		// getHeight is deprecated, hence the warning suppression on this method.
		mDispHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
		// ECHOは横固定・高さ480
		if(DeviceChecker.isEchoDevice(mContext)) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			mDispHeight = 480;
		}

		// Landscape uses p09_layout_side; on Echo devices orientation was forced to landscape just
		// above.
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			mContext.setContentView(Resource.getLayoutId(mContext, "p09_layout_side"));
		} else {
			mContext.setContentView(Resource.getLayoutId(mContext, "p09_layout"));
		}

		// サービスにIDLEチェック要求
		mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_SERVICE_IDLE_CHECK"));

		// 画面をタッチしたらソフトキーボードを非表示にする
		FrameLayout frameLayout = (FrameLayout)Resource.findView(mContext, "p09_top_layout");
		// Any touch on the root hides the soft keyboard; returning false lets the touch go on to
		// other handlers.
		frameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				InputMethodManager imeMgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imeMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
				return false;
			}
		});

		// ECHOの場合、フレームレイアウトのレイアウトパラメータを設定する
		if(DeviceChecker.isEchoDevice(mContext)) {
			// Echo devices pin the root frame to the 480-pixel height.
			frameLayout.setLayoutParams(
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							mDispHeight));
		}

		// Swaps between pressed and released images, and on release runs validation, opening the
		// upload confirmation only if it passes.
		Resource.findView(mContext, "p09_koukai").setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView img = (ImageView)v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setImageResource(img, "p07_01b_kokaiclick");
					break;
				case MotionEvent.ACTION_UP:
					setImageResource(img, "p07_01a_kokai");

					// タイトル、説明は必須
					if(checkTextEdit()) showYouTubeEntry();

					break;
				default:
					break;
				}
				// Consuming every event is what makes ACTION_UP reach this listener after
				// ACTION_DOWN.
				return true;
			}
		});

		// 左右反転行列
		Matrix hMatrix = new Matrix();
		// A scale of -1 on x mirrors horizontally, so each right-hand frame piece is the left
		// piece flipped.
		hMatrix.setScale(-1, 1);

		// 画像を取得
		Bitmap upsideL = Resource.getDrawable(mContext, "p09_01_upside");
		Bitmap midsideL = Resource.getDrawable(mContext, "p09_03_midside");
		Bitmap botsideL = Resource.getDrawable(mContext, "p09_05_botside");
		// 左右反転したものを作成する
		Bitmap upsideR = CustomBitmapFactory.createBitmap(
				upsideL, 0, 0, upsideL.getWidth(), upsideL.getHeight(), hMatrix, true);
		Bitmap midsideR = CustomBitmapFactory.createBitmap(
				midsideL, 0, 0, midsideL.getWidth(), midsideL.getHeight(), hMatrix, true);
		Bitmap botsideR = CustomBitmapFactory.createBitmap(
				botsideL, 0, 0, botsideL.getWidth(), botsideL.getHeight(), hMatrix, true);

		// Center pieces are not mirrored; each frame row is left, center, mirrored right.
		Bitmap upcenter = Resource.getDrawable(mContext, "p09_02_upcenter");
		Bitmap midcenter = Resource.getDrawable(mContext, "p09_04_textbase");
		Bitmap botcenter = Resource.getDrawable(mContext, "p09_06_botcenter");

		// 外国語入力エラーフィルタを生成
		InputFilter[] filters = new InputFilter[1];
		// One filter array is shared by all three text fields.
		filters[0] = new AsciiFilter(InputType.TYPE_CLASS_TEXT);

		// タイトル
		LinearLayout lTitleLayout = (LinearLayout)Resource.findView(mContext, "p09_title_layout");
		lTitleLayout.removeAllViews();
		// Each frame has three rows: top and bottom wrap their bitmaps, and the middle row sets
		// the height of the text area.
		lTitleLayout.addView(getLinearLayout(upsideL, upcenter, upsideR, WC, orientation));
		lTitleLayout.addView(getLinearLayout(midsideL, midcenter, midsideR, 8, orientation));
		lTitleLayout.addView(getLinearLayout(botsideL, botcenter, botsideR, WC, orientation));
		// The title is single-line, 50 pixels high, over a middle row 8 pixels high.
		mTitleText = setEditTextLayout("p09_title_text_layout", mTitleText, 50, false);
		// assci以外：入力エラー
		mTitleText.setFilters(filters);
		// タイトルの入力項目をフォーカス可能にする
		mTitleText.setFocusable(true);
		// ECHOはハードキーボードあり（ただし、IMSが起動する場合あり）
		if(DeviceChecker.isEchoDevice(mContext)) {
			// On Echo devices, any focus change on the title, gained or lost, asks for the soft
			// keyboard to stay visible.
			mTitleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					mContext.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
		}

		int height;
		// 説明
		height = mDispHeight/3;
		// With mDispHeight 800, the description middle row is 800/3 = 266 and its EditText is
		// 266+31 = 297 pixels high.
		LinearLayout lSetumeiLayout = (LinearLayout)Resource.findView(mContext, "p09_setumei_layout");
		lSetumeiLayout.removeAllViews();
		lSetumeiLayout.addView(getLinearLayout(upsideL, upcenter, upsideR, WC, orientation));
		lSetumeiLayout.addView(getLinearLayout(midsideL, midcenter, midsideR, height, orientation));
		lSetumeiLayout.addView(getLinearLayout(botsideL, botcenter, botsideR, WC, orientation));
		mSetumeiText = setEditTextLayout("p09_setumei_text_layout", mSetumeiText, height+31, true);
		mSetumeiText.setFilters(filters);

		// タグ
		height = mDispHeight/10;
		// With mDispHeight 800, the tag middle row is 80 and its EditText is 111 pixels high.
		LinearLayout lTagLayout = (LinearLayout)Resource.findView(mContext, "p09_tag_layout");
		lTagLayout.removeAllViews();
		lTagLayout.addView(getLinearLayout(upsideL, upcenter, upsideR, WC, orientation));
		lTagLayout.addView(getLinearLayout(midsideL, midcenter, midsideR, height, orientation));
		lTagLayout.addView(getLinearLayout(botsideL, botcenter, botsideR, WC, orientation));
		mTagText = setEditTextLayout("p09_tag_text_layout", mTagText, height+31, true);
		mTagText.setFilters(filters);

		// checkboxを配置 (twitter:8, facebook:6, mixi:3, ameblo:4)
		LinearLayout lSnsLayout = (LinearLayout)Resource.findView(mContext, "p09_sns_checkbox_layout");
		lSnsLayout.removeAllViews();
		// The ids passed here are the SNS type numbers that createCheckBox matches against the
		// AccountOpenHelper account types.
		mTwitter = createCheckBox("text_twitter", 8, mTwitter);
		mFacebook = createCheckBox("text_facebook", 6, mFacebook);
		mMixi = createCheckBox("text_mixi", 3, mMixi);
		mAmeblo = createCheckBox("text_ameblo", 4, mAmeblo);
		// Landscape puts all four boxes in one row; portrait uses two right-aligned rows, twitter
		// with mixi and facebook with ameblo.
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			lSnsLayout.addView(mTwitter);
			lSnsLayout.addView(mFacebook);
			lSnsLayout.addView(mMixi);
			lSnsLayout.addView(mAmeblo);
		} else {
			LinearLayout line1 = new LinearLayout(mContext);
			line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, WC));
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setGravity(Gravity.RIGHT);
			line1.addView(mTwitter);
			line1.addView(mMixi);
			LinearLayout line2 = new LinearLayout(mContext);
			line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, WC));
			line2.setOrientation(LinearLayout.HORIZONTAL);
			line2.setGravity(Gravity.RIGHT);
			line2.addView(mFacebook);
			line2.addView(mAmeblo);

			lSnsLayout.addView(line1);
			lSnsLayout.addView(line2);
		}

		// Unticks any restored box whose stored credentials are incomplete.
		recheck();
	}

	/**
	 * チェックボックスを作成
	 * @param resTxt
	 * @param snsID
	 * @param boxBack
	 * @return CheckBox
	 */
	private CheckBox createCheckBox(String resTxt, final int snsID, CheckBox boxBack) {
		// Each box is 215 pixels wide with wrapped height and is placed in a LinearLayout row.
		int width = 215;
		final int height = WC;
		boolean check = false;
		if(null != boxBack) {
			check = boxBack.isChecked();
		}

		CheckBox box = new CheckBox(mContext);
		box.setText(Resource.getStringId(mContext, resTxt));
		box.setTextSize(17);
		box.setGravity(Gravity.CENTER_VERTICAL);
		box.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		// The state is restored before the listener is attached below, so restoring a tick does
		// not open a login screen again.
		box.setChecked(check);
		final FrameLayout topLayout = (FrameLayout)Resource.findView(mContext, "p09_top_layout");
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unticking does nothing; ticking loads the stored account for snsID and asks for
				// a login only when the credentials are incomplete.
				if(isChecked) {
					// 選択されたら、認証情報がない場合は認証画面を表示
					final AccountOpenHelper helper = new AccountOpenHelper(mContext);
					final AccountOpenHelper.DataSet set = helper.select(snsID);
					// The helper is closed right after the read; the returned set stays in use by
					// the ameblo dialog callbacks.
					helper.close();
					switch (snsID) {
					case AccountOpenHelper.ACCOUNT_TYPE_MIXI:
						// mixi
						if(set.ace_token.equals("") || set.ref_token.equals("") || set.expires.equals("")) {
							mShowLoginView = true;
							mLoginView = new MixiLoginView(mContext);
							mLoginView.requestFocus(View.FOCUS_DOWN);
							topLayout.addView(mLoginView, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
						}
						break;
					case AccountOpenHelper.ACCOUNT_TYPE_AMEBLO:
						// ameblo：ユーザーアカウント入力画面を表示
						if(set.id.equals("") || set.pass.equals("")) {
							mShowLoginView = true;
							final UserAccountDialogBuilder builder =
							new UserAccountDialogBuilder(mContext);
							builder.setID(set.id);
							builder.setPassword(set.pass);
							builder.setTitle(Resource.getString(mContext, "text_ameblo_account"));
							builder.setCancelable(true);
							builder.setPositiveButton(
									Resource.getString(mContext, "ok"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Saves the entered id and password under snsID;
											// recheck then keeps the box ticked only if both are
											// non-empty.
											set.id = builder.getID();
											set.pass = builder.getPassword();
											final AccountOpenHelper helper = new AccountOpenHelper(mContext);
											helper.insert(snsID, set);
											helper.close();
											mShowLoginView = false;
											recheck();
										}
									});
							builder.setNegativeButton(
									Resource.getString(mContext, "cancel"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The dialog only opens when id or pass is empty, so
											// recheck here unticks the box.
											mShowLoginView = false;
											recheck();
										}
									});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									mShowLoginView = false;
									recheck();
								}
							});
							if(DeviceChecker.isEchoDevice(mContext)) {
								builder.setGravity(Gravity.TOP);
							}
							builder.show();
						}
						break;
					case AccountOpenHelper.ACCOUNT_TYPE_FACEBOOK:
						// facebook
						if(!set.ace_token.equals("")&&!set.expires.equals("")) break;
						mShowLoginView = true;
						mLoginView = new FaceBookLoginView(mContext);
						mLoginView.requestFocus(View.FOCUS_DOWN);
						topLayout.addView(mLoginView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
						break;
					case AccountOpenHelper.ACCOUNT_TYPE_TWITTER:
						// twitter
						if(set.secret.equals("") || set.token.equals("")) {
							mShowLoginView = true;
							mLoginView = new TwitterLoginView(mContext);
							mLoginView.requestFocus(View.FOCUS_DOWN);
							topLayout.addView(mLoginView, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
						}
					}
				}
			}
		});
		return box;
	}

	/**
	 * テキスト入力バーを作成
	 * @param id
	 * @param backText
	 * @param height
	 * @param multiLine
	 * @return EditText
	 */
	private EditText setEditTextLayout(String id, EditText backText, int height, boolean multiLine) {
		// The text is copied out of the previous EditText, which is then removed, so the new field
		// starts with the same content.
		FrameLayout frameLayout = (FrameLayout)Resource.findView(mContext, id);
		String src = "";
		if(null != backText) {
			SpannableStringBuilder text = (SpannableStringBuilder)backText.getText();
			src = text.toString();
			frameLayout.removeView(backText);
		}

		EditText edit = new EditText(mContext);
		edit.setText(src);
		edit.setGravity(Gravity.TOP);
		// A transparent background lets the bitmap frame rows show through behind the text.
		edit.setBackgroundColor(Color.argb(0, 0, 0, 0));
		edit.setMaxLines(500);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Fixed width of 296 pixels; the height comes from the caller.
		edit.setWidth(296);
		edit.setHeight(height);
		// This branch sets the final input type: multi-line for description and tags, single-line
		// for the title.
		if(multiLine) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		} else {
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		edit.setPadding(3, 0, 3, 0);
		frameLayout.addView(edit);
		return edit;
	}

	/**
	 * LinearLayout返却
	 * @param left
	 * @param center
	 * @param right
	 * @param height
	 * @param orientation
	 * @return LinearLayout
	 */
	private LinearLayout getLinearLayout(Bitmap left, Bitmap center, Bitmap right,
			int height, int orientation) {
		// Builds one horizontal row of three images, each stretched with FIT_XY to the given
		// height; the center piece is 270 pixels wide.
		ImageView imgL = new ImageView(mContext);
		ImageView imgC = new ImageView(mContext);
		ImageView imgR = new ImageView(mContext);
		// 描画設定
		imgL.setImageBitmap(left);
		imgC.setImageBitmap(center);
		imgR.setImageBitmap(right);
		// スケール設定
		imgL.setScaleType(ImageView.ScaleType.FIT_XY);
		imgC.setScaleType(ImageView.ScaleType.FIT_XY);
		imgR.setScaleType(ImageView.ScaleType.FIT_XY);

		// サイドの場合、右側の画像を寄せる
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			imgR.setPadding(0, 0, 130, 0);
		}

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(imgL, new LinearLayout.LayoutParams(WC, height));
		layout.addView(imgC, new LinearLayout.LayoutParams(270, height));
		layout.addView(imgR, new LinearLayout.LayoutParams(WC, height));
		return layout;
	}

	/**
	 * sns認証状態を更新する
	 */
	private void recheck() {
		// One helper serves all four lookups and is closed at the end. A box that is null or
		// unticked is skipped.
		final AccountOpenHelper helper = new AccountOpenHelper(mContext);
		// twitter
		if(null != mTwitter && mTwitter.isChecked()) {
			final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_TWITTER);
			// Each credential rule here matches the condition in createCheckBox that opens that
			// SNS's login.
			if(set.secret.equals("") || set.token.equals(""))
				mTwitter.setChecked(false);
		}
		// facebook
		if(null != mFacebook && mFacebook.isChecked()) {
			final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_FACEBOOK);
			if(set.ace_token.equals("")||set.expires.equals(""))
				mFacebook.setChecked(false);
		}
		// mixi
		if(null != mMixi && mMixi.isChecked()) {
			final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_MIXI);
			if(set.ace_token.equals("")||
					set.ref_token.equals("")||
					set.expires.equals(""))
				mMixi.setChecked(false);
		}
		// ameblo
		if(null != mAmeblo && mAmeblo.isChecked()) {
			final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_AMEBLO);
			if(set.id.equals("")||set.pass.equals(""))
				mAmeblo.setChecked(false);
		}

		helper.close();
	}

	/**
	 * エラーメッセージを表示
	 * @param msg
	 */
	private void showErrorMsg(String msg) {
		// msg is a resource name, not text; the dialog is cancelable and has only an OK button.
		showAlertDialog("title_alertdialog",
				msg, true, "ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 処理なし
					}});
	}

	/**
	 * Youtubeへの投稿確認ダイアログを表示
	 */
	private void showYouTubeEntry() {
		// 確認メッセージ
		mShowProgressStop = false;
		// On OK: mark busy, show progress, stop the server checker, then broadcast the upload with
		// the three texts, the movie path and the four SNS ticks. Cancel and Back only dismiss.
		showAlertDialog("title_confirmation",
				"msg_youtube_entry", true,
				"ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int arg1) {
						mBusy = true;
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
						mContext.getServerChecker().stop();
						Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P09_UPLOAD");
						intent.putExtra("title", mTitleText.getText().toString());
						intent.putExtra("explantion", mSetumeiText.getText().toString());
						intent.putExtra("tag", mTagText.getText().toString());
						intent.putExtra("movie_path", mMoviePath);
						intent.putExtra("twitter", mTwitter.isChecked());
						intent.putExtra("facebook", mFacebook.isChecked());
						intent.putExtra("mixi", mMixi.isChecked());
						intent.putExtra("ameblo", mAmeblo.isChecked());
						mContext.sendBroadcast(intent);
					}}, "cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int arg1) {
							di.dismiss();
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							di.dismiss();
						}
					});
	}

	/**
	 * テキスト設定について入力チェックを行う
	 * @return true:入力OK, false:入力NG
	 */
	private boolean checkTextEdit() {
		// Worked example: a 61-char title fails on the length check even if it is within 100
		// bytes.
		String title = mTitleText.getText().toString();
		// タイトルは必須
		// |title|=0 || 100byte<|title| || 60文字<|title| -> error
		if(title.equals("") || TITLE_MAX_BYTE<title.getBytes().length || TITLE_MAX_LEN<title.length()) {
			showErrorMsg("error_title_fail");
			return false;
		}
		// If this movie already has a record with a non-empty videoId, the description and tags
		// may be empty or out of range.
		PublicMovieOpenHelper helper = new PublicMovieOpenHelper(mContext);
		PublicMovieOpenHelper.DataSet set = helper.select(mMoviePath);
		helper.close();
		// すでに投稿済の場合は、詳細/タグは未入力を許容
		if(null == set || set.videoId.equals("")) {
			// |setumei|=0||setumei|>5000 -> error
			String desc = mSetumeiText.getText().toString();
			if(desc.equals("")||DESCRIPTION_MAX_LEN < desc.length()) {
				showErrorMsg("error_description_fail");
				return false;
			}
			// |tag|=0||tag|<2 || 120文字<|tag| -> error
			String tag = mTagText.getText().toString();
			// The tag "x" has length 1, which is below the minimum of 2, so it is rejected.
			if(tag.equals("")||tag.length()<TAG_MIN_LEN || TAG_MAX_LEN<tag.length()) {
				showErrorMsg("error_tag_fail");
				return false;
			}
		}
		return true;
	}

	private void setImageResource(ImageView view, String id) {
		// On OutOfMemoryError the view keeps its previous bitmap and the error is only logged.
		try {
			view.setImageBitmap(Resource.getDrawable(mContext, id));
		} catch (OutOfMemoryError e) {
			BLog.d(TAG, e.toString());
		}
	}

	private void showLoginErrorDialog() {
		// ユーザーアカウント入力
		mShowProgressStop = true;
		mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
		final AccountOpenHelper helper = new AccountOpenHelper(mContext);
		// YouTubeのアカウント情報
		final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_YOUTUBE);
		helper.close();
		final UserAccountDialogBuilder builder =
			new UserAccountDialogBuilder(mContext);
		builder.setID(set.id);
		builder.setPassword(set.pass);
		builder.setTitle(Resource.getString(mContext, "text_youtube"))
		.setCancelable(true)
		.setPositiveButton(
				Resource.getString(mContext, "ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK writes the edited id and password under the YouTube account type and
						// reopens the upload confirmation, so the user confirms again before any
						// new upload broadcast.
						dialog.dismiss();
						// ユーザーアカウントを更新する
						set.id = builder.getID();
						set.pass = builder.getPassword();
						helper.insert(AccountOpenHelper.ACCOUNT_TYPE_YOUTUBE, set);
						helper.close();
						// 投稿確認ダイアログを再表示する
						showYouTubeEntry();
					}
				}).setNegativeButton(
						Resource.getString(mContext, "cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								helper.close();
							}
						});
		if(DeviceChecker.isEchoDevice(mContext)) {
			builder.setGravity(Gravity.TOP);
		}
		builder.show();
	}

	private void showUploadFailedDialog(Intent intent) {
		// プログレス表示中断
		mShowProgressStop = true;
		mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
		// The out_of_memory extra selects which error message is shown.
		boolean outMemory = intent.getBooleanExtra("out_of_memory", false);
		Intent error = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
		if(outMemory) {
			error.putExtra("MSG", Resource.getString(mContext, "error_youtube_outofmemory"));
		} else {
			error.putExtra("MSG", Resource.getString(mContext, "error_upload"));
		}
		error.putExtra("finish", false);
		// Echo devices show the error dialog at the top with padding 100.
		if(DeviceChecker.isEchoDevice(mContext)) {
			error.putExtra("gravity", Gravity.TOP);
			error.putExtra("padding", 100);
		}
		mContext.sendBroadcast(error);
	}

	/**
	 * Not cancelable, so the user must choose. "yes" broadcasts ACTION_P09_CANCEL and then
	 * re-sends the original Back or Home action; if that action reaches onReceive again, mBusy is
	 * already false, so it is not consumed a second time.
	 */
	private void showCancelDialog(final String action) {
		// プログレス表示中断
		mShowProgressStop = true;
		mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));

		showAlertDialog("title_confirmation",
						"msg_cancel_entry",
						false, "yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P09_CANCEL"));
								mContext.sendBroadcast(new Intent(action));
							}}, "no", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The upload continues, so progress updates are allowed and
									// shown again, and the next Back asks again.
									mShowProgressStop = false;
									mBusy = true;
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
								}});
	}

}
