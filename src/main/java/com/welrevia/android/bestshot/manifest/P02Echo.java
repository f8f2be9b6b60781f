/*
 * Runs a screen where the user picks a style from the database list, previews its music, swaps
 * that music for a device track, and watches the style's sample movie. Missing music and movie
 * archives are downloaded on worker threads. Lifecycle callbacks rebuild the screen through
 * setLayoutItems, which wires the buttons and ends in setSelectStyle; setSelectStyle stores the
 * chosen style in mBean and refreshes the music list. Worker threads report progress and errors by
 * broadcasting intents and hand view work back through mHandler. Shared state includes mMp, which
 * is null whenever no music is loaded, the lazily built mMusicList, and the two download guards.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.MusicItem;
import com.welrevia.android.bestshot.util.Network;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ZipUtil;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper.DataSet;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.preferences.MovieCreatePreferences;
import com.welrevia.android.bestshot.view.P02StyleListView;
import com.welrevia.android.bestshot.view.P03VideoView;
import com.welrevia.android.bestshot.view.adapter.MusicListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class P02Echo extends BaseManifest {
	private static final String TAG = "manifest.P02Echo";

	/**
	 * Loaded from the database in onCreate; setLayoutItems, setSelectStyle and onReceive find
	 * entries in it by style name.
	 */
	private ArrayList<StyleInfo> mStyleList = new ArrayList<StyleInfo>();

	/**
	 * Player for the selected style's music; null means nothing is loaded, and stopMusic nulls it,
	 * so the next play tap prepares a fresh player through setMusic.
	 */
	private MediaPlayer mMp;
	/**
	 * Lock for mP02DownloadThreadRun, so that the check and the set in downloadMusic happen as one
	 * step and only one music download thread runs at a time.
	 */
	private Object P02_DOWNLOAD_SYNC = new Object();
	private boolean mP02DownloadThreadRun = false;

    private P03VideoView mP03VideoView;
    /**
     * Set true by onPause and setSelectStyle on the UI thread and read by the movie download
     * thread; volatile so the worker sees the change.
     */
    private volatile boolean mP03DownloadCancel;
    /**
     * True while a movie download thread exists; downloadMovieFile sets it under the object lock,
     * and the worker clears it without the lock on every exit path it handles.
     */
    private volatile boolean mP03DownloadThreadRun;

	/**
	 * Reset to 0 in onCreate, overwritten from the STYLE_POS extra in onResult, and only exposed
	 * through getStylePos.
	 */
	private int mStylePos;

	/**
	 * Also serves as its own lock; clearing it makes the next setLayoutItemsForP02MusicList query
	 * the media store again and build a new adapter.
	 */
	private ArrayList<MusicItem> mMusicList = new ArrayList<MusicItem>();

	public P02Echo(BaseActivity context) {
		super(context, "com.welrevia.bestshot.P01");
	}

	@Override
	protected void onResult(int resultCode, Intent intent) {
		super.onResult(resultCode, intent);
		// Expects the result intent to carry extras; Bundle.getInt yields 0 when STYLE_POS is
		// absent.
		Bundle bundle = intent.getExtras();
		mStylePos = bundle.getInt("STYLE_POS");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style list is read once per creation, and the helper is closed right after the
		// select.
		StylesOpenHelper dbHelper = new StylesOpenHelper(mContext);
		mStyleList = dbHelper.select();
		dbHelper.close();

		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);

		mStylePos = 0;

		// Empties any list left from an earlier run so the music list is rebuilt against the new
		// layout.
		synchronized (mMusicList) {
			mMusicList.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When a movie is marked as saved, the screen sends the same P04 broadcast as the next
		// button instead of building its layout.
		if (MovieCreatePreferences.isSave(mContext)) {
			mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P04"));
		}
		else {
			// Drops any player left from before the pause, so the play button loads the music
			// afresh.
			stopMusic(null);
		
			Configuration config = mContext.getResources().getConfiguration();
			setLayoutItems(config.orientation);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Tells a running movie download thread not to load its result into a screen that is being
		// paused.
		mP03DownloadCancel = true;

		synchronized (mMusicList) {
			mMusicList.clear();
		}
		stopMusic(null);
		stopMovie(null);

		// Swaps in the main layout, so later view lookups for this screen's ids fail until
		// setLayoutItems runs again in onResume.
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	@Override
	public boolean onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();
		// Selects the named style only if mStyleList holds it; if two entries share the name,
		// setSelectStyle runs once per match. Returns true to mark the broadcast as handled.
		if (action.equals("com.welrevia.android.bestshot.ACTION_P02_UPDATE")) {
			synchronized (mMusicList) {
				mMusicList.clear();
			}

			Bundle bundle = intent.getExtras();
			String styleName = bundle.getString("NAME");
			for (StyleInfo styleInfo : mStyleList) {
				if (styleInfo.getStyleName().equals(styleName)) {
					setSelectStyle(styleName);
				}
			}
			
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		synchronized (mMusicList) {
			mMusicList.clear();
		}

		// setContentView in setLayoutItems replaces every view, so the list was cleared above to
		// force a new adapter for the new orientation.
		setLayoutItems(newConfig.orientation);
	}

	/**
	 * Starts a thread that logs in with the stored account, downloads the style archive and unzips
	 * it. Success hands the style to setMusicData; failure broadcasts an error dialog. A call made
	 * while a download runs returns at once.
	 */
	private void downloadMusic(final StyleInfo styleInfo) {
		synchronized (P02_DOWNLOAD_SYNC) {
			if (mP02DownloadThreadRun) {
				return;
			}
			mP02DownloadThreadRun = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
					DataSet us = usHelper.select();
					usHelper.close();

					boolean ret = false;

					BestShotHttpClient client = new BestShotHttpClient(mContext);
					client.initialize(true);

					boolean login = client.login(us.welrevia_id, us.welrevia_pass, true);
					if (login) {
						String path = client.downloadStyle(styleInfo.getStyleName(), false, false, true);
						try {
							// An IOException and a false return both leave ret false, and both
							// lead to the error broadcast below.
							ret = ZipUtil.unzip(mContext, path);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}

					client.deinitialize();

					if (!ret) {
						Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
						intent.putExtra("MSG", Resource.getString(mContext, "error_download"));
						intent.putExtra("finish", false);
						intent.putExtra("gravity", Gravity.TOP);
						intent.putExtra("padding", 100);
						mContext.sendBroadcast(intent);
					}
					else {
						setMusicData(styleInfo);
					}
				}
				finally {
					// Cleared in finally so a failed download does not block later attempts; the
					// dismiss ends the progress that setMusic broadcast before calling this
					// method.
					synchronized (P02_DOWNLOAD_SYNC) {
						mP02DownloadThreadRun = false;
					}
					mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
				}
			}
		}).start();
	}

	/**
	 * Posts to mHandler because it is also called from the movie download worker thread.
	 */
	private void showNetworkErrorDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialogEx dialog = new AlertDialogEx(mContext);

				dialog.setGravity(Gravity.TOP);
				dialog.setTitle(Resource.getString(mContext, "title_alertdialog"));
				dialog.setMessage(Resource.getString(mContext, "error_network"));
				dialog.setCancelable(false);
				dialog.setPositiveButton(Resource.getString(mContext, "ok"), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Runs on the handler because the music download thread calls it. It returns quietly when the
	 * activity is finishing or the style layout is gone (after onPause). It then takes the style's
	 * player, prepares it and starts playback. On any failure it clears mMp and shows a dialog.
	 */
	private void setMusicData(final StyleInfo styleInfo) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mContext.isFinishing() == true) {
					return;
				}

				FrameLayout fl = (FrameLayout) Resource.findView(mContext, "p02_style_layout");
				if (fl == null) {
					return;
				}

				boolean result = false;
				try {
					mMp = styleInfo.getMusic();
					// Returning here still runs the finally block with result false, so a missing
					// music file also shows the play error dialog.
					if (mMp == null) {
						BLog.e(TAG, "Can not music file.");
						return;
					}
					mMp.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							ImageView iv = (ImageView) Resource.findView(mContext, "p02_play");
							// On completion the player is dropped, so the next play tap goes
							// through setMusic and prepares it again.
							stopMusic(iv);
						}
					});

					try {
						mMp.prepare();
						result = true;
					}
					catch (IllegalStateException e) {
					}
					catch (IOException e) {
						BLog.e(TAG, e.toString());
					}
				}
				finally {
					if (result == false) {
						mMp = null;
						AlertDialogEx dialog = new AlertDialogEx(mContext);
						dialog.setGravity(Gravity.TOP);
						dialog.setTitle(Resource.getString(mContext, "title_alertdialog"));
						dialog.setMessage(Resource.getString(mContext, "error_music_play"));
						dialog.setCancelable(true);
						dialog.setPositiveButton(Resource.getString(mContext, "ok"), new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.show();
					}
					else {
						ImageView iv = (ImageView) Resource.findView(mContext, "p02_play");
						startMusic(iv);
					}
				}
			}
		});
	}

	/**
	 * Returns false only when no style is selected. In every other path the player is loaded
	 * asynchronously: a missing default music file is downloaded when the network is up, or a
	 * network error is shown when it is not. Otherwise setMusicData is posted. So mMp is usually
	 * still null when this returns.
	 */
	private boolean setMusic() {
		boolean result = true;

		// A player that already exists is reused, which keeps a paused track at its position.
		if (mMp != null) {
			return result;
		}

		if (mBean.getStyleInfo() == null) {
			BLog.e(TAG, "Can not bean.");
			result = false;
		}
		else {
			StyleInfo styleInfo = mBean.getStyleInfo();

			if (styleInfo.isDefaultMusic()) {
				File music = new File(styleInfo.getDefaultMusicPath());
				if (!music.exists()) {
					if (Network.isConnected(mContext.getApplicationContext())) {
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DOWNLOAD"));
						downloadMusic(styleInfo);
						return result;
					}
					else {
						showNetworkErrorDialog();
						return result;
					}
				}
			}

			setMusicData(styleInfo);
		}

		return result;
	}

	/**
	 * Starts only a player that is not already playing; the return value tells whether playback
	 * began, and the icon turns into a stop icon.
	 */
	private boolean startMusic(ImageView iv) {
		boolean wasStarted = false;

		if (mMp != null) {
			if (!mMp.isPlaying()) {
				mMp.start();
				wasStarted = true;
				if (iv != null) {
					iv.setImageBitmap(Resource.getDrawable(mContext, "p11_02a_stop"));
				}
			}
		}

		return wasStarted;
	}

	/**
	 * Pauses and forgets the player, and returns true whenever one existed. A later play therefore
	 * needs setMusic to load a player again.
	 */
	private boolean stopMusic(ImageView iv) {
		boolean wasStoped = false;

		if (mMp != null) {
			mMp.pause();
			mMp = null;
			wasStoped = true;
			if (iv != null) {
				iv.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));
			}
		}

		return wasStoped;
	}

	/**
	 * Unlike stopMusic, this only pauses and keeps mP03VideoView, so the movie toggle can resume
	 * it.
	 */
	private boolean stopMovie(ImageView iv) {
		boolean wasStoped = false;

		if (mP03VideoView != null) {
			mP03VideoView.pause();
			wasStoped = true;
			if (iv != null) {
				iv.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
			}
		}

		return wasStoped;
	}

	public int getStylePos() {
		return mStylePos;
	}

	/**
	 * Rebuilds the whole screen: it dismisses any progress, sets the layout, and hides the movie
	 * and music list panels. When License.get returns 1 it adds an info text and a market link. It
	 * then copies the bean's music choice into the matching list entry, adds the style list view
	 * and wires the four buttons, which stay hidden until setSelectStyle shows them. Finally it
	 * selects a style.
	 */
	private void setLayoutItems(int orientation) {
		BLog.d(TAG, "setLayoutItems");

		mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));

		mContext.setContentView(Resource.getLayoutId(mContext, "p02_layout_echo"));

		Resource.findView(mContext, "p03_layout").setVisibility(View.GONE);
		Resource.findView(mContext, "p02_music_list_layout").setVisibility(View.GONE);

		// The info text and the link are appended to bottom_layout, which setContentView has just
		// recreated, so they appear once per rebuild.
		if (1 == License.get(mContext)) {
			String info = Resource.getString(mContext, "msg_style_infomation");
			TextView tv = new TextView(mContext);
			tv.setText(info);
			tv.setGravity(Gravity.CENTER);

			MovementMethod mv = LinkMovementMethod.getInstance();

			String path = Resource.getString(mContext, "market_path");
			String sp = "<A href=\"" + path + "\">DOWNLOAD</a>";

			Spanned linkPath = Html.fromHtml(sp);
			TextView market = new TextView(mContext);
			market.setMovementMethod(mv);
			market.setText(linkPath);
			market.setGravity(Gravity.CENTER);

			tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			market.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			tv.setPadding(0, 0, 40, 5);
			market.setPadding(0, 0, 40, 10);

			ViewGroup vg = (ViewGroup) Resource.findView(mContext, "bottom_layout");
			vg.addView(tv);
			vg.addView(market);
		}

		StyleInfo sInfo = mBean.getStyleInfo();
		if (sInfo != null) {
			for (StyleInfo info : mStyleList) {
				if (sInfo.getStyleName().equals(info.getStyleName())) {
					boolean isDefault = false;
					// isDefault is true only when the bean's style and the list entry report the
					// same music path.
					if (sInfo.getMusicPath().equals(info.getMusicPath())) {
						isDefault = true;
					}
					info.setMusic(sInfo.getMusicPath(), isDefault);
					info.setMusicTitle(sInfo.getMusicTitle(), isDefault);
					break;
				}
			}
		}

		P02StyleListView musicStyleListView = new P02StyleListView(mContext, mStyleList, mBean, 2);
		FrameLayout fl = (FrameLayout) Resource.findView(mContext, "p02_style_layout");
		fl.addView(musicStyleListView);

		Resource.findView(mContext, "next").setVisibility(View.GONE);
		Resource.findView(mContext, "next").setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are ignored until a style is selected; returning false leaves the event
				// unconsumed.
				if (mBean.getStyleInfo() == null) {
					return false;
				}

				ImageView iv = (ImageView) Resource.findView(mContext, "next");

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_03b_nextclick"));
					break;
				case MotionEvent.ACTION_UP:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_03a_next"));
					// On release it sends the same P04 broadcast that onResume sends for a saved
					// movie.
					mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P04"));
					break;
				}

				return true;
			}
		});

		Resource.findView(mContext, "p02_sample").setVisibility(View.GONE);
		Resource.findView(mContext, "p02_sample").setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView) v;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_04b_sampleclick"));
					iv.setPadding(0, 2, 0, 0);
					break;
				case MotionEvent.ACTION_UP:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_04a_sample"));
					iv.setPadding(0, 0, 0, 0);
					setLayoutItemsForP03();
					break;
				}

				return true;
			}
		});

		Resource.findView(mContext, "p02_play").setVisibility(View.GONE);
		Resource.findView(mContext, "p02_play").setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView ivMovie = (ImageView) Resource.findView(mContext, "p03_05a_stop");
				// Pauses the movie first so that music and movie never play together.
				stopMovie(ivMovie);
				setMusic();
				// On the first tap setMusic has only posted setMusicData or begun a download, so
				// mMp is null here; the posted task then starts playback itself.
				if (mMp == null) {
					return false;
				}

				ImageView ivP02 = (ImageView) v;

				// Down shows a pressed icon that matches the current state, and up toggles playing
				// against stopped.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mMp.isPlaying()) {
						ivP02.setImageBitmap(Resource.getDrawable(mContext, "p11_02b_stopclick"));
					}
					else {
						ivP02.setImageBitmap(Resource.getDrawable(mContext, "p11_05b_playclick"));
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mMp.isPlaying()) {
						stopMusic(ivP02);
					}
					else {
						startMusic(ivP02);
					}
					break;
				}

				return true;
			}
		});

		Resource.findView(mContext, "p02_change").setVisibility(View.GONE);
		Resource.findView(mContext, "p02_change").setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView) v;
				ImageView ivMusic = (ImageView) Resource.findView(mContext, "p02_play");
				// Both players stop on every touch event, not just on release, before the music
				// list opens.
				stopMusic(ivMusic);
				ImageView ivMovie = (ImageView) Resource.findView(mContext, "p03_05a_stop");
				stopMovie(ivMovie);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_05b_changeclick"));
					iv.setPadding(5, 2, 5, 0);
					break;
				case MotionEvent.ACTION_UP:
					iv.setImageBitmap(Resource.getDrawable(mContext, "p02_05a_change"));
					iv.setPadding(5, 0, 5, 0);
					setLayoutItemsForP02MusicList();
					break;
				}

				return true;
			}
		});

		// With no style chosen, the first list entry is selected; otherwise the bean's style is
		// selected again so the rebuilt views show it.
		if (mBean.getStyleInfo() == null) {
			if (!mStyleList.isEmpty()) {
				setSelectStyle(mStyleList.get(0).getStyleName());
			}
		}
		else {
			StyleInfo styleInfo = mBean.getStyleInfo();
			if (styleInfo != null) {
				setSelectStyle(styleInfo.getStyleName());
			}
		}
	}

	/**
	 * Pauses the movie and hides its panel. The music list appears only once a style is selected.
	 * It is built only when mMusicList is empty: the style's default music comes first, then every
	 * external media store track that passes the filter below.
	 */
	private void setLayoutItemsForP02MusicList() {
		BLog.d(TAG, "setLayoutItemsForP02MusicList");

		if (mP03VideoView != null) {
			mP03VideoView.pause();
		}

		Resource.findView(mContext, "p03_layout").setVisibility(View.GONE);

		StyleInfo styleInfo = mBean.getStyleInfo();
		if (styleInfo == null) {
			Resource.findView(mContext, "p02_music_list_layout").setVisibility(View.GONE);
		}
		else {
			Resource.findView(mContext, "p02_music_list_layout").setVisibility(View.VISIBLE);

			if (mMusicList.size() == 0) {
				synchronized (mMusicList) {
					ContentResolver resolver = mContext.getContentResolver();
					Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);

					String defTitle = styleInfo.getDefaultMusicTitle();
					String defPath = styleInfo.getDefaultMusicPath();
					// Index 0 always holds the default music, and the click listener relies on
					// that.
					mMusicList.add(new MusicItem(defTitle, defPath, "", true));

					while (cursor.moveToNext()) {
						String title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
						String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
						String duration = cursor.getString(cursor.getColumnIndex(Media.DURATION));

						// Keeps .mp3 and .aac paths whose duration is null, empty or nonzero; for
						// example, duration "0" is dropped and "183000" is kept.
						if ((path.endsWith(".mp3") || path.endsWith(".aac"))) {
							if (duration == null || duration.equals("") || Integer.parseInt(duration) != 0) {
								mMusicList.add(new MusicItem(title, path, duration, false));
							}
						}
					}

					cursor.close();

					final MusicListAdapter musicAdapter = new MusicListAdapter(mContext, Resource.getLayoutId(mContext, "p02_list_row"),
							mMusicList, mBean);

					ListView lv = (ListView) Resource.findView(mContext, "p02_list_view");
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							ImageView ivP02 = (ImageView) Resource.findView(mContext, "p02_play");
							// Picking a track stops current music because the style's player
							// changes with setMusic below.
							stopMusic(ivP02);

							LinearLayout linear = (LinearLayout) view;
							if (linear != null) {
								TextView clickText = (TextView) linear.findViewById(Resource.getId(mContext, "p02_list_text"));
								musicAdapter.selectText(clickText);
							}

							StyleInfo styleInfo = mBean.getStyleInfo();

							boolean isDefault = false;
							// Position 0 is the default entry added first, so only it counts as
							// default music.
							if (position == 0) {
								isDefault = true;
							}
							MusicItem musicItem = (MusicItem) parent.getItemAtPosition(position);
							styleInfo.setMusic(musicItem.getPath(), isDefault);
							styleInfo.setMusicTitle(musicItem.getTitle(), isDefault);

							// Reselecting refreshes the title and the buttons; the list is kept
							// because mMusicList is no longer empty.
							setSelectStyle(styleInfo.getStyleName());
						}
					});
					lv.setAdapter(musicAdapter);
				}
			}
		}
	}

	/**
	 * Hides both panels, stops music and fills in the style's title image and detail text. It then
	 * wires the movie toggle and loads or downloads the movie; the movie panel becomes visible
	 * only when loadMovieFile runs.
	 */
	private void setLayoutItemsForP03() {
		BLog.d(TAG, "setLayoutItemsForP03");

		final StyleInfo styleInfo = mBean.getStyleInfo();
		if (styleInfo != null) {
			Resource.findView(mContext, "p02_music_list_layout").setVisibility(View.GONE);
			Resource.findView(mContext, "p03_layout").setVisibility(View.GONE);

			ImageView iv = (ImageView) Resource.findView(mContext, "p02_play");
			stopMusic(iv);

			ImageView ivTitle = (ImageView) Resource.findView(mContext, "p03_02_title");
			TextView text = (TextView) Resource.findView(mContext, "p03_text");
			ivTitle.setImageBitmap(styleInfo.getDetailTitleW());
			text.setText(styleInfo.getDetailText());

			ImageView ivMovie = (ImageView) Resource.findView(mContext, "p03_05a_stop");
			ivMovie.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches are ignored until the video view reports that its player exists.
					if (mP03VideoView.isMediaPlayerCreated() == false) {
						return false;
					}

					ImageView ivMusic = (ImageView) Resource.findView(mContext, "p02_play");
					stopMusic(ivMusic);

					ImageView iv = (ImageView) v;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mP03VideoView.isPlaying()) {
							iv.setImageBitmap(Resource.getDrawable(mContext, "p03_05b_stop"));
						}
						else {
							iv.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_playclick"));
						}
						break;
					case MotionEvent.ACTION_UP:
						if (mP03VideoView.isPlaying()) {
							iv.setImageBitmap(Resource.getDrawable(mContext, "p05_10a_play"));
							mP03VideoView.pause();
						}
						else {
							iv.setImageBitmap(Resource.getDrawable(mContext, "p03_05a_stop"));
							mP03VideoView.start();
						}
						break;
					}

					return true;
				}
			});

			downloadMovieFile(styleInfo.getStyleName(), styleInfo.getMoviePath());
		}
	}

	/**
	 * Cancels any movie download, shows the buttons and stops both players. It then finds the
	 * named style and shows its music title and title image, stores it in mBean and refreshes the
	 * music list. If no entry matches, mBean keeps its previous style.
	 */
	private void setSelectStyle(String styleName) {
		BLog.d(TAG, "setSelectStyle: " + styleName);

		mP03DownloadCancel = true;

		ImageView iv = (ImageView) Resource.findView(mContext, "p02_play");
		iv.setImageBitmap(Resource.getDrawable(mContext, "p11_05a_play"));

		Resource.findView(mContext, "p02_play").setVisibility(View.VISIBLE);
		Resource.findView(mContext, "p02_change").setVisibility(View.VISIBLE);
		Resource.findView(mContext, "p02_sample").setVisibility(View.VISIBLE);
		Resource.findView(mContext, "next").setVisibility(View.VISIBLE);

		stopMusic(null);
		stopMovie(null);

		for (StyleInfo styleInfo : mStyleList) {
			if (styleInfo.getStyleName().equals(styleName)) {
				Resource.findView(mContext, "p02_text1").setVisibility(View.VISIBLE);

				TextView tv1 = (TextView) Resource.findView(mContext, "p02_text2");
				String title = styleInfo.getMusicTitle();
				// Titles over 17 characters are cut to 17 and get "..." added; a 20-character
				// title becomes 17 characters plus "...".
				if (17 < title.length()) {
					title = title.substring(0, 17);
					title += "...";
				}
				tv1.setText(title);
				tv1.setVisibility(View.VISIBLE);

				ImageView ivSelectStyle = (ImageView) Resource.findView(mContext, "p02_select_style");
				ivSelectStyle.setImageBitmap(styleInfo.getTitleImg());
				ivSelectStyle.setVisibility(View.VISIBLE);

				mBean.setStyleInfo(styleInfo);
				break;
			}
		}

		setLayoutItemsForP02MusicList();
	}

	/**
	 * Synchronized on this, so the check and the set of mP03DownloadThreadRun cannot interleave
	 * between callers. An existing file is loaded at once. Otherwise the cancel flag is cleared,
	 * because setSelectStyle set it earlier, and a worker logs in, downloads and unzips the movie
	 * archive, then loads it.
	 */
	private synchronized void downloadMovieFile(final String styleName, final String moviePath) {
		final boolean movieExist;
		
		if (mP03DownloadThreadRun) {
			return;
		}

		File movieFile = new File(moviePath);
		if (movieFile.exists()) {
			movieExist = true;
		}
		else {
			movieExist = false;
		}

		if (movieExist) {
			loadMovieFile(moviePath);
		}
		else {
			BLog.d(TAG, "Can not sample movie.");
			mP03DownloadCancel = false;
			mP03DownloadThreadRun = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (Network.isConnected(mContext.getApplicationContext())) {
						BLog.d(TAG, "Thread start.");

						Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN");
						intent.putExtra("gravity", Gravity.BOTTOM);
						mContext.sendBroadcast(intent);

						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						boolean isDownload = false;

						UserAccountOpenHelper usHelper = new UserAccountOpenHelper(mContext);
						DataSet us = usHelper.select();
						usHelper.close();

						BestShotHttpClient client = new BestShotHttpClient(mContext);
						client.initialize(true);

						try {
							boolean login = client.login(us.welrevia_id, us.welrevia_pass, true);
							if (login) {
								// Checked after login, which can take time; a style change or
								// onPause in the meantime stops the thread before it downloads.
								if (mP03DownloadCancel || mContext.isFinishing()) {
									mP03DownloadThreadRun = false;
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
									return;
								}

								intent = new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_LOGIN");
								intent.putExtra("gravity", Gravity.BOTTOM);
								mContext.sendBroadcast(intent);

								String path = client.downloadStyle(styleName, false, true, false);
								// A null or empty path shows neither an error nor the movie; only
								// the progress is dismissed below.
								if (path != null && !path.equals("")) {
									boolean ret = ZipUtil.unzip(mContext, path);
									if (ret) {
										isDownload = true;
									}
									else {
										Intent iErrDialog = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
										iErrDialog.putExtra("MSG", Resource.getString(mContext, "error_download"));
										iErrDialog.putExtra("finish", false);
										iErrDialog.putExtra("gravity", Gravity.BOTTOM);
										iErrDialog.putExtra("padding", 100);
										mContext.sendBroadcast(iErrDialog);
									}
								}
							}
							else {
								if (mP03DownloadCancel || mContext.isFinishing()) {
									mP03DownloadThreadRun = false;
									mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
									return;
								}

								Intent iErrDialog = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
								iErrDialog.putExtra("MSG", Resource.getString(mContext, "error_login"));
								iErrDialog.putExtra("finish", false);
								iErrDialog.putExtra("gravity", Gravity.BOTTOM);
								iErrDialog.putExtra("padding", 100);
								mContext.sendBroadcast(iErrDialog);
							}

							mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));

						}
						catch (IOException e) {
							BLog.e(TAG, e);
							isDownload = false;

							mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
							Intent iErrDialog = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
							iErrDialog.putExtra("MSG", Resource.getString(mContext, "error_download"));
							iErrDialog.putExtra("finish", false);
							iErrDialog.putExtra("gravity", Gravity.BOTTOM);
							iErrDialog.putExtra("padding", 100);
							mContext.sendBroadcast(iErrDialog);

							// The movie file is deleted after an IOException so that a later call
							// does not find it and load it.
							File movie = new File(moviePath);
							if (movie.exists()) {
								movie.delete();
							}
						}
						finally {
							client.deinitialize();
						}

						// The movie is loaded only if nothing cancelled it while the download ran.
						if (isDownload && !mP03DownloadCancel && !mContext.isFinishing()) {
							loadMovieFile(moviePath);
						}

						mP03DownloadThreadRun = false;
					}
					else {
						// This branch never showed progress, so it only clears the flag and posts
						// the network error dialog.
						mP03DownloadThreadRun = false;
						showNetworkErrorDialog();
					}
				}
			}).start();
		}
	}

	/**
	 * Posted to the handler because the download thread calls it. It returns when the activity is
	 * finishing or video_view_layout is gone, for example after onPause set the main layout.
	 * Otherwise it replaces any earlier video view with one sized to the display width and shows
	 * the movie panel.
	 */
	private void loadMovieFile(final String moviePath) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mContext.isFinishing() == true) {
					return;
				}

				LinearLayout ll = (LinearLayout) Resource.findView(mContext, "video_view_layout");
				if (ll == null) {
					return;
				}
				ll.removeAllViews();

				int width = mContext.getWindowManager().getDefaultDisplay().getWidth();
				mP03VideoView = new P03VideoView(mContext, moviePath, 2, width, 0, true);
				ll.addView(mP03VideoView);

				Resource.findView(mContext, "p03_layout").setVisibility(View.VISIBLE);
			}
		});
	}
}
