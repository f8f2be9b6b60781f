/*
 * Builds a dialog for choosing a net storage service (Picasa, Photozou or Flickr) and editing its
 * login ID and password. The constructor reads the current service code from the user account row
 * and the stored Picasa and Photozou accounts, then pre-selects the matching radio button and
 * fills the fields. Changing the selection updates mNetStorage and the fields. Choosing Flickr
 * closes the dialog and adds a FlickrLoginView to the Settings. saveDb writes the account row for
 * the selected code and then the code itself.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.manifest.Settings;
import com.welrevia.android.bestshot.util.AsciiFilter;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.view.loginview.FlickrLoginView;

/**
 * ネットストレージ関係のダイアログを構築するクラス
 *
 */
public class NetStorageDialogBuilder extends AlertDialogEx {
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	/**
	 * Fixed width for the ID and password labels so both fields line up.
	 */
	private static final int TITLE_WIDTH = 100;
	private EditText mIdEdit;
	private EditText mPassEdit;
	/**
	 * Selected service code: 2 for Picasa, 1 for Photozou, 5 for Flickr, or 0 when nothing is
	 * selected, in which case saveDb writes nothing.
	 */
	private int mNetStorage;
	/**
	 * Separate from the inherited mDialog. show sets it, and it is used to close the dialog when
	 * Flickr is chosen.
	 */
	private AlertDialog mDialog = null;
	/**
	 * Hides the inherited Activity field with the BaseActivity passed in, which the database
	 * helpers and FlickrLoginView receive.
	 */
	private BaseActivity mContext;

	public NetStorageDialogBuilder(final BaseActivity cont, final Settings settings) {
		super(cont);

		mContext = cont;
		mNetStorage = 0;
		UserAccountOpenHelper usHelper = new UserAccountOpenHelper(cont);
		UserAccountOpenHelper.DataSet usSet = usHelper.select();
		usHelper.close();
		int netStorage = usSet.netstorage;
		
		// 2:Picasa, 1:フォト蔵
		AccountOpenHelper dbHelper = new AccountOpenHelper(cont);
		final AccountOpenHelper.DataSet picasaSet =
			dbHelper.select(AccountOpenHelper.ACCOUNT_TYPE_PICASA);
		final AccountOpenHelper.DataSet photozouSet =
			dbHelper.select(AccountOpenHelper.ACCOUNT_TYPE_PHOTOZOU);
		dbHelper.close();

		LinearLayout layout = new LinearLayout(cont);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);
		layout.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
		// mLstener is a field initializer, so it already exists here: initializers run after
		// super() and before the rest of the constructor body.
		layout.setOnTouchListener(mLstener);

		TextView title = new TextView(cont);
		TextView idTitle = new TextView(cont);
		TextView passTitle = new TextView(cont);
		title.setText(Resource.getStringId(cont, "msg_select_netstorage"));
		idTitle.setText(Resource.getStringId(cont, "text_id"));
		passTitle.setText(Resource.getStringId(cont, "text_password"));
		idTitle.setLayoutParams(new ViewGroup.LayoutParams(TITLE_WIDTH, WC));
		idTitle.setGravity(Gravity.CENTER);
		passTitle.setLayoutParams(new ViewGroup.LayoutParams(TITLE_WIDTH, WC));
		passTitle.setGravity(Gravity.CENTER);

		final EditText idField = new EditText(cont);
		final EditText passField = new EditText(cont);
		AsciiFilter[] filters = {new AsciiFilter(0)};
		idField.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		idField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		idField.setFilters(filters);
		passField.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		passField.setInputType(0x81);
		passField.setFilters(filters);

		final RadioButton rPicasa = new RadioButton(cont);
		final RadioButton rPhotozou = new RadioButton(cont);
		final RadioButton rFlickr = new RadioButton(cont);
		// IDs 0, 1 and 2 are what radioG.check receives and what onCheckedChanged looks up with
		// findViewById.
		rPicasa.setId(0);
		rPicasa.setText(Resource.getStringId(cont, "text_picasa"));
		rPicasa.setOnTouchListener(mLstener);
		rPhotozou.setId(1);
		rPhotozou.setText(Resource.getStringId(cont, "text_photozou"));
		rPhotozou.setOnTouchListener(mLstener);
		rFlickr.setId(2);
		rFlickr.setText(Resource.getStringId(cont, "text_flickr"));
		rFlickr.setOnTouchListener(mLstener);

		final LinearLayout idLayout = new LinearLayout(cont);
		idLayout.setOrientation(LinearLayout.HORIZONTAL);
		idLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
		idLayout.addView(idTitle);
		idLayout.addView(idField);
		final LinearLayout passLayout = new LinearLayout(cont);
		passLayout.setOrientation(LinearLayout.HORIZONTAL);
		passLayout.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
		passLayout.addView(passTitle);
		passLayout.addView(passField);
		
		RadioGroup radioG = new RadioGroup(cont);
		radioG.setPadding(30, 0, 0, 0);
		radioG.addView(rPicasa);
	    radioG.addView(rPhotozou);
	    radioG.addView(rFlickr);
	    // 現在の設定値をセットする (2:Picasa, 1:フォト蔵, 5:Flickr)
	    switch (netStorage) {
	    case 2:
	    	radioG.check(rPicasa.getId());
	    	idField.setText(picasaSet.id);
	    	passField.setText(picasaSet.pass);
	    	mNetStorage = 2;
	    	break;
	    	
	    case 1:
	    	radioG.check(rPhotozou.getId());
	    	idField.setText(photozouSet.id);
	    	passField.setText(photozouSet.pass);
	    	mNetStorage = 1;
	    	break;
	    	
	    case 5:
	    	radioG.check(rFlickr.getId());
	    	// Flickr uses no ID or password in this dialog, so both rows are hidden.
	    	idLayout.setVisibility(LinearLayout.GONE);
			passLayout.setVisibility(LinearLayout.GONE);
	    	mNetStorage = 5;
	    	break;
	    	
	    // Any other stored code leaves no button checked, the fields empty and mNetStorage at 0.
	    default:
	    	break;
	    }
	    
	    radioG.setOnTouchListener(mLstener);
		// The listener is attached after the initial check call, so pre-selecting the stored
		// service does not fire it. Otherwise choosing Flickr at construction would add a login
		// view.
		radioG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is one of the IDs set above, so v is compared with the three buttons
				// by identity.
				View v = group.findViewById(checkedId);
				
				if (v == rPicasa) {
					idLayout.setVisibility(LinearLayout.VISIBLE);
					passLayout.setVisibility(LinearLayout.VISIBLE);
					idField.setText(picasaSet.id);
					passField.setText(picasaSet.pass);
					mNetStorage = 2;
				}
				
				if (v == rPhotozou) {
					idLayout.setVisibility(LinearLayout.VISIBLE);
					passLayout.setVisibility(LinearLayout.VISIBLE);
					idField.setText(photozouSet.id);
					passField.setText(photozouSet.pass);
					mNetStorage = 1;
				}
				
				if (v == rFlickr) {
					mNetStorage = 5;
					idLayout.setVisibility(LinearLayout.GONE);
					passLayout.setVisibility(LinearLayout.GONE);
					
					// ログインビューをつくる
					if (mDialog != null) {
						// mDialog is null before show, so selecting Flickr at that point only adds
						// the login view.
						mDialog.dismiss();
					}
					
					FlickrLoginView flickrLoginView = new FlickrLoginView(mContext);
					settings.addLoginView(flickrLoginView);
				}
			}
		});

		layout.addView(title);
		layout.addView(radioG);
		layout.addView(idLayout);
		layout.addView(passLayout);
		
		setView(layout);
		mIdEdit = idField;
		mPassEdit = passField;
	}
	
	/**
	 * OnTouch共通リスナー
	 */
	private View.OnTouchListener mLstener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			  // Hides the soft keyboard on any touch of the layout, the radio group or a radio
			  // button. It returns false so the touch still reaches the button.
			  InputMethodManager  inputMethodManager =
				  (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE); 
			  inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), 0); 
			  return false; 
		}
	};
	
	public void saveDb() {
		// AccountOpenHelperとUserAccountOpenHelperのDBに設定値をセットする
		if (mNetStorage != 0) {
			// Reads the existing row for the chosen code, replaces ID and password with the field
			// text, and writes it back; Flickr's row keeps the user id that FlickrLoginView stored.
			AccountOpenHelper accountOpenHelper = new AccountOpenHelper(mContext);
			AccountOpenHelper.DataSet accountDataSet = accountOpenHelper.select(mNetStorage);
			if (mNetStorage != AccountOpenHelper.ACCOUNT_TYPE_FLICKR) {
				accountDataSet.id = mIdEdit.getText().toString();
				accountDataSet.pass = mPassEdit.getText().toString();
			}
			accountOpenHelper.insert(mNetStorage, accountDataSet);
			accountOpenHelper.close();
			
			UserAccountOpenHelper userAccountOpenHelper = new UserAccountOpenHelper(mContext);
			UserAccountOpenHelper.DataSet usDataSet = userAccountOpenHelper.select();
			// Records the selected code in the user account row, which the constructor reads the
			// next time to pre-select the service.
			usDataSet.netstorage = mNetStorage;
			userAccountOpenHelper.update(usDataSet);
			userAccountOpenHelper.close();
		}
	}
	
	@Override
	public AlertDialog show() {
		mDialog = super.show();
		
		return mDialog;
	}
}
