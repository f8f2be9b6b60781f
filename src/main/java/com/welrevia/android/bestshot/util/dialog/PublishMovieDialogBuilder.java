/*
 * Builds a comment-entry dialog from a centered label above a full-width text field, and exposes
 * the typed text through getComment. Touching the background closes the soft keyboard. Focusing
 * the field asks the window to keep the keyboard visible, but only once show has stored the
 * dialog. Call show before expecting that focus behaviour; until then mDialog is null and the
 * focus listener does nothing.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.Resource;

/**
 * @class   PublishMovieDialogBuilder
 * @brief   動画公開時のコメント入力ダイヤログを生成するクラス
 */
public class PublishMovieDialogBuilder extends AlertDialogEx {
	/** FILL_PARENT定数 */
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	/** WRAP_CONTENT定数 */
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/**
	 * Set only by show, and read by the focus listener to reach the dialog window.
	 */
	private AlertDialog mDialog;
	private EditText mCommentText;
	
	public PublishMovieDialogBuilder(final Activity context) {
		super(context);
		LinearLayout baseLayout = new LinearLayout(context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.CENTER);
		baseLayout.setPadding(10, 0, 10, 0);
		baseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ソフトキーボードを閉じる
				InputMethodManager imm =
				        (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard for the touched view's window and returns false, so the touch
				// is not consumed and normal handling continues.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));
		
		// コメント入力
		TextView comment = new TextView(context);
		comment.setText(Resource.getString(context, "text_comment"));
		comment.setTextSize(17);
		comment.setPadding(0, 5, 0, 5);
		comment.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		comment.setGravity(Gravity.CENTER);
		
		mCommentText = new EditText(context);
		mCommentText.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		mCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A focus change before show has run finds mDialog null and leaves the soft input
				// mode unchanged.
				if(mDialog != null){
					mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
							SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		baseLayout.addView(comment);
		baseLayout.addView(mCommentText);
		this.setView(baseLayout);
	}
	
	@Override
	public AlertDialog show() {
		// Keeps the dialog the parent returns so the focus listener can later change its window's
		// soft input mode.
		mDialog = super.show();
		return mDialog;
	}
	
	public String getComment() {
		String value = mCommentText.getText().toString();
		if(value == null){
			value = "";
		}
		return value;
	}
}
