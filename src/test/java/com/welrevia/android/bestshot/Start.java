/*
 * Builds whichever activity the manifest's launcher intent names, pumps the main looper for a
 * fixed time so work posted back from other threads can land, then walks the window's view tree
 * for its texts and draws it into one bitmap. Any dialog still showing is printed after the screen
 * and painted centred on top before the PNG is written.
 */
package com.welrevia.android.bestshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.Servers;

/**
 * The README's start command (not a test): the host's part of starting the app. It starts the
 * stand-ins of the outside servers (stubs/server), launches the launcher activity as Android does on an 800x480 landscape display with an SD card, lets it
 * settle, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Servers.start();
		// Set before the activity is built, so the screen's setup already sees a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Resolved from the manifest's launcher entry; without one this is null and the next line
		// throws.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() runs create, start and resume and makes the window visible in one call, so the
		// decor view has a laid-out size below.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		// A fixed 200 rounds of idle plus a 50 ms sleep, about 10 s, rather than a condition:
		// anything not posted back by then is missing from the print and the shot.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("SCREEN " + activity.getClass().getName());
		print(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("DIALOG");
			print(window);
			// Centres the dialog. An 800x480 screen and a 400x200 dialog give a shift of (200,
			// 140).
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// The path is relative to the working directory; target must already exist or the stream
		// cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SHOT target/start.png " + shot.getWidth() + "x" + shot.getHeight());
	}

	/**
	 * Depth first in child order. A view that is INVISIBLE or GONE is skipped together with its
	 * whole subtree, and only TextViews (buttons included) with non-empty text are printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
