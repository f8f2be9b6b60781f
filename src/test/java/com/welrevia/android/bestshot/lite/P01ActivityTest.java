/*
 * Tests the lite home screen under Robolectric: each test launches P01Activity as the launcher
 * would, acts on it by touches, key events or dialog buttons, and checks dialogs, stored
 * preferences or the activity started next. Tests with the 800dp by 480dp landscape qualifiers
 * reach the home buttons, while the test left on the default screen expects the terminal message.
 */
package com.welrevia.android.bestshot.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.preferences.VersionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class P01ActivityTest {

	static P01Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and visible, so the activity is on
		// screen when it is returned.
		return Robolectric.buildActivity(P01Activity.class, launcher).setup().get();
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp and the point (1, 1), so the view gets a click with no
		// time between them for a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static Class<?> next(P01Activity a) {
		// A one-slot array, because the lambda can only capture effectively final locals.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so successive calls see each
		// started activity once, in the order started.
		Wait.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return shadowOf(started[0]).getIntentClass();
	}

	static CheckBox findCheckBox(View v) {
		// Depth-first, a parent before its children: the first CheckBox found is returned, or null
		// if the tree holds none.
		if (v instanceof CheckBox) {
			return (CheckBox) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CheckBox box = findCheckBox(((ViewGroup) v).getChildAt(i));
				if (box != null) {
					return box;
				}
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void homeAfterUpdateShowsReleaseNotesAndItsButtonsStartTheirScreens() {
		P01Activity a = launch();

		String title = Resource.getString(a, "text_release_note");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("22", VersionPreferences.getVersion(a));

		// The casts assume the logo view is an ImageView holding a BitmapDrawable; sameAs compares
		// size, config and pixels.
		Bitmap logo = ((BitmapDrawable) ((ImageView) Resource.findView(a, "logo")).getDrawable()).getBitmap();
		assertTrue(logo.sameAs(Resource.getDrawable(a, "logo_lite")));

		findCheckBox(notes.getWindow().getDecorView()).setChecked(true);
		notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> VersionPreferences.getCheck(a));

		tap(Resource.findView(a, "p01_05_btn"));
		assertEquals(P10Activity.class, next(a));
		tap(Resource.findView(a, "p01_06_btn"));
		assertEquals(SettingsActivity.class, next(a));
		// The check date is updated and the helper closed before the p01_04_btn tap, which this
		// test expects to start P02Activity.
		UserAccountOpenHelper helper = new UserAccountOpenHelper(a);
		helper.updateCheckDate();
		helper.close();
		tap(Resource.findView(a, "p01_04_btn"));
		assertEquals(P02Activity.class, next(a));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void backKeyOnHomeClosesTheApp() {
		VersionPreferences.saveVersion(org.robolectric.RuntimeEnvironment.getApplication(), "22");
		P01Activity a = launch();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Wait.until(a::isFinishing);
	}

	/**
	 * No qualifiers: this test runs on Robolectric's default screen, not the 800 by 480 landscape
	 * one the other tests set.
	 */
	@Test
	public void smallDisplayIsNotSupported() {
		P01Activity a = launch();
		String message = Resource.getString(a, "msg_terminal");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(a::isFinishing);
	}
}
