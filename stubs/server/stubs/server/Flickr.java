/*
 * Stand-in for Flickr as flickrj (stubs/flickrj) and FlickrClient use it: the REST API at
 * http://www.flickr.com/services/rest/ (flickr.auth.getFrob, flickr.auth.getToken,
 * flickr.auth.checkToken, flickr.people.getInfo, flickr.people.getPublicPhotos), every call signed
 * with the application's shared secret (api_sig); the sign-in page /services/auth/, where a user
 * grants the application's frob; and the photos on http://farm1.static.flickr.com/{server}/
 * {id}_{secret}_{size}.jpg. A video is listed with media="video", as Flickr lists it.
 * Accounts and photos: stubs/server/flickr/ (PhotoStore); keys.txt: the applications' keys.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class Flickr extends PhotoStore {
	/** frob -> { api_key, perms, nsid of the user who granted it } */
	private final Map<String, String[]> mFrobs = new ConcurrentHashMap<String, String[]>();
	/** token -> { perms, nsid } */
	private final Map<String, String[]> mTokens = new ConcurrentHashMap<String, String[]>();

	Flickr(File dir) {
		super(dir);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/services/rest/")) {
			xml(ex, 200, rest(Forms.params(ex)));
		} else if (path.equals("/services/auth/")) {
			signIn(ex);
		} else {
			// a photo: /{server}/{id}_{secret}_{size}.jpg, size t (100 px), b (1024 px) or o (the original)
			String[] name = path.substring(path.lastIndexOf('/') + 1).split("[_.]");
			List<File> photos = photos(null);
			int id = name.length == 4 && name[0].matches("[0-9]+") ? Integer.parseInt(name[0]) : 0;
			File photo = id >= 1 && id <= photos.size() && secret(photos.get(id - 1)).equals(name[1]) ? photos.get(id - 1) : new File("");
			picture(ex, photo, name.length < 4 ? 0 : name[2].equals("t") ? 100 : name[2].equals("b") ? 1024 : Integer.MAX_VALUE);
		}
	}

	/** An API call's <rsp>. */
	private String rest(Map<String, String> q) throws IOException {
		String error = check(q);
		if (error != null) {
			return error;
		}
		String method = String.valueOf(q.get("method"));
		if (method.equals("flickr.auth.getFrob")) {
			String frob = Forms.random(32);
			mFrobs.put(frob, new String[] { q.get("api_key"), null, null });
			return ok("<frob>" + frob + "</frob>");
		} else if (method.equals("flickr.auth.getToken")) {
			String[] frob = mFrobs.get(String.valueOf(q.get("frob")));
			if (frob == null || frob[2] == null || !frob[0].equals(q.get("api_key"))) {
				return fail(108, "Invalid frob");
			}
			mFrobs.remove(q.get("frob"));
			String token = Forms.random(32);
			mTokens.put(token, new String[] { frob[1], frob[2] });
			return auth(token);
		} else if (method.equals("flickr.auth.checkToken")) {
			return mTokens.containsKey(String.valueOf(q.get("auth_token"))) ? auth(q.get("auth_token")) : fail(98, "Invalid auth token");
		}
		String[] user = line("accounts.txt", 2, String.valueOf(q.get("user_id")));
		if (user == null && method.startsWith("flickr.people.")) {
			return fail(1, "User not found");
		} else if (method.equals("flickr.people.getInfo")) {
			return ok("<person id=\"" + user[2] + "\" nsid=\"" + user[2] + "\" ispro=\"0\"><username>" + Forms.esc(user[0]) + "</username></person>");
		} else if (method.equals("flickr.people.getPublicPhotos")) {
			List<File> all = photos(null);
			List<File> photos = photos(user);
			int perPage = Integer.parseInt(q.getOrDefault("per_page", "100"));
			int page = Integer.parseInt(q.getOrDefault("page", "1"));
			StringBuilder list = new StringBuilder("<photos page=\"" + page + "\" pages=\"" + ((photos.size() + perPage - 1) / perPage)
					+ "\" perpage=\"" + perPage + "\" total=\"" + photos.size() + "\">");
			for (File photo : photos.subList(Math.min((page - 1) * perPage, photos.size()), Math.min(page * perPage, photos.size()))) {
				String name = photo.getName();
				list.append("<photo id=\"" + (all.indexOf(photo) + 1) + "\" owner=\"" + user[2] + "\" secret=\"" + secret(photo)
						+ "\" server=\"1\" farm=\"1\" title=\"" + Forms.esc(name.substring(0, name.lastIndexOf('.')))
						+ "\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\""
						+ (q.getOrDefault("extras", "").contains("media") ? " media=\"" + (isVideo(photo) ? "video" : "photo") + "\"" : "")
						+ "/>");
			}
			return ok(list + "</photos>");
		}
		return fail(112, "Method \"" + Forms.esc(method) + "\" not found");
	}

	/** The error of a call whose api_key is unknown or whose api_sig is missing or wrong; null if it is sound. */
	private String check(Map<String, String> q) throws IOException {
		String[] app = line("keys.txt", 0, String.valueOf(q.get("api_key")));
		if (app == null) {
			return fail(100, "Invalid API Key (Key not found)");
		} else if (q.get("api_sig") == null) {
			return fail(97, "Missing signature");
		}
		TreeMap<String, String> signed = new TreeMap<String, String>(q);
		signed.remove("api_sig");
		StringBuilder text = new StringBuilder(app[1]);
		for (Map.Entry<String, String> e : signed.entrySet()) {
			text.append(e.getKey()).append(e.getValue());
		}
		return md5(text.toString()).equals(q.get("api_sig")) ? null : fail(96, "Invalid signature");
	}

	/**
	 * The sign-in page: GET with the signed api_key, perms and frob shows the form; its POST with
	 * the user's id and password grants the frob, or shows the form again.
	 */
	private void signIn(HttpExchange ex) throws IOException {
		Map<String, String> q = Forms.params(ex);
		String[] frob = mFrobs.get(String.valueOf(q.get("frob")));
		boolean post = ex.getRequestMethod().equals("POST");
		if (frob == null || !post && (check(q) != null || !frob[0].equals(q.get("api_key")))) {
			Servers.reply(ex, 400, "<html><body><p>Oops! This link is not valid.</p></body></html>");
			return;
		} else if (!post) {
			frob[1] = q.get("perms");
		} else {
			String[] user = login(String.valueOf(q.get("user")), String.valueOf(q.get("pass")));
			if (user != null && frob[1] != null) {
				frob[2] = user[2];
				Servers.reply(ex, 200, "<html><body><p>You have successfully authorized the application.</p></body></html>");
				return;
			}
		}
		Forms.page(ex, "/services/auth/", "frob", q.get("frob"));
	}

	private String auth(String token) throws IOException {
		String[] granted = mTokens.get(token);
		String[] user = line("accounts.txt", 2, granted[1]);
		return ok("<auth><token>" + token + "</token><perms>" + granted[0] + "</perms><user nsid=\"" + user[2] + "\" username=\""
				+ Forms.esc(user[0]) + "\" fullname=\"\"/></auth>");
	}

	/** The photos of a user (of every user if null) in account and name order: photo id n is the n-th of every user's. */
	private List<File> photos(String[] user) throws IOException {
		List<File> photos = new ArrayList<File>();
		for (String line : Files.readAllLines(new File(mDir, "accounts.txt").toPath())) {
			String[] account = line.split(" ");
			if (!line.startsWith("#") && (user == null || user[0].equals(account[0]))) {
				photos.addAll(List.of(list(new File(mDir, account[0]))));
			}
		}
		return photos;
	}

	private static String secret(File photo) {
		return md5(photo.getName()).substring(0, 10);
	}

	private static String ok(String body) {
		return "<rsp stat=\"ok\">" + body + "</rsp>";
	}

	private static String fail(int code, String message) {
		return "<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + message + "\"/></rsp>";
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
