/*
 * Stand-in for the flickrj library (com.aetrion.flickr.people.PeopleInterface):
 * flickr.people.getInfo and flickr.people.getPublicPhotos.
 */
package com.aetrion.flickr.people;

import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotoList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PeopleInterface {

	private String mApiKey;
	private String mSharedSecret;
	private REST mTransport;

	public PeopleInterface(String apiKey, String sharedSecret, REST transport) {
		mApiKey = apiKey;
		mSharedSecret = sharedSecret;
		mTransport = transport;
	}

	/** flickr.people.getInfo: the <person> with its nsid and ispro. */
	public User getInfo(String userId) throws IOException, SAXException, FlickrException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "flickr.people.getInfo");
		params.put("user_id", userId);
		Element person = (Element) mTransport.get(params, mApiKey, mSharedSecret).getElementsByTagName("person").item(0);
		// Only nsid and ispro are read; flickrj's getInfo also fills names, location and other
		// <person> fields.
		User user = new User(person.getAttribute("nsid"));
		user.mPro = "1".equals(person.getAttribute("ispro"));
		return user;
	}

	/**
	 * flickr.people.getPublicPhotos: one page of the user's public photos.
	 * @param extras
	 *		extra fields asked for each photo (sent joined with commas)
	 */
	public PhotoList getPublicPhotos(String userId, Set<String> extras, int perPage, int page)
			throws IOException, SAXException, FlickrException {
		StringBuilder joined = new StringBuilder();
		for (String extra : extras) {
			joined.append(joined.length() > 0 ? "," : "").append(extra);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "flickr.people.getPublicPhotos");
		params.put("user_id", userId);
		params.put("extras", joined.toString());
		// Sent even when 0, unlike flickrj, which adds per_page and page only when above zero.
		params.put("per_page", String.valueOf(perPage));
		params.put("page", String.valueOf(page));
		NodeList nodes = mTransport.get(params, mApiKey, mSharedSecret).getElementsByTagName("photo");
		PhotoList photos = new PhotoList();
		for (int i = 0; i < nodes.getLength(); i++) {
			photos.add(new Photo((Element) nodes.item(i)));
		}
		return photos;
	}
}
