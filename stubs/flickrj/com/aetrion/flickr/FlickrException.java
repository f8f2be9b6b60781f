/*
 * Stand-in for the flickrj library (com.aetrion.flickr.FlickrException): an error reply of the
 * Flickr API, <rsp stat="fail"><err code="..." msg="..."/></rsp>.
 */
package com.aetrion.flickr;

public class FlickrException extends Exception {

	private static final long serialVersionUID = 1L;

	public FlickrException(String errorCode, String errorMessage) {
		super(errorCode + ": " + errorMessage);
	}
}
