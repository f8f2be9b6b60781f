/*
 * Stand-in for Facebook's Graph API (https://graph.facebook.com) as FaceBookLoginView and
 * FaceBookClient use it: the plain sign-in page oauth/authorize (user-agent flow), which for the
 * app's id redirects to redirect_uri#access_token=...&expires_in=..., and POST me/feed (multipart
 * access_token, link, message, name), which keeps the post when the token is one it handed out.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Facebook implements HttpHandler {
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/** The accounts: e-mail -> password. */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>(Map.of("user@example.com", "secret"));
	/** The wall posts: the posted fields but access_token, and "user". */
	public static final List<Map<String, String>> POSTS = new CopyOnWriteArrayList<Map<String, String>>();

	/** Access token -> e-mail. */
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth/authorize")) {
			Map<String, String> p = Forms.params(ex);
			if (!APP_ID.equals(p.get("client_id"))) {
				Servers.reply(ex, 400, "{\"error\":{\"message\":\"Invalid application ID.\",\"type\":\"OAuthException\"}}");
			} else if (Forms.signedIn(ex, p, ACCOUNTS)) {
				String token = Forms.random(40);
				mTokens.put(token, p.get("user"));
				Forms.redirect(ex, p.get("redirect_uri") + "#access_token=" + token + "&expires_in=5184000");
			} else {
				Forms.page(ex, "/oauth/authorize", "client_id", p.get("client_id"), "redirect_uri", p.get("redirect_uri"));
			}
		} else if (path.equals("/me/feed") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> post = new HashMap<String, String>();
			for (Forms.Part part : Forms.parts(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type")))
				post.put(part.name(), new String(part.data, StandardCharsets.UTF_8));
			String user = mTokens.get(post.getOrDefault("access_token", ""));
			if (user == null) {
				Servers.reply(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}");
				return;
			}
			post.remove("access_token");
			post.put("user", user);
			POSTS.add(post);
			Servers.reply(ex, 200, "{\"id\":\"" + user + "_" + POSTS.size() + "\"}");
		} else {
			Servers.reply(ex, 404, "");
		}
	}
}
