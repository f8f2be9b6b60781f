/*
 * Stand-in for the flickrj library (com.aetrion.flickr.photos.Photo): a <photo> of a photo list, and
 * its image URLs as the Flickr API documents them:
 * http://farm{farm}.static.flickr.com/{server}/{id}_{secret}_{size}.jpg
 */
package com.aetrion.flickr.photos;

import com.aetrion.flickr.FlickrException;

import org.w3c.dom.Element;

public class Photo {

	private String mId;
	private String mSecret;
	private String mServer;
	private String mFarm;
	private String mMedia;

	/** Reads the attributes id, secret, server, farm and media (extras=media) of a <photo>. */
	public Photo(Element photo) {
		mId = photo.getAttribute("id");
		mSecret = photo.getAttribute("secret");
		mServer = photo.getAttribute("server");
		mFarm = photo.getAttribute("farm");
		mMedia = photo.getAttribute("media");
	}

	/** "photo" or "video". */
	public String getMedia() {
		return mMedia;
	}

	/** Thumbnail, 100 px on the longest side. */
	public String getThumbnailUrl() {
		return getUrl("_t.jpg");
	}

	/** Large, 1024 px on the longest side. */
	public String getLargeUrl() {
		return getUrl("_b.jpg");
	}

	/**
	 * The original as a JPEG. The list is asked for without extras=original_format, so the reply
	 * has no originalsecret/originalformat and the photo's own secret is used. FlickrClient catches
	 * FlickrException around this call; nothing here throws it.
	 */
	public String getOriginalUrl() throws FlickrException {
		return getUrl("_o.jpg");
	}

	private String getUrl(String suffix) {
		return "http://farm" + mFarm + ".static.flickr.com/" + mServer + "/" + mId + "_" + mSecret + suffix;
	}
}
