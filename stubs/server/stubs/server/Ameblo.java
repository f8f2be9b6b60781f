/*
 * Stand-in for Ameblo's AtomPub blog API (http://atomblog.ameba.jp/servlet/_atom/blog) as
 * AmebloClient uses it: every request carries an X-WSSE UsernameToken (PasswordDigest =
 * Base64(SHA-1(Nonce + Created + MD5 hex of the password)), Created a UTC time within five minutes
 * of the server's clock); GET of the root answers a feed whose
 * first <link href> is the user's post URL, and POST of an Atom entry there keeps the entry and
 * answers 201.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ameblo implements HttpHandler {
	private static final String BLOG = "/servlet/_atom/blog";
	/** The accounts: Ameba id -> password. */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>(Map.of("user", "secret"));
	/** The posted entries: Ameba id, the Atom entry as received. */
	public static final List<String[]> ENTRIES = new CopyOnWriteArrayList<String[]>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String user = user(ex.getRequestHeaders().getFirst("X-WSSE"));
		String path = ex.getRequestURI().getPath();
		if (user == null) {
			Servers.reply(ex, 401, "WSSE authentication failed");
		} else if (path.equals(BLOG) && "GET".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Type", "application/x.atom+xml; charset=utf-8");
			Servers.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://purl.org/atom/ns#\">"
					+ "<link rel=\"service.post\" type=\"application/x.atom+xml\" href=\"http://atomblog.ameba.jp" + BLOG + "/" + user + "\" title=\"" + user + "\"/>"
					+ "<title>" + user + "</title></feed>");
		} else if (path.equals(BLOG + "/" + user) && "POST".equals(ex.getRequestMethod())) {
			String entry = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ENTRIES.add(new String[] {user, entry});
			ex.getResponseHeaders().set("Location", "http://atomblog.ameba.jp" + BLOG + "/" + user + "/" + ENTRIES.size());
			Servers.reply(ex, 201, entry);
		} else {
			Servers.reply(ex, 404, "");
		}
	}

	/** The id of a valid UsernameToken, or null. */
	private static String user(String wsse) {
		Map<String, String> f = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(wsse));
		while (m.find())
			f.put(m.group(1), m.group(2));
		String pass = ACCOUNTS.get(f.getOrDefault("Username", ""));
		if (pass == null || !wsse.startsWith("UsernameToken ") || !f.containsKey("Nonce") || !f.containsKey("Created"))
			return null;
		try {
			if (Math.abs(Duration.between(Instant.parse(f.get("Created")), Instant.now()).toMinutes()) > 5)
				return null;
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Base64.getDecoder().decode(f.get("Nonce")));
			sha1.update(f.get("Created").getBytes(StandardCharsets.UTF_8));
			sha1.update(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sha1.digest()).equals(f.get("PasswordDigest")) ? f.get("Username") : null;
		} catch (Exception e) {
			return null;
		}
	}
}
