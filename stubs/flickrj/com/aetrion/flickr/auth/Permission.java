/*
 * Stand-in for the flickrj library (com.aetrion.flickr.auth.Permission): a permission level as the
 * Flickr API names it ("read", "write", "delete").
 */
package com.aetrion.flickr.auth;

public class Permission {

	public static final Permission WRITE = new Permission("write");

	private String mName;

	Permission(String name) {
		mName = name;
	}

	/** The name sent as perms and received in <perms>. */
	@Override
	public String toString() {
		return mName;
	}
}
