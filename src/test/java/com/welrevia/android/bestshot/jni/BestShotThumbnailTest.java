/*
 * Checks the native thumbnail reader against a short video that ffmpeg generates on the spot. The
 * reader must be initialized on a file before it is queried, and deinitialized before
 * initializeAndLoad opens the file again. Each size asked for must come back on the bitmaps.
 */
package com.welrevia.android.bestshot.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welrevia.android.bestshot.manifest.BaseActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BestShotThumbnailTest {

	/** A 2 s, 10 fps test video made by Debian's ffmpeg. */
	public static File makeVideo(File dir, String name) throws Exception {
		File video = new File(dir, name);
		dir.mkdirs();
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=10", "-t", "2", "-pix_fmt", "yuv420p", video.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		return video;
	}

	@Test
	public void readsDurationFramesAFrameAndTheJogCache() throws Exception {
		Class.forName(BaseActivity.class.getName());	// loads libbestshot, as every screen does
		File video = makeVideo(new File("target/videos"), "jni.mp4");

		assertTrue(BestShotThumbnail.initialize(video.getAbsolutePath(), 160, 120));
		assertEquals(2000, BestShotThumbnail.getDuration(), 100);
		assertEquals(20, BestShotThumbnail.getFrameSize(), 1);
		Bitmap frame = BestShotThumbnail.getThumbnail(1000);
		assertNotNull(frame);
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		// 5000 ms lies past the 2 s end, so no frame comes back.
		assertNull(BestShotThumbnail.getThumbnail(5000));

		BestShotThumbnail.saveThumbnailsFile(0, 3);
		Bitmap jog = BestShotThumbnail.getCashFileOfJog(900);
		assertNotNull(jog);
		assertEquals(160, jog.getWidth());
		BestShotThumbnail.deinitialize();

		// Only the width is given: 80 wide on a 320x240 source keeps 4:3 and gives 60 tall.
		Bitmap one = BestShotThumbnail.initializeAndLoad(video.getAbsolutePath(), 80, 500);
		assertEquals(80, one.getWidth());
		assertEquals(60, one.getHeight());
	}
}
