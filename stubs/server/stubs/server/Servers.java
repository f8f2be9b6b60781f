/*
 * Starts the stand-ins for the outside servers that the app talks to, in one program: the tests
 * call start() in-process, and it can be started by hand from the project folder (after
 * mvn test-compile) with: java -cp target/test-classes stubs.server.Servers
 * Stand-ins: Backend (the app's own backend server, the string server_address) on localhost:8098.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class Servers {
	private static boolean sStarted = false;

	/**
	 * Starts every stand-in once. A port already taken is taken by a copy started before (by hand
	 * or in another Robolectric sandbox of the same test run), which is then used.
	 */
	public static synchronized void start() throws IOException {
		if (sStarted)
			return;
		sStarted = true;
		try {
			HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8098), 0);
			new Backend(new File("stubs/server/styles")).addTo(backend);
			backend.setExecutor(Executors.newCachedThreadPool());
			backend.start();
		} catch (BindException e) {
			System.out.println("Backend: port 8098 already in use, using the running copy");
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Backend on http://localhost:8098");
	}
}
