/*
 * Stand-in for YouTube's upload service (the string youtube_uploads_url:
 * https://uploads.gdata.youtube.com/feeds/api/users/default/uploads), to which YouTubeClient posts:
 * it accepts a ClientLogin token of service youtube (the Google accounts of the Picasa stand-in)
 * with the developer key, reads the multipart/related body (the Atom entry with title,
 * description and keywords, then the video), refuses an entry that is not well-formed XML with
 * 400, keeps the video under a new id and answers 201 with the new video's Atom entry, which
 * carries its <yt:videoid>.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class YouTube implements HttpHandler {
	public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

	public static class Video {
		public String id, user, title, description, keywords;
		public byte[] data;
	}

	/** The uploaded videos. */
	public static final List<Video> VIDEOS = new CopyOnWriteArrayList<Video>();
	/** When set, an upload is answered only once it counts down (lets a test act during an upload). */
	public static volatile CountDownLatch hold;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String user = Picasa.YOUTUBE.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^GoogleLogin auth=", ""));
		if (!ex.getRequestURI().getPath().equals("/feeds/api/users/default/uploads")) {
			Servers.reply(ex, 404, "");
			return;
		}
		if (user == null || !("key=" + DEVELOPER_KEY).equals(ex.getRequestHeaders().getFirst("X-GData-Key"))) {
			Servers.reply(ex, 401, "<errors><error><code>InvalidToken</code></error></errors>");
			return;
		}
		List<Forms.Part> parts = Forms.parts(body, ex.getRequestHeaders().getFirst("Content-Type"));
		if (parts.size() != 2) {
			Servers.reply(ex, 400, "Invalid multipart request");
			return;
		}
		Element entry;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			entry = factory.newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(0).data)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			Servers.reply(ex, 400, "<errors><error><code>ParseException</code><internalReason>" + Forms.esc(e.getMessage()) + "</internalReason></error></errors>");
			return;
		}
		Video video = new Video();
		video.id = Forms.random(11);
		video.user = user;
		video.title = media(entry, "title");
		video.description = media(entry, "description");
		video.keywords = media(entry, "keywords");
		video.data = parts.get(1).data;
		CountDownLatch wait = hold;
		if (wait != null) {
			try {
				wait.await();
			} catch (InterruptedException e) {
				return;
			}
		}
		VIDEOS.add(video);
		ex.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
		Servers.reply(ex, 201, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
				+ "<id>tag:youtube.com,2008:video:" + video.id + "</id><title>" + Forms.esc(video.title) + "</title><media:group>"
				+ "<media:title type=\"plain\">" + Forms.esc(video.title) + "</media:title><media:description type=\"plain\">" + Forms.esc(video.description)
				+ "</media:description><media:keywords>" + Forms.esc(video.keywords) + "</media:keywords><yt:videoid>" + video.id
				+ "</yt:videoid></media:group></entry>");
	}

	/** The text of the entry's media:name element ("" if none). */
	private static String media(Element entry, String name) {
		NodeList found = entry.getElementsByTagNameNS("http://search.yahoo.com/mrss/", name);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}
}
