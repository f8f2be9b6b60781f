/*
 * Stand-in for the flickrj library (com.aetrion.flickr.people.User): a Flickr user (nsid, ispro).
 */
package com.aetrion.flickr.people;

public class User {

	private String mId;
	boolean mPro;

	public User(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	/** ispro of flickr.people.getInfo; false for the user of an Auth. */
	public boolean isPro() {
		return mPro;
	}
}
