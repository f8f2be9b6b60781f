/*
 * Stand-in for the flickrj library (com.aetrion.flickr.Flickr): only the members that
 * FlickrClient calls. It hands out the interfaces, which share the key, the secret and the transport.
 */
package com.aetrion.flickr;

import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.people.PeopleInterface;

public class Flickr {

	/** When true, REST prints each request URL and reply status to System.out. */
	public static boolean debugStream = false;

	private AuthInterface mAuthInterface;
	private PeopleInterface mPeopleInterface;

	public Flickr(String apiKey, String sharedSecret, REST transport) {
		mAuthInterface = new AuthInterface(apiKey, sharedSecret, transport);
		mPeopleInterface = new PeopleInterface(apiKey, sharedSecret, transport);
	}

	public AuthInterface getAuthInterface() {
		return mAuthInterface;
	}

	public PeopleInterface getPeopleInterface() {
		return mPeopleInterface;
	}
}
