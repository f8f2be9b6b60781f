/*
 * Tests choosing a style's music under Robolectric. style writes a style's text files, an empty
 * track on the SD card and its database row; p02 opens P02Activity and selects that style by
 * broadcast, waiting until the application's bean holds its StyleInfo. The first test lists the
 * style's track and the media store's audio, picks a song and follows it back to P02; the second
 * checks that player refusals end in an error dialog or a false result.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.util.MovieChecker;
import com.welrevia.android.bestshot.util.MusicItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.util.db.StylesOpenHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class P02MusicListActivityTest {

	/** The device's media store: the rows the media scanner adds for audio files. */
	public static class AudioStore extends ContentProvider {
		/**
		 * One cursor holds every inserted row, with exactly the three columns that insert fills.
		 */
		private final MatrixCursor mRows = new MatrixCursor(new String[] {
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION });

		public boolean onCreate() { return true; }
		/**
		 * Every query gets this same cursor, whatever its uri, projection, selection or sort
		 * order, so nothing is filtered here.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return mRows; }
		public Uri insert(Uri uri, ContentValues v) {
			mRows.addRow(new Object[] { v.get(MediaStore.Audio.Media.TITLE), v.get(MediaStore.Audio.Media.DATA),
					v.get(MediaStore.Audio.Media.DURATION) });
			return uri;
		}
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A style as the style sync leaves it (its texts in the app's files, its track on the SD card); returns the track. */
	static String style(Application app) throws Exception {
		// The shadow then reports the SD card as mounted, and the track below is written under its
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mode 0 is MODE_PRIVATE, replacing any earlier content; both file names share the s1
		// prefix with the style row inserted below.
		try (FileOutputStream out = app.openFileOutput("s1_extension_bestshot_explanation.txt", 0)) {
			out.write("A style".getBytes("UTF-8"));
		}
		try (FileOutputStream out = app.openFileOutput("s1_extension_bestshot_default_music_name.txt", 0)) {
			out.write("Own tune".getBytes("UTF-8"));
		}
		File track = new File(new File(Environment.getExternalStorageDirectory(), Resource.getString(app, "samples_path")),
				"s1_extension_bestshot_default.m4a");
		// The samples folder is created first, and the track is left as a zero-byte file.
		track.getParentFile().mkdirs();
		new FileOutputStream(track).close();
		StylesOpenHelper styles = new StylesOpenHelper(app);
		// The row is named s1.mst, the name the p02 broadcast selects.
		styles.insert("s1.mst", "Mon 2026-01-05 10:00:00");
		styles.close();
		return track.getAbsolutePath();
	}

	/** P02 with the style chosen, by the broadcast its style list sends on a tap. */
	static ActivityController<P02Activity> p02(Application app, Intent intent) {
		ActivityController<P02Activity> p02 = Robolectric.buildActivity(P02Activity.class, intent).setup();
		// Sent after setup has resumed the activity; the wait below ends once the application,
		// cast to Bean, holds a StyleInfo.
		app.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P02_UPDATE").putExtra("NAME", "s1.mst"));
		Wait.until(() -> ((Bean) app).getBeanItem().getStyleInfo() != null);
		return p02;
	}

	static String text(P02Activity a) {
		return ((TextView) Resource.findView(a, "p02_text2")).getText().toString();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void listsTheStylesTrackThenTheDevicesAudioAndSetsTheChoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String own = style(app);
		// Registers AudioStore under the media authority, so the resolver's MediaStore inserts and
		// queries reach it.
		Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);
		String song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3").getAbsolutePath();
		// Two rows: song on the SD card and voice at a fixed path; the list checked below shows
		// song second, after the style's track. Durations are milliseconds stored as strings.
		for (String[] audio : new String[][] { { "song", song, "185000" }, { "voice", "/sdcard/voice.ogg", "3000" } }) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Audio.Media.TITLE, audio[0]);
			v.put(MediaStore.Audio.Media.DATA, audio[1]);
			v.put(MediaStore.Audio.Media.DURATION, audio[2]);
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}

		ActivityController<P02Activity> p02 = p02(app, new Intent());
		assertEquals("Own tune", text(p02.get()));
		tap(Resource.findView(p02.get(), "p02_change"));
		// The intent P02 starts for the music list, taken from the shadow's queue.
		Intent music = next(p02.get());
		// P02 is ended before the list is built from its intent, as when the screen is left.
		p02.pause().stop().destroy();
		ActivityController<P02MusicListActivity> list = Robolectric.buildActivity(P02MusicListActivity.class, music).setup();

		ListView view = (ListView) Resource.findView(list.get(), "p02_list_view");
		// Waits for two laid-out rows: the style's track and song.
		Wait.until(() -> view.getChildCount() == 2);
		// Labels are numbered from 1, and the style's track shows the sample-music title rather
		// than its own name.
		assertEquals("(1) " + Resource.getString(app, "text_sample_music_title"),
				((TextView) view.getChildAt(0).findViewById(Resource.getId(app, "p02_list_text"))).getText().toString());
		assertEquals(own, ((MusicItem) view.getItemAtPosition(0)).getPath());
		assertEquals("(2) song",
				((TextView) view.getChildAt(1).findViewById(Resource.getId(app, "p02_list_text"))).getText().toString());

		// Clicking row 1 chooses song; the bean's StyleInfo is read right after, with no wait.
		view.performItemClick(view.getChildAt(1), 1, view.getItemIdAtPosition(1));
		StyleInfo chosen = ((Bean) app).getBeanItem().getStyleInfo();
		assertEquals(song, chosen.getMusicPath());
		assertEquals("song", chosen.getMusicTitle());
		assertFalse(chosen.isDefaultMusic());
		Intent back = next(list.get());
		assertEquals(P02Activity.class.getName(), back.getComponent().getClassName());
		list.pause().stop().destroy();
		// A fresh P02 built from the returned intent shows the chosen title.
		assertEquals("song", text(Robolectric.buildActivity(P02Activity.class, back).setup().get()));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void aPlayerRefusalOtherThanIOExceptionIsAFailureNotACrashOrAHang() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the style's track: P02's play button shows its error
		ShadowMediaPlayer.addException(DataSource.toDataSource(style(app)), new IllegalArgumentException());
		P02Activity a = p02(app, new Intent()).get();
		tap(Resource.findView(a, "p02_play"));
		String error = Resource.getString(a, "error_music_play");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a video on the SD card, checked from the loader's thread: not playable
		String video = new File(Environment.getExternalStorageDirectory(), "DCIM/bad.mp4").getAbsolutePath();
		// The video file is never written; only its data source is set to throw.
		ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IllegalStateException());
		// result[0] starts true, so a false proves isPlayable wrote it; result[1] is set only
		// after the call returns, so the wait also shows it did not hang.
		boolean[] result = { true, false };
		new Thread(() -> {
			result[0] = MovieChecker.isPlayable(a, video, new Handler(Looper.getMainLooper()));
			result[1] = true;
		}).start();
		Wait.until(() -> result[1]);
		assertFalse(result[0]);
	}
}
