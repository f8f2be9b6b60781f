/*
 * Builds a dialog for entering an ID and a comment, laid out as a vertical stack of two labels and
 * two text fields passed to setView. show is overridden to remember the shown dialog, so the
 * fields' focus listeners can force the soft keyboard visible. getID and getComment read the
 * fields back afterwards.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.welrevia.android.bestshot.util.Resource;

public class FriendDialogBuilder extends AlertDialogEx {
	/**
	 * Separate from the inherited mDialog and set by show, so the focus listeners do nothing
	 * before show or when show returned null.
	 */
	private AlertDialog mDialog;
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private EditText mIDText;
	private EditText mCommentText;

	public FriendDialogBuilder(final Activity context) {
		super(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(10, 0, 10, 0);
		layout.setOnTouchListener(new View.OnTouchListener() {

			// Touching the layout hides the keyboard. Returning false leaves the touch unconsumed
			// for other handlers.
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager  inputMethodManager =
					(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE); 
				inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), 0); 
				return false; 
			}
		});
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(WC, WC);
		layout.setLayoutParams(param);

		TextView idTitle = new TextView(context);
		idTitle.setText(Resource.getString(context, "text_welrevia_id"));
		idTitle.setTextSize(17);
		idTitle.setPadding(0, 5, 0, 5);
		idTitle.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		idTitle.setGravity(Gravity.CENTER);

		AsciiFilter[] filter = {new AsciiFilter(0)};
		mIDText = new EditText(context);
		mIDText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mIDText.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		mIDText.setFilters(filter);
		mIDText.setFocusable(true);
		mIDText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean arg1) {
				// Runs on both gaining and losing focus, because the focus flag is ignored.
				if (mDialog != null) mDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			}
		});

		TextView commentTitle = new TextView(context);
		commentTitle.setText(Resource.getString(context, "text_comment"));
		commentTitle.setTextSize(17);
		commentTitle.setPadding(0, 5, 0, 5);
		commentTitle.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		commentTitle.setGravity(Gravity.CENTER);

		mCommentText = new EditText(context);
		mCommentText.setLayoutParams(new ViewGroup.LayoutParams(FP, WC));
		// The comment field starts filled with the msg_please_register text, so getComment returns
		// it unless the user edits it.
		mCommentText.setText(Resource.getStringId(context, "msg_please_register"));
		mCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean arg1) {
				if (mDialog != null) mDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			}
		});
		layout.addView(idTitle);
		layout.addView(mIDText);
		layout.addView(commentTitle);
		layout.addView(mCommentText);

		// setView has to run here, before show builds the dialog from the builder.
		setView(layout);
	}

	@Override
	public AlertDialog show() {
		mDialog = super.show();

		return mDialog;
	}

	public String getID() {
		// The text is read at call time, so this reflects whatever the field holds then, and an
		// empty field gives an empty string.
		String id = mIDText.getText().toString();

		if (id == null) {
			id = "";
		}

		return id;
	}

	public String getComment() {
		String comment = mCommentText.getText().toString();

		if (comment == null) {
			comment = "";
		}

		return comment;
	}
}
