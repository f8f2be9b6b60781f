/*
 * Drives the app's backend jobs in Robolectric against the HTTP server that Servers.start() brings
 * up once for the class: account creation and login, the daily style sync, a cancelled style
 * update, the style and sample screens, and the movie service. Most tests first create a server
 * account and store it in the account table, then launch the home activity and wait until the sync
 * has stamped its check date, so later steps can read the synced styles from the database.
 * Background work is awaited by polling with Wait.until rather than by fixed delays, except where
 * the test checks that nothing happens. The media tests run ffmpeg and ffprobe as external
 * processes, so both must be on the PATH.
 */
package com.welrevia.android.bestshot.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.lite.Bean;
import com.welrevia.android.bestshot.lite.P01Activity;
import com.welrevia.android.bestshot.lite.P02Activity;
import com.welrevia.android.bestshot.lite.P03Activity;
import com.welrevia.android.bestshot.lite.P06Service;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.ZipUtil;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.Servers;

/** The jobs that run on the backend (account, style sync, style screen, sample download, movie making), against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BackendJobsTest {
	/**
	 * The Robolectric application, re-read for each test; it doubles as the Bean that holds the
	 * selected style and picks.
	 */
	private Application mApp;

	@BeforeClass
	public static void backend() throws Exception {
		// Started once per class, so every test talks to the same server process and its stored
		// accounts.
		Servers.start();
	}

	@Before
	public void device() {
		mApp = RuntimeEnvironment.getApplication();
		// Mounted external storage is needed before any test writes media under DCIM or expects
		// the movie folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VersionPreferences.saveVersion(mApp, "22");
		VersionPreferences.saveCheck(mApp, true);
	}

	/**
	 * Returns the controller rather than the activity so a caller can pause the home screen when
	 * it is done.
	 */
	private static ActivityController<P01Activity> startHome() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(P01Activity.class, launcher).setup();
	}

	private static P01Activity launchHome() {
		return startHome().get();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same instant and point make the view's click run through its touch
		// handling, as a real tap would.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private UserAccountOpenHelper.DataSet account() {
		UserAccountOpenHelper helper = new UserAccountOpenHelper(mApp);
		UserAccountOpenHelper.DataSet data = helper.select();
		helper.close();
		return data;
	}

	/** A lite account made on the server, stored as P01 stores it. */
	private BestShotHttpClient newAccount() {
		// CreateUserAccount returns the new id at index 0 and the password at index 1, which are
		// written over the stored row; the client stays initialized, so the caller must call
		// deinitialize.
		BestShotHttpClient client = new BestShotHttpClient(mApp);
		client.initialize(true);
		String[] ids = client.CreateUserAccount();
		UserAccountOpenHelper helper = new UserAccountOpenHelper(mApp);
		UserAccountOpenHelper.DataSet data = helper.select();
		data.welrevia_id = ids[0];
		data.welrevia_pass = ids[1];
		helper.update(data);
		helper.close();
		return client;
	}

	private List<StyleInfo> styles() {
		StylesOpenHelper helper = new StylesOpenHelper(mApp);
		List<StyleInfo> list = helper.select();
		helper.close();
		return list;
	}

	/** The sync has stamped its check date (checkDate alone also reads true while the row is rewritten). */
	private boolean synced() {
		// The pattern rejects an empty date and "0", so a row still being rewritten does not count
		// as synced.
		return UserAccountOpenHelper.checkDate(mApp) && account().style_chk_date.matches("[1-9][0-9]*");
	}

	/** An account and the style sync that the home screen runs. */
	private List<StyleInfo> syncedStyles() {
		// The test's client is closed at once, so the home screen logs in with the stored account
		// on its own.
		newAccount().deinitialize();
		launchHome();
		Wait.until(this::synced);
		return styles();
	}

	private static File media(String name, String source) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		// Renders up to 100 frames from an ffmpeg lavfi test source into DCIM; a non-zero exit
		// status fails the test at the next line.
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source, "-frames:v", "100",
				file.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return file;
	}

	/** No account, so login fails; the readme pages, then a lite account stored and used. */
	@Test
	public void firstStartMakesALiteAccountAndLogsInWithIt() {
		P01Activity a = launchHome();
		// A one-element array lets the wait lambda record each dialog while still capturing an
		// effectively final variable.
		AlertDialog[] shown = new AlertDialog[1];
		for (int page = 0; page < 3; page++) {
			AlertDialog last = shown[0];
			// Each page must be a new dialog: the wait ends only when the latest alert differs
			// from the one confirmed on the previous pass and is showing.
			Wait.until(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != last && shown[0].isShowing());
			assertEquals(Resource.getString(a, "text_introduction"), shadowOf(shown[0]).getTitle().toString());
			shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Wait.until(this::synced);
		UserAccountOpenHelper.DataSet data = account();
		assertFalse(data.welrevia_id.equals(""));
		BestShotHttpClient client = new BestShotHttpClient(mApp);
		client.initialize(true);
		assertTrue(client.login(data.welrevia_id, data.welrevia_pass, false));
		client.deinitialize();
	}

	/** The stand-in's rule that the account login rests on: a wrong password is refused. */
	@Test
	public void wrongPasswordIsRefused() {
		BestShotHttpClient client = newAccount();
		assertFalse(client.login(account().welrevia_id, "wrong", false));
		assertTrue(client.login(account().welrevia_id, account().welrevia_pass, false));
		client.deinitialize();
	}

	/** The server's styles fetched, unzipped and listed; a style it no longer lists is dropped; once a day. */
	@Test
	public void styleSyncFetchesTheServersStylesOnceADay() throws Exception {
		for (String file : new String[] {"old_extension_bestshot_explanation.txt", "old_extension_bestshot_default_music_name.txt"}) {
			try (FileOutputStream out = mApp.openFileOutput(file, 0)) {
				out.write("old".getBytes());
			}
		}
		new StylesOpenHelper(mApp).insert("old.mst", "20000101000000");

		List<StyleInfo> list = syncedStyles();
		// The server lists two styles; old.mst, planted beforehand, is gone after the sync.
		assertEquals(2, list.size());
		assertEquals("night.mst", list.get(0).getStyleName());
		assertEquals("Night Tone", list.get(0).getMusicTitle());
		assertEquals("sunny.mst", list.get(1).getStyleName());
		for (StyleInfo info : list) {
			assertTrue(info.getDate().matches("\\d{14}"));
			assertTrue(info.getImg() != null && info.getImgTitle() != null && info.getTitleImg() != null);
		}

		// Planting old.mst again and relaunching the same day must leave it, since the sync
		// already ran today; the idle and the one-second sleep give a sync the chance to run had
		// it been started, so the count of 3 shows that it was not.
		new StylesOpenHelper(mApp).insert("old.mst", "20000101000000");
		launchHome();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		assertEquals(3, styles().size());

		// a style archive damaged on the way (its entry's data unreadable) is not reported as unpacked
		File zip = new File(mApp.getFilesDir(), "damaged.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("extension/bestshot/damaged_explanation.txt"));
			out.write(new byte[4096]);
		}
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Zip local headers are 30 bytes, then the name (length at offset 26) and the extra field
		// (length at offset 28); here that is 30 + 42 + 0, the first byte of the deflated data,
		// where setting bits 1 and 2 marks the block with the reserved DEFLATE type, so inflating
		// fails.
		bytes[30 + (bytes[26] & 0xff) + (bytes[28] & 0xff)] |= 0x06;
		Files.write(zip.toPath(), bytes);
		assertFalse(ZipUtil.unzip(mApp, zip.getPath()));
	}

	/** The update's worker, retrying a style download. */
	private static boolean updating() {
		// Scans every live thread's stack for a frame named updateStyle, so it reads true only
		// while a worker is inside that method.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement call : stack) {
				if (call.getMethodName().equals("updateStyle")) {
					return true;
				}
			}
		}
		return false;
	}

	/** While the server keeps failing a style's download, cancelling the progress dialog ends the update. */
	@Test
	public void cancelledStyleUpdateEndsWhileItsDownloadKeepsFailing() {
		// listed by the server as broken.mst.mst, whose download finds no style folder
		File broken = new File("stubs/server/styles/broken.mst");
		// The folder is removed in the finally block, so tests run after this one still see only
		// the two regular styles.
		broken.mkdir();
		newAccount().deinitialize();
		ActivityController<P01Activity> home = startHome();
		try {
			String first = Resource.getString(mApp, "msg_style_update_check") + " (1/3)";
			// The wait requires both a running worker and the first progress message, so the
			// cancel lands mid-update rather than before it starts.
			Wait.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && updating()
					&& first.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
			ShadowDialog.getLatestDialog().cancel();
			// Passing means the worker leaves updateStyle after the cancel instead of retrying the
			// failing download without end.
			Wait.until(() -> !updating());
		} finally {
			// Pausing the home screen stops it from starting more work after the test ends.
			home.pause();
			broken.delete();
		}
	}

	/** P02 shows the chosen style's title image, music title and the lite notice; play downloads the music first. */
	@Test
	public void styleScreenShowsTheStyleAndPlaysItsMusic() {
		StyleInfo sunny = syncedStyles().get(1);
		File music = new File(sunny.getDefaultMusicPath());
		assertFalse(music.exists());
		// Registers a 2000 ms media entry for the music path, so the shadow MediaPlayer can
		// prepare the file once it has been downloaded.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		P02Activity a = Robolectric.buildActivity(P02Activity.class).setup().get();

		// The screen fills in the style only when this broadcast names it.
		mApp.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P02_UPDATE").putExtra("NAME", "sunny.mst"));
		Wait.until(() -> Resource.findView(a, "p02_select_style").getVisibility() == View.VISIBLE);
		assertEquals("Sunny Tone", ((TextView) Resource.findView(a, "p02_text2")).getText().toString());
		Bitmap title = ((BitmapDrawable) ((ImageView) Resource.findView(a, "p02_select_style")).getDrawable()).getBitmap();
		assertTrue(title.sameAs(sunny.getTitleImg()));
		ViewGroup bottom = (ViewGroup) Resource.findView(a, "bottom_layout");
		// The link is the last child of the bottom layout and the lite notice the one before it.
		TextView link = (TextView) bottom.getChildAt(bottom.getChildCount() - 1);
		assertEquals(Resource.getString(a, "msg_style_infomation"), ((TextView) bottom.getChildAt(bottom.getChildCount() - 2)).getText().toString());
		assertEquals(Resource.getString(a, "market_path"), ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

		ImageView play = (ImageView) Resource.findView(a, "p02_play");
		tap(play);
		// The play icon switching to the stop drawable marks that playback started, and that
		// happens only after the music file has been fetched.
		Wait.until(() -> ((BitmapDrawable) play.getDrawable()).getBitmap().sameAs(Resource.getDrawable(a, "p11_02a_stop")));
		assertTrue(music.length() > 0);
	}

	/** P03 fetches the missing sample video, then shows it in its player. */
	@Test
	public void sampleScreenDownloadsTheMissingSampleAndPlaysIt() {
		StyleInfo night = syncedStyles().get(0);
		File sample = new File(night.getMoviePath());
		assertFalse(sample.exists());
		((Bean) mApp).getBeanItem().setStyleInfo(night);
		// STYLE 0 goes with the night style set on the Bean just above.
		P03Activity a = Robolectric.buildActivity(P03Activity.class, new Intent().putExtra("STYLE", 0)).setup().get();
		Wait.until(() -> ((ViewGroup) Resource.findView(a, "video_view_layout")).getChildCount() > 0);
		assertTrue(sample.length() > 0);
	}

	/**
	 * P06Service uploads the music and the picks, has the movie made, downloads it into
	 * movies_path and deletes the uploads; CreateMovie then reports them missing (the stand-in's rule).
	 */
	@Test
	public void movieServiceMakesAndDownloadsTheMovie() throws Exception {
		StyleInfo night = syncedStyles().get(0);
		// A two-second sine tone becomes the style's custom music; the false flag is passed as the
		// setters take it.
		File music = media("song.m4a", "sine=frequency=440:duration=2");
		night.setMusic(music.getPath(), false);
		night.setMusicTitle("song", false);
		BaseItem bean = ((Bean) mApp).getBeanItem();
		bean.setStyleInfo(night);
		// The still is one frame of a 25 fps source (d=0.04), saved as a single JPEG.
		bean.addBestShotItem(new ThumbnailBitmap(mApp, media("shot.jpg", "testsrc=s=640x480:d=0.04").getPath(), ThumbnailBitmap.TYPE_IMG, "", "DCIM"));
		ThumbnailBitmap video = new ThumbnailBitmap(mApp, media("clip.mp4", "testsrc=s=320x240:d=4").getPath(), ThumbnailBitmap.TYPE_MOVIE, "", "DCIM");
		// The clip is 4 s long, and its best-shot time is set at 2000 ms.
		video.setBestShotTime(2000, false);
		bean.addBestShotItem(video);

		List<String> finished = new ArrayList<String>();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent.getStringExtra("MOVIE_NAME"));
			}
		}, new IntentFilter("com.welrevia.android.bestshot.ACTION_RENDERING_FINISH"));
		Robolectric.buildService(P06Service.class).create().startCommand(0, 1);
		// The service only begins uploading after this broadcast.
		mApp.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_START_HTTP"));
		Wait.until(() -> !finished.isEmpty());

		File movie = new File(finished.get(0));
		assertEquals(new File(Environment.getExternalStorageDirectory(), Resource.getString(mApp, "movies_path")), movie.getParentFile());
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", movie.getPath()).start();
		double seconds = Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
		// The made movie must last about 3 seconds, accepted anywhere between 2.5 and 3.5 s.
		assertTrue(seconds > 2.5 && seconds < 3.5);

		BestShotHttpClient client = new BestShotHttpClient(mApp);
		client.initialize(true);
		assertTrue(client.login(account().welrevia_id, account().welrevia_pass, false));
		// Going back to the default music leaves the two picks as the only uploads CreateMovie
		// looks for, and the server has deleted both.
		night.setMusic(night.getDefaultMusicPath(), true);
		List<String> missing = new ArrayList<String>();
		assertEquals("", client.createMovie(missing, bean));
		// The missing names come back in the order the picks were added to the Bean.
		assertEquals(List.of("shot.jpg", "clip.mp4"), missing);
		client.deinitialize();
	}
}
