/*
 * Shows the user's friend IDs as a grid of check boxes, with touch actions to send a friend
 * request and to delete the checked friends. onCreate and onConfigurationChanged both rebuild the
 * whole screen through setLayoutItems, which inflates the layout, wires the add and delete buttons
 * and starts setCheckBoxList. That method loads the friend list on a worker thread and posts the
 * row building back through mHandler. mCheckList carries the ticked IDs from the old boxes into
 * the rebuilt grid. Server calls for requests and deletes also run on worker threads, bracketed by
 * progress show and dismiss broadcasts.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.android.bestshot.http.FriendsClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.FriendOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.FriendDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class P13 extends BaseManifest {
	private static final String TAG = "manifest.P13";
	/**
	 * Item and padding sizes are passed straight to LayoutParams, so they are raw pixels, not
	 * density-scaled units.
	 */
	private static final int ITEM_SIZE_W = 230;
	private static final int ITEM_SIZE_H = 70;
	private static final int PADDING_W = 5;
	/**
	 * Snapshot of the ticked IDs taken just before each rebuild; setCheckBoxList reads it to tick
	 * matching boxes again.
	 */
	private List<String> mCheckList;

	public P13(BaseActivity context) {
		super(context, "com.welrevia.bestshot.SETTINGS");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = mContext.getResources().getConfiguration();
		setLayoutItems(config.orientation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setLayoutItems(newConfig.orientation);
	}

	/**
	 * Runs on a worker thread, since it logs in and fetches over the network. The stored account
	 * row supplies the credentials.
	 */
	private List<String> getFriendList() {
		List<String> list = new ArrayList<String>();
		UserAccountOpenHelper userHeloper = new UserAccountOpenHelper(mContext);
		UserAccountOpenHelper.DataSet set = userHeloper.select();
		userHeloper.close();

		FriendsClient client = new FriendsClient(mContext);
		client.initialize(true);
		try {
			client.login(set.welrevia_id, set.welrevia_pass, true);
			List<FriendsClient.FriendInfo> friendList = client.getFriendsList();
			// A non-null server list replaces the whole local friend table; a null result falls
			// back to whatever FriendOpenHelper already holds.
			if (friendList != null) {
				FriendOpenHelper helper = new FriendOpenHelper(mContext);
				helper.deleteAll();
				list = new ArrayList<String>();
				// Update FRIEND_TABLE
				for (FriendsClient.FriendInfo info : friendList) {
					list.add(info.friendID);
					helper.insert(info.friendID);
				}
				helper.close();

			} else {
				FriendOpenHelper helper = new FriendOpenHelper(mContext);
				list = helper.select();
				helper.close();
			}
		} finally {
			// In the finally block so the client is deinitialized even when login or the fetch
			// throws.
			client.deinitialize();
		}

		return list;
	}

	/**
	 * orientation is not used for layout here; it is only captured so deleteFriend can call this
	 * method again after deleting.
	 */
	private void setLayoutItems(final int orientation) {
		// Read before the new layout replaces the boxes, so that the rebuilt rows tick them again.
		mCheckList = getCheckList();
		mContext.setContentView(Resource.getLayoutId(mContext, "p13_layout"));
		final TextView addView = (TextView) Resource.findView(mContext, "add");
		addView.setText("[ " + Resource.getString(mContext, "text_add") + " ]");
		addView.setTextSize(20.0f);
		addView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Pressing widens and lightens the shadow; releasing restores it and opens the
				// request dialog.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					addView.setShadowLayer(10, 0, 0, Color.rgb(0xdd, 0xdd, 0xdd));
					break;
				}
				case MotionEvent.ACTION_UP: {
					addView.setShadowLayer(4, 0, 0, Color.rgb(0xbb, 0xbb, 0xbb));

					final FriendDialogBuilder builder = new FriendDialogBuilder(mContext);
					builder.setCancelable(true)
						.setTitle(Resource.getString(mContext, "title_friend_request"))
						.setPositiveButton(Resource.getStringId(mContext, "ok"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String welreviaId = builder.getID();
								String comment = builder.getComment();
								// An empty ID closes the dialog without sending anything.
								if (!welreviaId.equals("")) {
									sendFriendRequest(welreviaId, comment);
								}
							}
						}).setNegativeButton(Resource.getString(mContext, "cancel"), new DialogInterface.OnClickListener() {

					        @Override
							public void onClick(DialogInterface dialog, int id) {
							}
					    }).show();
					break;
				}
				default: {
					break;
				}
				}
				// Returning true consumes ACTION_DOWN, which is needed for this view to receive
				// the later ACTION_UP.
				return true;
			}
		});				

		final TextView delView = (TextView) Resource.findView(mContext, "del");
		delView.setText("[ " + Resource.getString(mContext, "text_del") + " ]");
		delView.setTextSize(20.0f);
		delView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					delView.setShadowLayer(10, 0, 0, Color.rgb(0xdd, 0xdd, 0xdd));
					break;
				}
				case MotionEvent.ACTION_UP: {
					delView.setShadowLayer(4, 0, 0, Color.rgb(0xbb, 0xbb, 0xbb));

					// Reads the boxes at release time. With nothing ticked, it returns before any
					// dialog, after the shadow has already been restored.
					final List<String> checkList = getCheckList();
					if (checkList.size() == 0) {
						return false;
					}

					new AlertDialogEx(mContext)
						.setGravity(Gravity.TOP)
						.setTitle(Resource.getStringId(mContext, "title_confirmation"))
						.setMessage(Resource.getStringId(mContext, "msg_friend_publish_user_del"))
						.setPositiveButton(Resource.getStringId(mContext, "ok"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// The list captured at touch time is deleted, even if boxes change
								// while the dialog is open.
								deleteFriend(checkList, orientation);
							}
						})
						.setNegativeButton(Resource.getStringId(mContext, "cancel"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					break;
					
				}
				default: {
					break;
				}
				}
				return true;
			}
		});				

		setCheckBoxList();
	}

	private void setCheckBoxList() {
		final LinearLayout base = (LinearLayout) Resource.findView(mContext, "linear");
		// Clears the previous message and rows, so repeated rebuilds do not stack grids.
		base.removeAllViews();

		TextView msg = new TextView(mContext);
		msg.setText(Resource.getString(mContext, "msg_friend_publish_2"));
		msg.setTextColor(0xffffffff);
		msg.setTextSize(15.0f);
		msg.setGravity(Gravity.CENTER);
		msg.setPadding(0, 0, 0, 6);
		msg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		base.addView(msg);

		int w = mContext.getWindowManager().getDefaultDisplay().getWidth();
		w -= PADDING_W;

		// Example: a 720 px display gives w = 715, itemMax = 715 / 235 = 3 columns and padding =
		// (715 - 3 * 230) / 4 = 6 px. That spacing goes before, between and after the items.
		final int itemMax = w / (ITEM_SIZE_W + PADDING_W);
		final int padding = (w - (itemMax * ITEM_SIZE_W)) / (itemMax + 1);

		// Copied into a final local for the inner Runnable, so this grid uses the snapshot taken
		// for this build even if mCheckList is later replaced.
		final List<String> checkList = mCheckList;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The dismiss sits in the finally block, so it is sent even if getFriendList
				// throws. It follows the post, so it can arrive before the rows are drawn.
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
				try {
					final List<String> friendList = getFriendList();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Skips building views when the activity is already finishing.
							if (!mContext.isFinishing()) {
								int index = 0;
								// Each pass builds one row: left padding, then itemMax pairs of
								// item and padding. With 7 friends and 3 columns, the rows hold 3,
								// 3 and 1, and the last row gets 2 blank views so its columns line
								// up.
								while (index < friendList.size()) {
									LinearLayout linear = new LinearLayout(mContext);
									linear.setGravity(Gravity.CENTER);
									linear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ITEM_SIZE_H));

									View paddingL = new View(mContext);
									paddingL.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));
									linear.addView(paddingL);

									for (int i = 0; i < itemMax; i++) {
										View item = null;
										if (index < friendList.size()) {
											CheckBox box = new CheckBox(mContext);
											box.setText(friendList.get(index));
											box.setTextSize(17.0f);
											box.setGravity(Gravity.CENTER_VERTICAL);
											box.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));
											// Matching is by the displayed text, so every box
											// whose ID equals a saved name is ticked.
											for (String name : checkList) {
												if (box.getText().toString().equals(name)) {
													box.setChecked(true);
												}
											}
											item = box;
											index++;
										} else {
											View blank = new View(mContext);
											blank.setLayoutParams(new LinearLayout.LayoutParams(ITEM_SIZE_W, ITEM_SIZE_H));
											item = blank;
										}

										View view = new View(mContext);
										view.setLayoutParams(new LinearLayout.LayoutParams(padding, ITEM_SIZE_H));
										linear.addView(item);
										linear.addView(view);
									}

									base.addView(linear);
								}
								// A 30 px spacer after the last row.
								View view = new View(mContext);
								view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 30));
								base.addView(view);
							}
						}
					});
				} finally {
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
				}
			}
		}).start();
	}

	/**
	 * Walks only the direct LinearLayout children of "linear" and collects the text of each ticked
	 * CheckBox. The message TextView and the spacers are skipped. If the view is not found, it
	 * returns an empty list.
	 */
	private List<String> getCheckList() {
		List<String> list = new ArrayList<String>();
		LinearLayout base = (LinearLayout) Resource.findView(mContext, "linear");
		if (base != null) {
			for (int i=0; i<base.getChildCount(); i++) {
				View view = base.getChildAt(i);
				if (view instanceof LinearLayout) {
					LinearLayout linear = (LinearLayout) view;
					for (int j=0; j<linear.getChildCount(); j++) {
						view = linear.getChildAt(j);
						if (view instanceof CheckBox) {
							CheckBox box = (CheckBox) view;
							if (box.isChecked()) {
								list.add(box.getText().toString());
								BLog.d(TAG, box.getText().toString());
							}
						}
					}
				}
			}
		}
		return list;
	}

	private void sendFriendRequest(final String welreviaId, final String comment) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));

				FriendsClient client = new FriendsClient(mContext);
				client.initialize(true);
				try {
					// This login overload takes no ID or password here, unlike the one in
					// getFriendList.
					if (client.login(true)) {
						final int error = client.entryFriend(welreviaId, comment);
						String msg = "";
						// Code 0 means success and leaves msg empty. Codes 1 to 4 pick their own
						// strings, and any other code reuses the code 4 string.
						switch (error) {
						case 1:
							msg = Resource.getString(mContext, "error_friend_error_1");
							break;
						case 2:
							msg = Resource.getString(mContext, "error_friend_error_2");
							break;
						case 3:
							String tmp = Resource.getString(mContext, "error_friend_error_3");
							// The code 3 message has its %s replaced by the requested ID.
							msg = tmp.replace("%s", welreviaId);
							break;
						case 4:
							msg = Resource.getString(mContext, "error_friend_error_4");
							break;
						case 0:
							msg = "";
							break;
						default:
							msg = Resource.getString(mContext, "error_friend_error_4");
						}
						final String s = msg;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (!mContext.isFinishing()) {
									// An empty message marks success and shows a toast; any other
									// text goes to the error dialog receiver.
									if (s.equals("")) {
										Toast.makeText(mContext, Resource.getStringId(mContext, "mas_friend_request"), Toast.LENGTH_LONG).show();
									} else {
										Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
										intent.putExtra("MSG", s);
										intent.putExtra("finish", false);
										mContext.sendBroadcast(intent);
									}
								}
							}
						});
					} else {
						// A failed login is reported straight from the worker thread, without
						// posting to mHandler.
						Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
						intent.putExtra("MSG", Resource.getString(mContext, "error_login"));
						intent.putExtra("finish", false);
						mContext.sendBroadcast(intent);
					}
				} finally {
					// Runs on every path, so the progress indicator is dismissed and the client
					// released whether login fails or succeeds.
					client.deinitialize();
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
				}
			}
		}).start();
	}

	private void deleteFriend(final List<String> checkList, final int orientation) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));

				FriendsClient client = new FriendsClient(mContext);
				client.initialize(true);
				try {
					if (client.login(true)) {
						FriendOpenHelper helper = new FriendOpenHelper(mContext);
						for (String id : checkList) {
							// A local row is removed only when the server reports the delete
							// succeeded, so IDs that fail stay in FRIEND_TABLE.
							if (client.deleteFriend(id)) {
								helper.delete(id);
							}
						}
						helper.close();
					} else {
						Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
						intent.putExtra("MSG", Resource.getString(mContext, "error_login"));
						intent.putExtra("finish", false);
						mContext.sendBroadcast(intent);
						// This path dismisses progress itself before returning, because it skips
						// the rebuild below; the finally still deinitializes the client.
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
						return;
					}
				} finally {
					client.deinitialize();
				}
				// On success, progress is left for the rebuild's own setCheckBoxList thread to
				// dismiss after it reloads the list.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Runs on the handler thread because setLayoutItems replaces the content
						// view.
						setLayoutItems(orientation);
					}
				});
			}
		}).start();
	}
}
