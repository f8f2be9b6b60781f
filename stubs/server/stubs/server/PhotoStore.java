/*
 * The part that the net storage stand-ins (Photozou, Picasa, Flickr) share; it stands in for no
 * service itself. A service keeps its accounts and pictures in a folder of its own under
 * stubs/server/: accounts.txt holds a line "login password [user id]" per account, and <login>/
 * holds the account's pictures (.jpg) and videos (.mp4), in album folders <login>/<album>/ where
 * the service has albums.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

abstract class PhotoStore implements HttpHandler {
	final File mDir;

	PhotoStore(File dir) {
		mDir = dir;
	}

	/** The line of the folder's file (accounts.txt, ...) whose column col is value, split at spaces; null if none. */
	String[] line(String file, int col, String value) throws IOException {
		for (String line : Files.readAllLines(new File(mDir, file).toPath())) {
			String[] cols = line.split(" ");
			if (!line.startsWith("#") && cols.length > col && cols[col].equals(value)) {
				return cols;
			}
		}
		return null;
	}

	/** The account [login, password, user id] if the password is login's, else null. */
	String[] login(String login, String password) throws IOException {
		String[] account = line("accounts.txt", 0, login);
		return account != null && account[1].equals(password) ? account : null;
	}

	/** Album number (1, 2, ... in name order) of login, or null. */
	File album(String login, String number) {
		File[] albums = list(new File(mDir, String.valueOf(login)));
		int i = number == null || !number.matches("[0-9]+") ? 0 : Integer.parseInt(number);
		return i >= 1 && i <= albums.length ? albums[i - 1] : null;
	}

	/** A folder's files in name order; none if it is no folder. */
	static File[] list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	static boolean isVideo(File file) {
		return file.getName().endsWith(".mp4");
	}

	/** Sends a picture file, as a JPEG of size pixels on its longest side when it is larger. */
	static void picture(HttpExchange ex, File file, int size) throws IOException {
		BufferedImage in = file.isFile() ? ImageIO.read(file) : null;
		if (in == null) {
			Servers.reply(ex, 404, "no such picture");
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		float scale = (float) size / Math.max(in.getWidth(), in.getHeight());
		if (scale < 1) {
			BufferedImage out = new BufferedImage(Math.round(in.getWidth() * scale), Math.round(in.getHeight() * scale),
					BufferedImage.TYPE_INT_RGB);
			out.createGraphics().drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", jpeg);
			bytes = jpeg.toByteArray();
		}
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static void xml(HttpExchange ex, int status, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		Servers.reply(ex, status, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
	}
}
