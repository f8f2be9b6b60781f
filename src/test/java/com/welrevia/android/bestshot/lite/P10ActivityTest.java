/*
 * Follows P10, the gallery of made movies, from P01 to P07 and back, and deletes by dragging until
 * the empty-folder message sends the user to P01. Setup mounts storage and creates the movies
 * folder, and the test writes the movies and their cache files. Each screen change goes through
 * next(), which pauses and stops the screen being left and builds the new one from the intent it
 * started. Touches go to the gallery's surface view, and deletions are checked by counting the
 * files in both folders.
 */
package com.welrevia.android.bestshot.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class P10ActivityTest {

	/**
	 * Both folders are the SD path with a resource string appended; only the movies folder is
	 * created in setup.
	 */
	private File mMovies;
	private File mThumbs;

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		mMovies = new File(sd + Resource.getString(RuntimeEnvironment.getApplication(), "movies_path"));
		mThumbs = new File(sd + Resource.getString(RuntimeEnvironment.getApplication(), "thumbnails_path"));
		mMovies.mkdirs();
	}

	/** The screen's next activity, started from a background thread; the one left is paused and stopped as Android does. */
	private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from, Class<? extends Activity> cls) {
		Intent intent = started(from.get(), cls);
		// The screen being left is paused and stopped but not destroyed; the new controller's
		// setup runs create, start and resume.
		from.pause().stop();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static Intent started(Activity from, Class<? extends Activity> cls) {
		Intent[] i = new Intent[1];
		Wait.until(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/** A touch on the gallery's surface at (x, y), released at (x, upY). */
	private static void touch(Activity a, float x, float y, float upY) {
		View surface = ((ViewGroup) Resource.findView(a, "p10_layout")).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Both events carry the same time; an up at the same y acts as a tap, and an up above the
		// down point acts as an upward drag, as deleteFirst uses.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, upY, 0));
	}

	private static AlertDialog dialog(String message) {
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Drags the first item up off the row and confirms. */
	private void deleteFirst(Activity a, int left) {
		// Drag at x 140 from y 170 up to y 60 on the first item. After OK, idling the main looper
		// lets the deletion finish before the files are counted: one movie file and two thumbnail
		// files per item left.
		touch(a, 140, 170, 60);
		dialog(Resource.getString(a, "msg_movie_delete")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertEquals(left, mMovies.list().length);
		assertEquals(left * 2, mThumbs.list().length);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void galleryOpensP07OnATouchDeletesByDragAndSaysWhenEmpty() throws Exception {
		File older = BestShotThumbnailTest.makeVideo(mMovies, "older.mp4");
		// The older movie is dated a minute back, so in the gallery's newest-first order it comes
		// second.
		older.setLastModified(System.currentTimeMillis() - 60000);
		File newer = BestShotThumbnailTest.makeVideo(mMovies, "newer.mp4");
		for (File f : new File[] { older, newer }) {
			// Each call leaves two files in the thumbnails folder, which the count of 4 for two
			// movies checks.
			P10Renderer.writeCashFile(RuntimeEnvironment.getApplication(), f.getPath(), "");
		}
		assertEquals(4, mThumbs.list().length);
		// Media info is registered only for the older movie, the only one played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		VersionPreferences.saveVersion(RuntimeEnvironment.getApplication(), "22");

		// Started with the launcher's intent; p01_05_btn then leads to P10.
		ActivityController<? extends Activity> home = Robolectric.buildActivity(P01Activity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		P01ActivityTest.tap(Resource.findView(home.get(), "p01_05_btn"));
		ActivityController<? extends Activity> p10 = next(home, P10Activity.class);

		// newest first: the second item is the older movie
		touch(p10.get(), 400, 170, 170);
		ActivityController<? extends Activity> p07 = next(p10, P07Activity.class);
		VideoView video = (VideoView) Resource.findView(p07.get(), "movie");
		assertEquals(older.getAbsolutePath(), shadowOf(video).getVideoPath());
		// P07's player is supplied here directly: opened on the older movie, prepared, and handed
		// to the view's listener, which must start playback.
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(older.getPath());
		mp.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isPlaying());

		p07.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p10 = next(p07, P10Activity.class);
		// The first item is now the newer movie, so one movie remains and the older file must
		// still exist.
		deleteFirst(p10.get(), 1);
		assertTrue(older.exists());
		deleteFirst(p10.get(), 0);

		// With the folder empty, the gallery shows its message, and OK starts P01.
		dialog(Resource.getString(p10.get(), "error_public_movie_nothing")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(p10.get(), P01Activity.class);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void emptyMoviesFolderSaysSoAtOnce() {
		// The folder is empty from setup, so the dialog already exists once setup() returns and no
		// wait is needed.
		Activity a = Robolectric.buildActivity(P10Activity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Resource.getString(a, "error_public_movie_nothing"), String.valueOf(shadowOf(d).getMessage()));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(a, P01Activity.class);
	}
}
