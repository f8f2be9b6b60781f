/*
 * Plays a made movie on P07 and follows it to publishing, full screen and Back, using three
 * helpers that other test classes reuse. movie() creates a 2 s file in the movies folder on
 * mounted storage, prepare() acts as the device's player for the screen's VideoView, and next()
 * takes the activity the screen started. The test stops playback after advancing the main looper
 * clock and checks that publishing is refused offline. It then reads the position and return
 * target the screen passes on.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.preferences.P07Preferences;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class P07ActivityTest {

	/** A made movie on the mounted SD card, which the device's player knows to be 2 s long. */
	static String movie(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(),
				Resource.getString(RuntimeEnvironment.getApplication(), "movies_path"));
		String path = BestShotThumbnailTest.makeVideo(dir, name).getAbsolutePath();
		// Registered under the absolute path that is returned, so a player given that path learns
		// a 2000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return path;
	}

	/** The device's part of a VideoView: its player opens the view's path and reports it prepared. */
	static MediaPlayer prepare(Activity a) throws Exception {
		// The player opens whatever path the screen gave its VideoView "movie" and is prepared
		// synchronously before the screen's own prepared listener gets it; the caller keeps the
		// player to watch playback.
		ShadowVideoView video = shadowOf((VideoView) Resource.findView(a, "movie"));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(video.getVideoPath());
		mp.prepare();
		video.getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	static Intent next(Activity a) {
		Intent[] started = new Intent[1];
		Wait.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void playsTheMadeMovieGoesFullScreenPublishesAndBacksToTheRecordedScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String path = movie("p07.mp4");
		((Bean) app).getBeanItem().setCreateMoviePath(path);
		// Stored so that Back from P07 goes to P10, which the last step checks.
		P07Preferences.saveResultActivity(app, "com.welrevia.bestshot.P10");
		P07Activity a = Robolectric.buildActivity(P07Activity.class).setup().get();

		MediaPlayer mp = prepare(a);
		assertTrue(mp.isPlaying());
		// Advances the main looper clock by 700 ms, and the shadow player's position with it, so
		// the stop lands at 700.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		tap(Resource.findView(a, "p07_stop"));
		assertFalse(mp.isPlaying());
		assertEquals(700, mp.getCurrentPosition());

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored; with none active, publishing must show
		// error_network and start nothing.
		NetworkInfo up = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		tap(Resource.findView(a, "p07_kokai"));
		String offline = Resource.getString(a, "error_network");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& offline.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(network).setActiveNetworkInfo(up);
		tap(Resource.findView(a, "p07_kokai"));
		assertEquals(P08Activity.class.getName(), next(a).getComponent().getClassName());

		tap(Resource.findView(a, "p07_fullscreen"));
		Intent full = next(a);
		assertEquals(P11Activity.class.getName(), full.getComponent().getClassName());
		assertEquals(path, full.getStringExtra("MOVIE_PATH"));
		// The position at the stop, 700, is handed to P11 as POS.
		assertEquals(700, full.getIntExtra("POS", -1));
		assertEquals("com.welrevia.bestshot.P07", P11Preferences.getResultActivity(app));

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(P10Activity.class.getName(), next(a).getComponent().getClassName());
	}
}
