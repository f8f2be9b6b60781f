/*
 * Starts the stand-ins for the outside servers that the app talks to, in one program: the tests
 * call start() in-process, and it can be started by hand from the project folder (after
 * mvn test-compile) with: java -cp target/test-classes stubs.server.Servers
 * Stand-ins: Backend (the app's own backend server, the string server_address) on localhost:8098;
 * the outside services on ports 80 (http) and 443 (https) of this machine, each chosen by the host
 * name that the app's fixed URLs name. The JVM reaches them through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file) and trusts the https certificate that the build makes (target/stubs.jks,
 * -Djavax.net.ssl.trustStore); see the README.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
	private static boolean sStarted = false;

	/** The outside services by host name, for http (port 80) and https (port 443). */
	private static final Map<String, HttpHandler> HTTP = new HashMap<String, HttpHandler>();
	private static final Map<String, HttpHandler> HTTPS = new HashMap<String, HttpHandler>();

	/**
	 * Starts every stand-in once. A port already taken is taken by a copy started before (by hand
	 * or in another Robolectric sandbox of the same test run), which is then used.
	 */
	public static synchronized void start() throws Exception {
		if (sStarted)
			return;
		sStarted = true;
		HTTP.put("api.photozou.jp", new Photozou(new File("stubs/server/photozou")));
		Picasa picasa = new Picasa(new File("stubs/server/picasa"));
		HTTPS.put("www.google.com", picasa);
		HTTPS.put("picasaweb.google.com", picasa);
		Flickr flickr = new Flickr(new File("stubs/server/flickr"));
		HTTP.put("www.flickr.com", flickr);
		HTTP.put("farm1.static.flickr.com", flickr);
		HTTPS.put("uploads.gdata.youtube.com", new YouTube());
		HTTPS.put("api.twitter.com", new Twitter());
		HTTPS.put("graph.facebook.com", new Facebook());
		Mixi mixi = new Mixi();
		HTTPS.put("mixi.jp", mixi);
		HTTPS.put("secure.mixi-platform.com", mixi);
		HTTPS.put("api.mixi-platform.com", mixi);
		HTTP.put("atomblog.ameba.jp", new Ameblo());
		try {
			HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8098), 0);
			new Backend(new File("stubs/server/styles")).addTo(backend);
			backend.setExecutor(Executors.newCachedThreadPool());
			backend.start();
		} catch (BindException e) {
			System.out.println("Backend: port 8098 already in use, using the running copy");
		}
		try {
			serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0), HTTP);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			serve(https, HTTPS);
		} catch (BindException e) {
			System.out.println("Outside services: ports 80/443 already in use, using the running copy");
		}
	}

	/** One server for several host names: the Host header picks the service. */
	private static void serve(HttpServer server, Map<String, HttpHandler> hosts) {
		server.createContext("/", ex -> {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			HttpHandler handler = hosts.get(host);
			if (handler == null) {
				reply(ex, 404, "no stand-in for " + host);
			} else {
				handler.handle(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The build's self-signed certificate, with the https host names as SANs. */
	private static SSLContext tls() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks"))) {
			store.load(in, pass);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend on http://localhost:8098, outside services on ports 80 and 443");
	}
}
