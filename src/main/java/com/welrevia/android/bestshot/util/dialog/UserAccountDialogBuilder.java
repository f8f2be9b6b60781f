/*
 * Builds a login dialog with an ID row and a password row, each a fixed-width title beside a
 * full-width text field, under a prompt message. Touching the background or either row hides the
 * soft keyboard. The setters prefill the fields and the getters read back what was typed. show
 * replaces the parent's display step. It shows nothing when the activity is finishing. On devices
 * matched by DeviceChecker.isEchoDevice it also moves the window according to the inherited
 * gravity setting and forces the keyboard visible when the ID field gains focus.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.AsciiFilter;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;

/**
 * @class   UserAccountDialogBuilder
 * @brief   ユーザ情報入力ダイヤログを生成するクラス
 */
public class UserAccountDialogBuilder extends AlertDialogEx {
	/** FILL_PARENT定数 */
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	/** WRAP_CONTENT定数 */
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/** 項目タイトルの幅 */
	private static final int TITLE_WIDTH = 100;
	
	/** ベースレイアウト*/
	private LinearLayout mBaseLayout;
	/** ID用レイアウト */
	private LinearLayout mIDLayout;
	/** パスワード用レイアウト */
	private LinearLayout mPassLayout;
	
	/** IDタイトル */
	private TextView mIDTitle;
	/** パスワードタイトル */
	private TextView mPassTitle;
	/** ID入力テキスト */
	private EditText mIDText;
	/** パスワード入力テキスト */
	private EditText mPassText;
	
	/** タッチリスナー */
	private View.OnTouchListener mListener = new View.OnTouchListener() {
		// The field initialiser runs before the constructor body but only reads the inherited
		// mContext when a touch arrives. Returning false lets the touch carry on to normal
		// handling.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ソフトキーボードを閉じる
			InputMethodManager imm =
			        (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return false;
		}
	};
	
	public UserAccountDialogBuilder(Activity context) {
		super(context);
		mBaseLayout = new LinearLayout(mContext);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setGravity(Gravity.CENTER);
		mBaseLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		
		// ID用レイアウト
		mIDLayout = new LinearLayout(mContext);
		mIDLayout.setOrientation(LinearLayout.HORIZONTAL);
		mIDLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		
		// パスワード用レイアウト
		mPassLayout = new LinearLayout(mContext);
		mPassLayout.setOrientation(LinearLayout.HORIZONTAL);
		mPassLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		
		// ID
		mIDTitle = new TextView(mContext);
		mIDTitle.setText(Resource.getString(mContext, "text_id"));
		mIDTitle.setLayoutParams(new ViewGroup.LayoutParams(TITLE_WIDTH, WC));
		mIDTitle.setGravity(Gravity.CENTER);
		
		// パスワード
		mPassTitle = new TextView(mContext);
		mPassTitle.setText(Resource.getString(mContext, "text_password"));
		mPassTitle.setLayoutParams(new ViewGroup.LayoutParams(TITLE_WIDTH, WC));
		mPassTitle.setGravity(Gravity.CENTER);
		
		// One filter array is shared by both the ID and the password field, so both get the same
		// AsciiFilter restriction.
		AsciiFilter[] filters = new AsciiFilter[]{new AsciiFilter(0)};
		
		// ID入力
		mIDText = new EditText(mContext);
		// The email-address variation only selects the keyboard layout; the shared filter is what
		// restricts the characters.
		mIDText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mIDText.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		mIDText.setFilters(filters);
		mIDText.setFocusable(true);
		mIDText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Both conditions must hold: the dialog must already have been shown, which stores
				// mDialog, and the device must be one that DeviceChecker matches. Otherwise focus
				// changes leave the soft input mode alone.
				if(mDialog != null && DeviceChecker.isEchoDevice(mContext)){
					mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
							SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		// パスワード入力
		mPassText = new EditText(mContext);
		// The password variation masks the typed characters on screen.
		mPassText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPassText.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		mPassText.setFilters(filters);
		
		// 入力促進文
		TextView urlText = new TextView(mContext);
		urlText.setText(Resource.getString(mContext, "msg_registration"));
		urlText.setTextSize(18);
		urlText.setPadding(6, 3, 6, 5);
		
		mIDLayout.addView(mIDTitle);
		mIDLayout.addView(mIDText);
		mIDLayout.setPadding(0, 0, 10, 0);
		mPassLayout.addView(mPassTitle);
		mPassLayout.addView(mPassText);
		mPassLayout.setPadding(0, 0, 10, 0);
		mBaseLayout.addView(urlText);
		mBaseLayout.addView(mIDLayout);
		mBaseLayout.addView(mPassLayout);
		// The rows get the listener as well as the base layout, so touching any area outside the
		// text fields closes the keyboard.
		mBaseLayout.setOnTouchListener(mListener);
		mIDLayout.setOnTouchListener(mListener);
		mPassLayout.setOnTouchListener(mListener);
		setView(mBaseLayout);
	}
	
	@Override
	public AlertDialog show() {
		AlertDialog dialog;
		// For a finishing activity no dialog is shown and null is returned, so callers must handle
		// a null result.
		if(mContext.isFinishing()){
			dialog = null;
		}else{
			// Shows through the inherited builder rather than super.show, and stores the result in
			// the inherited mDialog that the focus listener reads.
			mDialog = mBuilder.show();
			
			if(DeviceChecker.isEchoDevice(mContext)){
				int h = mContext.getWindowManager().getDefaultDisplay().getHeight();
				WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
				// With a display height h of 800: CENTER keeps the window's existing attributes;
				// TOP pins it to the top with y 0; BOTTOM centres it with y 160 (800 / 5); any
				// other gravity pins it to the top with y 88 (800 / 9, integer division).
				switch(mGravity){
					case Gravity.CENTER:	
						break;
					case Gravity.TOP:
						params.gravity = Gravity.TOP;
						params.y = 0;
						break;
					case Gravity.BOTTOM:
						params.gravity = Gravity.CENTER;
						params.y = h / 5;
						break;
					default:
						params.gravity = Gravity.TOP;
						params.y = h / 9;
						break;
				}
				mDialog.getWindow().setAttributes(params);
			}
			
			dialog = mDialog;
		}
		return dialog;
	}
	
	/**
	 * IDの設定
	 * @param id ユーザー名
	 */
	public UserAccountDialogBuilder setID(final String id) {
		// Writes the text as a plain buffer and returns this builder, so the ID and password
		// setters can be chained.
		mIDText.setText(id, TextView.BufferType.NORMAL);
		return this;
	}
	
	/**
	 * パスワードの設定
	 * @param password パスワード
	 */
	public UserAccountDialogBuilder setPassword(final String password) {
		mPassText.setText(password, TextView.BufferType.NORMAL);
		return this;
	}
	
	/**
	 * ID入力処理
	 * @return ユーザー名
	 */
	public String getID() {
		return mIDText.getText().toString();
	}
	
	/**
	 * パスワード入力処理
	 * @return ユーザーパスワード
	 */
	public String getPassword() {
		return mPassText.getText().toString();
	}
}
