/*
 * Stand-in for the flickrj library (com.aetrion.flickr.auth.Auth): the <auth> reply of
 * flickr.auth.getToken and flickr.auth.checkToken (token, perms, user).
 */
package com.aetrion.flickr.auth;

import com.aetrion.flickr.people.User;

public class Auth {

	String mToken;
	Permission mPermission;
	User mUser;

	public String getToken() {
		return mToken;
	}

	public void setPermission(Permission permission) {
		mPermission = permission;
	}

	public User getUser() {
		return mUser;
	}
}
