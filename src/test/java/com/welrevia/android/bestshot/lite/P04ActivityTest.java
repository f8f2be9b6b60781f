package com.welrevia.android.bestshot.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.jni.BestShotThumbnailTest;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.SdCardOpenHelper;
import com.welrevia.android.bestshot.view.P04ThumbnailView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class P04ActivityTest {

	/**
	 * The display's side of P04's SurfaceView, which Robolectric leaves out (its holder gives no canvas): a canvas per
	 * frame, paced like a display. It counts the strip tiles' bevels (drawn from the mini mask's size) not drawn 1:1.
	 */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		volatile int frames, miniDraws, miniWrong;

		@Override
		public Canvas lockCanvas() {
			frames++;
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return null;
			}
			return new Canvas() {
				@Override
				public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
					if (src != null && src.width() == ThumbnailBitmap.getMiniWidth()) {
						miniDraws++;
						if (dst.width() != src.width() || dst.height() != src.height()) {
							miniWrong++;
						}
					}
				}

				@Override
				public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				}

				@Override
				public void drawBitmap(Bitmap b, Matrix m, Paint p) {
				}

				@Override
				public void drawRect(Rect r, Paint p) {
				}
			};
		}
	}

	static Screen screen;

	static File picture(String name, int color, long time) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		file.setLastModified(time);
		return file;
	}

	static File video(String name, long time) throws Exception {
		File file = BestShotThumbnailTest.makeVideo(Environment.getExternalStorageDirectory(), name);
		file.setLastModified(time);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return file;
	}

	/** Pictures a and b and video v on the SD card, in the grid's order (newest first): v, b, a. */
	static File[] sdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long now = System.currentTimeMillis();
		File a = picture("a.jpg", Color.RED, now - 30000);
		File b = picture("b.jpg", Color.BLUE, now - 20000);
		return new File[] { video("v.mp4", now - 10000), b, a };
	}

	/** P04 as P02 opens it, with its surface created and sized by the display, once the given files are drawn as tiles. */
	static ActivityController<P04Activity> open(File... files) throws Exception {
		ActivityController<P04Activity> c = Robolectric.buildActivity(P04Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), P04Activity.class)).setup();
		P04ThumbnailView view = view(c.get());
		screen = new Screen();
		Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
		holder.setAccessible(true);
		holder.set(Shadow.extract(view), screen);
		view.surfaceCreated(screen);
		view.surfaceChanged(screen, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		Wait.until(() -> {
			List<ThumbnailBitmap> tiles = view.getThumbnailList();
			if (tiles == null || tiles.size() != files.length) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				if (!tiles.get(i).getFilePath().equals(files[i].getAbsolutePath()) || tiles.get(i).getDrawPosX() == -500) {
					return false;
				}
			}
			return true;
		});
		return c;
	}

	static P04ThumbnailView view(P04Activity a) {
		return (P04ThumbnailView) ((ViewGroup) Resource.findView(a, "p04_thumbnail")).getChildAt(0);
	}

	/** Two frames drawn, as a finger is slower than the display, then one touch event. */
	static void touch(View v, int action, int x, int y) {
		int frame = screen.frames;
		Wait.until(() -> screen.frames > frame + 1);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger pressed at (x, y), slid 50 px down (which lifts a tile), then to (toX, toY) and raised. */
	static void drag(View v, int x, int y, int toX, int toY) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x, y + 50);
		touch(v, MotionEvent.ACTION_MOVE, toX, toY);
		touch(v, MotionEvent.ACTION_UP, toX, toY);
	}

	static void tap(View v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static List<String> paths(List<ThumbnailBitmap> items) {
		List<String> paths = new ArrayList<>();
		for (ThumbnailBitmap item : items) {
			paths.add(item.getFilePath());
		}
		return paths;
	}

	static List<String> paths(File... files) {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	static Class<?> next(P04Activity a) {
		Intent[] started = new Intent[1];
		Wait.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return shadowOf(started[0]).getIntentClass();
	}

	/** The grid is column-major, 2 rows at 800x480: tile k's upper part. */
	static int gridX(int k) {
		return 2 + (k / 2) * 118 + 60;
	}

	static int gridY(int k) {
		return 52 + (k % 2) * 120 + 30;
	}

	/** The strip's 80 px slots start at x 0, y 295. */
	static int slotX(int i) {
		return i * 80 + 40;
	}

	static final int SLOT_Y = 300;

	@Test
	public void picksBestShotsFromTheSdCardAndGoesOnToP06() throws Exception {
		File[] files = sdCard();
		File v = files[0], b = files[1], a = files[2];
		ActivityController<P04Activity> c = open(files);
		P04Activity activity = c.get();
		P04ThumbnailView view = view(activity);
		ThumbnailBitmap frame = view.getThumbnailList().get(0);
		Wait.until(() -> frame.checkMasterImg(activity));	// the video's tile: a frame read by libbestshot

		drag(view, gridX(2), gridY(2), slotX(0), SLOT_Y + 35);
		drag(view, gridX(0), gridY(0), slotX(4), SLOT_Y + 35);
		drag(view, gridX(1), gridY(1), slotX(0), SLOT_Y + 35);
		assertEquals(paths(b, a, v), paths(view.getBestShotItemList()));
		drag(view, slotX(2), SLOT_Y, slotX(0), SLOT_Y + 35);
		assertEquals(paths(v, b, a), paths(view.getBestShotItemList()));
		drag(view, slotX(1), SLOT_Y, slotX(1), 150);
		assertEquals(paths(v, a), paths(view.getBestShotItemList()));

		// a tap on the left part of the second strip tile opens that picture, not its neighbour
		tap(view, slotX(1) - 30, SLOT_Y + 35);
		assertTrue(view.isShowBigScalImg());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(view.isShowBigScalImg());
		Wait.until(() -> screen.miniDraws > 0);
		assertEquals(0, screen.miniWrong);

		tap(view, 400, 460);
		assertEquals(P06Activity.class, next(activity));
		BaseItem bean = ((Bean) activity.getApplication()).getBeanItem();
		assertEquals(2, bean.getBestShotItemSize());
		assertEquals(v.getAbsolutePath(), bean.getBestShotItem(0).getFilePath());
		assertEquals(a.getAbsolutePath(), bean.getBestShotItem(1).getFilePath());
		close(c, view);
	}

	@Test
	public void secondVisitReplaysTheSdCardCacheWithoutProbingKnownVideosAndDropsMissingFiles() throws Exception {
		File[] files = sdCard();
		File v = files[0], b = files[1], a = files[2];
		ActivityController<P04Activity> c = open(files);
		Wait.until(() -> cached().size() == 3);
		P04ThumbnailView view = view(c.get());
		tap(view, 45, 23);
		assertEquals(P02Activity.class, next(c.get()));
		close(c, view);

		// b is gone and the player would now refuse v: the cache still lists v, without b
		assertTrue(b.delete());
		ShadowMediaPlayer.addException(DataSource.toDataSource(v.getAbsolutePath()), new IOException("unplayable"));
		c = open(v, a);
		Wait.until(() -> cached().equals(paths(v, a)));
		view = view(c.get());
		tap(view, 45, 23);
		assertEquals(P02Activity.class, next(c.get()));
		close(c, view);
	}

	static List<String> cached() {
		List<String> paths = new ArrayList<>();
		SdCardOpenHelper helper = new SdCardOpenHelper(RuntimeEnvironment.getApplication());
		for (SdCardOpenHelper.DataSet row : helper.select()) {
			paths.add(row.getPath());
		}
		helper.close();
		return paths;
	}

	/** The system's part once P04 has started the next screen: the lifecycle to its end, then the view's lists freed. */
	static void close(ActivityController<P04Activity> c, P04ThumbnailView view) {
		c.pause().stop().destroy();
		Wait.until(() -> view.getThumbnailList() == null);
	}
}
