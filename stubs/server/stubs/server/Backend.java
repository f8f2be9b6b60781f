/*
 * Stand-in for the app's backend server (the base URL in the string server_address, and every
 * server that its GetServerList names), for the endpoints that http/BestShotHttpClient calls
 * (../shared/wire.md, "The backend"). It keeps accounts and sessions in memory, the uploads and
 * made movies of each account in a folder of its own, serves the styles found in its styles
 * folder (one folder per style) and hands the rendering on to Debian's ffmpeg. It also serves the
 * registration page (the string regist_address, /Regist) and the friends' endpoints of
 * http/FriendsClient and http/PublishMovieClient: friendships between its accounts, requests that
 * wait for an answer, and movies sent to friends, listed until the receiver deletes them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
	/** Seconds each picked picture or video is shown in a made movie. */
	private static final double SHOT = 1.5;

	private interface Call {
		void run(HttpExchange ex, Account account, Map<String, List<String>> params) throws Exception;
	}

	private static class Account {
		String id;
		String pass;
		File dir;
		Job job;
		final Set<String> friends = new ConcurrentSkipListSet<String>();
		/** Requests waiting for this account's answer: sender's id -> comment. */
		final Map<String, String> requests = new ConcurrentHashMap<String, String>();
		/** Movies sent to this account. */
		final List<Movie> movies = new CopyOnWriteArrayList<Movie>();
	}

	/** A movie sent by an account (from), on the server whose base URL is server. */
	private static class Movie {
		final String from;
		final File file;
		final String comment;
		final String server;

		Movie(String from, File file, String comment, String server) {
			this.from = from;
			this.file = file;
			this.comment = comment;
			this.server = server;
		}
	}

	/** One render: progress 0-100, error 0 = none (GetProgress). */
	private static class Job {
		Process process;
		volatile int progress = 0;
		volatile int error = 0;
		volatile String errorFile = "";
		volatile boolean cancelled = false;
	}

	private final File mStyles;
	private final File mData;
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> mSessions = new ConcurrentHashMap<String, Account>();
	private final SecureRandom mRandom = new SecureRandom();

	public Backend(File styles) throws IOException {
		mStyles = styles;
		mData = Files.createTempDirectory("backend").toFile();
	}

	public void addTo(HttpServer server) {
		add(server, "/GetServerList", false, (ex, a, p) ->
			reply(ex, 200, "<address>http://" + ex.getRequestHeaders().getFirst("Host") + "</address>"));
		add(server, "/GetSessionCount", false, (ex, a, p) -> reply(ex, 200, "<count>" + mSessions.size() + "</count>"));
		add(server, "/CreateUserAccount", false, (ex, a, p) -> {
			Account account = newAccount(random(8), random(8));
			reply(ex, 200, "<id>" + account.id + "</id><pass>" + account.pass + "</pass>");
		});
		add(server, "/Regist", false, this::regist);
		add(server, "/Authenticate", false, (ex, a, p) -> {
			Account account = mAccounts.get(first(p, "id"));
			if (account == null || !account.pass.equals(first(p, "pass"))) {
				reply(ex, 200, "<result>NG</result>");
				return;
			}
			String session = random(16);
			mSessions.put(session, account);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			reply(ex, 200, "<result>OK</result>");
		});
		add(server, "/Logout", true, (ex, a, p) -> {
			mSessions.remove(session(ex));
			reply(ex, 200, "");
		});
		add(server, "/UploadMaterial", true, (ex, a, p) -> upload(ex, new File(a.dir, "material")));
		add(server, "/UploadBgm", true, (ex, a, p) -> upload(ex, new File(a.dir, "bgm")));
		add(server, "/DeleteMaterial", true, (ex, a, p) -> {
			new File(new File(a.dir, "material"), new File(first(p, "name")).getName()).delete();
			reply(ex, 200, "");
		});
		add(server, "/DeleteBgm", true, (ex, a, p) -> {
			new File(new File(a.dir, "bgm"), new File(first(p, "name")).getName()).delete();
			reply(ex, 200, "");
		});
		add(server, "/CreateMovie", true, this::createMovie);
		add(server, "/GetProgress", true, (ex, a, p) -> {
			Job job = a.job;
			if (job == null)
				reply(ex, 200, "<error>1</error><progress>0</progress><error_file/>");
			else
				reply(ex, 200, "<error>" + job.error + "</error><progress>" + job.progress + "</progress><error_file>"
						+ esc(job.errorFile) + "</error_file>");
		});
		add(server, "/CancelOperation", true, (ex, a, p) -> {
			cancel(a.job);
			reply(ex, 200, "");
		});
		add(server, "/DownloadMovie", true, (ex, a, p) -> send(ex, new File(a.dir, new File(first(p, "name")).getName())));
		add(server, "/StyleInfo", true, (ex, a, p) -> {
			SimpleDateFormat format = new SimpleDateFormat("E yyyy-MM-dd HH:mm:ss 'JST'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			StringBuilder xml = new StringBuilder();
			for (String name : styles()) {
				long date = 0;
				for (File f : new File(mStyles, name).listFiles())
					date = Math.max(date, f.lastModified());
				xml.append("<style><name>" + name + ".mst</name><date>" + format.format(new Date(date)) + "</date></style>");
			}
			reply(ex, 200, xml.toString());
		});
		add(server, "/DownloadStyle", true, this::downloadStyle);

		add(server, "/EntryFriend", true, (ex, a, p) -> {
			Account friend = mAccounts.get(first(p, "friend"));
			if (friend == null || friend == a)
				reply(ex, 200, result(1));
			else if (a.friends.contains(friend.id))
				reply(ex, 200, result(2));
			else if (friend.requests.containsKey(a.id))
				reply(ex, 200, result(4));
			else {
				friend.requests.put(a.id, first(p, "comment"));
				reply(ex, 200, result(0));
			}
		});
		add(server, "/AssentFriend", true, (ex, a, p) -> {
			Account friend = mAccounts.get(first(p, "friend"));
			int error = friend == null ? 1 : a.friends.contains(friend.id) ? 2 : a.requests.remove(friend.id) == null ? 3 : 0;
			if (error == 0 && first(p, "assent").equals("OK")) {
				a.friends.add(friend.id);
				friend.friends.add(a.id);
				friend.requests.remove(a.id);
			}
			reply(ex, 200, result(error));
		});
		add(server, "/FriendRequestCheck", true, (ex, a, p) -> {
			StringBuilder xml = new StringBuilder();
			for (Map.Entry<String, String> request : a.requests.entrySet())
				xml.append("<request><friend>" + request.getKey() + "</friend><comment>" + esc(request.getValue()) + "</comment></request>");
			reply(ex, 200, xml.toString());
		});
		add(server, "/GetFriendsList", true, (ex, a, p) -> {
			StringBuilder xml = new StringBuilder();
			for (String friend : a.friends)
				xml.append("<friend>" + friend + "</friend>");
			reply(ex, 200, xml.toString());
		});
		add(server, "/GetFriendsPendingList", true, (ex, a, p) -> {
			StringBuilder xml = new StringBuilder();
			for (Account other : mAccounts.values()) {
				if (other.requests.containsKey(a.id))
					xml.append("<friend>" + other.id + "</friend>");
			}
			reply(ex, 200, xml.toString());
		});
		add(server, "/DeleteFriend", true, (ex, a, p) -> {
			Account friend = mAccounts.get(first(p, "friend"));
			boolean ok = friend != null && a.friends.remove(friend.id);
			if (ok)
				friend.friends.remove(a.id);
			reply(ex, 200, "<result>" + (ok ? "OK" : "NG") + "</result>");
		});

		add(server, "/CheckMovie", true, (ex, a, p) ->
			reply(ex, 200, "<result>" + (new File(a.dir, new File(first(p, "filename")).getName()).isFile() ? "OK" : "NG") + "</result>"));
		add(server, "/UploadPublishMovie", true, (ex, a, p) -> upload(ex, a.dir));
		add(server, "/PublishMovie", true, (ex, a, p) -> {
			File movie = new File(a.dir, new File(first(p, "filename")).getName());
			if (!movie.isFile()) {
				reply(ex, 404, "");
				return;
			}
			StringBuilder errors = new StringBuilder();
			for (String id : p.getOrDefault("welrevia_id", new ArrayList<String>())) {
				Account to = mAccounts.get(id);
				if (to == null || !a.friends.contains(id))
					errors.append("<error>" + esc(id) + "</error>");
				else
					to.movies.add(new Movie(a.id, movie, first(p, "comment"), "http://" + ex.getRequestHeaders().getFirst("Host")));
			}
			reply(ex, 200, errors.toString());
		});
		add(server, "/GetPublishMovieList", true, (ex, a, p) -> {
			StringBuilder xml = new StringBuilder();
			for (Movie m : a.movies)
				xml.append("<movie><welrevia_id>" + m.from + "</welrevia_id><filename>" + esc(m.file.getName()) + "</filename><comment>"
						+ esc(m.comment) + "</comment><server>" + m.server + "</server></movie>");
			reply(ex, 200, xml.toString());
		});
		add(server, "/DownloadPublishMovie", true, (ex, a, p) -> {
			for (Movie m : a.movies) {
				if (m.from.equals(first(p, "welrevia_id")) && m.file.getName().equals(first(p, "filename"))) {
					send(ex, m.file);
					return;
				}
			}
			reply(ex, 404, "");
		});
		add(server, "/DeletePublishMovie", true, (ex, a, p) -> {
			a.movies.removeIf(m -> m.from.equals(first(p, "welrevia_id")) && m.file.getName().equals(first(p, "filename")));
			reply(ex, 200, "");
		});
	}

	private Account newAccount(String id, String pass) {
		Account account = new Account();
		account.id = id;
		account.pass = pass;
		account.dir = new File(mData, id);
		mAccounts.put(id, account);
		return account;
	}

	/** The sign-up page: a form of id and password; posting it makes the account. */
	private void regist(HttpExchange ex, Account a, Map<String, List<String>> p) throws Exception {
		String id = first(p, "id");
		String message = "Choose an ID and a password.";
		if (ex.getRequestMethod().equals("POST")) {
			if (id.isEmpty() || first(p, "pass").isEmpty())
				message = "Enter both an ID and a password.";
			else if (mAccounts.containsKey(id))
				message = "The ID " + esc(id) + " is taken.";
			else {
				newAccount(id, first(p, "pass"));
				page(ex, "<p>Your account " + esc(id) + " is made. Go back to the app and enter your ID and password.</p>");
				return;
			}
		}
		page(ex, "<p>" + message + "</p><form method=\"post\" action=\"/Regist\">ID <input name=\"id\" value=\"" + esc(id)
				+ "\"><br>Password <input name=\"pass\" type=\"password\"><br><input type=\"submit\" value=\"Register\"></form>");
	}

	private static void page(HttpExchange ex, String body) throws IOException {
		byte[] out = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Registration</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
	}

	/** EntryFriend and AssentFriend: 0 = OK, else the error code (FriendsClient.ERROR_1 - 4). */
	private static String result(int error) {
		return error == 0 ? "<result>OK</result>" : "<result>NG</result><error>" + error + "</error>";
	}

	/** Registers an endpoint; with needSession, a call without a live session cookie gets 403. */
	private void add(HttpServer server, String path, boolean needSession, Call call) {
		server.createContext(path, ex -> {
			try {
				Account account = mSessions.get(session(ex));
				if (needSession && account == null) {
					reply(ex, 403, "");
					return;
				}
				String query = ex.getRequestURI().getRawQuery();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded"))
					query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				call.run(ex, account, form(query));
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "");
			} finally {
				ex.close();
			}
		});
	}

	/**
	 * style; bgm (an uploaded file's name, or "null" for the style's own music); material xN and
	 * bestshot xN (HH:MM:SS), paired by position. Materials not uploaded are listed in a 500 reply;
	 * otherwise the movie's name is answered at once and ffmpeg renders it behind.
	 */
	private void createMovie(HttpExchange ex, Account a, Map<String, List<String>> p) throws Exception {
		File style = new File(mStyles, new File(first(p, "style").replace(".mst", "")).getName());
		List<String> materials = p.getOrDefault("material", new ArrayList<String>());
		List<String> times = p.getOrDefault("bestshot", new ArrayList<String>());
		StringBuilder missing = new StringBuilder();
		for (String name : materials) {
			if (!new File(new File(a.dir, "material"), new File(name).getName()).isFile())
				missing.append("<filename>" + esc(name) + "</filename>");
		}
		if (missing.length() > 0) {
			reply(ex, 500, "<err>true</err>" + missing);
			return;
		}
		if (!style.isDirectory()) {
			reply(ex, 404, "");
			return;
		}
		String bgm = first(p, "bgm");
		File music = bgm.equals("null") ? new File(style, "default.m4a") : new File(new File(a.dir, "bgm"), new File(bgm).getName());
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + random(4) + ".mp4";
		cancel(a.job);
		Job job = new Job();
		a.job = job;
		reply(ex, 200, "<filename>" + name + "</filename>");

		if (materials.isEmpty()) {
			job.error = 44;
		} else if (!music.isFile()) {
			job.error = 1;
			job.errorFile = bgm;
		} else {
			File out = new File(a.dir, name);
			new Thread(() -> render(job, a.dir, materials, times, music, out)).start();
		}
	}

	/**
	 * Each material shown for SHOT seconds in order (a video from around its best-shot time), at
	 * 320x240, over the music looped to the movie's length; h264/aac mp4. Progress is ffmpeg's own
	 * (-progress), measured against the movie's length.
	 */
	private void render(Job job, File dir, List<String> materials, List<String> times, File music, File out) {
		int n = materials.size();
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-nostats", "-loglevel", "error",
				"-progress", "pipe:1"));
		StringBuilder filter = new StringBuilder();
		StringBuilder concat = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String path = new File(new File(dir, "material"), new File(materials.get(i)).getName()).getPath();
			if (path.matches("(?i).*\\.(jpe?g|png|gif|bmp)")) {
				cmd.addAll(Arrays.asList("-loop", "1", "-t", "" + SHOT, "-i", path));
			} else {
				String[] t = (i < times.size() ? times.get(i) : "0:0:0").split(":");
				double at = Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
				cmd.addAll(Arrays.asList("-ss", "" + Math.max(0, at - SHOT / 2), "-t", "" + SHOT, "-i", path));
			}
			filter.append("[" + i + ":v]scale=320:240:force_original_aspect_ratio=decrease,pad=320:240:-1:-1,setsar=1,fps=25,"
					+ "format=yuv420p,tpad=stop_mode=clone:stop_duration=" + SHOT + ",trim=duration=" + SHOT
					+ ",setpts=PTS-STARTPTS[v" + i + "];");
			concat.append("[v" + i + "]");
		}
		filter.append(concat + "concat=n=" + n + ":v=1:a=0[v]");
		File part = new File(dir, out.getName() + ".part");
		cmd.addAll(Arrays.asList("-stream_loop", "-1", "-i", music.getPath(), "-filter_complex", filter.toString(),
				"-map", "[v]", "-map", n + ":a", "-t", "" + (n * SHOT), "-c:v", "libx264", "-preset", "veryfast",
				"-c:a", "aac", "-b:a", "96k", "-movflags", "+faststart", "-f", "mp4", part.getPath()));
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			builder.redirectError(new File(dir, "render.log"));
			synchronized (job) {
				if (job.cancelled)
					return;
				job.process = builder.start();
			}
			BufferedReader progress = new BufferedReader(new InputStreamReader(job.process.getInputStream()));
			String line;
			while ((line = progress.readLine()) != null) {
				if (line.startsWith("out_time_us=") && !line.endsWith("N/A"))
					job.progress = (int) Math.max(0, Math.min(99, Long.parseLong(line.substring(12)) / 10000 / (n * SHOT)));
			}
			if (job.process.waitFor() == 0 && !job.cancelled && part.renameTo(out))
				job.progress = 100;
			else
				job.error = job.cancelled ? 1 : 27;
		} catch (Exception e) {
			e.printStackTrace();
			job.error = 27;
		}
		part.delete();
	}

	/**
	 * style_name=x.mst; material, movie, music = yes/no. A zip of the style's folder:
	 * sample.mp4 (movie), extension/bestshot/default.m4a (music), and every other file as
	 * extension/bestshot/name (material).
	 */
	private void downloadStyle(HttpExchange ex, Account a, Map<String, List<String>> p) throws Exception {
		File style = new File(mStyles, new File(first(p, "style_name").replace(".mst", "")).getName());
		if (!style.isDirectory()) {
			reply(ex, 404, "");
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : style.list()) {
			String entry = "extension/bestshot/" + name;
			boolean add = first(p, "material").equals("yes");
			if (name.equals("sample.mp4")) {
				entry = name;
				add = first(p, "movie").equals("yes");
			} else if (name.equals("default.m4a")) {
				add = first(p, "music").equals("yes");
			}
			if (add) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(new File(style, name).toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, bytes.size());
		ex.getResponseBody().write(bytes.toByteArray());
	}

	/** Keeps the part "file" of a multipart body under its file name in folder. */
	private void upload(HttpExchange ex, File folder) throws Exception {
		for (Forms.Part part : Forms.parts(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"))) {
			String head = String.valueOf(part.headers.get("content-disposition"));
			int at = head.indexOf("filename=\"");
			if (head.contains(" name=\"file\"") && at >= 0) {
				folder.mkdirs();
				Files.write(new File(folder, new File(head.substring(at + 10, head.indexOf('"', at + 10))).getName()).toPath(), part.data);
				reply(ex, 200, "");
				return;
			}
		}
		reply(ex, 400, "");
	}

	private void send(HttpExchange ex, File file) throws Exception {
		if (!file.isFile()) {
			reply(ex, 404, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.sendResponseHeaders(200, file.length());
		try (FileInputStream in = new FileInputStream(file)) {
			in.transferTo(ex.getResponseBody());
		}
	}

	private static void cancel(Job job) {
		if (job != null) {
			synchronized (job) {
				job.cancelled = true;
				if (job.process != null)
					job.process.destroy();
			}
		}
	}

	private List<String> styles() {
		List<String> names = new ArrayList<String>();
		for (File f : mStyles.listFiles()) {
			if (f.isDirectory())
				names.add(f.getName());
		}
		names.sort(null);
		return names;
	}

	private static void reply(HttpExchange ex, int status, String xml) {
		try {
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(status, out.length);
			OutputStream body = ex.getResponseBody();
			body.write(out);
		} catch (Exception e) {
			// the headers went out already
		}
	}

	private static String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv[0].equals("JSESSIONID") && kv.length == 2)
					return kv[1];
			}
		}
		return "";
	}

	private static Map<String, List<String>> form(String query) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
						.add(kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null ? "" : values.get(0);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String random(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
