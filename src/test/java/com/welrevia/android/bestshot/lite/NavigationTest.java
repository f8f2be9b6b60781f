/*
 * Checks navigation and the shared dialogs across the app's screens with Robolectric. SCREENS is
 * the table that both navigation tests loop over. setUp gives each screen the shared data it
 * reads, and open, next and close bring a screen up, wait for the activity it starts, and tear it
 * down. The dialog test drives a screen only through broadcasts and then watches the dialogs those
 * broadcasts show.
 */
package com.welrevia.android.bestshot.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.preferences.P07Preferences;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The back and home buttons and the Back key of every screen, and the shared progress and error dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NavigationTest {

	/** screen, where Back leads (the back action of its manifest), whether its layout has the back and home views. */
	static final Object[][] SCREENS = {
		{P02Activity.class, P01Activity.class, true},
		{P02MusicListActivity.class, P02Activity.class, true},
		{P03Activity.class, P02Activity.class, true},
		{P04Activity.class, P02Activity.class, false},
		{P05Activity.class, P04Activity.class, true},
		{P06Activity.class, P04Activity.class, false},
		{P07Activity.class, P04Activity.class, true},
		{P08Activity.class, P07Activity.class, true},
		{P09Activity.class, P08Activity.class, true},
		{P10Activity.class, P01Activity.class, true},
		{P11Activity.class, P07Activity.class, false},
		{SettingsActivity.class, P01Activity.class, true},
		{P12Activity.class, P08Activity.class, true},
		{P13Activity.class, SettingsActivity.class, true},
	};

	/**
	 * The generated video used as the picked video, the music and the made movie.
	 */
	private File mVideo;

	/** The least each screen needs: a style as the styles DB gives it, the picked video, a made movie (the gallery's), the callers of P07 and P11. */
	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// A real video file is made under the movies_path folder. The media player shadow is told
		// it lasts 2000 ms, so screens that prepare it get a duration.
		mVideo = BestShotThumbnailTest.makeVideo(new File(Environment.getExternalStorageDirectory(), Resource.getString(app, "movies_path")), "nav.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mVideo.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The style is built in code, with its movie and music both pointing at the same video.
		StyleInfo style = new StyleInfo(app, 0);
		style.setStyleName("nav");
		style.setMovie(mVideo.getPath());
		style.setMusic(mVideo.getPath(), true);
		style.setMusicTitle("nav", true);
		style.setDetailWTitle("nav_extension_bestshot_04w.png");
		style.setDetailLine("nav_extension_bestshot_05.png");
		BaseItem bean = ((Bean) app).getBeanItem();
		bean.setStyleInfo(style);
		bean.setP05Param(0, mVideo.getPath(), 0);
		bean.setCreateMoviePath(mVideo.getPath());
		// P07 and P11 take their caller from these preferences; the values match their Back
		// targets in SCREENS.
		P07Preferences.saveResultActivity(app, "com.welrevia.bestshot.P04");
		P11Preferences.saveResultActivity(app, "com.welrevia.bestshot.P07");
	}

	@SuppressWarnings("unchecked")
	private ActivityController<Activity> open(Object screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) screen);
		if (screen == P11Activity.class) {
			intent.putExtra("MOVIE_PATH", mVideo.getPath());
		}
		return Robolectric.buildActivity((Class<Activity>) screen, intent).setup();
	}

	private static void close(ActivityController<Activity> screen) {
		// Runs the rest of the lifecycle, so screens from one loop pass do not stay alive into the
		// next.
		screen.pause().stop().destroy();
	}

	/**
	 * Polls until the screen has started another activity and returns that intent. A timeout is
	 * rethrown with the screen's name. getNextStartedActivity consumes the intent, so each call
	 * waits for a new one.
	 */
	private static Intent next(Activity a) {
		Intent[] started = new Intent[1];
		try {
			Wait.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		} catch (AssertionError e) {
			throw new AssertionError(a.getClass().getSimpleName() + " started nothing", e);
		}
		return started[0];
	}

	private static void back(Activity a) {
		// Sends only the key-down event of Back, straight to the activity's onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyAndBackButtonGoWhereEachScreenSays() {
		// Each screen is tried with the Back key and, where its layout has them, with the back
		// button, each time on a fresh instance.
		for (Object[] row : SCREENS) {
			for (boolean button : new boolean[] {false, true}) {
				if (button && !(Boolean) row[2]) {
					continue;
				}
				ActivityController<Activity> screen = open(row[0]);
				Activity a = screen.get();
				if (button) {
					View back = Resource.findView(a, "back");
					assertNotNull(row[0] + " back", back);
					P01ActivityTest.tap(back);
				} else {
					back(a);
				}
				assertEquals(row[0] + (button ? " back button" : " Back key"), row[1], shadowOf(next(a)).getIntentClass());
				// The screen must also finish, not only start the next one.
				Wait.until(a::isFinishing);
				close(screen);
			}
		}
	}

	@Test
	public void homeButtonGoesToTheHomeScreen() {
		for (Object[] row : SCREENS) {
			// Screens whose layout lacks the back and home views are skipped.
			if ((Boolean) row[2]) {
				ActivityController<Activity> screen = open(row[0]);
				Activity a = screen.get();
				View home = Resource.findView(a, "home");
				assertNotNull(row[0] + " home", home);
				P01ActivityTest.tap(home);
				Intent started = next(a);
				assertEquals(row[0] + " home", P01Activity.class, shadowOf(started).getIntentClass());
				// The home intent carries RESULT 2.
				assertEquals(2, started.getIntExtra("RESULT", 0));
				close(screen);
			}
		}
	}

	/**
	 * Broadcasts action with the MSG and finish extras, then waits for a new dialog to be showing.
	 * Comparing against the previous latest dialog keeps an earlier dialog from matching.
	 */
	private static Dialog showing(Activity a, String action, String msg, boolean finish) {
		Dialog before = ShadowDialog.getLatestDialog();
		a.sendBroadcast(new Intent(action).putExtra("MSG", msg).putExtra("finish", finish));
		Wait.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void progressAndErrorDialogsOpenAndCloseOnTheirBroadcasts() {
		ActivityController<Activity> screen = open(P08Activity.class);
		Activity a = screen.get();
		String waiting = Resource.getString(a, "msg_waiting");

		ProgressDialog progress = (ProgressDialog) showing(a, "com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW", "m", false);
		// The progress message is msg_waiting, a space, then MSG.
		assertEquals(waiting + " m", String.valueOf(shadowOf(progress).getMessage()));
		a.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_DISMISS"));
		Wait.until(() -> !progress.isShowing());

		// An error dismisses the progress; its OK leaves the screen only when the broadcast says finish.
		a.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW"));
		// A progress broadcast without MSG; the error broadcast that follows must close it.
		Wait.until(progress::isShowing);
		AlertDialog error = (AlertDialog) showing(a, "com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW", "e", false);
		Wait.until(() -> !progress.isShowing());
		assertEquals(Resource.getString(a, "title_alertdialog"), String.valueOf(shadowOf(error).getTitle()));
		assertEquals("e", String.valueOf(shadowOf(error).getMessage()));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With finish true, the screen stays until OK is pressed, then starts P07, finishes, and
		// starts nothing else.
		error = (AlertDialog) showing(a, "com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW", "f", true);
		assertFalse(a.isFinishing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(P07Activity.class, shadowOf(next(a)).getIntentClass());
		Wait.until(a::isFinishing);
		assertNull(shadowOf(a).getNextStartedActivity());
		close(screen);

		// Cancelling the progress (the Back key while it shows) is a back press.
		screen = open(P08Activity.class);
		Activity b = screen.get();
		// A fresh P08. Cancelling its progress acts as Back and leads to P07, the Back target in
		// SCREENS.
		ProgressDialog cancelled = (ProgressDialog) showing(b, "com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW", "m", false);
		cancelled.onBackPressed();
		assertEquals(P07Activity.class, shadowOf(next(b)).getIntentClass());
		close(screen);
	}
}
