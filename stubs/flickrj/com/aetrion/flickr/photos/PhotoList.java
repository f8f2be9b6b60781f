/*
 * Stand-in for the flickrj library (com.aetrion.flickr.photos.PhotoList): the photos of one reply page.
 */
package com.aetrion.flickr.photos;

import java.util.ArrayList;

public class PhotoList extends ArrayList<Photo> {

	private static final long serialVersionUID = 1L;
}
