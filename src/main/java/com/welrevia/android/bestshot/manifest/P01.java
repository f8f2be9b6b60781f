/*
 * Runs the app's start screen: on resume it checks device support, clears notifications, and then
 * does one of three things. It broadcasts to continue a saved movie, runs a one-time migration
 * when the stored version differs from the package version, or starts the update sequence. That
 * sequence runs on a worker thread: storage and network checks, directory creation, login, a style
 * list comparison and style downloads, then pending friend requests and published-movie offers.
 * Each request or offer is shown as a dialog while the worker polls until it closes. mUpdating
 * blocks a second run, workers poll mPause and mProgressDialogCancel to stop early, and all UI
 * work is posted through mHandler to the main thread.
 */
package com.welrevia.android.bestshot.manifest;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.http.FriendsClient;
import com.welrevia.android.bestshot.http.PublishMovieClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ZipUtil;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.BestShotTimeOpenHelper;
import com.welrevia.android.bestshot.util.db.FriendOpenHelper;
import com.welrevia.android.bestshot.util.db.PublicMovieOpenHelper;
import com.welrevia.android.bestshot.util.db.SdCardOpenHelper;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.dialog.BSDialogBuilder;
import com.welrevia.android.bestshot.util.loader.SdCardLoader;
import com.welrevia.android.bestshot.util.preferences.FriendsPreferences;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class P01 extends BaseManifest {

	private static final String TAG = "manifest.P01";

	/**
	 * The spinner currently on screen; a new one replaces it each time the runnable posted by
	 * showProgressDialog runs on the main thread.
	 */
	private ProgressDialog mDialog;
	/**
	 * Set by a user cancel, by dismissProgressDialog and when the activity is finishing; cleared
	 * by showProgressDialog. Worker code checks it between steps to stop early.
	 */
	private boolean mProgressDialogCancel;
	/**
	 * Latest spinner text; posted runnables read the field when they run, so the most recent text
	 * wins.
	 */
	private String mDialogMessage = "";
	/**
	 * True from onPause until the next onResume; every worker loop checks it and stops.
	 */
	private boolean mPause;
	/**
	 * For each published-movie offer, true while the worker waits for the user's choice and for
	 * any download or delete thread that choice starts.
	 */
	private boolean mPublishThreadWait;

	private BestShotHttpClient mClient;

	/**
	 * Re-entry guard for updateStyles; updateDevice also holds it during migration, so the
	 * search-hit broadcast cannot start an update meanwhile.
	 */
	private boolean mUpdating = false;
	/**
	 * Limits the release note dialog to one attempt per onCreate.
	 */
	private boolean mReleaseNoteShow = false;

	public P01(BaseActivity context) {
		super(context,null);
	}

	@Override
	public void onKeyBack() {
		super.onKeyBack();
		mContext.finish();
	}

	@Override
	protected void onResultForHome(Bundle extras) {
	}

	@Override
	protected void onResult(int resultCode, Intent data) {
		super.onResult(resultCode, data);
		// 特有処理
		switch(resultCode) {
		case 999: {
			BLog.d(TAG,"onResult code=999");
			BSDialogBuilder.showUserAccountRegist(mContext,new BSDialogBuilder.CallBack() {
				@Override
				public void onPositive() {
					updateStyles();
				}
			});
			break;
		}
		}
	}

	@Override
	public boolean onReceive(Context con,Intent intent) {
		boolean result = true;
		if(intent.getAction().equals("com.welrevia.android.bestshot.ACTION_SEARCH_REQUEST_HIT")) {
			BLog.d(mContext.toString(),"onReceive ACTION_SEARCH_REQUEST_HIT");
			if(!mUpdating) {
				updateStyles(true);
			}
		} else {
			result = super.onReceive(con,intent);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mReleaseNoteShow = false;
		mClient = new BestShotHttpClient(mContext);
		mHandler = new Handler();
		mDialogMessage = Resource.getString(mContext, "msg_waiting");
		Configuration config = mContext.getResources().getConfiguration();
		setLayoutItems(config.orientation);
	}

	@Override
	public void onResume() {
		super.onResume();
		mPause = false;
		mUpdating = false;
		if(!DeviceChecker.isSupportDevices(mContext)){
			BSDialogBuilder.showDeviceNoSupport(mContext);
		} else {
			NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			mBean.clerBestShotItem();
			mBean.setStyleInfo(null);
			// A saved movie-creation state takes priority: the broadcast is sent and no update or
			// migration starts.
			if(MovieCreatePreferences.isSave(mContext)){
				mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P06"));
			} else {
				// While a BSDialogBuilder dialog is showing, nothing further is started on this
				// resume.
				if(!BSDialogBuilder.isShowing()){
					String old_version = VersionPreferences.getVersion(mContext);
					String new_version = getVersionName();
					BLog.d(TAG, "Version> old:" + old_version + ", new:" + new_version);
					// For example, stored "13" and package "14" runs updateDevice, which calls
					// updateStyles when it ends; equal versions go straight to updateStyles.
					if(!old_version.equals(new_version)){
						updateDevice();
					} else {
						updateStyles();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mPause = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				mClient.stop();
				mClient.deinitialize();
			}		
		}).start();
		BSDialogBuilder.dissmis();
		dismissProgressDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLayoutItems(newConfig.orientation);
	}

	//
	// Private Method
	//

	// 画面の設定
	private void setLayoutItems(int orientation){
		BLog.d(TAG,"setLayoutItems");
		if(DeviceChecker.isEchoDevice(mContext)) {
			// Echo端末用
			mContext.setContentView(Resource.getLayoutId(mContext,"p01_layout_echo"));
		} else {
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横向き
				mContext.setContentView(Resource.getLayoutId(mContext,"p01_layout_side"));
			} else {
				mContext.setContentView(Resource.getLayoutId(mContext,"p01_layout"));
			}
		}

		// Lite版のロゴ
		if(License.get(mContext) == 1){
			ImageView imageView = (ImageView)Resource.findView(mContext,"logo");
			Bitmap bmp = Resource.getDrawable(mContext,"logo_lite");
			if(bmp != null && imageView != null) {
				imageView.setImageBitmap(bmp);
			}
		}
		// The three buttons get pressed and released images; their actions run on release, in
		// setOnTouchListener.
		setOnTouchListener(Resource.getId(mContext, "p01_04_btn"),Resource.getDrawableId(mContext,"create_click"),Resource.getDrawableId(mContext,"create"));
		setOnTouchListener(Resource.getId(mContext, "p01_05_btn"),Resource.getDrawableId(mContext,"gallery_click"),Resource.getDrawableId(mContext,"gallery"));
 		setOnTouchListener(Resource.getId(mContext, "p01_06_btn"),Resource.getDrawableId(mContext,"setting_click"),Resource.getDrawableId(mContext,"setting"));
	}

	// スタイルアップデート
	private void updateStyles() { updateStyles(false); }
	/**
	 * Returns at once when paused or already running. A release note dialog ends this call and its
	 * OK button calls this method again. With must=true and a current check date, the worker stops
	 * after the storage and network checks, so only the friend and publish steps in finally run.
	 */
	private synchronized void updateStyles(final boolean must) {
		BLog.d(TAG,"updateStyles mUpdating=" + mUpdating);
		if(mPause || mUpdating) {
			return;
		}
		mUpdating = true;

		if(showReleaseNoteDialog()) {
			mUpdating = false;
			dismissProgressDialog();
			return;
		}

		final boolean dateCheck = UserAccountOpenHelper.checkDate(mContext);
		// Neither forced nor stale: only the guard is released and no worker starts.
		if(must || !dateCheck) {

			// ServerChecker:Stop
			mContext.getServerChecker().stop();

			// ProgressDialog起動
			setProgressDialogMsg(Resource.getString(mContext,"msg_waiting"));
			showProgressDialog(true);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// result starts true, so an early return from the try still runs the friend
					// and publish steps unless mProgressDialogCancel is set. login() sets it
					// through dismissProgressDialog, so a failed login skips them.
					boolean result = true;
					try {
						// マウントチェック
						String state = Environment.getExternalStorageState();
						if(!state.equals(Environment.MEDIA_MOUNTED)){
							BLog.d(TAG,"getExternalStorageState is false");
							return;
						}
						// ネットワークチェック
						if(!Network.isConnected(mContext.getApplicationContext())) {
							BLog.d(TAG,"Network.isConnected is false");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									BSDialogBuilder.showNetworkError(mContext);
								}
							});
							return;
						}

						// Reached only when must is true.
						if(dateCheck) {
							return;
						}

						// Create DIR
						createDir();
						
						// ProgressDialogキャンセルチェック
						if(mProgressDialogCancel) {
							return;
						}

						// login
						if(!login()) {
							return;
						}

						// ProgressDialogキャンセルチェック
						if(mProgressDialogCancel) {
							return;
						}

						// cnt is -1 when no list was fetched or the run was paused or cancelled, 0
						// when nothing changed, and otherwise the number of styles to download.
						setProgressDialogMsg(Resource.getString(mContext,"msg_style_update_check"));
						List<BestShotHttpClient.StyleData> list = new ArrayList<BestShotHttpClient.StyleData>();
						int cnt = checkStyleData(list);
						if(cnt > 0) {
							// The samples directory is deleted before any changed style is
							// downloaded.
							File sdDir = Environment.getExternalStorageDirectory();
							File path = new File(sdDir.getAbsolutePath() + "/" + Resource.getString(mContext, "samples_path"));
							SdCardLoader.deleteFile(path);
							result = updateStyle(list);
						} else if(cnt == 0) {
							result = true;
						}

						// The check date is saved only after a list was fetched and the downloads
						// succeeded; with cnt = -1 the date stays stale, so the next run tries
						// again.
						if(result && cnt >= 0) {
							UserAccountOpenHelper helper = new UserAccountOpenHelper(mContext);
							helper.updateCheckDate();
							helper.close();
						}
					} finally {
						// showProgressDialog resets mProgressDialogCancel, so the check before the
						// publish step only sees cancels made after the friend step re-showed the
						// spinner.
						if(result) {
							// フレンド
							if(!mProgressDialogCancel) {
								execFriendsRequest();
								BLog.d(TAG,"execFriendsRequest finish.");
								setProgressDialogMsg(Resource.getString(mContext,"msg_waiting"));
								showProgressDialog(true);
							}
							// ムービー
							if(!mProgressDialogCancel) {
								execPublishMovie();
								BLog.d(TAG,"execPublishMovie finish.");
								setProgressDialogMsg(Resource.getString(mContext,"msg_waiting"));
								showProgressDialog(true);
							}
						}
						// ProgressDialog終了設定
						BLog.d(TAG,"updateStyles finish.");
						// Runs on every exit from the worker: the spinner closes, the guard clears
						// and the server checker stopped above restarts.
						dismissProgressDialog();
						mUpdating = false;
						// ServerChecker:Start
						mContext.getServerChecker().run();
					}
				}
			}).start();
		} else {
			mUpdating = false;
		}
	}
	
	/**
	 * Runs on the updateStyles worker thread and is skipped for license value 1. Each stored
	 * request maps an id to a comment and gets an approve or reject dialog in turn. The caller
	 * restarts the server checker on every return from here.
	 */
	private void execFriendsRequest() {
		if(License.get(mContext) == 1) {
			return;
		}
		BLog.d(TAG,"execFriendsRequest start,");
		// ServerChecker:Stop
		mContext.getServerChecker().stop();

		// ProgressDialog起動
		setProgressDialogMsg(Resource.getString(mContext,"msg_friend_update_check"));
		showProgressDialog(true);

		HashMap<String,String> request = FriendsPreferences.getFriendRequest(mContext);
		if(request.size() <= 0) {
			return;
		}
		if(mProgressDialogCancel) {
			return;
		}
		Set<String> set = request.keySet();
		for(final String key : set){
			if(mPause) {
				return;
			}
			showProgressDialog(true);
			final String value = request.get(key);
			// A null comment skips that request, while an empty one shows the dialog without a
			// comment section.
			if(value == null) {
				continue;
			}
			final AlertDialogEx dialog = new AlertDialogEx(mContext);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String message = Resource.getString(mContext,"msg_friend_message");
					// For example, a comment "hi" makes the message the request text with the id
					// filled in, followed by a blank line, the bracketed comment label and "hi".
					message = message.replace("%s", key);
					if(!value.equals("")) {
						String comment = Resource.getString(mContext,"text_comment");
						message += "\n\n[" + comment + "]\n" + value;
					}
					dialog.setTitle(Resource.getString(mContext,"title_confirmation")).setMessage(message)
					.setCancelable(false).setPositiveButton(Resource.getString(mContext,"text_approval"),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								assentFriend(key,true);
							}
						}).setNegativeButton(Resource.getString(mContext,"text_reject"),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									assentFriend(key,false);
								}
							}).show();
					}
				});
			// getInstance stays null until the posted runnable has shown the dialog, so the loop
			// first waits for it to appear and then for it to close, polling every 100 ms.
			while(dialog.getInstance() == null || dialog.getInstance().isShowing()) {
				if(mPause) {
					return;
				}
				sleep(100);
			}
		}		
	}
	/**
	 * Runs on the updateStyles worker thread and is skipped for license value 1. One session
	 * fetches the offer list, and each offer is then shown in turn as approve (download), reject
	 * (delete) or cancel. Both the download and the delete thread reuse the same client and
	 * initialize it again.
	 */
	private void execPublishMovie() {
		if(License.get(mContext) == 1) {
			return;
		}

		BLog.d(TAG,"execPublishMovie start.");
		// ServerChecker:Stop
		mContext.getServerChecker().stop();

		// ProgressDialog起動
		final String normal = Resource.getString(mContext,"msg_publish_movie_update_check");
		final String wating = Resource.getString(mContext,"msg_wait_download");
		setProgressDialogMsg(normal);
		showProgressDialog(true);

		List<PublishMovieClient.PublishMovieInfo> list = new ArrayList<PublishMovieClient.PublishMovieInfo>();
		final PublishMovieClient client = new PublishMovieClient(mContext);
		client.initialize(true);
		if(client.login(true)) {
			client.getPublishMovieList(list);
		}
		client.deinitialize();
		if(list.size() == 0) {
			return;
		}
		if(mProgressDialogCancel) {
			return;
		}
		// A pause breaks out of the loop instead of returning, so the deinitialize after the loop
		// still runs.
		for(final PublishMovieClient.PublishMovieInfo info: list) {
			if(mPause) {
				break;
			}
			BLog.d(TAG,"publishMovie: " + info.welrevia_id);

			setProgressDialogMsg(normal);
			showProgressDialog(true);

			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						setProgressDialogMsg(wating);
						client.initialize(true);
						String result = client.downloadPublishMovie(info,new BestShotHttpClient.CallBack() {
							@Override
							public void initialize() {
							}
							@Override
							public void execute(long reponseLength,long fileLength) {
								// The float division gives a percentage; for example, 2,500 of
								// 10,000 bytes is 0.25 × 100, shown as "(25%)".
								int progress = (int)(((float)reponseLength / (float)fileLength) * 100);
								setProgressDialogMsg(wating + ".... (" + progress + "%)");
							}
							@Override
							public void finish(long reponseLength,long fileLength) {
								setProgressDialogMsg(wating + ".... (100%)");
							}
						});
						// A null or empty path counts as a failure: a toast is shown and
						// deletePublishMovie is not called for this offer.
						if(result == null || result.equals("")) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(mContext.isFinishing()) {
										return;
									}
									Toast.makeText(mContext, Resource.getString(mContext,"error_download"), Toast.LENGTH_LONG).show();
								}
							});
							client.deinitialize();
							return;
						}
						// After a successful download the offer is deleted on the server, then the
						// downloaded file is handed to P10Renderer.writeCashFile with the offer's
						// id.
						client.deletePublishMovie(info);
						client.deinitialize();

						setProgressDialogMsg(Resource.getString(mContext,"msg_create_thumbnail"));
						P10Renderer.writeCashFile(mContext,result,info.welrevia_id);
					} finally {
						mPublishThreadWait = false;
					}
				}
			});

			final Thread deleteThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						client.initialize(true);
						client.deletePublishMovie(info);
						client.deinitialize();
					} finally {
						mPublishThreadWait = false;
					}
				}
			});

			// Every way out of the dialog must clear mPublishThreadWait. Approve clears it in the
			// download thread's finally, Reject in the delete thread's finally, and Cancel
			// and Back directly. The flag is set before the dialog is posted so the wait loop below
			// cannot pass early.
			mPublishThreadWait = true;
			final AlertDialogEx dialog = new AlertDialogEx(mContext);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String comment = Resource.getString(mContext,"text_comment");
					String msg = Resource.getString(mContext,"msg_friend_publish_download");
					if(info.comment != null && !info.comment.equals("")) {
						msg = msg.replace("%s", info.welrevia_id);
						msg += "\n\n[" + comment + "]\n" + info.comment;
					} else {
						msg = msg.replace("%s", info.welrevia_id);
					}
					// Cancelable, so Back reaches the cancel listener below.
					dialog.setTitle(Resource.getStringId(mContext,"title_confirmation")).setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface arg0) {
									mPublishThreadWait = false;
								}
							})
						.setMessage(msg)
						.setPositiveButton(Resource.getString(mContext,"text_approval"),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(final DialogInterface arg0,int arg1) {									
									thread.start();
								}
							}).setNeutralButton(Resource.getString(mContext,"text_reject"),
									new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									deleteThread.start();
								}
							}).setNegativeButton(Resource.getString(mContext,"cancel"),
									new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									mPublishThreadWait = false;
								}
							}).show();
					}
				});
			// First wait for the dialog to appear and close, then for the chosen thread to finish.
			// A pause breaks both loops, and the next pass of the for loop then ends it.
			while(dialog.getInstance() == null || dialog.getInstance().isShowing()) {
				if(mPause) {
					break;
				}
				sleep(100);
			}
			while(mPublishThreadWait) {
				if(mPause) {
					break;
				}
				sleep(100);
			}
		}
		client.deinitialize();
		if(!mPause) {
			setProgressDialogMsg(normal);
		}
	}

	/**
	 * Counts the entries marked for upgrade to show progress; for example, 5 entries with 2
	 * upgrades show "(1/2)" and then "(2/2)". result is overwritten for each style, so the value
	 * returned reflects the last style handled or the abort.
	 */
	private boolean updateStyle(List<BestShotHttpClient.StyleData> list) {
		BLog.d(TAG,"updateStyle cnt=" + list.size());
		if(mPause) {
			return false;
		}

		boolean result = true;
		int cnt = 0;
		int total = 0;
		for(BestShotHttpClient.StyleData data : list) {
			if(data.upgrade) {
				total++;
			}
		}
		StylesOpenHelper helper = new StylesOpenHelper(mContext);
		for(BestShotHttpClient.StyleData data : list) {
			if(mPause || mProgressDialogCancel) {
				result = false;
				break;
			}
			if(data.upgrade) {
				cnt++;
				setProgressDialogMsg(Resource.getString(mContext,"msg_style_update_check") + " (" + cnt + "/" + total + ")");
				// Retries the same style every second until the download returns a non-empty path.
				// A pause or a cancelled progress dialog ends the loop.
				while(true) {
					if(mPause || mProgressDialogCancel) {
						result = false;
						break;
					}
					// A failed login or an empty download path both fall through to the one-second
					// sleep and try the same style again.
					if(mClient.login(true)) {
						String path = mClient.downloadStyle(data.name,true,false,false);
						if(!path.equals("")) {
							try {
								result = ZipUtil.unzip(mContext,path);
								if(result) {
									helper.insert(data.name,data.date);
								}
							} catch (IOException e) {
								BLog.e(TAG,e);
								result = false;
							}
							break;
						}
						BLog.d(TAG,"downloadStyle Error: " + data.name);
					}
					sleep(1000);
				}
			}
		}
		helper.close();
		return result;
	}

	/**
	 * Reads the stored account; an empty id or password fails without any network call. On success
	 * mClient stays initialized for the style steps. On failure the spinner closes, which also
	 * sets mProgressDialogCancel, and a dialog is posted.
	 */
	private boolean login() {
		BLog.d(TAG, "login pause=" + mPause);
		if(mPause) {
			return false;
		}

		UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
		final UserAccountOpenHelper.DataSet data = usHelper.select();
		usHelper.close();
		boolean result;
		if(data.welrevia_id.equals("") || data.welrevia_pass.equals("")) {
			BLog.d(TAG,"WelreviaID or Password is empty.");
			result = false;
		} else {
			mClient.initialize(true);
			result = mClient.login(data.welrevia_id,data.welrevia_pass,true);
		}
		if(result) {
			return true;
		}
		else {
			mClient.deinitialize();
		}

		dismissProgressDialog();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BLog.d(TAG,"Show readme.");
				final BSDialogBuilder.CallBack callBack = new BSDialogBuilder.CallBack() {
					@Override
					public void onPositive() {
						if(License.get(mContext) == 1) {
							createUserAccount();
						} else {
							updateStyles();
						}
					}
				};
				// License value 1 or no stored id shows the readme, whose OK creates an account
				// (lite) or reruns updateStyles; otherwise a login error leads to the registration
				// dialog with the same callback.
				if(License.get(mContext) == 1 || data.welrevia_id == null || data.welrevia_id.equals("")) {
					BSDialogBuilder.showReadme(mContext,callBack);
				} else {
					AlertDialogEx dlg = new AlertDialogEx(mContext);
					dlg.setGravity(Gravity.TOP).setTitle(Resource.getStringId(mContext,"title_alertdialog")).
						setMessage(Resource.getStringId(mContext, "error_login")).setCancelable(false).setPositiveButton(Resource.getStringId(mContext,"ok"),
					    new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BSDialogBuilder.showUserAccountRegist(mContext,callBack);
							}
					    }).show();
				}
			}
		});
		return false;
	}

	/**
	 * Fetches the server style list with up to 5 immediate attempts, normalises each date, deletes
	 * stored styles the server no longer lists and marks new or changed ones. For example, stored
	 * A and B against a server list of B (same date) and C deletes A, marks C and returns 1.
	 */
	private int checkStyleData(List<BestShotHttpClient.StyleData> list) {
		BLog.d(TAG,"checkStyleData");
		if(mPause) {
			return -1;
		}
		list.clear();
		for(int i = 0 ; i < 5 ; i++) {
			if(mPause || mProgressDialogCancel) {
				return -1;
			}
			List<BestShotHttpClient.StyleData> tmp = mClient.getStyleNames();
			if(tmp.size() > 0) {
				list.addAll(tmp);
				break;
			}
		}
		if(list.size() <= 0) {
			return -1;
		}
		for(BestShotHttpClient.StyleData data : list) {
			// Strips the " JST" suffix, parses the rest with an English day-name pattern and
			// rewrites it as 14 digits in yyyyMMddHHmmss form. A parse failure falls back to the
			// current time.
			String str_date = data.date;
			str_date = str_date.replace(" JST","");
			SimpleDateFormat sFormat = new SimpleDateFormat("E yyyy-MM-dd HH:mm:ss",Locale.US);
			Date date = new Date();
			try {
				date = sFormat.parse(str_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sDf = new SimpleDateFormat("yyyyMMddHHmmss");
			data.date = sDf.format(date);
		}
		StylesOpenHelper styleHelper = new StylesOpenHelper(mContext);
		List<StyleInfo> list_delete = styleHelper.select();
		boolean delete = true;
		for(StyleInfo info : list_delete) {
			String name = info.getStyleName();
			delete = true;
			for(BestShotHttpClient.StyleData data : list) {
				if(data.name.equals(name)) {
					delete = false;
					break;
				}
			}
			if(delete) {
				styleHelper.delete(info);
			}
		}
		int cnt = 0;
		for(BestShotHttpClient.StyleData data : list) {
			StyleInfo info = styleHelper.select(data.name);
			// A style with no stored row, or with a stored date that differs from the server's, is
			// marked for download.
			if((info == null) || !info.getDate().equals(data.date)) {
				data.upgrade = true;
				styleHelper.delete(info);
				cnt++;
			}
		}
		styleHelper.close();
		return cnt;
	}

	/**
	 * Clears the cancel flag at once on the calling thread, then builds a fresh spinner on the
	 * main thread and replaces any one showing. If the activity is finishing, it sets the flag
	 * instead so workers stop.
	 */
	private synchronized void showProgressDialog(final boolean cancelable) {
		synchronized(mDialogMessage) {
			mProgressDialogCancel = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mContext.isFinishing()) {
						mProgressDialogCancel = true;
					} else {
						mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						if(mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						mDialog = new ProgressDialog(mContext);
						mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mDialog.setCancelable(cancelable);
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface arg0) {
								BLog.d(TAG,"ProgressDialog Cancel");
								new Thread(new Runnable() {
									@Override
									public void run() {
										mClient.stop();										
									}
								}).start();
								mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								mProgressDialogCancel = true;
							}
						});
						mDialog.setMessage(mDialogMessage);
						// Echo端末用
						if(DeviceChecker.isEchoDevice(mContext)) {
							// On echo devices the spinner sits at the bottom, raised 100 pixels.
							WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
							params.y = 100;
							params.gravity = Gravity.BOTTOM;
							mDialog.getWindow().setAttributes(params);
						}
						BLog.d(TAG,"showProgressDialog");
						mDialog.show();
					}
				}
			});
		}
	}

	/**
	 * The flag is set immediately on the calling thread so workers see it before the posted
	 * dismissal runs; the keep-screen-on flag is cleared even when the activity is finishing.
	 */
	private synchronized void dismissProgressDialog() {
		mProgressDialogCancel = true;
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Window window = mContext.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if(mContext.isFinishing()) {
					return;
				}
				if(mDialog != null && mDialog.isShowing()) {
					BLog.d(TAG,"dismissProgressDialog");
					mDialog.dismiss();
				}
				mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * When no dialog exists yet, the text is only stored and is picked up by the next
	 * showProgressDialog, which is why callers set the message before showing.
	 */
	private synchronized void setProgressDialogMsg(final String msg) {
		synchronized(mDialogMessage) {
			mDialogMessage = msg;
			if(mDialog != null) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						mDialog.setMessage(mDialogMessage);
					}
				});
			}
		}
	}
	
	/**
	 * Returns "" when the package lookup fails. Its value is compared with the stored version and
	 * used to build the release note key.
	 */
	private String getVersionName() {
		String packegeName = mContext.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		return packageInfo.versionName;
	}
	
	/**
	 * Lite path from the readme dialog: a worker creates an account on the server, stores ids[0]
	 * as the id and ids[1] as the password, and then reruns updateStyles.
	 */
	private void createUserAccount(){
		BLog.d(TAG,"createUserAccount");
		showProgressDialog(true);
		new Thread(new Runnable(){
			@Override
			public void run() {
				UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
				UserAccountOpenHelper.DataSet data = usHelper.select();
				BestShotHttpClient client = new BestShotHttpClient(mContext);
				client.initialize(true);
				String[] ids = client.CreateUserAccount();
				client.deinitialize();
				data.welrevia_id = ids[0];
				data.welrevia_pass = ids[1];
				usHelper.update(data);
				usHelper.close();
				updateStyles();
			}

		}).start();
	}

	/**
	 * Makes sure the thumbnail, movie and sample directories exist under external storage.
	 */
	private void createDir() {
		BLog.d(TAG,"createDir");
		File dir = new File(Environment.getExternalStorageDirectory()
				.getPath(), 
				Resource.getString(mContext,"thumbnails_path"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dir = new File(Environment.getExternalStorageDirectory().getPath(),
				Resource.getString(mContext,"movies_path"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dir = new File(Environment.getExternalStorageDirectory().getPath(),
				Resource.getString(mContext,"samples_path"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Migration after a version change, behind a spinner the user cannot cancel. It holds
	 * mUpdating so the search-hit broadcast cannot start an update meanwhile.
	 */
	private void updateDevice() {
		BLog.d(TAG,"updateDevice");
		showProgressDialog(false);
		setProgressDialogMsg(Resource.getString(mContext,"msg_initializing_process"));
		new Thread(new Runnable(){
			@Override
			public void run() {

				mUpdating = true;

				// reset Preferences
				VersionPreferences.saveCheck(mContext,false);

				// Reset style check date
				UserAccountOpenHelper helper = new UserAccountOpenHelper(mContext);
				UserAccountOpenHelper.DataSet data = helper.select();
				// Sets the stored style check date to "0" before the next updateStyles.
				data.style_chk_date = "0";
				helper.update(data);
				helper.close();

				// Open and close each database helper once
				new BestShotTimeOpenHelper(mContext).close();
				new PublicMovieOpenHelper(mContext).close();
				new StylesOpenHelper(mContext).close();
				new UserAccountOpenHelper(mContext).close();
				new SdCardOpenHelper(mContext).close();
				new FriendOpenHelper(mContext).close();
				new AccountOpenHelper(mContext).close();

				// Move movie dir
				File sdcard = Environment.getExternalStorageDirectory();
				File dir = new File(sdcard.getAbsoluteFile() + Resource.getString(mContext,"movies_path"));
				if(!dir.exists()){
					dir.mkdirs();
				}
				// Moves each file from the old movie directory into the new one; renameTo results
				// are not checked, and a missing old directory leaves files null and moves
				// nothing.
				File old = new File(sdcard,Resource.getString(mContext,"movies_old_path"));
				File[] files = old.listFiles();
				if(files != null) {
					for(File tmp : files) {
						tmp.renameTo(new File(dir,tmp.getName()));
					}
				}

				// Delete Thumbnails
				int old_version = 0;
				try {
					// A non-numeric or empty stored version becomes 0, which skips the deletion;
					// for example, "13" deletes the thumbnails while "0" keeps them.
					old_version = Integer.parseInt(VersionPreferences.getVersion(mContext));
				} catch(NumberFormatException e) {
					old_version = 0;
				}
				if( old_version != 0 && old_version < 14) { // Version14の場合サムネイル削除しない
					File thumbnails = new File(sdcard.getAbsoluteFile() + Resource.getString(mContext,"thumbnails_path"));
					SdCardLoader.deleteFile(thumbnails);
				}

				// The new version is saved last, so onResume keeps seeing a mismatch until the
				// migration has finished.
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						VersionPreferences.saveVersion(mContext,getVersionName());
						mUpdating = false;
						updateStyles();
					}
				});
			}
		}).start();
	}

	/**
	 * Swaps the image on press and release and acts only on release; returning true consumes every
	 * touch event.
	 */
	private void setOnTouchListener(final int viewId,final int downResId,final int upResId){
		final ImageView imgView = (ImageView) mContext.findViewById(viewId);
		imgView.setOnTouchListener(new View.OnTouchListener() {
			private int mViewId = viewId;
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						imgView.setImageResource(downResId);
						break;
					case MotionEvent.ACTION_UP:
						imgView.setImageResource(upResId);
						int btn04 = Resource.getId(mContext,"p01_04_btn");
						int btn05 = Resource.getId(mContext,"p01_05_btn");
						int btn06 = Resource.getId(mContext,"p01_06_btn");
						if(mViewId == btn04) {
							// A current check date opens creation by broadcast; otherwise the
							// update sequence runs first.
							if(UserAccountOpenHelper.checkDate(mContext)) {
								mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P02"));
							} else {
								updateStyles();
							}
						} else if(mViewId == btn05) {
							mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P10"));
						}
						if(mViewId == btn06) {
							mContext.sendBroadcast(new Intent("com.welrevia.bestshot.SETTINGS"));
						}
						break;
				}
				return true;
			}
		});
	}

	/**
	 * An interrupt ends the sleep early and is ignored; callers recheck their flags on the next
	 * loop.
	 */
	private void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The local request is cleared before any network call, so it is not shown again even if login
	 * or the reply fails. The client is deinitialized in finally.
	 */
	private void assentFriend(final String welrevia_id,final boolean assent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FriendsPreferences.clearFriendRequest(mContext,welrevia_id);
				FriendsClient client = new FriendsClient(mContext);
				client.initialize(true);
				try {
					if(client.login(true)) {
						client.assentFriend(welrevia_id,assent);
					}
				} finally {
					client.deinitialize();
				}
			}
		}).start();
	}

	/**
	 * Shown at most once per onCreate, and only while the "don't show again" choice is unsaved. A
	 * missing or empty note for this version returns false, but mReleaseNoteShow is already true,
	 * so it is not retried.
	 */
	private boolean showReleaseNoteDialog() {
		boolean result = false;
		if(!mReleaseNoteShow && !VersionPreferences.getCheck(mContext)) {
			mReleaseNoteShow = true;
			String version = getVersionName();
			String release_note = Resource.getString(mContext,"release_note_" + version);
			if(release_note == null || release_note.equals("")) {
				return result;
			}
			result = true;
			LinearLayout mainLayout = new LinearLayout(mContext);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView vVersion = new TextView(mContext);
			vVersion.setText(" [Version " + version + "]");
			mainLayout.addView(vVersion);

			// Notes are split on "%%" and numbered; for example, "A%%B" gives "1. A" and "2. B".
			String[] notes = release_note.split("%%");
			for(int i = 0 ; i < notes.length ; i++) {
				TextView number = new TextView(mContext);
				number.setPadding(5, 0, 5, 0);
				number.setText(new StringBuilder().append(i + 1).append(".").toString());
				TextView note = new TextView(mContext);
				note.setPadding(0, 0, 5, 0);
				note.setText(notes[i]);

				BLog.d(TAG,"Release note: " + number.getText().toString() + note.getText().toString());
				LinearLayout lineLayout = new LinearLayout(mContext);
				lineLayout.setOrientation(LinearLayout.HORIZONTAL);

				lineLayout.addView(number,new LinearLayout.LayoutParams(30,LinearLayout.LayoutParams.WRAP_CONTENT));
				lineLayout.addView(note,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				mainLayout.addView(lineLayout);
			}

			final CheckBox box = new CheckBox(mContext);
			box.setText(Resource.getString(mContext,"msg_one_check_box"));
			mainLayout.addView(box);

			final AlertDialogEx dialog = new AlertDialogEx(mContext);
			dialog.setGravity(Gravity.BOTTOM);
			dialog.setTitle(Resource.getString(mContext,"text_release_note"));
			dialog.setPositiveButton(Resource.getString(mContext,"ok"),
					new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// updateStyles cleared mUpdating before returning true here, so this
							// call can start the update.
							if(box.isChecked()) {
								VersionPreferences.saveCheck(mContext,true);
							}
							updateStyles();
						}
					});
			dialog.setView(mainLayout);
			dialog.show();
		}
		return result;
	}
}
