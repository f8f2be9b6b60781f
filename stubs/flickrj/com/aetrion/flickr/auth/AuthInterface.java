/*
 * Stand-in for the flickrj library (com.aetrion.flickr.auth.AuthInterface): the frob-based
 * authorisation of the Flickr API (flickr.auth.getFrob, getToken, checkToken and the auth page URL).
 */
package com.aetrion.flickr.auth;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.people.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AuthInterface {

	private static final String AUTH_URL = "http://" + REST.HOST + "/services/auth/";

	private String mApiKey;
	private String mSharedSecret;
	private REST mTransport;

	public AuthInterface(String apiKey, String sharedSecret, REST transport) {
		mApiKey = apiKey;
		mSharedSecret = sharedSecret;
		mTransport = transport;
	}

	/** flickr.auth.getFrob: a frob for the user to authorise. */
	public String getFrob() throws IOException, SAXException, FlickrException {
		return text(call("flickr.auth.getFrob", null, null), "frob");
	}

	/** flickr.auth.getToken: the token granted for an authorised frob. */
	public Auth getToken(String frob) throws IOException, SAXException, FlickrException {
		return auth(call("flickr.auth.getToken", "frob", frob));
	}

	/** flickr.auth.checkToken: the token's permission and user, or a FlickrException if it is invalid. */
	public Auth checkToken(String authToken) throws IOException, SAXException, FlickrException {
		return auth(call("flickr.auth.checkToken", "auth_token", authToken));
	}

	/** The signed page where the user grants the permission for the frob. */
	public URL buildAuthenticationUrl(Permission permission, String frob) throws MalformedURLException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", mApiKey);
		params.put("perms", permission.toString());
		params.put("frob", frob);
		return new URL(AUTH_URL + "?" + REST.signedQuery(params, mSharedSecret));
	}

	private Element call(String method, String key, String value) throws IOException, SAXException, FlickrException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", method);
		if (key != null) {
			params.put(key, value);
		}
		return mTransport.get(params, mApiKey, mSharedSecret);
	}

	private Auth auth(Element rsp) {
		Auth auth = new Auth();
		auth.mToken = text(rsp, "token");
		auth.mPermission = new Permission(text(rsp, "perms"));
		auth.mUser = new User(((Element) rsp.getElementsByTagName("user").item(0)).getAttribute("nsid"));
		return auth;
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}
}
