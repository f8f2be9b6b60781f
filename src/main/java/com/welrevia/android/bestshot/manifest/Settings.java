/*
 * Builds the settings screen as sections of tappable text rows for the basic account,
 * social-network accounts, net storage and about, and reacts to taps on them. On every resume,
 * setLayoutItems re-inflates the layout, and the set*List methods fill each section's container
 * with rows built by the get* methods. Each row gets its own ViewBackgroundColorTimer, which tints
 * it while pressed. A completed tap opens a credential or storage dialog, sends a broadcast, shows
 * the readme, or lays a login view over the screen through addLoginView. That overlay is kept in
 * mView, which onReceive also uses to remove it, and both paths lock on mContext.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ViewBackgroundColorTimer;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.dialog.BSDialogBuilder;
import com.welrevia.android.bestshot.util.dialog.NetStorageDialogBuilder;
import com.welrevia.android.bestshot.util.dialog.UserAccountDialogBuilder;
import com.welrevia.android.bestshot.view.loginview.FaceBookLoginView;
import com.welrevia.android.bestshot.view.loginview.MixiLoginView;
import com.welrevia.android.bestshot.view.loginview.TwitterLoginView;

public class Settings extends BaseManifest {

	private static final String TAG = "manifest.Settings";

	/**
	 * Left padding is in pixels, since setPadding takes pixels. Text size goes through the
	 * single-argument setTextSize, which Android reads as scaled pixels (sp).
	 */
	private static final int PADDING_LEFT = 30;
	private static final float TEXT_SIZE = 23;

	/**
	 * Pressed tint: alpha 102 of 255, roughly 40% opaque pale yellow. UP_COLOR below is fully
	 * transparent, and the pair is handed to every row's timer.
	 */
	private static final int DOWN_COLOR = Color.argb(102, 0xFF, 0xFF, 0x99);
	private static final int UP_COLOR = Color.argb(0,0,0,0);

	  /**
	   * Lets the anonymous touch listeners pass this Settings object on; inside them, plain this
	   * means the listener.
	   */
	  private Settings mThis = this;

	/**
	 * The hosting activity, used to create views, look up resources and open databases. It is also
	 * the lock that guards mView.
	 */
	private BaseActivity mContext;
	/**
	 * Root FrameLayout of the current inflation; addLoginView stacks overlays on it. It stays null
	 * until the first setLayoutItems, so addLoginView does nothing before then.
	 */
	private FrameLayout mLayout;
	/**
	 * The login overlay now shown on mLayout, or null; there is at most one at a time.
	 */
	private View mView;

	/**
	 * Passes a fixed string to BaseManifest and keeps the activity for building views and for
	 * locking.
	 */
	public Settings(BaseActivity d) {
		super(d, "com.welrevia.bestshot.P01");
		mContext = d;
	}

  @Override
  public void onResume () {
    super.onResume();

    // Reads the orientation in effect now, so every resume rebuilds the screen against the current
    // configuration.
    Configuration config = mContext.getResources().getConfiguration();
    int orientation = config.orientation;

    setLayoutItems(orientation);
  }

	private void setLayoutItems (int orientation) {

		// Any previous overlay belonged to the layout that setContentView is about to replace, so
		// the reference is dropped under the same lock that addLoginView and onReceive use.
		synchronized (mContext) {
			mView = null;
		}


	      // Re-inflating on every resume gives empty section containers, so the rows appended
	      // below are not duplicated across resumes.
	      mContext.setContentView(Resource.getLayoutId(mContext, "settings_layout"));
	      FrameLayout layout = ((FrameLayout) Resource.findView(mContext, "settings_layout"));

	      // Touching outside of an input field hides the soft keyboard
	      layout.setOnTouchListener(new View.OnTouchListener() {
	          @Override
	          public boolean onTouch(View v, MotionEvent event) {
	            InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            // Returning false leaves the touch unconsumed, so the layout's own handling still
	            // receives it after the keyboard is hidden.
	            return false;
	          }
	      });

		// Stored before any rows are built, so addLoginView has a parent as soon as a row can be
		// tapped.
		mLayout = layout;

		// Each call fills a different container that it looks up by id in the freshly inflated
		// layout.
		setBasiSettingsList();
		setSnsSettingsList();
		setNetStorageSettingsList();
		setAboutList();

	}

	private View createLineView() {
		View line = new View(mContext);
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1));
		line.setBackgroundColor(Color.rgb(0xBB, 0xBB, 0xBB));

		LinearLayout ill = new LinearLayout(mContext);
		ill.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ill.setPadding(30, 0, 30, 0);
		ill.addView(line);

		return ill;
	}

	private View createPaddingView() {
		View v = new View(mContext);
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 10));
		return v;
	}

	private void setBasiSettingsList() {
		boolean liteFlag;

		// A License value of 1 marks the lite edition; any other value, for example 0, builds the
		// full basic section.
		if (1 == License.get(mContext)) {
			liteFlag = true;
		} else {
			liteFlag = false;
		}

		// The lite edition has no basic settings
		if (liteFlag) {
			Resource.findView(mContext, "basic_settings_text").setVisibility(View.GONE);
		} else {
			((TextView) Resource.findView(mContext, "basic_settings_text")).setTextSize(TEXT_SIZE);
		    // The order is: account row, divider, friend row, then a 10-pixel spacer closing the
		    // section.
		    LinearLayout basicLayout = (LinearLayout)Resource.findView(mContext, "basic_settings_layout");
		    basicLayout.addView(getWelreviaAccount());
		    basicLayout.addView(createLineView());
		    basicLayout.addView(getFirendRegist());

		    basicLayout.addView(createPaddingView());
		}
	}

	private void setSnsSettingsList() {
		((TextView) Resource.findView(mContext, "sns_settings_text")).setTextSize(TEXT_SIZE);

	    LinearLayout snsLayout = (LinearLayout)Resource.findView(mContext, "sns_settings_layout");
	    // Five account rows separated by four dividers, with a spacer after the last one.
	    snsLayout.addView(getYouTubeAccount());
	    snsLayout.addView(createLineView());
	    snsLayout.addView(getTwitterAccount());
	    snsLayout.addView(createLineView());
	    snsLayout.addView(getMixiAccount());
	    snsLayout.addView(createLineView());
	    snsLayout.addView(getFacebookAccount());
	    snsLayout.addView(createLineView());
	    snsLayout.addView(getAmebloAccount());

	    snsLayout.addView(createPaddingView());

	}

	private void setNetStorageSettingsList() {
		((TextView) Resource.findView(mContext, "netstorage_settings_text")).setTextSize(TEXT_SIZE);

	    LinearLayout storageLayout = (LinearLayout)Resource.findView(mContext, "netstorage_settings_layout");
	    storageLayout.addView(getStorageAccount());

	    storageLayout.addView(createPaddingView());
	}

	private void setAboutList() {
		((TextView) Resource.findView(mContext, "about_text")).setTextSize(TEXT_SIZE);

	    LinearLayout aboutLayout = (LinearLayout)Resource.findView(mContext, "about_layout");
	    aboutLayout.addView(getAbout());

	    aboutLayout.addView(createPaddingView());
	}

	private View getAbout () {

		TextView about = new TextView(mContext);
		about.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		about.setTextSize(TEXT_SIZE);
		about.setPadding(PADDING_LEFT, 0, 0, 0);
		about.setText(Resource.getStringId(mContext, "msg_about_setting"));

		// Every row has its own timer, so a press on one row never affects another row's highlight
		// or tap state.
		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(about, DOWN_COLOR, UP_COLOR);

		about.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stays true unless the finger leaves the row, so ACTION_DOWN is consumed and
				// Android keeps delivering the rest of the gesture to this listener.
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					// The action fires only if the timer is still running, which means no move
					// outside the row has stopped it since ACTION_DOWN.
					if(timer.isRun()) {
						timer.stop();
						BSDialogBuilder.showReadme (mContext, null);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// accept is called on every move before the bounds check. For a 200x50 row,
					// x=-1 or y=51 stops the timer, while x=200 still counts as inside because
					// only width < x is out.
					timer.accept();
					// The press is cancelled once the finger leaves the view
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						// Once outside, the rest of the move is left unconsumed, and the later
						// ACTION_UP finds the timer stopped and does nothing.
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return about;
	}

	private View getWelreviaAccount () {
		// The user account is read once, when the row is built. Taps reuse this set instead of
		// querying again.
		UserAccountOpenHelper help = new UserAccountOpenHelper(mContext);
		final UserAccountOpenHelper.DataSet set = help.select();
		help.close();

		TextView welreviaView = new TextView(mContext);
		welreviaView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		welreviaView.setTextSize(TEXT_SIZE);
		welreviaView.setPadding(PADDING_LEFT, 0, 0, 0);
		welreviaView.setText(Resource.getStringId(mContext, "text_user_setting"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(welreviaView, DOWN_COLOR, UP_COLOR);

		welreviaView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					if(timer.isRun()) {
						timer.stop();
						// A new dialog is built on each completed tap, prefilled from the captured
						// set.
						final UserAccountDialogBuilder builder = new UserAccountDialogBuilder(mContext);
						builder.setID(set.welrevia_id);
						builder.setPassword(set.welrevia_pass);
						builder.setTitle(Resource.getString(mContext, "text_welrevia_account"));
						builder.setCancelable(true);
						builder.setPositiveButton(Resource.getString(mContext, "ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The edited values are written into the captured set, so the next
								// tap on this row shows them without another read.
								set.welrevia_id = builder.getID();
								set.welrevia_pass = builder.getPassword();
								// A new helper is opened just for the write and closed right after
								// it.
								UserAccountOpenHelper help = new UserAccountOpenHelper(mContext);
								help.update(set);
								help.close();
							}
						});
						builder.setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

  				// On devices that DeviceChecker reports as Echo, the dialog is placed at the top
  				// of the screen. Elsewhere the builder's default placement is used.
  				if(DeviceChecker.isEchoDevice(mContext)) {
  					builder.setGravity(Gravity.TOP);
  				}

						// Cancel does nothing, so only OK changes the stored account.
						builder.show();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return welreviaView;
		}

	private View getFirendRegist() {
		TextView freindView = new TextView(mContext);
		freindView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		freindView.setPadding(PADDING_LEFT, 0, 0, 0);
		freindView.setTextSize(TEXT_SIZE);
		freindView.setText(Resource.getStringId(mContext, "msg_friend_setting"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(freindView, DOWN_COLOR, UP_COLOR);

		freindView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					if(timer.isRun()) {
						timer.stop();
						// The tap only sends a broadcast with this fixed action; what it opens is
						// handled by whichever receiver registers for it.
						mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P13"));
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return freindView;
	}

	private View getYouTubeAccount() {
		// The helper is closed right after the select, and the OK handler opens a fresh one to
		// save. Accounts are stored under key 7 here and key 4 for
		// Ameblo.
		final AccountOpenHelper helper = new AccountOpenHelper(mContext);
		// Reads the stored row for the YouTube account type; the set is captured by the listeners
		// below.
		final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_YOUTUBE);
		helper.close();

		TextView youtubeAccount = new TextView(mContext);
		youtubeAccount.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		youtubeAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		youtubeAccount.setTextSize(TEXT_SIZE);
		youtubeAccount.setText(Resource.getStringId(mContext, "text_youtube_account"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(youtubeAccount, DOWN_COLOR, UP_COLOR);

		youtubeAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
				if(timer.isRun()) {
					timer.stop();

					final UserAccountDialogBuilder builder = new UserAccountDialogBuilder(mContext);
					builder.setID(set.id);
					builder.setPassword(set.pass);
					builder.setTitle(Resource.getString(mContext, "text_youtube"));
					builder.setCancelable(true);
					builder.setPositiveButton(Resource.getString(mContext, "ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The edited id and password are copied into the captured set first,
							// so a reopened dialog shows them.
							set.id = builder.getID();
							set.pass = builder.getPassword();
							AccountOpenHelper helper = new AccountOpenHelper(mContext);
							// Saved through insert with the YouTube type, not through update as in
							// the user-account row.
							helper.insert(AccountOpenHelper.ACCOUNT_TYPE_YOUTUBE, set);
							helper.close();
						}
					});
					builder.setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							helper.close();
						}
					});
					if(DeviceChecker.isEchoDevice(mContext)) {
						builder.setGravity(Gravity.TOP);
					}
					builder.show();
				}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return youtubeAccount;
	}

	private View getTwitterAccount () {
		TextView twitterAccount = new TextView(mContext);
		twitterAccount.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		twitterAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		twitterAccount.setTextSize(TEXT_SIZE);
		twitterAccount.setText(Resource.getStringId(mContext, "text_twitter_account"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(twitterAccount, DOWN_COLOR, UP_COLOR);

		twitterAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Logs each action code, along with the timer state and the steps on release.
				BLog.d(TAG, "Twitter account. onTouch(" + event.getAction() + ")");
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					BLog.d(TAG, "timer is run. " + timer.isRun());
					if(timer.isRun()) {
						BLog.d(TAG, "timer stop.");
						timer.stop();
						BLog.d(TAG, "addLoginView exec.");
						// A new TwitterLoginView is built on every tap; addLoginView removes any
						// earlier overlay before adding it.
						addLoginView(new TwitterLoginView(mContext));
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return twitterAccount;
	}

	private  View getMixiAccount () {
		TextView mixiAccount = new TextView(mContext);
		mixiAccount.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mixiAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		mixiAccount.setTextSize(TEXT_SIZE);
		mixiAccount.setText(Resource.getStringId(mContext, "text_mixi_account"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(mixiAccount, DOWN_COLOR, UP_COLOR);

		mixiAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					BLog.d(TAG, "getMixiAccount down s");
					timer.start();
					BLog.d(TAG, "getMixiAccount down e");
					break;
				case MotionEvent.ACTION_UP:
					BLog.d(TAG, "getMixiAccount up s 1");
					if(timer.isRun()) {
						BLog.d(TAG, "getMixiAccount up s 2");
						timer.stop();
						BLog.d(TAG, "getMixiAccount up s 3");
						// Same overlay path as Twitter, with a new MixiLoginView on each tap.
						addLoginView(new MixiLoginView(mContext));
					}
					BLog.d(TAG, "getMixiAccount up e");
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return mixiAccount;
	}

	private View getFacebookAccount () {
		TextView faceBookAccount = new TextView(mContext);
		faceBookAccount.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		faceBookAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		faceBookAccount.setTextSize(TEXT_SIZE);
		faceBookAccount.setText(Resource.getStringId(mContext, "text_facebook_account"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(faceBookAccount, DOWN_COLOR, UP_COLOR);

		faceBookAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					if(timer.isRun()) {
						timer.stop();
						// Same overlay path, with a new FaceBookLoginView on each tap.
						addLoginView(new FaceBookLoginView(mContext));
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return faceBookAccount;
	}

	private View getAmebloAccount() {
		// Same pattern as getYouTubeAccount, using key 4: the helper is closed after the select
		// and OK opens a fresh one to save.
		final AccountOpenHelper helper = new AccountOpenHelper(mContext);
		// Reads the stored row for the Ameblo account type; the set is captured by the listeners
		// below.
		final AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_AMEBLO);
		helper.close();

		TextView amebloAccount = new TextView(mContext);
		amebloAccount.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		amebloAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		amebloAccount.setTextSize(TEXT_SIZE);
		amebloAccount.setText(Resource.getStringId(mContext, "text_ameblo_account"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(amebloAccount, DOWN_COLOR, UP_COLOR);

		amebloAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					if(timer.isRun()) {
						timer.stop();
						final UserAccountDialogBuilder builder = new UserAccountDialogBuilder(mContext);
						builder.setID(set.id);
						builder.setPassword(set.pass);
						builder.setTitle(Resource.getString(mContext, "text_ameblo"));
						builder.setCancelable(true);
						builder.setPositiveButton(Resource.getString(mContext, "ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								set.id = builder.getID();
								set.pass = builder.getPassword();
								AccountOpenHelper helper = new AccountOpenHelper(mContext);
								// Saved through insert with the Ameblo type after the captured set
								// has been updated.
								helper.insert(AccountOpenHelper.ACCOUNT_TYPE_AMEBLO, set);
								helper.close();
							}
						});
						builder.setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								helper.close();
							}
						});
						if(DeviceChecker.isEchoDevice(mContext)) {
							builder.setGravity(Gravity.TOP);
						}
						builder.show();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return amebloAccount;
	}

	private View getStorageAccount() {
		TextView netStorageAccount = new TextView(mContext);
		netStorageAccount.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		netStorageAccount.setPadding(PADDING_LEFT, 0, 0, 0);
		netStorageAccount.setTextSize(TEXT_SIZE);
		netStorageAccount.setText(Resource.getStringId(mContext, "text_select_netstorage"));

		final ViewBackgroundColorTimer timer = new ViewBackgroundColorTimer(netStorageAccount, DOWN_COLOR, UP_COLOR);

		netStorageAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				int width = v.getWidth();
				int height = v .getHeight();
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					timer.start();
					break;
				case MotionEvent.ACTION_UP:
					if(timer.isRun()) {
						timer.stop();
		        		// mThis is passed because this, at this point, would be the touch listener
		        		// rather than the Settings object.
		        		final NetStorageDialogBuilder ds = new NetStorageDialogBuilder(mContext, mThis);
		        		ds.setTitle(Resource.getStringId(mContext, "text_select_netstorage"));
		        		ds.setPositiveButton (
		        				Resource.getStringId(mContext, "ok"),
		        				new DialogInterface.OnClickListener(){
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        						// Only OK persists the choice; Cancel has an empty
		        						// handler, so nothing in this code writes it.
		        						ds.saveDb();
		        					}
		        				}
		        				);
		        		ds.setNegativeButton (
		        				Resource.getStringId(mContext, "cancel"),
		        				new DialogInterface.OnClickListener(){
		        					@Override
		        					public void onClick(DialogInterface dialog, int which) {
		        					}
		        				}
		        				);
		        		// The dialog is not placed at the top on Echo devices, unlike the account
		        		// dialogs.
		        		ds.show();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					timer.accept();
					if (x < 0 || width < x || y < 0 || height < y) {
						timer.stop();
						result = false;
					}
					break;
				}

				return result;
			}
		});

		return netStorageAccount;
	}

	@Override
	public boolean onReceive (Context con, Intent intent) {
		// Only two actions matter here: the back-button broadcast and the Twitter-login broadcast.
		String action = intent.getAction();

		if (action.equals("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN")|| action.equals("com.welrevia.android.bestshot.ACTION_TWITTER_LOGIN")) {
			synchronized (mContext) {
				// Returns true only when an overlay was actually removed. A matching action with
				// no overlay, or any other action, returns false, so the caller can act on its
				// own.
				if (null != mView) {
					// The root is looked up again by id rather than taken from mLayout; both refer
					// to the layout inflated by the latest setLayoutItems.
					FrameLayout layout = ((FrameLayout) Resource.findView(mContext, "settings_layout"));
					layout.removeView(mView);
					mView = null;
					return true;
				}
			}
		}

		return false;
	}

	public void addLoginView(View childView) {
		// Locks on the same activity object as setLayoutItems and onReceive, so the overlay is
		// never swapped while it is being cleared or removed.
		synchronized (mContext) {
			BLog.d(TAG, "addLoginView. " + childView.toString());
			// Before the first onResume, mLayout is null and the view is silently not shown.
			if (null != mLayout) {
				BLog.d(TAG, "addLoginView");
				// Replacing any existing overlay keeps at most one login view on the screen.
				if (null != mView) {
					BLog.d(TAG, "removeView. " + mView.toString());
					mLayout.removeView(mView);
					mView = null;
				}

				mView = childView;
				// Added last to the FrameLayout, so it is drawn above the settings lists inflated
				// earlier.
				mLayout.addView(mView);
				// Moves focus into the new overlay so that key input goes to it rather than to the
				// lists underneath.
				mView.requestFocus(View.FOCUS_DOWN);

				BLog.d(TAG, "addLoginView finish");
			}
		}
	}
}
