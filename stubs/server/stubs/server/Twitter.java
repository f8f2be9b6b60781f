/*
 * Stand-in for Twitter (https://api.twitter.com) as TwitterClient and TwitterLoginView use it:
 * OAuth 1.0a (oauth/request_token, the plain sign-in page oauth/authorize that redirects to the
 * callback with a verifier, oauth/access_token) and 1.1/statuses/update.json. Every API call must
 * carry a valid HMAC-SHA1 signature for the app's consumer key and, where it names one, the token's
 * secret; the posted statuses are kept.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Twitter implements HttpHandler {
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/** The accounts: screen name -> password. */
	public static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>(Map.of("user", "secret"));
	/** The posted statuses: screen name, text. */
	public static final List<String[]> STATUSES = new CopyOnWriteArrayList<String[]>();

	/** A request token (until exchanged) or an access token. */
	private static class Token {
		String secret = Forms.random(40), callback, verifier, user;
		boolean access;
	}

	private final Map<String, Token> mTokens = new ConcurrentHashMap<String, Token>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = Forms.params(ex);
		if (path.equals("/oauth/authorize")) {
			Token t = mTokens.get(p.getOrDefault("oauth_token", ""));
			if (t == null || t.access) {
				Servers.reply(ex, 404, "no such request token");
			} else if (Forms.signedIn(ex, p, ACCOUNTS)) {
				t.user = p.get("user");
				t.verifier = Forms.random(20);
				Forms.redirect(ex, t.callback + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + t.verifier);
			} else {
				Forms.page(ex, "/oauth/authorize", "oauth_token", p.get("oauth_token"));
			}
			return;
		}
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find())
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		Token t = mTokens.get(oauth.getOrDefault("oauth_token", ""));
		if (!signed(ex, path, p, oauth, t)) {
			Servers.reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
		} else if (path.equals("/oauth/request_token") && t == null && oauth.containsKey("oauth_callback")) {
			Token request = new Token();
			request.callback = oauth.get("oauth_callback");
			String token = Forms.random(32);
			mTokens.put(token, request);
			Servers.reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + request.secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && t != null && !t.access && t.verifier != null && t.verifier.equals(oauth.get("oauth_verifier"))) {
			mTokens.remove(oauth.get("oauth_token"));
			Token access = new Token();
			access.access = true;
			access.user = t.user;
			String token = Forms.random(32);
			mTokens.put(token, access);
			// This stub answers with only the token, its secret and the screen name, while
			// Twitter's access_token answer also carries user_id.
			Servers.reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + access.secret + "&screen_name=" + t.user);
		} else if (path.equals("/1.1/statuses/update.json") && t != null && t.access && p.containsKey("status")) {
			// This stub keeps any status, with no length limit and no duplicate check, while
			// Twitter refuses an over-long status or a repeat of a recent one with 403.
			STATUSES.add(new String[] {t.user, p.get("status")});
			// The id here is only the count of kept statuses, not an id of the kind Twitter
			// issues.
			Servers.reply(ex, 200, "{\"id_str\":\"" + STATUSES.size() + "\",\"text\":\"" + p.get("status").replace("\"", "\\\"") + "\"}");
		} else {
			Servers.reply(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	/** The OAuth 1.0a HMAC-SHA1 signature check, over the request's method, URL and parameters. */
	private static boolean signed(HttpExchange ex, String path, Map<String, String> params, Map<String, String> oauth, Token t) throws IOException {
		// This stub never checks oauth_timestamp or oauth_nonce, so an old timestamp or a reused
		// nonce passes, whereas Twitter rejects a request whose timestamp is far from its own
		// clock.
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || (oauth.containsKey("oauth_token") && t == null))
			return false;
		TreeMap<String, String> all = new TreeMap<String, String>(params);
		all.putAll(oauth);
		all.remove("oauth_signature");
		all.remove("realm");
		StringBuilder base = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet())
			base.append(base.length() == 0 ? "" : "&").append(enc(e.getKey())).append("=").append(enc(e.getValue()));
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String text = ex.getRequestMethod() + "&" + enc("https://" + host + path) + "&" + enc(base.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(CONSUMER_SECRET) + "&" + enc(t == null ? "" : t.secret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
