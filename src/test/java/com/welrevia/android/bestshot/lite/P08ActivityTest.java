/*
 * Checks the lite P08 screen in an 800x480 landscape configuration: only the YouTube choice is
 * visible, the other choice's button, text and layout are gone, and tapping YouTube starts P09.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.next;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.welrevia.android.bestshot.util.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class P08ActivityTest {

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void liteHidesOtherAndYouTubeGoesOnToUpload() {
		P08Activity a = Robolectric.buildActivity(P08Activity.class).setup().get();

		assertEquals(View.VISIBLE, Resource.findView(a, "p08_youtube").getVisibility());
		assertEquals(View.GONE, Resource.findView(a, "p08_other").getVisibility());
		assertEquals(View.GONE, Resource.findView(a, "p08_other_text").getVisibility());
		assertEquals(View.GONE, Resource.findView(a, "other_layout").getVisibility());

		tap(Resource.findView(a, "p08_youtube"));
		// next() waits for the started intent and takes it from the activity's queue, so it also
		// works if the tap starts P09 later.
		assertEquals(P09Activity.class.getName(), next(a).getComponent().getClassName());
	}
}
