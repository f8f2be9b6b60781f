/*
 * Stand-in for mixi Graph API (OAuth 2.0) as MixiLoginView and MixiClient use it, on its three
 * hosts: mixi.jp's plain sign-in page connect_authorize.pl, which for the app's consumer key
 * redirects to redirect_uri?code=...; secure.mixi-platform.com's 2/token (grant_type
 * authorization_code or refresh_token, with the consumer key and secret), which answers access
 * token, refresh token and expires_in as JSON; and api.mixi-platform.com's diary post
 * 2/diary/articles/@me/@self, which keeps the entry (the JSON as received) when the
 * "Authorization: OAuth <token>" is a live access token.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Mixi implements HttpHandler {
	public static final String CONSUMER_KEY = "YOUR_MIXI_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_MIXI_CONSUMER_SECRET";
	/** Seconds an access token lives. */
	private static final int EXPIRES_IN = 900;
	/** The accounts: e-mail -> password. */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>(Map.of("user@example.com", "secret"));
	/** The diary entries: e-mail, the JSON as received. */
	public static final List<String[]> DIARIES = new CopyOnWriteArrayList<String[]>();

	/** Codes and refresh tokens -> e-mail; access tokens -> e-mail and the time they expire (ms). */
	private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mRefresh = new ConcurrentHashMap<String, String>();
	private final Map<String, Object[]> mAccess = new ConcurrentHashMap<String, Object[]>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/connect_authorize.pl")) {
			Map<String, String> p = Forms.params(ex);
			if (!CONSUMER_KEY.equals(p.get("client_id"))) {
				Servers.reply(ex, 400, "invalid client_id");
			} else if (Forms.signedIn(ex, p, ACCOUNTS)) {
				String code = Forms.random(32);
				mCodes.put(code, p.get("user"));
				Forms.redirect(ex, p.get("redirect_uri") + "?code=" + code);
			} else {
				Forms.page(ex, "/connect_authorize.pl", "client_id", p.get("client_id"), "redirect_uri", p.get("redirect_uri"));
			}
		} else if (path.equals("/2/token")) {
			Map<String, String> p = Forms.params(ex);
			String user = null;
			if (CONSUMER_KEY.equals(p.get("client_id")) && CONSUMER_SECRET.equals(p.get("client_secret"))) {
				if ("authorization_code".equals(p.get("grant_type")))
					user = mCodes.remove(p.getOrDefault("code", ""));
				else if ("refresh_token".equals(p.get("grant_type")))
					user = mRefresh.remove(p.getOrDefault("refresh_token", ""));
			}
			if (user == null) {
				Servers.reply(ex, 401, "{\"error\":\"invalid_grant\"}");
				return;
			}
			String access = Forms.random(40), refresh = Forms.random(40);
			mAccess.put(access, new Object[] {user, System.currentTimeMillis() + EXPIRES_IN * 1000L});
			mRefresh.put(refresh, user);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			Servers.reply(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":" + EXPIRES_IN
					+ ",\"token_type\":\"Bearer\",\"scope\":\"w_diary\"}");
		} else if (path.equals("/2/diary/articles/@me/@self") && "POST".equals(ex.getRequestMethod())) {
			byte[] body = ex.getRequestBody().readAllBytes();
			Object[] access = mAccess.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^OAuth ", ""));
			if (access == null || (Long) access[1] < System.currentTimeMillis()) {
				ex.getResponseHeaders().set("WWW-Authenticate", "OAuth error='" + (access == null ? "invalid_token" : "expired_token") + "'");
				Servers.reply(ex, 401, "");
				return;
			}
			DIARIES.add(new String[] {(String) access[0], new String(body, StandardCharsets.UTF_8)});
			Servers.reply(ex, 201, "{\"id\":\"" + DIARIES.size() + "\"}");
		} else {
			Servers.reply(ex, 404, "");
		}
	}
}
