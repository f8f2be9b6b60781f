/*
 * Stand-in for Picasa Web Albums as PicasaClient uses it: Google's ClientLogin
 * (https://www.google.com/accounts/ClientLogin: Email and Passwd for service lh2 give an Auth
 * token; for service youtube, one that the YouTube stand-in accepts) and the Data API feeds,
 * asked for with "Authorization: GoogleLogin auth=<token>":
 * https://picasaweb.google.com/data/feed/api/user/<login> (the user's albums: id, title) and
 * .../albumid/<n> (an album's photos: title, content src, media:group with three thumbnails; a
 * video carries gphoto:videostatus, as Picasa marks videos); the pictures under
 * /data/media/<login>/<n>/[s<size>/]<file>. Accounts and albums: stubs/server/picasa/ (PhotoStore).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Picasa extends PhotoStore {
	private static final String URL = "https://picasaweb.google.com/data/";
	private static final int[] THUMBNAILS = { 72, 144, 288 };

	/** Auth token -> login. */
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	/** Auth token of service youtube -> login, which the YouTube stand-in accepts. */
	static final Map<String, String> YOUTUBE = new ConcurrentHashMap<String, String>();

	Picasa(File dir) {
		super(dir);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] p = path.split("/");
		if (path.equals("/accounts/ClientLogin")) {
			Map<String, String> form = Forms.params(ex);
			String[] user = login(form.get("Email"), form.get("Passwd"));
			if (user == null || !("lh2".equals(form.get("service")) || "youtube".equals(form.get("service")))) {
				Servers.reply(ex, 403, "Error=BadAuthentication\n");
				return;
			}
			String token = Forms.random(32);
			("youtube".equals(form.get("service")) ? YOUTUBE : mTokens).put(token, user[0]);
			Servers.reply(ex, 200, "Auth=" + token + "\n");
		} else if (path.startsWith("/data/media/") && p.length > 5) {
			picture(ex, new File(String.valueOf(album(p[3], p[4])), p[p.length - 1]),
					p.length > 6 ? Integer.parseInt(p[5].substring(1)) : Integer.MAX_VALUE);
		} else if (path.startsWith("/data/feed/api/user/") && p.length > 5) {
			String login = p[5];
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			if (!login.equals(mTokens.get(auth.replace("GoogleLogin auth=", "")))) {
				Servers.reply(ex, 403, "Token invalid");
				return;
			}
			String user = URLEncoder.encode(login, "UTF-8");
			StringBuilder feed = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom'"
					+ " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'>");
			if (p.length == 6) {
				File[] albums = list(new File(mDir, login));
				for (int i = 0; i < albums.length; i++) {
					feed.append("<entry><id>" + URL + "entry/api/user/" + user + "/albumid/" + (i + 1) + "</id><title>"
							+ Forms.esc(albums[i].getName()) + "</title></entry>");
				}
			} else if (p.length > 7 && album(login, p[7]) != null) {
				String media = URL + "media/" + user + "/" + p[7] + "/";
				for (File file : list(album(login, p[7]))) {
					String name = Forms.esc(file.getName());
					feed.append("<entry><title>" + name + "</title><content type='" + (isVideo(file) ? "video/mp4" : "image/jpeg")
							+ "' src='" + media + name + "'/>" + (isVideo(file) ? "<gphoto:videostatus>final</gphoto:videostatus>" : "")
							+ "<media:group>");
					for (int size : THUMBNAILS) {
						feed.append("<media:thumbnail url='" + media + "s" + size + "/" + name + "'/>");
					}
					feed.append("</media:group></entry>");
				}
			} else {
				Servers.reply(ex, 404, "No such album");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
			Servers.reply(ex, 200, "<?xml version='1.0' encoding='UTF-8'?>" + feed + "</feed>");
		} else {
			Servers.reply(ex, 404, "Not found");
		}
	}
}
