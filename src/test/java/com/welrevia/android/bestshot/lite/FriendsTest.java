/*
 * Exercises the friend and movie-sharing features end to end against the backend servers, which
 * are started once for the class. Helper methods create server accounts, log in through
 * FriendsClient and pair accounts as friends. Each test then drives a screen with Robolectric and
 * checks both what the screen shows and the lists the server holds. UI helpers walk the view tree
 * with views(), read check-box ids, and poll with Wait.until for lists, dialogs and toasts to
 * appear. Wire reaches PublishMovieClient's non-public methods by reflection to check the upload,
 * send, list, fetch and delete flow.
 */
package com.welrevia.android.bestshot.lite;

import static com.welrevia.android.bestshot.lite.P01ActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welrevia.android.bestshot.Wait;
import com.welrevia.android.bestshot.http.BestShotHttpClient;
import com.welrevia.android.bestshot.http.FriendsClient;
import com.welrevia.android.bestshot.http.PublishMovieClient;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.db.FriendOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Servers;

/** The jobs behind the NORMAL licence (account, sending, friends, requests), from the screens and calls that the check guards, against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FriendsTest {
	/**
	 * Application context used by every helper; it is set again before each test.
	 */
	private Application mApp;

	@BeforeClass
	public static void backend() throws Exception {
		// Started once for the class; account creation, login and the friend calls all go to these
		// servers.
		Servers.start();
	}

	@Before
	public void device() {
		mApp = RuntimeEnvironment.getApplication();
		// External storage must read as mounted so movie files can be written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Overwrites the id and password in the app's user-account row. select() is read first so the
	 * other columns keep their values. Empty strings leave the app with no account the server
	 * knows, as the end of the friends-screen test relies on.
	 */
	private void store(String id, String pass) {
		UserAccountOpenHelper helper = new UserAccountOpenHelper(mApp);
		UserAccountOpenHelper.DataSet data = helper.select();
		data.welrevia_id = id;
		data.welrevia_pass = pass;
		helper.update(data);
		helper.close();
	}

	/** An account made on the server; mine: stored as the app's own. */
	private String[] account(boolean mine) {
		BestShotHttpClient client = new BestShotHttpClient(mApp);
		client.initialize(true);
		// ids[0] is the new account's id and ids[1] its password, the layout that store() and as()
		// expect.
		String[] ids = client.CreateUserAccount();
		client.deinitialize();
		if (mine) {
			store(ids[0], ids[1]);
		}
		return ids;
	}

	/**
	 * Returns a FriendsClient already logged in as the account; the test fails if login is
	 * refused. Callers must deinitialize the returned client.
	 */
	private FriendsClient as(String[] ids) {
		FriendsClient client = new FriendsClient(mApp);
		client.initialize(true);
		assertTrue(client.login(ids[0], ids[1], false));
		return client;
	}

	/**
	 * Makes a and b friends in two steps: b sends a request to a with an empty comment, then a
	 * accepts it. The order matters, because assentFriend on an account with no pending request
	 * gives ERROR_3 (see requestsAndSentMoviesWaitForAnAnswer).
	 */
	private void befriend(String[] a, String[] b) {
		FriendsClient client = as(b);
		assertEquals(FriendsClient.NO_ERROR, client.entryFriend(a[0], ""));
		client.deinitialize();
		client = as(a);
		assertEquals(FriendsClient.NO_ERROR, client.assentFriend(b[0], true));
		client.deinitialize();
	}

	/**
	 * Ids of the account's friends, in the order the server returns them.
	 */
	private List<String> friends(String[] ids) {
		FriendsClient client = as(ids);
		List<String> list = new ArrayList<String>();
		for (FriendsClient.FriendInfo info : client.getFriendsList()) {
			list.add(info.friendID);
		}
		client.deinitialize();
		return list;
	}

	/**
	 * Depth-first collection of each view of the given type: the root first, then each child in
	 * index order. box() depends on this fixed order to match a check box to its position in
	 * boxes().
	 */
	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	/** The ids shown as check boxes in the screen's list. */
	private static List<String> boxes(Activity a) {
		List<String> ids = new ArrayList<String>();
		// Check boxes are searched under the screen's view named linear; each box's text is a
		// friend id.
		for (CheckBox box : views(Resource.findView(a, "linear"), CheckBox.class)) {
			ids.add(box.getText().toString());
		}
		return ids;
	}

	private static CheckBox box(Activity a, String id) {
		// Both calls walk the same tree in the same order, so the index lines up. An id that is
		// not shown gives index -1, and get() throws.
		return views(Resource.findView(a, "linear"), CheckBox.class).get(boxes(a).indexOf(id));
	}

	/** Taps the label that opens the friend-request dialog, types the id and sends it. */
	private static void request(View label, String id) {
		tap(label);
		// The newest alert dialog is the one the tap opened. Its first EditText takes the id, and
		// the positive button sends it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(id);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the dialog showing message, and closes it with OK. */
	private static void answered(String message) {
		// One-element array so the lambda can hand the found dialog out.
		AlertDialog[] shown = new AlertDialog[1];
		Wait.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a null message into the text "null", so dialogs without a
				// message never match a real resource string.
				if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					shown[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void toast(String text) {
		// Polls until a toast with exactly this text has been shown.
		Wait.until(() -> ShadowToast.showedToast(text));
	}

	/** Under LITE Settings has no Welrevia rows; the registration page is the stand-in's, makes an account, and the screen returns 999. */
	@Test
	public void registrationPageMakesAnAccountAndReturns999() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// In this build Settings hides the basic settings header and leaves its layout with no
		// children.
		assertEquals(View.GONE, Resource.findView(settings, "basic_settings_text").getVisibility());
		assertEquals(0, ((ViewGroup) Resource.findView(settings, "basic_settings_layout")).getChildCount());

		UserRegistWebActivity a = Robolectric.buildActivity(UserRegistWebActivity.class).setup().get();
		View screen = a.getWindow().getDecorView();
		// Polls until exactly one WebView is in the screen's tree.
		Wait.until(() -> views(screen, WebView.class).size() == 1);
		String url = Resource.getString(a, "regist_address");
		// The page loaded must be the regist_address resource.
		assertEquals(url, shadowOf(views(screen, WebView.class).get(0)).getLastLoadedUrl());

		// The page as the browser gets it, and its form posted.
		assertTrue(browse(url, null).contains("<form method=\"post\" action=\"/Regist\">"));
		// nanoTime keeps the id unique across runs against the same running server. The second
		// post reuses the id with another password and must be refused as taken.
		String id = "user" + System.nanoTime();
		assertTrue(browse(url, "id=" + id + "&pass=secret").contains("Your account " + id + " is made"));
		assertTrue(browse(url, "id=" + id + "&pass=other").contains("is taken"));
		// The new account logs in with the posted password and starts with no friends.
		assertTrue(as(new String[] {id, "secret"}).getFriendsList().isEmpty());

		// The first Button in the screen finishes the activity with result code 999.
		views(screen, Button.class).get(0).performClick();
		assertTrue(a.isFinishing());
		assertEquals(999, shadowOf(a).getResultCode());
	}

	/**
	 * Fetches url the way a browser would: a GET when form is null, otherwise a POST of the
	 * url-encoded form in UTF-8. Fails unless the status is 200, then returns the body decoded as
	 * UTF-8.
	 */
	private static String browse(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The friends from the server, each answer to a request shown, a friend removed on the server and in the DB, the DB's list without the server. */
	@Test
	public void friendsScreenListsAddsAndDeletesFriends() {
		// me is stored as the app's own account; b, c and d exist only on the server. me is made
		// friends with b and c, and d stays unconnected for the request checks.
		String[] me = account(true), b = account(false), c = account(false), d = account(false);
		befriend(me, b);
		befriend(me, c);
		// The controller is kept so the configuration change below can be applied to this same
		// screen.
		ActivityController<P13Activity> screen = Robolectric.buildActivity(P13Activity.class).setup();
		P13Activity a = screen.get();
		// Compared sorted, so these checks do not depend on the order of the screen, the DB or the
		// server.
		List<String> both = sorted(Arrays.asList(b[0], c[0]));
		Wait.until(() -> boxes(a).size() == 2);
		assertEquals(both, sorted(boxes(a)));
		FriendOpenHelper db = new FriendOpenHelper(mApp);
		// The screen also writes the friend ids into the local Friend DB.
		assertEquals(both, sorted(db.select()));

		View add = Resource.findView(a, "add");
		// Four requests, one answer each: an unknown id gives error 1, an existing friend gives
		// error 2, a new account gives the request toast, and the same account again gives error
		// 4.
		request(add, "nobody");
		answered(Resource.getString(a, "error_friend_error_1"));
		request(add, b[0]);
		answered(Resource.getString(a, "error_friend_error_2"));
		request(add, d[0]);
		toast(Resource.getString(a, "mas_friend_request"));
		request(add, d[0]);
		answered(Resource.getString(a, "error_friend_error_4"));

		// A ticked box stays ticked when the screen turns; then the ticked friend is deleted.
		box(a, b[0]).setChecked(true);
		// Appending the portrait qualifier and calling configurationChange turns the screen; the
		// tick on b must still be there afterwards.
		RuntimeEnvironment.setQualifiers("+port");
		screen.configurationChange();
		Wait.until(() -> boxes(a).size() == 2);
		assertTrue(box(a, b[0]).isChecked());
		// Deleting asks for confirmation. After OK, only c is left on screen, in the DB and in
		// me's server list; c still lists me, and b lists nobody.
		tap(Resource.findView(a, "del"));
		answered(Resource.getString(a, "msg_friend_publish_user_del"));
		Wait.until(() -> boxes(a).equals(Collections.singletonList(c[0])));
		assertEquals(Collections.singletonList(c[0]), db.select());
		assertEquals(Collections.singletonList(c[0]), friends(me));
		assertEquals(Collections.singletonList(me[0]), friends(c));
		assertTrue(friends(b).isEmpty());

		// No account the server knows: it answers no list, so the Friend DB's is shown.
		db.insert("kept");
		// With the stored account emptied, the server gives no list, so the screen shows the DB
		// rows: kept, inserted just above, and c.
		store("", "");
		P13Activity offline = Robolectric.buildActivity(P13Activity.class).setup().get();
		Wait.until(() -> boxes(offline).size() == 2);
		assertEquals(Arrays.asList("kept", c[0]), boxes(offline));
		db.close();
	}

	/**
	 * Returns a sorted copy, so the argument is left untouched; an Arrays.asList result is
	 * fixed-size.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	/** With a made movie, friends and requests waiting for an answer as boxes; publish with a comment; a friend request sent from the label. */
	@Test
	public void sendToFriendsShowsBoxesPublishesAndSendsARequest() throws Exception {
		// me is friends with b and has sent c a request still waiting; d gets a request from the
		// screen later.
		String[] me = account(true), b = account(false), c = account(false), d = account(false);
		befriend(me, b);
		FriendsClient mine = as(me);
		assertEquals(FriendsClient.NO_ERROR, mine.entryFriend(c[0], ""));
		mine.deinitialize();
		File movie = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
		// A small file under external storage is registered as the made movie in the app's shared
		// item.
		Files.write(movie.toPath(), new byte[] {1, 2, 3});
		((Bean) mApp).getBeanItem().setCreateMoviePath(movie.getPath());

		P12Activity a = Robolectric.buildActivity(P12Activity.class).setup().get();
		// Two boxes: friend b, then c, whose request is still waiting.
		Wait.until(() -> boxes(a).size() == 2);
		assertEquals(Arrays.asList(b[0], c[0]), boxes(a));
		// Child 4 of linear is the heading above the waiting requests.
		assertEquals(Resource.getString(a, "msg_friend_pending_list"), ((TextView) ((ViewGroup) Resource.findView(a, "linear")).getChildAt(4)).getText().toString());

		// Only b is ticked. The confirmation dialog's EditText takes the comment, and the finish
		// toast confirms the publish.
		box(a, b[0]).setChecked(true);
		tap(Resource.findView(a, "publish"));
		AlertDialog publish = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Resource.getString(a, "msg_friend_publish_confirmation"), shadowOf(publish).getMessage().toString());
		views(publish.getWindow().getDecorView(), EditText.class).get(0).setText("Look");
		publish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(Resource.getString(a, "msg_friend_publish_finish"));

		// Child 1 of linear is the bracketed label that opens the friend-request dialog.
		TextView label = (TextView) ((ViewGroup) Resource.findView(a, "linear")).getChildAt(1);
		assertEquals("[ " + Resource.getString(a, "title_friend_request") + " ]", label.getText().toString());
		request(label, d[0]);
		toast(Resource.getString(a, "mas_friend_request"));
		// After the request, d joins the waiting part: three boxes, with b first and c and d in
		// either order. b's tick is kept.
		Wait.until(() -> boxes(a).size() == 3);
		assertEquals(b[0], boxes(a).get(0));
		assertEquals(sorted(Arrays.asList(c[0], d[0])), sorted(boxes(a).subList(1, 3)));
		assertTrue(box(a, b[0]).isChecked());
		// d sees the request from me, and its comment is the msg_please_register text that the
		// screen sent.
		FriendsClient theirs = as(d);
		List<FriendsClient.FriendInfo> requests = theirs.getFriendsRequestList();
		theirs.deinitialize();
		assertEquals(me[0], requests.get(0).friendID);
		assertEquals(Resource.getString(a, "msg_please_register"), requests.get(0).comment);
	}

	/** PublishMovieClient's requests (private ones, and those behind its LITE return) made through it, as publisuMovie and P01 make them. */
	private static class Wire extends PublishMovieClient {
		/**
		 * Logs in at construction, so every call through this client runs in that account's
		 * session.
		 */
		Wire(Context context, String[] ids) {
			super(context);
			initialize(true);
			assertTrue(login(ids[0], ids[1], false));
		}

		/**
		 * Invokes, by reflection and whatever its access, the first declared PublishMovieClient
		 * method with this name. Overloads are not told apart, so args must fit the first one
		 * found. Exceptions thrown by the method arrive wrapped in InvocationTargetException.
		 */
		Object call(String name, Object... args) throws Exception {
			for (Method m : PublishMovieClient.class.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m.invoke(this, args);
				}
			}
			throw new NoSuchMethodException(name);
		}

		/**
		 * POSTs kv as alternating name and value pairs, form-encoded in UTF-8, with the client's
		 * own HTTP client and session, and returns the body as text. An odd count of kv throws
		 * ArrayIndexOutOfBoundsException.
		 */
		String post(String servlet, String... kv) throws Exception {
			HttpPost post = new HttpPost(servlet);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i < kv.length; i += 2) {
				params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
			}
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			return EntityUtils.toString(execute(getClient(false), post).getEntity(), HTTP.UTF_8);
		}

		/** GetPublishMovieList: welrevia_id, filename, comment, server per movie. */
		List<List<String>> movies() throws Exception {
			// Each row is built by index from four parallel tag lists. A response with no
			// welrevia_id tags gives an empty list.
			String xml = post(mGetPublishMovieListServlet);
			List<List<String>> list = new ArrayList<List<String>>();
			String[] id = getXmlValues(xml, "welrevia_id");
			for (int i = 0; id != null && i < id.length; i++) {
				list.add(Arrays.asList(id[i], getXmlValues(xml, "filename")[i], getXmlValues(xml, "comment")[i], getXmlValues(xml, "server")[i]));
			}
			return list;
		}

		/**
		 * Downloads the movie that from sent under name into dir, keeping the name. Returns the
		 * result of download(), which is false once the movie has been deleted.
		 */
		boolean fetch(String from, String name, File dir) throws Exception {
			return download(mDownloadPublishMovieServlet + "?welrevia_id=" + from + "&filename=" + name, dir.getPath(), name, null);
		}

		void delete(String from, String name) throws Exception {
			post(mDeletePublishMovieServlet, "welrevia_id", from, "filename", name);
		}
	}

	/** A request waits until answered (approve, reject, none to answer); a movie sent to a friend is listed, fetched and deleted. */
	@Test
	public void requestsAndSentMoviesWaitForAnAnswer() throws Exception {
		// b sends me a request with a comment and c sends one without; stranger sends none.
		String[] me = account(true), b = account(false), c = account(false), stranger = account(false);
		FriendsClient client = as(b);
		assertEquals(FriendsClient.NO_ERROR, client.entryFriend(me[0], "hello"));
		client.deinitialize();
		client = as(c);
		assertEquals(FriendsClient.NO_ERROR, client.entryFriend(me[0], ""));
		client.deinitialize();

		client = as(me);
		List<FriendsClient.FriendInfo> requests = client.getFriendsRequestList();
		assertEquals(2, requests.size());
		// The order of the requests is not assumed; b's request is picked out by id.
		FriendsClient.FriendInfo fromB = requests.get(0).friendID.equals(b[0]) ? requests.get(0) : requests.get(1);
		assertEquals("hello", fromB.comment);
		// Answer codes: an unknown id gives ERROR_1, an account with no pending request gives
		// ERROR_3, and a second answer to b gives ERROR_2. Rejecting c removes its request without
		// making c a friend.
		assertEquals(FriendsClient.ERROR_1, client.assentFriend("nobody", true));
		assertEquals(FriendsClient.ERROR_3, client.assentFriend(stranger[0], true));
		assertEquals(FriendsClient.NO_ERROR, client.assentFriend(b[0], true));
		assertEquals(FriendsClient.NO_ERROR, client.assentFriend(c[0], false));
		assertEquals(FriendsClient.ERROR_2, client.assentFriend(b[0], true));
		assertTrue(client.getFriendsRequestList().isEmpty());
		client.deinitialize();
		assertEquals(Collections.singletonList(b[0]), friends(me));
		assertEquals(Collections.singletonList(me[0]), friends(b));
		assertTrue(friends(c).isEmpty());

		// b sends a movie to me (a friend) and to c (not one); I fetch it and delete it.
		File movie = new File(Environment.getExternalStorageDirectory(), "sent.mp4");
		Files.write(movie.toPath(), new byte[] {4, 5, 6, 7});
		Wire sender = new Wire(mApp, b);
		// checkMovie is false before the upload and true after it, so it reports whether the file
		// is on the server.
		assertFalse((Boolean) sender.call("checkMovie", movie.getPath()));
		assertTrue((Boolean) sender.call("uploadPublishMovie", movie, null));
		assertTrue((Boolean) sender.call("checkMovie", movie.getPath()));
		// publishMovie returns the ids it could not send to: here c, who is not b's friend.
		assertEquals(Collections.singletonList(c[0]), sender.call("publishMovie", movie.getPath(), Arrays.asList(me[0], c[0]), "Look"));
		sender.deinitialize();

		Wire receiver = new Wire(mApp, me);
		String server = Resource.getString(mApp, "server_address");
		assertEquals(Collections.singletonList(Arrays.asList(b[0], "sent.mp4", "Look", server)), receiver.movies());
		File dir = Files.createTempDirectory("received").toFile();
		assertTrue(receiver.fetch(b[0], "sent.mp4", dir));
		// The fetched bytes equal the uploaded ones, and fetching leaves the movie in the list.
		assertTrue(Arrays.equals(new byte[] {4, 5, 6, 7}, Files.readAllBytes(new File(dir, "sent.mp4").toPath())));
		assertEquals(1, receiver.movies().size());
		// Deleting empties the list, and a later fetch fails.
		receiver.delete(b[0], "sent.mp4");
		assertTrue(receiver.movies().isEmpty());
		assertFalse(receiver.fetch(b[0], "sent.mp4", dir));
		receiver.deinitialize();
		// c has no movies, because the send to c was refused.
		assertTrue(new Wire(mApp, c).movies().isEmpty());
	}
}
