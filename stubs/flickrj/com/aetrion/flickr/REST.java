/*
 * Stand-in for the flickrj library (com.aetrion.flickr.REST): the transport. Each call is a signed
 * GET to http://www.flickr.com/services/rest/ whose XML reply is parsed with the JDK/Android DOM parser.
 */
package com.aetrion.flickr;

import com.aetrion.flickr.auth.Auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class REST {

	public static final String HOST = "www.flickr.com";
	private static final String PATH = "/services/rest/";

	private DocumentBuilder mBuilder;

	public REST() throws ParserConfigurationException {
		mBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Calls an API method (params hold "method" and its arguments) with api_key, the auth_token of
	 * the thread's RequestContext unless params give one, and api_sig.
	 * @return the <rsp> element of an "ok" reply
	 * @throws FlickrException on a "fail" reply
	 */
	public Element get(Map<String, String> params, String apiKey, String sharedSecret)
			throws IOException, SAXException, FlickrException {
		TreeMap<String, String> all = new TreeMap<String, String>(params);
		all.put("api_key", apiKey);
		Auth auth = RequestContext.getRequestContext().getAuth();
		if (auth != null && !all.containsKey("auth_token")) {
			all.put("auth_token", auth.getToken());
		}
		URL url = new URL("http://" + HOST + PATH + "?" + signedQuery(all, sharedSecret));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		Document doc;
		try {
			if (Flickr.debugStream) {
				System.out.println("Flickr: " + url + " -> " + con.getResponseCode());
			}
			synchronized (mBuilder) {
				doc = mBuilder.parse(con.getInputStream());
			}
		} finally {
			con.disconnect();
		}
		Element rsp = doc.getDocumentElement();
		if (!"ok".equals(rsp.getAttribute("stat"))) {
			Element err = (Element) rsp.getElementsByTagName("err").item(0);
			throw new FlickrException(err.getAttribute("code"), err.getAttribute("msg"));
		}
		return rsp;
	}

	/**
	 * Builds the URL-encoded query of params followed by api_sig: the MD5 (hex) of the shared secret
	 * and every key and value, in key order, joined without separators.
	 */
	public static String signedQuery(SortedMap<String, String> params, String sharedSecret) {
		try {
			StringBuilder sig = new StringBuilder(sharedSecret);
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				sig.append(e.getKey()).append(e.getValue());
				query.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
			byte[] hash = MessageDigest.getInstance("MD5").digest(sig.toString().getBytes("UTF-8"));
			query.append("api_sig=");
			for (byte b : hash) {
				query.append(String.format("%02x", b & 0xff));
			}
			return query.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
