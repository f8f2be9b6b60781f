/*
 * Tests net storage against the local servers, which are started once for the class. The tests
 * cover account rows in the account DBs, albums and photos loaded through NetStorageLoader, P04's
 * grid, Settings' storage dialog and the Flickr sign-in page. Helpers write and read account rows
 * (store, account), run the loader and collect what it hands back (load), read P04's tiles, and
 * open Settings' dialog and login view. device() clears the picked items before each test, so
 * picks from one test do not carry into the next.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P04ActivityTest.gridX;
import static com.welrevia.android.bestshot.lite.P04ActivityTest.gridY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.loader.LoaderCallBack;
import com.welrevia.android.bestshot.util.loader.NetStorageLoader;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;
import com.welrevia.android.bestshot.view.P04ThumbnailView;
import com.welrevia.android.bestshot.view.loginview.FlickrLoginView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.Servers;

/** Net storage (P04's albums and Settings' storage part) against the stand-ins of Photozou, Picasa and Flickr (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NetStorageTest {
	/**
	 * Application context used by the helpers; it is set again before each test.
	 */
	private Application mApp;

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@Before
	public void device() {
		// Empties the picked items, so each test starts with none.
		mApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((Bean) mApp).getBeanItem().clerBestShotItem();
	}

	/**
	 * Picasa lists only the albums with pictures; P04's storage button lists the Photozou album, whose pictures
	 * are picked like SD-card ones, and P06 fetches the originals, uploads them and has the movie made.
	 */
	@Test
	public void p04BrowsesAPhotozouAlbumAndAMovieIsMadeFromItsPicks() throws Exception {
		store(AccountOpenHelper.ACCOUNT_TYPE_PICASA, "hanako@example.com", "hana-saku");
		// With a Picasa account, only albums that hold pictures come back.
		assertEquals(List.of("album Garden 2"), load(""));	// Clips holds only a video
		// What P04 needs before it opens: a checked version, the synced home data and a chosen
		// style.
		VersionPreferences.saveVersion(mApp, "22");
		VersionPreferences.saveCheck(mApp, true);
		EchoTest.syncedHome();
		((Bean) mApp).getBeanItem().setStyleInfo(EchoTest.styles().get(0));
		store(AccountOpenHelper.ACCOUNT_TYPE_PHOTOZOU, "taro@example.com", "umi-no-hi");
		ActivityController<P04Activity> c = P04ActivityTest.open();
		P04Activity activity = c.get();
		P04ThumbnailView view = P04ActivityTest.view(activity);
		// The tap at (480, 28) hits the storage button, which lists the Photozou album as one tile
		// holding its type and name.
		P04ActivityTest.tap(view, 480, 28);
		Wait.until(() -> tiles(view).equals(List.of("4 Trip")));
		// Opening the album gives an album tile and its two pictures, each with its original url.
		P04ActivityTest.tap(view, gridX(0), gridY(0));
		String url = "http://api.photozou.jp/photo/1001/1/";
		Wait.until(() -> tiles(view).equals(List.of("3 Trip", "1 1.jpg " + url + "beach.jpg", "1 2.jpg " + url + "sunset.jpg")));
		// Both pictures are dragged into the first two slots. The tap at (400, 460) then moves on
		// to P06.
		P04ActivityTest.drag(view, gridX(1), gridY(1), P04ActivityTest.slotX(0), P04ActivityTest.SLOT_Y + 35);
		P04ActivityTest.drag(view, gridX(2), gridY(2), P04ActivityTest.slotX(1), P04ActivityTest.SLOT_Y + 35);
		P04ActivityTest.tap(view, 400, 460);
		assertEquals(P06Activity.class, P04ActivityTest.next(activity));
		P04ActivityTest.close(c, view);

		// Collects MOVIE_NAME from each rendering-finish broadcast, in a copy-on-write list that
		// the polling lambda reads.
		List<String> made = new CopyOnWriteArrayList<String>();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				made.add(intent.getStringExtra("MOVIE_NAME"));
			}
		}, new IntentFilter("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH"));
		P06Activity p06 = Robolectric.buildActivity(P06Activity.class).setup().get();
		// P06 only starts the service. The service is built from that intent and given one start
		// command, which runs the rendering.
		Robolectric.buildService(P06Service.class, shadowOf(p06).getNextStartedService()).create().startCommand(0, 1);
		Wait.until(() -> !made.isEmpty());
		// The second pick's file must match the server's original byte for byte.
		ThumbnailBitmap pick = ((Bean) mApp).getBeanItem().getBestShotItem(1);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/photozou/taro@example.com/Trip/sunset.jpg").toPath()),
				Files.readAllBytes(new File(pick.getRealPath()).toPath()));
		assertTrue(new File(made.get(0)).length() > 0);
	}

	/**
	 * Settings stores the Photozou id and password that P04 then browses; choosing Flickr signs in on
	 * Flickr's page and stores the token, which P04 browses, also once the choice is confirmed again.
	 */
	@Test
	public void settingsStoresTheAccountsThatP04Browses() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AlertDialog dialog = storageDialog(settings);
		// The second radio button, which the check below ties to Photozou, takes the id and
		// password. OK stores them, and idle runs the work posted to the main looper.
		views(dialog.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
		List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("taro@example.com");
		fields.get(1).setText("umi-no-hi");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row form is id, password, then the chosen storage.
		assertEquals("taro@example.com umi-no-hi 1", account(AccountOpenHelper.ACCOUNT_TYPE_PHOTOZOU));
		assertEquals(List.of("album Trip 1"), load(""));
		String url = "http://api.photozou.jp/photo/1001/1/";
		assertEquals(List.of("1.jpg " + url + "beach.jpg", "2.jpg " + url + "sunset.jpg"), load("1"));	// not the video swim.mp4

		dialog = storageDialog(settings);
		// The third radio button opens the Flickr login view. A good sign-in gives status 200, the
		// view is removed, and a token of word characters is stored.
		views(dialog.getWindow().getDecorView(), RadioButton.class).get(2).performClick();
		FlickrLoginView login = flickrLogin(settings);
		assertEquals(200, signIn(login, "jiro@example.com", "kawa-no-oto"));
		Wait.until(() -> login.getParent() == null);
		assertTrue(account(AccountOpenHelper.ACCOUNT_TYPE_FLICKR).matches("10001@N01 \\w+ 5"));

		dialog = storageDialog(settings);
		// Pressing OK again keeps Flickr. Its two photos load as thumbnail names ending _t.jpg,
		// with big-image urls ending _b.jpg on the same id.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> photos = load("");
		assertEquals(2, photos.size());	// not the video rain.mp4
		for (String photo : photos) {
			assertTrue(photo, photo.matches("(\\d+_\\w+)_t\\.jpg http://farm1\\.static\\.flickr\\.com/1/\\1_b\\.jpg"));
		}
		assertEquals(photos, load(""));	// again, from the thumbnails saved the first time
	}

	/** Wrong passwords: Photozou (after the Basic challenge) and Picasa refuse the album list with the login error; Flickr's page grants no token, and the view waits. */
	@Test
	public void wrongPasswordsAreRefused() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<String>();
		// Collects the MSG of each error dialog broadcast.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("MSG"));
			}
		}, new IntentFilter("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW"));
		// Each wrong password loads nothing and sends one error broadcast carrying error_login.
		store(AccountOpenHelper.ACCOUNT_TYPE_PHOTOZOU, "taro@example.com", "umi");
		assertEquals(List.of(), load(""));
		store(AccountOpenHelper.ACCOUNT_TYPE_PICASA, "hanako@example.com", "hana");
		assertEquals(List.of(), load(""));
		String error = Resource.getString(mApp, "error_login");
		Wait.until(() -> errors.equals(List.of(error, error)));

		// Uncaught exceptions from any thread are collected while the refused sign-in settles, and
		// the handler is put back afterwards.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		views(storageDialog(settings).getWindow().getDecorView(), RadioButton.class).get(2).performClick();
		FlickrLoginView login = flickrLogin(settings);
		assertEquals(401, signIn(login, "jiro@example.com", "kawa"));
		// A fixed second is waited, since nothing signals that the view is done with the refused
		// page.
		long end = System.currentTimeMillis() + 1000;
		Wait.until(() -> System.currentTimeMillis() > end);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(List.of(), crashes);
		// The view stays up, and the Flickr row keeps an empty id and token.
		assertTrue(login.getParent() != null);
		assertEquals("  2", account(AccountOpenHelper.ACCOUNT_TYPE_FLICKR));
	}

	/** An account row and the chosen storage, as Settings' dialog stores them. */
	private void store(int type, String id, String pass) {
		// Reads the row for the type, sets id and password, and writes it back with insert. The
		// chosen storage in the user-account row is then set to the same type.
		AccountOpenHelper accounts = new AccountOpenHelper(mApp);
		AccountOpenHelper.DataSet account = accounts.select(type);
		account.id = id;
		account.pass = pass;
		accounts.insert(type, account);
		accounts.close();
		UserAccountOpenHelper users = new UserAccountOpenHelper(mApp);
		UserAccountOpenHelper.DataSet user = users.select();
		user.netstorage = type;
		users.update(user);
		users.close();
	}

	/** The row of a type: "id pass|token storage" (the token for Flickr), storage being the chosen type. */
	private String account(int type) {
		// Formats the row as id, password (or the token for Flickr), and the chosen storage,
		// separated by spaces.
		AccountOpenHelper accounts = new AccountOpenHelper(mApp);
		AccountOpenHelper.DataSet account = accounts.select(type);
		accounts.close();
		UserAccountOpenHelper users = new UserAccountOpenHelper(mApp);
		int storage = users.select().netstorage;
		users.close();
		return account.id + " " + (type == AccountOpenHelper.ACCOUNT_TYPE_FLICKR ? account.token : account.pass) + " " + storage;
	}

	/** What NetStorageLoader hands P04 for an album id ("" first), as StorageLoadService runs it: "album name id", or "file url". */
	private List<String> load(String albumId) {
		// Runs the loader with a callback that records what it hands over, then polls until the
		// loader reports finished.
		List<String> got = new CopyOnWriteArrayList<String>();
		NetStorageLoader loader = new NetStorageLoader();
		loader.setAlbumId(albumId);
		loader.load(new LoaderCallBack(mApp, new Handler(Looper.getMainLooper())) {
			@Override
			public void load(File file, String url, boolean dispMsg, boolean existCheck) {
				// Callbacks with a null file are dropped.
				if (file != null) {
					got.add(file.getName() + " " + url);
				}
			}

			@Override
			public void loadAlbum(String name, String id, boolean open) {
				// Only the last path part of the album id is kept.
				got.add("album " + name + " " + id.substring(id.lastIndexOf('/') + 1));
			}
		}, mApp);
		Wait.until(loader::isFinish);
		return got;
	}

	/** P04's tiles once drawn: "type album" or "type file url". */
	private static List<String> tiles(P04ThumbnailView view) {
		List<String> tiles = new ArrayList<String>();
		// Tiles drawn at x -500 show as "-". Types above 2 are albums, shown by album name; the
		// rest are shown by file name and url.
		for (ThumbnailBitmap tile : new ArrayList<ThumbnailBitmap>(view.getThumbnailList())) {
			String file = new File(tile.getFilePath()).getName();
			tiles.add(tile.getDrawPosX() == -500 ? "-" : tile.getFileType() + " " + (tile.getFileType() > 2 ? tile.getAlbumName() : file + " " + tile.getUrl()));
		}
		return tiles;
	}

	/** Settings' net storage row touched as a finger does: the dialog it opens. */
	private static AlertDialog storageDialog(SettingsActivity settings) throws InterruptedException {
		// Down and up events 100 ms apart on the first child of the row. idle then lets the dialog
		// the tap opens be shown.
		View row = ((ViewGroup) Resource.findView(settings, "netstorage_settings_layout")).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(100);
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The Flickr login view that choosing Flickr put over Settings, once it has opened Flickr's page. */
	private static FlickrLoginView flickrLogin(SettingsActivity settings) {
		// The login view is the last child of settings_layout. It is returned only once it has
		// loaded a page.
		shadowOf(Looper.getMainLooper()).idle();
		FrameLayout layout = (FrameLayout) Resource.findView(settings, "settings_layout");
		FlickrLoginView login = (FlickrLoginView) layout.getChildAt(layout.getChildCount() - 1);
		Wait.until(() -> shadowOf(login).getLastLoadedUrl() != null);
		return login;
	}

	/** The user's part on the page the view opened, as the browser does it: the form sent, then the page it gives finished; its status. */
	private static int signIn(FlickrLoginView login, String id, String password) throws Exception {
		// Reads the form from the loaded page and finds its action and frob. It posts frob, user
		// and password to the action resolved against the page url, then tells the view's
		// WebViewClient that the result page finished, as a browser would.
		URL page = new URL(shadowOf(login).getLastLoadedUrl());
		String form = new String(page.openStream().readAllBytes(), "UTF-8");
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		Matcher frob = Pattern.compile("name=\"frob\" value=\"([^\"]*)\"").matcher(form);
		assertTrue(action.find() && frob.find());
		URL sent = new URL(page, action.group(1));
		HttpURLConnection post = (HttpURLConnection) sent.openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("frob=" + frob.group(1) + "&user=" + URLEncoder.encode(id, "UTF-8") + "&pass=" + password).getBytes("UTF-8"));
		}
		int status = post.getResponseCode();
		shadowOf(login).getWebViewClient().onPageFinished(login, sent.toString());
		return status;
	}

	/**
	 * The same tree walk as in FriendsTest: the root first, then the children in index order.
	 */
	private static <T> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}
}
