/*
 * Signs form POSTs with OAuth 1.0a HMAC-SHA1 and uses them to post tweets. execute signs all
 * oauth_* and request parameters sorted by name, then sends the oauth_* ones in the Authorization
 * header and the rest as the form body. token wraps execute for the token endpoints and parses
 * their form-encoded reply. tweet reads the stored token and secret from the account row and then
 * calls execute. Only the context is kept in the instance, and each request builds a new
 * DefaultHttpClient.
 */
package com.welrevia.android.bestshot.http.sns;

import android.content.Context;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts a status to Twitter with the OAuth 1.0a access token and secret of the Twitter row
 * (account type 8), which TwitterLoginView stores.
 */
public class TwitterClient {

	private static final String TAG = "TwitterClient";

	private static final String UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; // コンシューマキー
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; // コンシューマシークレット

	private Context mContext;

	public TwitterClient(Context context) {
		mContext = context;
	}

	/**
	 * Posts msg as the user's status. True when Twitter answers 200.
	 */
	public boolean tweet(String msg) {
		AccountOpenHelper helper = new AccountOpenHelper(mContext);
		AccountOpenHelper.DataSet set = helper.select(AccountOpenHelper.ACCOUNT_TYPE_TWITTER);
		// The row is read and the database closed before the network call.
		helper.close();
		try {
			HttpResponse res = execute(UPDATE_URL, set.token, set.secret, "status", msg);
			BLog.d(TAG, "tweet status=" + res.getStatusLine().getStatusCode());
			// Only 200 counts as a posted status, and the body is not read.
			return 200 == res.getStatusLine().getStatusCode();
		} catch (IOException e) {
			BLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * POSTs to url, signed with the token and its secret ("" for none). params are key, value
	 * pairs: oauth_* ones go into the Authorization header, the others into the form body.
	 */
	public static HttpResponse execute(String url, String token, String secret, String... params) throws IOException {
		// The TreeMap keeps parameters in ascending name order, which is the order used for both
		// the base string and the header.
		TreeMap<String, String> sig = new TreeMap<String, String>();
		sig.put("oauth_consumer_key", CONSUMER_KEY);
		// A random UUID with its dashes removed gives a new 32-hex-digit nonce for each request.
		sig.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		sig.put("oauth_signature_method", "HMAC-SHA1");
		// OAuth timestamps are whole seconds, so the millisecond clock is divided by 1000.
		sig.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		sig.put("oauth_version", "1.0");
		// The request-token call passes "" and so sends no oauth_token; later calls include it.
		if (!"".equals(token)) sig.put("oauth_token", token);
		List<NameValuePair> body = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			// Every pair is signed. A repeated key keeps only its last value in sig, while a
			// repeated non-oauth key is added to the body twice.
			sig.put(params[i], params[i + 1]);
			if (!params[i].startsWith("oauth_")) body.add(new BasicNameValuePair(params[i], params[i + 1]));
		}

		StringBuilder base = new StringBuilder();
		for (Map.Entry<String, String> e : sig.entrySet()) {
			// Each key and value is percent-encoded, then joined with = and &. For example, status
			// "a b" becomes status=a%20b.
			base.append(base.length() == 0 ? "" : "&").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
		}
		// The joined parameter string is encoded again, so its = and & become %3D and %26.
		String text = "POST&" + encode(url) + "&" + encode(base.toString());
		String signature;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The HMAC key is the encoded consumer secret and token secret joined by &. With
			// secret "", as in the request-token step, the key ends in a bare &.
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(secret)).getBytes("UTF-8"), "HmacSHA1"));
			signature = new String(Base64.encodeBase64(mac.doFinal(text.getBytes("UTF-8"))), "UTF-8");
		} catch (GeneralSecurityException e) {
			// Mac failures reach callers as IOException, the only checked exception execute
			// declares.
			throw new IOException(e.toString());
		}
		// The signature is added only after signing, so it stays out of its own base string but
		// goes into the header.
		sig.put("oauth_signature", signature);

		StringBuilder auth = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : sig.entrySet()) {
			if (!e.getKey().startsWith("oauth_")) continue;
			// Before the first entry the builder holds only "OAuth " (length 6), so no comma is
			// written ahead of that entry.
			auth.append(auth.length() == 6 ? "" : ", ").append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append("\"");
		}
		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", auth.toString());
		post.setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
		return new DefaultHttpClient().execute(post);
	}

	/**
	 * Runs execute and reads a form-encoded answer (oauth_token=...&oauth_token_secret=...).
	 * null unless the answer is 200.
	 */
	public static Map<String, String> token(String url, String token, String secret, String... params) throws IOException {
		HttpResponse res = execute(url, token, secret, params);
		// The body is read whatever the status, and only a 200 answer is parsed.
		String text = EntityUtils.toString(res.getEntity(), "UTF-8");
		if (200 != res.getStatusLine().getStatusCode()) {
			BLog.e(TAG, "token status=" + res.getStatusLine().getStatusCode());
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		// Example: oauth_token=ab&oauth_token_secret=cd gives oauth_token → ab and
		// oauth_token_secret → cd. A repeated name keeps its last value.
		for (NameValuePair pair : URLEncodedUtils.parse(text, Charset.forName("UTF-8"))) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	// RFC 3986 percent-encoding, as OAuth 1.0a signs with.
	private static String encode(String s) throws UnsupportedEncodingException {
		// URLEncoder writes a space as +, leaves * bare and escapes ~ as %7E; the three replaces
		// turn these into %20, %2A and ~.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
