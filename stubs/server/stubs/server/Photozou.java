/*
 * Stand-in for Photozou's REST API (http://api.photozou.jp/rest/), the part that PhotozouClient
 * uses: nop and photo_album for the signed-in user, who signs in with HTTP Basic when a 401
 * challenge asks for it; photo_list_public for the pictures of a user's album (a video is listed
 * with an empty original_image_url, as Photozou lists videos); and the pictures themselves, under
 * /photo/<user_id>/<album_id>/[thumb/]<file>. Accounts and albums: stubs/server/photozou/ (PhotoStore).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

class Photozou extends PhotoStore {
	private static final String URL = "http://api.photozou.jp/photo/";

	Photozou(File dir) {
		super(dir);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/photo/")) {
			String[] p = path.split("/");
			String[] user = line("accounts.txt", 2, p[2]);
			File album = user == null || p.length < 5 ? null : album(user[0], p[3]);
			picture(ex, new File(String.valueOf(album), p[p.length - 1]), p.length > 5 ? 120 : Integer.MAX_VALUE);
		} else if (path.equals("/rest/photo_list_public")) {
			Map<String, String> q = Forms.params(ex);
			String[] user = line("accounts.txt", 2, String.valueOf(q.get("user_id")));
			File album = user == null ? null : album(user[0], q.get("album_id"));
			if (album == null || !"album".equals(q.get("type"))) {
				xml(ex, 400, "<rsp stat=\"fail\"><err code=\"ERROR_PARAMETER\" msg=\"no such album\"/></rsp>");
				return;
			}
			File[] files = list(album);
			StringBuilder rsp = new StringBuilder("<rsp stat=\"ok\"><info><photo_num>" + files.length + "</photo_num>");
			for (int i = 0; i < files.length; i++) {
				String url = URL + user[2] + "/" + q.get("album_id") + "/";
				rsp.append("<photo><photo_id>" + (i + 1) + "</photo_id><thumbnail_image_url>" + url + "thumb/" + files[i].getName()
						+ "</thumbnail_image_url><original_image_url>" + (isVideo(files[i]) ? "" : url + files[i].getName())
						+ "</original_image_url></photo>");
			}
			xml(ex, 200, rsp + "</info></rsp>");
		} else {
			String[] user = basic(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"photozou\"");
				xml(ex, 401, "<rsp stat=\"fail\"><err code=\"ERROR_UNAUTHORIZED\" msg=\"unauthorized\"/></rsp>");
			} else if (path.equals("/rest/nop")) {
				xml(ex, 200, "<rsp stat=\"ok\"><info><user_id>" + user[2] + "</user_id></info></rsp>");
			} else if (path.equals("/rest/photo_album")) {
				File[] albums = list(new File(mDir, user[0]));
				StringBuilder rsp = new StringBuilder("<rsp stat=\"ok\"><info>");
				for (int i = 0; i < albums.length; i++) {
					rsp.append("<album><album_id>" + (i + 1) + "</album_id><name>" + Forms.esc(albums[i].getName()) + "</name></album>");
				}
				xml(ex, 200, rsp + "</info></rsp>");
			} else {
				xml(ex, 404, "<rsp stat=\"fail\"><err code=\"ERROR_METHOD\" msg=\"no such method\"/></rsp>");
			}
		}
	}

	/** The account whose id and password an "Authorization: Basic ..." header gives, or null. */
	private String[] basic(String header) throws IOException {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), "UTF-8").split(":", 2);
		return pair.length == 2 ? login(pair[0], pair[1]) : null;
	}
}
