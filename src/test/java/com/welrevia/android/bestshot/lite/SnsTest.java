/*
 * Drives P09's YouTube upload, its posts to Twitter, Facebook, mixi and Ameblo, and the SNS rows
 * of Settings against local HTTP servers started once per class, reading what reached them from
 * the servers' static lists. Accounts live in AccountOpenHelper under the type numbers each test
 * pairs with a service: 7 YouTube, 8 Twitter, 6 Facebook, 3 mixi, 4 Ameblo. The upload result is
 * kept in PublicMovieOpenHelper. Helpers find views by class and string name and wait for showing
 * dialogs; after each click, Back or press they idle the main looper so posted work runs first.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static com.welrevia.android.bestshot.lite.P07ActivityTest.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;
import com.welrevia.android.bestshot.util.db.PublicMovieOpenHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Ameblo;
import stubs.server.Facebook;
import stubs.server.Mixi;
import stubs.server.Servers;
import stubs.server.Twitter;
import stubs.server.YouTube;

/** The YouTube upload, the posts and Settings' SNS part, against the stand-ins of YouTube, Twitter, Facebook, mixi and Ameblo. */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {
	/** The Google account of the stand-ins (stubs/server/picasa/accounts.txt). */
	private static final String GOOGLE = "hanako@example.com", GOOGLE_PASS = "hana-saku";
	/**
	 * Prefix of the link kept in PublicMovieOpenHelper after an upload and posted to Twitter and
	 * mixi.
	 */
	private static final String WATCH = "http://www.youtube.com/watch?v=";

	@BeforeClass
	public static void servers() throws Exception {
		// Started once before any test, and no test clears the servers' lists, so each test reads
		// the last entry or compares sizes.
		Servers.start();
	}

	/** P09 for the made movie, with the upload service that it starts. */
	static P09Activity p09(String movie) {
		((Bean) RuntimeEnvironment.getApplication()).getBeanItem().setCreateMoviePath(movie);
		P09Activity a = Robolectric.buildActivity(P09Activity.class).setup().get();
		// Robolectric does not run a started service by itself, so the intent P09 started is
		// taken, and P09Service is created and given one start command (flags 0, start id 1) here.
		Robolectric.buildService(P09Service.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
		return a;
	}

	/** Fills in the entry and touches publish; the dialog that follows is asked for by the caller. */
	static void publish(Activity a, String title, String description, String tags) {
		text(a, "p09_title_text_layout").setText(title);
		text(a, "p09_setumei_text_layout").setText(description);
		text(a, "p09_tag_text_layout").setText(tags);
		tap(Resource.findView(a, "p09_koukai"));
	}

	static EditText text(Activity a, String frame) {
		// Takes the last EditText in depth-first order when the frame holds several; a frame with
		// none makes get(-1) throw.
		List<EditText> edits = find(Resource.findView(a, frame), EditText.class);
		return edits.get(edits.size() - 1);
	}

	static <T extends View> List<T> find(View v, Class<T> type) {
		// Pre-order walk: v itself first, then each child's subtree in child order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v))
			found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found.addAll(find(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	/** The view among v's whose text is the string name. */
	static <T extends TextView> T named(View v, Class<T> type, String name) {
		// The first match in find's order is returned; with none, the AssertionError carries the
		// string name.
		String text = Resource.getString(v.getContext(), name);
		for (T t : find(v, type))
			if (text.equals(t.getText().toString()))
				return t;
		throw new AssertionError(name);
	}

	/** The showing dialog whose message or title is the string name (the progress dialog may show over it). */
	static AlertDialog dialog(String name) {
		String text = Resource.getString(RuntimeEnvironment.getApplication(), name);
		AlertDialog[] d = new AlertDialog[1];
		Wait.until(() -> {
			// Every poll rescans all shown dialogs and keeps the last match, so of two matching
			// dialogs the one shown later is returned; once set, d[0] stays set.
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown instanceof AlertDialog && shown.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))))
					d[0] = (AlertDialog) shown;
			return d[0] != null;
		});
		return d[0];
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs what the click posted to the main looper before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Enters an id and password in an account dialog and OKs it. */
	static void account(AlertDialog d, String id, String pass) {
		// The first EditText in the dialog takes the id and the second the password, so the dialog
		// must hold at least two.
		List<EditText> edits = find(d.getWindow().getDecorView(), EditText.class);
		edits.get(0).setText(id);
		edits.get(1).setText(pass);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	static AccountOpenHelper.DataSet stored(int type) {
		// Each call opens and closes its own helper, so a read sees what store wrote just before.
		AccountOpenHelper helper = new AccountOpenHelper(RuntimeEnvironment.getApplication());
		AccountOpenHelper.DataSet set = helper.select(type);
		helper.close();
		return set;
	}

	static void store(int type, AccountOpenHelper.DataSet set) {
		AccountOpenHelper helper = new AccountOpenHelper(RuntimeEnvironment.getApplication());
		helper.insert(type, set);
		helper.close();
	}

	static void storeYouTube(String pass) {
		// Only id and pass change; the other fields read for type 7 are written back as they were.
		AccountOpenHelper.DataSet set = stored(7);
		set.id = GOOGLE;
		set.pass = pass;
		store(7, set);
	}

	static boolean sent(String action, String msg) {
		// Looks through every broadcast the application has sent so far; a null msg matches on the
		// action alone.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()) && (msg == null || msg.equals(i.getStringExtra("MSG"))))
				return true;
		return false;
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row's touch as Settings times it: down, a moment, up. */
	static void press(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Both events carry the same time t, so the gap between down and up is spent by sleeping.
		Thread.sleep(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user's part in a login view: the browser fetches the service's sign-in page that the view
	 * loaded and posts its form; the view is then handed the redirect, as the page would.
	 */
	static void signIn(WebView view, String user, String pass) throws Exception {
		// Waits until the view has loaded the service's page, whose URL is then fetched over HTTP
		// here.
		Wait.until(() -> shadowOf(view).getLastLoadedUrl() != null);
		URL page = new URL(shadowOf(view).getLastLoadedUrl());
		String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder form = new StringBuilder("user=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8"));
		// Every hidden input is copied into the form with its value URL-encoded; the pattern needs
		// type, name and value in that order and in double quotes.
		Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find())
			form.append("&" + m.group(1) + "=" + URLEncoder.encode(m.group(2), "UTF-8"));
		// The first action attribute is taken as the form's target and resolved against the page
		// URL.
		m = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
		assertTrue(m.find());
		HttpURLConnection post = (HttpURLConnection) new URL(page, m.group(1)).openConnection();
		// The redirect is not followed, because its Location is the address the view must receive;
		// any response other than 302 fails the test.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(302, post.getResponseCode());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, post.getHeaderField("Location"));
	}

	static WebView overlay(FrameLayout top) {
		// The login view is the last child added to the top frame.
		return (WebView) top.getChildAt(top.getChildCount() - 1);
	}

	/** The entry checks, a refused sign-in asks for the account again, then the upload with progress. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void uploadsTheMovieToYouTubeAfterTheChecksAndAnAccountAskedForAgain() throws Exception {
		String path = P07ActivityTest.movie("sns13.mp4");
		// A wrong YouTube password makes the first sign-in fail, which brings up the account
		// dialog.
		storeYouTube("wrong");
		P09Activity a = p09(path);

		// Three refused entries: an empty title, a 61-character title and a one-letter tag, each
		// showing its error and OKed away.
		publish(a, "", "Bees in the garden", "bees garden");
		click(dialog("error_title_fail"), DialogInterface.BUTTON_POSITIVE);
		publish(a, "t".repeat(61), "Bees in the garden", "bees garden");
		click(dialog("error_title_fail"), DialogInterface.BUTTON_POSITIVE);
		publish(a, "Garden", "Bees in the garden", "b");
		click(dialog("error_tag_fail"), DialogInterface.BUTTON_POSITIVE);

		publish(a, "Harbor & Lights", "Bees in the garden", "bees garden");
		click(dialog("msg_youtube_entry"), DialogInterface.BUTTON_POSITIVE);
		// The refused sign-in asks for the account; after it is entered, the entry is confirmed a
		// second time before the finish message.
		account(dialog("text_youtube"), GOOGLE, GOOGLE_PASS);
		click(dialog("msg_youtube_entry"), DialogInterface.BUTTON_POSITIVE);
		click(dialog("msg_friend_publish_finish"), DialogInterface.BUTTON_POSITIVE);

		YouTube.Video video = YouTube.VIDEOS.get(YouTube.VIDEOS.size() - 1);
		assertEquals(GOOGLE, video.user);
		assertEquals("Harbor & Lights", video.title);
		assertEquals("Bees in the garden", video.description);
		assertEquals("bees garden", video.keywords);
		// The uploaded bytes must be the movie file's bytes, and the stored link must be WATCH
		// plus the id the server assigned.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), video.data);
		assertEquals(WATCH + video.id, new PublicMovieOpenHelper(a).select(path).videoId);
		assertTrue(sent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW", "(100%)"));
	}

	/** Back during the upload asks; "no" goes on (and the next Back asks again), "yes" cancels. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void backDuringTheUploadAsksAndYesCancelsIt() throws Exception {
		String path = P07ActivityTest.movie("sns13c.mp4");
		storeYouTube(GOOGLE_PASS);
		P09Activity a = p09(path);
		// A static latch on the YouTube server class; finally releases it and resets the field to
		// null whatever happens, so it does not carry over to other tests.
		YouTube.hold = new CountDownLatch(1);
		try {
			publish(a, "Garden", "Bees in the garden", "bees garden");
			click(dialog("msg_youtube_entry"), DialogInterface.BUTTON_POSITIVE);
			Wait.until(() -> sent("com.welrevia.android.bestshot.ACTION_PROGRESS_SHOW", "(100%)"));

			back(a);
			// The negative button leaves the upload running; the second Back must ask again, and
			// its positive button cancels, returns to P08 and broadcasts the failure, leaving no
			// record for the movie.
			click(dialog("msg_cancel_entry"), DialogInterface.BUTTON_NEGATIVE);
			back(a);
			click(dialog("msg_cancel_entry"), DialogInterface.BUTTON_POSITIVE);
			assertEquals(P08Activity.class.getName(), next(a).getComponent().getClassName());
			Wait.until(() -> sent("com.welrevia.android.bestshot.ACTION_P09_UPLOAD_FAILED", null));
			assertNull(new PublicMovieOpenHelper(a).select(path));
		} finally {
			YouTube.hold.countDown();
			YouTube.hold = null;
		}
	}

	/**
	 * Ticking a service without an account opens its login first; after the upload the link
	 * goes to each ticked service (mixi's expired token refreshed on the way).
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void postsTheLinkToTheTickedServicesLoggingInFirst() throws Exception {
		String path = P07ActivityTest.movie("sns14.mp4");
		storeYouTube(GOOGLE_PASS);
		P09Activity a = p09(path);
		FrameLayout top = (FrameLayout) Resource.findView(a, "p09_top_layout");
		View boxes = Resource.findView(a, "p09_sns_checkbox_layout");

		// Each row holds the checkbox's string name, the login user and the account type its
		// tokens are stored under.
		Object[][] logins = { {"text_twitter", "user", 8}, {"text_facebook", "user@example.com", 6}, {"text_mixi", "user@example.com", 3} };
		for (Object[] login : logins) {
			named(boxes, CheckBox.class, (String) login[0]).performClick();
			WebView view = overlay(top);
			signIn(view, (String) login[1], "secret");
			// Waits until token or ace_token is non-empty, whichever the service fills.
			Wait.until(() -> !(stored((Integer) login[2]).token + stored((Integer) login[2]).ace_token).isEmpty());
			// Back closes the login overlay, removing the WebView, and the box must stay ticked.
			back(a);
			assertNull(view.getParent());
			assertTrue(named(boxes, CheckBox.class, (String) login[0]).isChecked());
		}
		CheckBox ameblo = named(boxes, CheckBox.class, "text_ameblo");
		ameblo.performClick();
		// Cancelling the Ameblo account dialog leaves the box unticked; entering an account ticks
		// it.
		dialog("text_ameblo_account").cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ameblo.isChecked());
		ameblo.performClick();
		account(dialog("text_ameblo_account"), "user", "secret");
		assertTrue(ameblo.isChecked());

		AccountOpenHelper.DataSet mixi = stored(3);
		// The mixi account is stored with an expiry of 0; the final comparison of ace_token with
		// this copy shows the token was replaced while posting.
		mixi.expires = "0";
		store(3, mixi);
		publish(a, "Bees", "Bees in the garden", "bees garden");
		click(dialog("msg_youtube_entry"), DialogInterface.BUTTON_POSITIVE);
		click(dialog("msg_friend_publish_finish"), DialogInterface.BUTTON_POSITIVE);

		String id = YouTube.VIDEOS.get(YouTube.VIDEOS.size() - 1).id;
		String[] tweet = Twitter.STATUSES.get(Twitter.STATUSES.size() - 1);
		assertEquals("user", tweet[0]);
		// Twitter gets "title : watch link #bestshot", Facebook the youtu.be link, mixi a JSON
		// diary whose slashes are escaped as \/, and Ameblo an entry with the /v/ link.
		assertEquals("Bees : " + WATCH + id + " #bestshot", tweet[1]);
		assertEquals("http://youtu.be/" + id, Facebook.POSTS.get(Facebook.POSTS.size() - 1).get("link"));
		assertEquals("user@example.com", Facebook.POSTS.get(Facebook.POSTS.size() - 1).get("user"));
		String diary = Mixi.DIARIES.get(Mixi.DIARIES.size() - 1)[1];
		assertTrue(diary, diary.contains("\"title\":\"Bees\"") && diary.contains("Bees in the garden\\n" + WATCH.replace("/", "\\/") + id));
		assertNotEquals(mixi.ace_token, stored(3).ace_token);
		String entry = Ameblo.ENTRIES.get(Ameblo.ENTRIES.size() - 1)[1];
		assertTrue(entry, entry.contains("<title>Bees</title>") && entry.contains("http://www.youtube.com/v/" + id));
	}

	/** A movie already uploaded is not uploaded again; a refused post shows its service's error. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void refusedPostsShowTheirServicesErrors() throws Exception {
		String path = P07ActivityTest.movie("sns14r.mp4");
		PublicMovieOpenHelper movies = new PublicMovieOpenHelper(RuntimeEnvironment.getApplication());
		// With a record already stored for the movie, P09 must skip the upload, which the VIDEOS
		// size compared at the end checks.
		movies.insert(path, WATCH + "uploaded");
		movies.close();
		// Each account gets values its server refuses: revoked tokens for 8, 6 and 3, with expiry
		// 0 for 6 and 3, and a wrong password for 4.
		AccountOpenHelper.DataSet set = stored(8);
		set.token = "revoked";
		set.secret = "revoked";
		store(8, set);
		set = stored(6);
		set.ace_token = "revoked";
		set.expires = "0";
		store(6, set);
		set = stored(3);
		set.ace_token = set.ref_token = "revoked";
		set.expires = "0";
		store(3, set);
		set = stored(4);
		set.id = "user";
		set.pass = "wrong";
		store(4, set);
		int videos = YouTube.VIDEOS.size();
		P09Activity a = p09(path);
		View boxes = Resource.findView(a, "p09_sns_checkbox_layout");
		for (String box : new String[] {"text_twitter", "text_facebook", "text_mixi", "text_ameblo"})
			named(boxes, CheckBox.class, box).performClick();

		publish(a, "Bees", "", "");
		click(dialog("msg_youtube_entry"), DialogInterface.BUTTON_POSITIVE);
		// The finish message and the four errors may show in any order; each is removed from the
		// set once any shown AlertDialog carries it.
		Set<String> shown = new HashSet<String>();
		for (String name : new String[] {"msg_friend_publish_finish", "error_twitter_failed", "error_facebook_failed", "error_mixi_failed", "error_ameblo_failed"})
			shown.add(Resource.getString(a, name));
		Wait.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog)
					shown.remove(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			return shown.isEmpty();
		});
		assertEquals(videos, YouTube.VIDEOS.size());
		// Every dialog shown is dismissed, so none stays showing after the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	/** Settings keeps the YouTube and Ameblo accounts; the Twitter, mixi and Facebook logins end with the tokens stored and the overlay closed. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void settingsKeepsTheAccountsAndItsLoginViewsStoreTheTokens() throws Exception {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View rows = Resource.findView(a, "sns_settings_layout");
		// press() holds each row for 100 ms; the YouTube and Ameblo rows open account dialogs
		// whose entries are stored under types 7 and 4.
		press(named(rows, TextView.class, "text_youtube_account"));
		account(dialog("text_youtube"), GOOGLE, GOOGLE_PASS);
		press(named(rows, TextView.class, "text_ameblo_account"));
		account(dialog("text_ameblo"), "user", "secret");
		assertEquals(GOOGLE + " " + GOOGLE_PASS, stored(7).id + " " + stored(7).pass);
		assertEquals("user secret", stored(4).id + " " + stored(4).pass);

		FrameLayout top = (FrameLayout) Resource.findView(a, "settings_layout");
		String[][] logins = { {"text_twitter_account", "user"}, {"text_mixi_account", "user@example.com"}, {"text_facebook_account", "user@example.com"} };
		for (String[] login : logins) {
			press(named(rows, TextView.class, login[0]));
			WebView view = overlay(top);
			signIn(view, login[1], "secret");
			// Each login must end with its overlay removed from the layout; the stored tokens are
			// checked per type afterwards.
			Wait.until(() -> view.getParent() == null);
		}
		assertFalse(stored(8).token.isEmpty() || stored(8).secret.isEmpty());
		assertFalse(stored(3).ace_token.isEmpty() || stored(3).ref_token.isEmpty() || stored(3).expires.isEmpty());
		assertFalse(stored(6).ace_token.isEmpty() || stored(6).expires.isEmpty());
	}
}
