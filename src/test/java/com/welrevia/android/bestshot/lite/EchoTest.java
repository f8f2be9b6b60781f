/*
 * Drives the screens end to end under Robolectric against servers started once per class. A lite
 * account is created on the server and stored, the home screen syncs styles, and each test moves
 * through the style chooser, the picker, the movie maker or the gallery. Each next screen is
 * caught from its started intent and built by hand. Helpers here play the device's part (created
 * surfaces, touches, GL frames, media durations), and Wait pumps the main looper while the app's
 * own threads finish.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.jni.BestShotThumbnail;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.MusicItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;
import com.welrevia.android.bestshot.view.P03VideoView;
import com.welrevia.android.bestshot.view.P04ThumbnailView;
import com.welrevia.android.bestshot.view.P05VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.BeforeClass;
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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.server.Servers;

/** The screens of an 800x960 (Echo) display, which put several screens on one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h960dp-port-mdpi")
public class EchoTest {
	/**
	 * The application of the current test, refreshed in device(); it is also cast to Bean to read
	 * the chosen items.
	 */
	private Application mApp;

	@BeforeClass
	public static void backend() throws Exception {
		Servers.start();
	}

	@Before
	public void device() {
		mApp = RuntimeEnvironment.getApplication();
		// Each test starts with a mounted card and with a version and check flag stored in
		// VersionPreferences.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VersionPreferences.saveVersion(mApp, "22");
		VersionPreferences.saveCheck(mApp, true);
	}

	/**
	 * Overwrites only the id and pass of the stored account row and keeps its other columns; empty
	 * strings are used below for a device with no account.
	 */
	static void account(String id, String pass) {
		UserAccountOpenHelper helper = new UserAccountOpenHelper(RuntimeEnvironment.getApplication());
		UserAccountOpenHelper.DataSet data = helper.select();
		data.welrevia_id = id;
		data.welrevia_pass = pass;
		helper.update(data);
		helper.close();
	}

	/** The home screen once a lite account is stored and the styles of the server are synced. */
	static P01Activity syncedHome() {
		Application app = RuntimeEnvironment.getApplication();
		BestShotHttpClient client = new BestShotHttpClient(app);
		client.initialize(true);
		// The server returns the new account's id and pass, which are stored on the device before
		// the home screen is launched so it finds them on start.
		String[] ids = client.CreateUserAccount();
		client.deinitialize();
		account(ids[0], ids[1]);
		P01Activity home = P01ActivityTest.launch();
		UserAccountOpenHelper helper = new UserAccountOpenHelper(app);
		// Synced means checkDate passes and style_chk_date holds a positive whole number with no
		// leading zero; an empty or "0" value keeps the wait going, up to Wait's 20 s limit.
		Wait.until(() -> UserAccountOpenHelper.checkDate(app) && helper.select().style_chk_date.matches("[1-9][0-9]*"));
		helper.close();
		return home;
	}

	/**
	 * Returns the style rows in the order the helper gives them; get(0) below is taken as the
	 * first style.
	 */
	static List<StyleInfo> styles() {
		StylesOpenHelper helper = new StylesOpenHelper(RuntimeEnvironment.getApplication());
		List<StyleInfo> list = helper.select();
		helper.close();
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// A one-slot array is used because the lambda may not assign a local.
		// getNextStartedActivity consumes the intent it returns, so a later call sees only later
		// starts.
		Intent[] i = new Intent[1];
		Wait.until(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), i[0].getComponent().getClassName());
		// Built from the caught intent so its extras reach the new screen.
		return Robolectric.buildActivity(cls, i[0]).setup().get();
	}

	/** The device's part of a SurfaceView: its surface is created. */
	private static void surface(View v) {
		// Only surfaceCreated is delivered, to every registered callback; no surfaceChanged
		// follows.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up happen at one instant and one point in the view's own coordinates, making a
		// tap with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void p02ChoosesTheFirstStyleListsItsMusicPlaysTheDownloadedSampleInPlaceAndGoesOnToP04() {
		P01Activity home = syncedHome();
		StyleInfo night = styles().get(0);
		File sample = new File(night.getMoviePath());
		// The sample is fetched only on demand, so it must not be on the card yet. Its media info
		// (2000 ms long, no prepare delay) is registered beforehand so a player can prepare once
		// the file arrives.
		assertFalse(sample.exists());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		tap(Resource.findView(home, "p01_04_btn"));
		P02Activity a = next(home, P02Activity.class);

		assertEquals("Night Tone", ((TextView) Resource.findView(a, "p02_text2")).getText().toString());
		assertEquals(View.VISIBLE, Resource.findView(a, "p02_music_list_layout").getVisibility());
		ListView music = (ListView) Resource.findView(a, "p02_list_view");
		assertEquals(night.getDefaultMusicPath(), ((MusicItem) music.getItemAtPosition(0)).getPath());

		tap(Resource.findView(a, "p02_sample"));
		ViewGroup player = (ViewGroup) Resource.findView(a, "video_view_layout");
		// The player view is added only after the download, so this wait also covers the file
		// checked next.
		Wait.until(() -> player.getChildCount() > 0);
		assertTrue(sample.length() > 0);
		assertEquals(View.VISIBLE, Resource.findView(a, "p03_layout").getVisibility());
		P03VideoView video = (P03VideoView) player.getChildAt(0);
		// The surface is created first; with it in place, a tap on p03_05a_stop is expected to
		// leave the video playing.
		surface(video);
		tap(Resource.findView(a, "p03_05a_stop"));
		assertTrue(video.isPlaying());

		tap(Resource.findView(a, "next"));
		next(a, P04Activity.class);
	}

	@Test
	public void p02WithNoStylesAndAStyleChosenWhileTheSampleIsFetched() {
		// Built before any sync, with no styles stored, so there is nothing to go on to.
		P02Activity empty = Robolectric.buildActivity(P02Activity.class).setup().get();
		assertEquals(View.GONE, Resource.findView(empty, "next").getVisibility());

		P01Activity home = syncedHome();
		tap(Resource.findView(home, "p01_04_btn"));
		P02Activity a = next(home, P02Activity.class);
		// another style chosen while the sample is fetched (logged in, then with no account): no sample, no progress left
		for (String style : new String[] {"sunny.mst", "night.mst"}) {
			// Counted before the tap, so the wait below needs a dialog shown in this round, not an
			// earlier one.
			int shown = ShadowDialog.getShownDialogs().size();
			tap(Resource.findView(a, "p02_sample"));
			// The style change arrives while the sample is still being fetched; the progress
			// dialog must close and no player may be added.
			a.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P02_UPDATE").putExtra("NAME", style));
			Wait.until(() -> ShadowDialog.getShownDialogs().size() > shown);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			Wait.until(() -> !progress.isShowing());
			assertEquals(0, ((ViewGroup) Resource.findView(a, "video_view_layout")).getChildCount());
			account("", "");
		}
	}

	@Test
	public void p04SetsAVideosBestShotTimeAndEnlargesAPictureInPlaceThenGoesOnToP06() throws Exception {
		// Any data source set by file descriptor is mapped to the first card file's path, and the
		// last MediaPlayer created is kept for the size callback below.
		File[] files = P04ActivityTest.sdCard();
		String v = files[0].getPath();
		MediaPlayer[] player = new MediaPlayer[1];
		DataSource.setFileDescriptorTransform((fd, offset) -> v);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		ActivityController<P04Activity> c = P04ActivityTest.open(files);
		P04Activity a = c.get();
		P04ThumbnailView grid = P04ActivityTest.view(a);

		// the video's tile: its player in place, prepared, stepped on by a few frames, its best shot set
		P04ActivityTest.tap(grid, P04ActivityTest.gridX(0), P04ActivityTest.gridY(0));
		ViewGroup preview = (ViewGroup) Resource.findView(a, "preview_back");
		Wait.until(() -> preview.getChildCount() > 0);
		P05VideoView video = (P05VideoView) preview.getChildAt(0);
		surface(video);
		// The device's size report is given by hand as 320x240, after which the view is waited on
		// until prepared.
		video.onVideoSizeChanged(player[0], 320, 240);
		Wait.until(video::isPrepared);
		// The jog cache must hold a frame at 1500 ms before p05_right is pressed.
		Wait.until(() -> BestShotThumbnail.getCashFileOfJog(1500) != null);
		View right = Resource.findView(a, "p05_right");
		long t = SystemClock.uptimeMillis();
		// p05_right is held down until the position moves off 0 and then released. The time read
		// after the centre tap is the best shot expected on tile 0.
		right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Wait.until(() -> video.getCurrentPosition() > 0);
		right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		tap(Resource.findView(a, "p05_center"));
		int time = video.getCurrentPosition();
		assertEquals(time, grid.getThumbnailList().get(0).getBestShotTime());
		Wait.until(() -> Resource.findView(a, "p05_view_area").getVisibility() == View.GONE);

		// a picture's tile: enlarged over the controls until touched
		P04ActivityTest.tap(grid, P04ActivityTest.gridX(1), P04ActivityTest.gridY(1));
		ViewGroup big = (ViewGroup) Resource.findView(a, "big_scale_layout");
		// Enlarging adds a second child to big_scale_layout and hides the controls; a tap on that
		// child removes it and shows the controls again.
		Wait.until(() -> big.getChildCount() == 2);
		assertEquals(View.GONE, Resource.findView(a, "p05_layout").getVisibility());
		tap(big.getChildAt(1));
		assertEquals(1, big.getChildCount());
		assertEquals(View.VISIBLE, Resource.findView(a, "p05_layout").getVisibility());

		// Tile 0 is dropped 35 pixels below SLOT_Y in slot 0 to fill the first best shot, and the
		// tap at (400, 460) is then expected to start P06.
		P04ActivityTest.drag(grid, P04ActivityTest.gridX(0), P04ActivityTest.gridY(0), P04ActivityTest.slotX(0), P04ActivityTest.SLOT_Y + 35);
		P04ActivityTest.tap(grid, 400, 460);
		assertEquals(P06Activity.class, P04ActivityTest.next(a));
		// The chosen items live on the application object, so the video path and the time set
		// above must survive the move to P06.
		BaseItem bean = ((Bean) mApp).getBeanItem();
		assertEquals(v, bean.getBestShotItem(0).getFilePath());
		assertEquals(time, bean.getBestShotItem(0).getBestShotTime());
		P04ActivityTest.close(c, grid);
	}

	/** The display's part of a GLSurfaceView: a thread that draws its renderer's frames, with GL calls that draw nothing, until the test ends. */
	private static Thread draw(View surface) throws Exception {
		// mRenderer is a private field of GLSurfaceView, read by reflection because no getter
		// returns the renderer set on the view.
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(surface);
		// A GL10 whose calls do nothing: methods returning boolean answer false, those returning
		// int answer 0, and all others return null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
		// The renderer is created and sized once with the view's laid-out size, then draws a frame
		// every 16 ms (about 60 a second) until interrupted. As a daemon thread it does not keep
		// the JVM alive.
		Thread display = new Thread(() -> {
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, surface.getWidth(), surface.getHeight());
			try {
				while (true) {
					renderer.onDrawFrame(gl);
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
			}
		});
		display.setDaemon(true);
		display.start();
		return display;
	}

	@Test
	public void p06MakesTheMovieWhileTheGalleryPlaysAnEarlierOneInPlaceThenOpensP07OnTheMadeMovie() throws Exception {
		File movies = new File(Environment.getExternalStorageDirectory(), Resource.getString(mApp, "movies_path"));
		// Made in the movies directory named by the movies_path string, so the gallery has an
		// earlier movie to list; its 2000 ms info lets a player prepare on it.
		String earlier = BestShotThumbnailTest.makeVideo(movies, "earlier.mp4").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(earlier), new ShadowMediaPlayer.MediaInfo(2000, 0));
		syncedHome();
		// The movie is made from the first style and two best shots: a red picture and a video
		// clip whose best shot is set at 1000 ms.
		BaseItem bean = ((Bean) mApp).getBeanItem();
		bean.setStyleInfo(styles().get(0));
		bean.addBestShotItem(new ThumbnailBitmap(mApp, P04ActivityTest.picture("shot.jpg", Color.RED, 0).getPath(), ThumbnailBitmap.TYPE_IMG, "", "DCIM"));
		ThumbnailBitmap clip = new ThumbnailBitmap(mApp, BestShotThumbnailTest.makeVideo(Environment.getExternalStorageDirectory(), "clip.mp4").getPath(), ThumbnailBitmap.TYPE_MOVIE, "", "DCIM");
		clip.setBestShotTime(1000, false);
		bean.addBestShotItem(clip);

		P06Activity a = Robolectric.buildActivity(P06Activity.class).setup().get();
		// P06 asks for P06Service, which Robolectric does not start by itself, so the test creates
		// and starts it here with start id 1.
		Intent service = shadowOf(a).getNextStartedService();
		assertEquals(P06Service.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(P06Service.class, service).create().startCommand(0, 1);
		Thread display = draw(((ViewGroup) Resource.findView(a, "p06_layout")).getChildAt(0));

		// A touch at (140, 170) on the gallery list is expected to open the earlier movie in
		// p07_layout.
		touch(((ViewGroup) Resource.findView(a, "p10_layout")).getChildAt(0), 140, 170);
		Wait.until(() -> Resource.findView(a, "p07_layout").getVisibility() == View.VISIBLE);
		VideoView video = (VideoView) ((ViewGroup) Resource.findView(a, "movie_layout")).getChildAt(0);
		assertEquals(earlier, shadowOf(video).getVideoPath());
		// A prepared MediaPlayer on the same path is handed to the video's prepared listener,
		// which must start it.
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(earlier);
		mp.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isPlaying());

		// The display thread is stopped only after P07 has started.
		P07Activity p07 = next(a, P07Activity.class);
		display.interrupt();
		File made = new File(bean.getCreateMoviePath());
		assertEquals(movies, made.getParentFile());
		assertTrue(made.length() > 0);
		assertEquals(made.getPath(), shadowOf((VideoView) Resource.findView(p07, "movie")).getVideoPath());
	}

	@Test
	public void p10PlaysTheChosenMovieInPlaceSeeksOnItsBarAndPublishesThroughP07ToP09() throws Exception {
		String older = P07ActivityTest.movie("older.mp4");
		// Backdated by 60 s so the two movies differ in modified time; the touch at x 400 is
		// expected to pick the older one.
		new File(older).setLastModified(System.currentTimeMillis() - 60000);
		P07ActivityTest.movie("newer.mp4");
		P10Activity a = Robolectric.buildActivity(P10Activity.class).setup().get();

		touch(((ViewGroup) Resource.findView(a, "p10_layout")).getChildAt(0), 400, 170);
		Wait.until(() -> Resource.findView(a, "p07_layout").getVisibility() == View.VISIBLE);
		assertEquals(older, shadowOf((VideoView) Resource.findView(a, "movie")).getVideoPath());
		MediaPlayer mp = P07ActivityTest.prepare(a);
		assertTrue(mp.isPlaying());
		// A touch at x 250 on the seek bar is expected to move the player to 1000 ms; the same
		// check runs on P07's bar at x 300.
		touch(Resource.findView(a, "bar"), 250, 5);
		Wait.until(() -> mp.getCurrentPosition() == 1000);

		// p07_kokai carries the same movie on to P07, and p08_youtube there leads on to P09.
		tap(Resource.findView(a, "p07_kokai"));
		P07Activity p07 = next(a, P07Activity.class);
		assertEquals(older, shadowOf((VideoView) Resource.findView(p07, "movie")).getVideoPath());
		MediaPlayer p07mp = P07ActivityTest.prepare(p07);
		assertTrue(p07mp.isPlaying());
		touch(Resource.findView(p07, "bar"), 300, 5);
		Wait.until(() -> p07mp.getCurrentPosition() == 1000);
		tap(Resource.findView(p07, "p08_youtube"));
		next(p07, P09Activity.class);
	}
}
