/*
 * Stand-in for the flickrj library (com.aetrion.flickr.RequestContext): the Auth of the calling
 * thread, whose token REST adds to every call made on that thread.
 */
package com.aetrion.flickr;

import com.aetrion.flickr.auth.Auth;

public class RequestContext {

	private static final ThreadLocal<RequestContext> sContext = new ThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};

	private Auth mAuth;

	public static RequestContext getRequestContext() {
		return sContext.get();
	}

	public Auth getAuth() {
		return mAuth;
	}

	public void setAuth(Auth auth) {
		mAuth = auth;
	}
}
