/*
 * Drives the P05 screen under Robolectric on a made 2 s video. Setup mounts external storage,
 * writes the video into DCIM, registers its length with the shadow player and records each
 * MediaPlayer the screen creates in mPlayer. open() hands the item to Bean and starts the
 * activity, and prepare() acts for the device until the jog's frame cache exists. Only then are
 * playback, jog and frame steps driven through touches. The tests end by reading the next started
 * activity, the stored best-shot time and P11's return preference.
 */
package com.welrevia.android.bestshot.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.jni.BestShotThumbnail;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.BestShotTimeOpenHelper;
import com.welrevia.android.bestshot.util.preferences.P11Preferences;
import com.welrevia.android.bestshot.view.P05VideoView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class P05ActivityTest {

	/**
	 * One slot, filled by the create listener set in setup, so it holds the most recently created
	 * MediaPlayer; prepare and the first test read it only after the screen has made its player.
	 */
	private final MediaPlayer[] mPlayer = new MediaPlayer[1];
	private String mPath;

	@Before
	public void makeVideoOnTheSdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mPath = BestShotThumbnailTest.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p05.mp4").getPath();
		// A data source given as a file descriptor resolves to mPath, so a player opened that way
		// finds the entry registered next under the same path.
		DataSource.setFileDescriptorTransform((fd, offset) -> mPath);
		// Duration 2000 ms and a preparation delay of 0, so preparing completes without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mPath), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> mPlayer[0] = mp);
	}

	/** Starts P05 as P04 does after a tap on the video: item number, path and stored time in Bean, POS in the intent. */
	private P05Activity open(long itemNum, int bestShotTime) {
		bean().setP05Param(itemNum, mPath, bestShotTime);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), P05Activity.class).putExtra("POS", bestShotTime);
		// setup() runs create, start and resume, so the returned activity already shows its
		// layout.
		return Robolectric.buildActivity(P05Activity.class, intent).setup().get();
	}

	private static BaseItem bean() {
		return ((Bean) RuntimeEnvironment.getApplication()).getBeanItem();
	}

	private static P05VideoView video(P05Activity a) {
		return (P05VideoView) ((ViewGroup) Resource.findView(a, "preview_back")).getChildAt(0);
	}

	/** The device's part: the surface is created, the player reports its size; then the frame cache is written. */
	private void prepare(P05Activity a) {
		P05VideoView v = video(a);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
		// Each callback registered on the shadow's surface holder is told the surface exists, the
		// step a device's surface would trigger; the view's prepared state is then polled for.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		Wait.until(v::isPrepared);
		// The shadow's videoWidth and videoHeight fields are set to 320x240 before the view is
		// told of the same size, so the player and the callback agree.
		ReflectionHelpers.setField(shadowOf(mPlayer[0]), "videoWidth", 320);
		ReflectionHelpers.setField(shadowOf(mPlayer[0]), "videoHeight", 240);
		v.onVideoSizeChanged(mPlayer[0], 320, 240);
		// Polls until the jog cache has a file for the 1500 ms frame; the jog moves further on
		// read positions from that cache.
		Wait.until(() -> BestShotThumbnail.getCashFileOfJog(1500) != null);
		// the picture keeps the video's 4:3 shape
		assertEquals(v.getLayoutParams().width * 3 / 4, v.getLayoutParams().height);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static Intent next(P05Activity a) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the poll keeps the first
		// non-null one; the array lets the lambda hand it out.
		Wait.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void playJogStepAndSaveTheBestShotThenBackToP04() throws Exception {
		// The movie item is put in Bean before opening, so the number passed to open() names an
		// object that the end of the test checks for the saved best-shot time.
		ThumbnailBitmap item = new ThumbnailBitmap(RuntimeEnvironment.getApplication(), mPath, ThumbnailBitmap.TYPE_MOVIE, null, null);
		bean().addBestShotItem(item);
		P05Activity a = open(item.getNumber(), 0);
		P05VideoView v = video(a);

		// the one-frame steps touched before the video is prepared do nothing
		tap(Resource.findView(a, "p05_left"), 1, 1);
		tap(Resource.findView(a, "p05_right"), 1, 1);
		prepare(a);

		// The same stop control toggles: the first tap starts playback and the second pauses it,
		// and the view and the recorded player must agree both times.
		View stop = Resource.findView(a, "p05_stop");
		tap(stop, 1, 1);
		assertTrue(v.isPlaying());
		assertTrue(mPlayer[0].isPlaying());
		tap(stop, 1, 1);
		assertFalse(v.isPlaying());
		assertFalse(mPlayer[0].isPlaying());

		View jog = Resource.findView(a, "p05_jog");
		touch(jog, MotionEvent.ACTION_DOWN, 400, 30);
		touch(jog, MotionEvent.ACTION_MOVE, 425, 30);	// 25 px along the ring: 500 ms from the frame cache
		touch(jog, MotionEvent.ACTION_UP, 425, 30);
		assertEquals(500, v.getCurrentPosition());
		// The view reports 500 at once, while the player's seek is awaited separately.
		Wait.until(() -> mPlayer[0].getCurrentPosition() == 500);

		// held down, it steps one frame (2 s of 20 frames: 100 ms) each time a frame is read
		View right = Resource.findView(a, "p05_right");
		touch(right, MotionEvent.ACTION_DOWN, 1, 1);
		// Released only after the position has moved past 500, so at least one step has been
		// taken.
		Wait.until(() -> v.getCurrentPosition() > 500);
		touch(right, MotionEvent.ACTION_UP, 1, 1);

		View center = Resource.findView(a, "p05_center");
		// Tapped at its centre; P04 must then be started, and the saved time must lie past 500 and
		// be a whole number of 100 ms steps, for example 600 after one step.
		tap(center, center.getWidth() / 2, center.getHeight() / 2);
		assertEquals(P04Activity.class.getName(), next(a).getComponent().getClassName());
		int time = v.getCurrentPosition();
		assertTrue(time > 500 && time % 100 == 0);
		BestShotTimeOpenHelper helper = new BestShotTimeOpenHelper(a);
		assertEquals(time, helper.select(mPath).getTime());
		helper.close();
		assertEquals(time, item.getBestShotTime());
		assertTrue(item.isItemBS());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void fullScreenOpensP11AtTheStoredTime() throws Exception {
		// Item number -1 and stored time 1000: no Bean item is added, and the full-screen request
		// must still carry 1000 as POS together with the path.
		P05Activity a = open(-1, 1000);
		prepare(a);
		tap(Resource.findView(a, "p05_fullscreen"), 1, 1);
		Intent p11 = next(a);
		assertEquals(P11Activity.class.getName(), p11.getComponent().getClassName());
		assertEquals(1000, p11.getIntExtra("POS", -1));
		assertEquals(mPath, p11.getStringExtra("MOVIE_PATH"));
		assertEquals("com.welrevia.bestshot.P05", P11Preferences.getResultActivity(a));	// where P11 goes back to
	}
}
