/*
 * Shows the app's fixed dialogs (unsupported device, network error, account entry, an introduction
 * sequence and a download confirmation), keeping a reference only to the latest in the static
 * mDialog. Each public show method is synchronized on the class and closes whatever mDialog holds
 * via dissmis before building an AlertDialogEx or UserAccountDialogBuilder. It then stores the
 * dialog that show returns. Introduction pages chain by recursion: each positive click opens the
 * next page, and the last page can lead into the account dialog. Results reach callers through
 * CallBack.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import com.welrevia.android.bestshot.http.PublishMovieClient;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class BSDialogBuilder {
	/**
	 * Holds the most recently shown dialog. isShowing and dissmis act on it, and the account
	 * dialog's OK handler reads its focus to hide the keyboard.
	 */
	static private Dialog mDialog = null;
	
	/**
	 * 非サポート端末のダイアログを表示する
	 *
	 * @param context			コンテキスト
	 */
	static synchronized public void showDeviceNoSupport(final Activity context) {
		// Closes the dialog from any earlier call so this one replaces it.
		dissmis();
		mDialog = new AlertDialogEx(context)
				.setGravity(Gravity.TOP)
				.setCancelable(true)
				.setTitle(Resource.getString(context, "text_introduction"))
				.setMessage(Resource.getString(context, "msg_terminal"))
				.setPositiveButton(Resource.getString(context, "ok"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK finishes the activity. The dialog is cancelable and has no
						// cancel listener, so backing out leaves the activity running.
						context.finish();
					}
				}).show();
	}
	
	/**
	 * ネットワーク異常ダイアログ
	 * 
	 * @param context			コンテキスト
	 */
	static synchronized public void showNetworkError(final Activity context) {
		dissmis();
		// Not cancelable, so the back key cannot dismiss it, and OK finishes the activity.
		mDialog = new AlertDialogEx(context)
				.setGravity(Gravity.TOP)
				.setTitle(Resource.getString(context, "title_alertdialog"))
				.setMessage(Resource.getString(context, "error_network"))
				.setCancelable(false)
				.setPositiveButton(Resource.getStringId(context, "ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.finish();
					}
				}).show();
	}
	
	/**
	 * 登録ユーザ登録宣言
	 * 
	 * @param context
	 */
	static synchronized public void showUserAccountRegist(final Activity context, final CallBack callBack) {
		dissmis();
		
		// ライトの場合は表示しない
		if (License.get(context) == 1) {
			// dissmis has already closed the previous dialog, so in this case the call leaves
			// nothing from this class on screen.
			return;
		}
		
		UserAccountOpenHelper usHelper = new UserAccountOpenHelper(context);
		// The row returned by select supplies the initial ID and password. The same DataSet is
		// updated in place and written back when OK is pressed.
		final UserAccountOpenHelper.DataSet set = usHelper.select();
		usHelper.close();
		
		final UserAccountDialogBuilder userAccountBuilder = new UserAccountDialogBuilder(context);
		userAccountBuilder.setID(set.welrevia_id);
		userAccountBuilder.setPassword(set.welrevia_pass);
		userAccountBuilder.setTitle(Resource.getString(context, "text_welrevia_account"));
		userAccountBuilder.setCancelable(false);
		userAccountBuilder.setPositiveButton(Resource.getString(context, "ok"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ユーザアカウント上書き
				set.welrevia_id = userAccountBuilder.getID();
				set.welrevia_pass = userAccountBuilder.getPassword();
				UserAccountOpenHelper usHelper = new UserAccountOpenHelper(context);
				usHelper.update(set);
				usHelper.close();

				// Hides the keyboard through the view focused in mDialog. mDialog is static, so
				// this reads the dialog stored at the end of this method unless a later call has
				// replaced it.
				InputMethodManager  inputMethodManager =
					(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					if (mDialog.getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow( 
								mDialog.getCurrentFocus().getWindowToken(), 0); 
					}
				}
				
				if (callBack != null) {
					callBack.onPositive();
				}
			}
		});
		userAccountBuilder.setNegativeButton(Resource.getString(context, "cancel"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					callBack.onNegative();
				}
			}
		});
		userAccountBuilder.setNeutralButton(Resource.getString(context, "text_registration"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ユーザ登録
				context.sendBroadcast(new Intent("com.welrevia.bestshot.USERREGIST"));
				if (callBack != null) {
					callBack.onNeutral();
				}
			}
		});
		if (DeviceChecker.isEchoDevice(context)) {
			userAccountBuilder.setGravity(Gravity.TOP);
		}
		
		mDialog = userAccountBuilder.show();
	}

	/**
	 * 簡単な説明のためのダイアログを表示する
	 *
	 * @param context				コンテキスト
	 */
	static synchronized public void showReadme(Activity context, CallBack callBack) {
		boolean lite;

		// ライセンスチェック
		dissmis();
		if (License.get(context) == 1) {
			lite = true;											
		} else {
			lite = false;
		}

		// Builds one positive-button label per introduction page. When License is 1 (lite) the
		// labels are next, next, ok, giving three pages. Otherwise they are next, next, next,
		// registration, giving four pages. The list length sets how many pages are shown.
		List<Integer> positiveIdList = new ArrayList<Integer>();
		int idNext = Resource.getStringId(context, "next");
		int idOk = Resource.getStringId(context, "ok");
		int idRegist = Resource.getStringId(context, "text_registration");
		positiveIdList.add(new Integer(idNext));
		positiveIdList.add(new Integer(idNext));
		
		if (lite) {
			positiveIdList.add(new Integer(idOk));
		} else {
			positiveIdList.add(new Integer(idNext));
			positiveIdList.add(new Integer(idRegist));
		}
		
		showReadme(context, positiveIdList, 0, callBack);
	}

	/**
	 * 簡単な説明のためのダイアログを表示する
	 *
	 * @param context				コンテキスト
	 * @param pos					ダイアログ番号
	 */
	private static void showReadme(final Activity context, final List<Integer> positiveIdList,
			final int pos, final CallBack callBack) {
		boolean lite;

		// ライセンスチェック
		if (License.get(context) == 1) {
			lite = true;											
		} else {
			lite = false;
		}

		int positiveId = positiveIdList.get(pos);
		final boolean isLite = lite;
		AlertDialogEx builder = new AlertDialogEx(context)
		.setGravity(Gravity.TOP)
		.setCancelable(false)
		.setTitle(Resource.getStringId(context, "text_introduction"))
		.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every page before the last opens the next one. AlertDialog closes the current
				// page on the click, and this overload does not call dissmis; it only overwrites
				// mDialog.
				if (pos + 1 < positiveIdList.size()) {
					// 次のダイアログを表示する
					showReadme(context, positiveIdList, pos + 1, callBack);
				} else {
					// On the last page, lite calls callBack.onPositive. The full version
					// broadcasts the registration intent instead and does not call onPositive.
					if (isLite) {
						if (callBack != null) {
							callBack.onPositive();
						}
					} else {
						// ユーザ登録
						context.sendBroadcast(new Intent("com.welrevia.bestshot.USERREGIST"));							
					}
				}
			}
		});

		// 有料版の場合で、最後のダイアログである場合はキャンセル可能なものとする
		if (!lite && pos == positiveIdList.size() - 1) {
			// Only the full version's last page reaches here. Without a callBack, the registration
			// button is replaced by a do-nothing OK, so no broadcast happens. With one, a cancel
			// button is added that opens the account dialog.
			if (callBack == null) {
				builder.setPositiveButton(
						Resource.getStringId(context, "ok"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			} else {
				builder.setNegativeButton(
						Resource.getStringId(context, "cancel"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ユーザアカウント宣言
								showUserAccountRegist(context, callBack);
							}
						});
			}
		}

		// ダイアログ番号ごとに表示文字列を設定する
		switch (pos) {
		// pos selects the message: pages 0 to 3 map to msg_readme_1 to msg_readme_4, and any other
		// index leaves the page without a message.
		case 0:
			builder.setMessage(Resource.getString(context, "msg_readme_1"));
			break;

		case 1:
			builder.setMessage(Resource.getString(context, "msg_readme_2"));
			break;

		case 2:
			builder.setMessage(Resource.getString(context, "msg_readme_3"));
			break;

		case 3:
			builder.setMessage(Resource.getString(context, "msg_readme_4"));
			break;

		default:
			// 何もなし
			break;
		}

		mDialog = builder.show();
	}
	
	/**
	 * 公開動画のダウンロード確認ダイアログ
	 * 
	 * @param context					コンテキスト
	 * @param list						公開動画情報のリスト
	 * @param callBack					callBackリスナ
	 */
	static synchronized public void showPublishMovieDownload(Activity context,
			List<PublishMovieClient.PublishMovieInfo> list, CallBack callBack) {
		// An empty list returns without closing the current dialog or showing anything.
		if (list.size() == 0) {
			return;
		}
		
		dissmis();
		String san = Resource.getString(context, "msg_san");
		// IDs are joined with the msg_san text plus a comma. A repeated ID is skipped by splitting
		// the string built so far and comparing each piece.
		String split = san + ",";
		String idStr = "";
		for (PublishMovieClient.PublishMovieInfo info : list) {						
			boolean checkId = true;

			// 既に同じユーザがセットされていれば無視
			for (String id : idStr.split(split)) {
				if (id.equals(info.welrevia_id)) {
					checkId = false;
					break;
				}
			}

			if (checkId) {
				idStr += (info.welrevia_id + split);
			}
		}
		// Drops only the final comma, so the msg_san text stays after the last ID. For example,
		// IDs a, b, a with msg_san X give aX,bX.
		idStr = idStr.substring(0, idStr.length() - 1);

		// The joined IDs replace every %s in the message resource.
		String msg = Resource.getString(context, "msg_friend_publish_download").replace("%s", idStr);
		final CallBack listenerFinal = callBack;
		mDialog = new AlertDialogEx(context)
		.setGravity(Gravity.TOP)
		.setTitle(Resource.getStringId(context, "title_confirmation"))
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton(Resource.getStringId(context, "ok"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caller's callBack receives OK and cancel. Backing out of this cancelable
				// dialog calls neither.
				listenerFinal.onPositive();
			}
		}).setNegativeButton(Resource.getStringId(context, "cancel"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listenerFinal.onNegative();
			}
		}).show();
	}
	
	/**
	 * ダイアログ表示状態
	 * 
	 * @return	true:表示中, false:非表示
	 */
	synchronized static public boolean isShowing() {
		if (mDialog != null && mDialog.isShowing()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * ダイアログを消す
	 */
	static public void dissmis() {
		// Any exception from isShowing or dismiss is swallowed, and finally clears mDialog in
		// every case, including when the dialog was not showing.
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Exception e) {
			return;
		} finally {
			mDialog = null;
		}
	}
	
	/**
	 * Base for button callbacks. Every method is an empty default, so callers override only the
	 * buttons they need.
	 */
	static public abstract class CallBack {
		public void onPositive() {
			
		}
		
		public void onNegative() {
			
		}
		
		public void onNeutral() {
			
		}
	}
}
