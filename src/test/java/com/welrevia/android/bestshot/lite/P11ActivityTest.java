/*
 * Takes a movie from P07 into P11 full screen and back. P07 is played to 500 ms, stopped and sent
 * full screen, then destroyed before P11 is built from the intent it started. P11 must resume at
 * POS, show its control panel on a touch, seek where the bar is touched and hand the current
 * position back to P07 as POS.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.movie;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.next;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.prepare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.util.Resource;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class P11ActivityTest {

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void playsFromPosShowsControlsSeeksWhereTheKnobShowsAndReturnsThePosition() throws Exception {
		String path = movie("p11.mp4");
		((Bean) RuntimeEnvironment.getApplication()).getBeanItem().setCreateMoviePath(path);
		ActivityController<P07Activity> p07 = Robolectric.buildActivity(P07Activity.class).setup();
		prepare(p07.get());
		// The P07 player advances 500 ms on the main looper clock before the stop, so the
		// full-screen intent carries POS 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tap(Resource.findView(p07.get(), "p07_stop"));
		tap(Resource.findView(p07.get(), "p07_fullscreen"));
		Intent full = next(p07.get());
		p07.pause().stop().destroy();
		ActivityController<P11Activity> p11 = Robolectric.buildActivity(P11Activity.class, full).setup();
		P11Activity a = p11.get();

		// P07ActivityTest.prepare finds the VideoView by the id movie, so P11's layout must hold
		// one under that name; the player is then expected to seek to 500.
		MediaPlayer mp = prepare(a);
		Wait.until(() -> mp.getCurrentPosition() == 500);
		assertTrue(mp.isPlaying());
		View control = Resource.findView(a, "p11_control");
		assertEquals(View.GONE, control.getVisibility());
		// A tap anywhere on the window shows the hidden control panel.
		View screen = a.getWindow().getDecorView();
		touch(screen, MotionEvent.ACTION_DOWN, 400, 100);
		touch(screen, MotionEvent.ACTION_UP, 400, 100);
		assertEquals(View.VISIBLE, control.getVisibility());
		tap(Resource.findView(a, "p11_stop"));
		assertFalse(mp.isPlaying());

		// a touch at the middle of the bar: the knob drawn for the new position covers that point
		ImageView bar = (ImageView) Resource.findView(a, "p11_bar");
		touch(bar, MotionEvent.ACTION_DOWN, 180, 15);
		touch(bar, MotionEvent.ACTION_UP, 180, 15);
		// A seek away from 500 shows the bar touch was handled; the 700 ms real-time wait after it
		// gives the bar time to be redrawn before its bitmap is read.
		Wait.until(() -> mp.getCurrentPosition() != 500);
		long drawn = System.currentTimeMillis() + 700;
		Wait.until(() -> System.currentTimeMillis() > drawn);
		// the knob's drawing, as the canvas records it: "... p11_01b_tumamidrag at (x,0) with height=h and width=w ..."
		Matcher knob = Pattern.compile("tumamidrag at \\((\\d+),0\\) with height=\\d+ and width=(\\d+)")
				.matcher(shadowOf(((BitmapDrawable) bar.getDrawable()).getBitmap()).getDescription());
		// Group 1 is the knob's left x and group 2 its width; the check needs left <= 180 < left +
		// width, so a knob at 170 with width 30 covers 180.
		assertTrue(knob.find());
		int left = Integer.parseInt(knob.group(1));
		assertTrue("knob drawn at x=" + left, left <= 180 && 180 < left + Integer.parseInt(knob.group(2)));

		tap(Resource.findView(a, "p11_fullscreen"));
		Intent back = next(a);
		assertEquals(P07Activity.class.getName(), back.getComponent().getClassName());
		// The POS handed back must equal the player's position at that moment, which the bar seek
		// set.
		assertEquals(mp.getCurrentPosition(), back.getIntExtra("POS", -1));
		p11.pause().stop().destroy();
	}
}
