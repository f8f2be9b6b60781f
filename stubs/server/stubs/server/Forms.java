/*
 * Not a stand-in itself: what the outside services' stand-ins share to read the app's requests
 * (query and form parameters, multipart bodies) and to answer them (random tokens, the plain
 * sign-in page of a service, redirects).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Forms {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One part of a multipart body: its headers (names in lower case) and its content. */
	static class Part {
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] data;

		/** The name of a form-data part. */
		String name() {
			return String.valueOf(headers.get("content-disposition")).replaceFirst(".*name=\"([^\"]*)\".*", "$1");
		}
	}

	private Forms() {
	}

	/** The query's parameters and those of a url-encoded form body (which reads the body). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> into) {
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	/** The parts of a multipart body, split at the boundary that the Content-Type header names. */
	static List<Part> parts(byte[] body, String contentType) {
		List<Part> parts = new ArrayList<Part>();
		byte[] delimiter = ("--" + String.valueOf(contentType).replaceFirst(".*boundary=\"?([^\";]*)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int head = indexOf(body, blank, start - 2);
			if (next < 0 || head < 0 || head > next)
				break;
			Part part = new Part();
			for (String line : new String(body, start, Math.max(head - start, 0), StandardCharsets.UTF_8).split("\r\n")) {
				String[] kv = line.split(":", 2);
				if (kv.length == 2)
					part.headers.put(kv[0].trim().toLowerCase(), kv[1].trim());
			}
			part.data = Arrays.copyOfRange(body, head + 4, next - 2);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] find, int from) {
		for (int i = Math.max(from, 0); i <= data.length - find.length; i++) {
			int j = 0;
			while (j < find.length && data[i + j] == find[j])
				j++;
			if (j == find.length)
				return i;
		}
		return -1;
	}

	static String random(int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(RANDOM.nextInt(62)));
		return s.toString();
	}

	/** True when the posted sign-in form (fields user and pass) names one of the accounts. */
	static boolean signedIn(HttpExchange ex, Map<String, String> p, Map<String, String> accounts) {
		return "POST".equals(ex.getRequestMethod()) && p.getOrDefault("pass", "").equals(accounts.get(p.getOrDefault("user", "")));
	}

	/** A service's plain sign-in page: a form that posts the hidden fields, user and pass to action. */
	static void page(HttpExchange ex, String action, String... hidden) throws IOException {
		StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"" + action + "\">\n");
		for (int i = 0; i < hidden.length; i += 2)
			html.append("<input type=\"hidden\" name=\"" + hidden[i] + "\" value=\"" + esc(hidden[i + 1]) + "\">\n");
		html.append("<input type=\"text\" name=\"user\">\n<input type=\"password\" name=\"pass\">\n<input type=\"submit\" value=\"Sign in\">\n</form></body></html>");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		Servers.reply(ex, "POST".equals(ex.getRequestMethod()) ? 401 : 200, html.toString());
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		Servers.reply(ex, 302, "");
	}

	static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
