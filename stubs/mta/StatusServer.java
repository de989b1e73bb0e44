package mta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/*
 * Stand-in for the MTA status server, the one host that can't be had here. It serves a feed file at
 * /status/serviceStatus.txt, read anew on each request, on a free port of this machine, and points
 * the JVM's http and https proxy settings at itself: the app's fixed feed URL then reaches it, and
 * nothing the app sends leaves this machine (other hosts and paths get 404).
 */
public class StatusServer {

	public static HttpServer start(final File feed) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/status/serviceStatus.txt", (HttpExchange exchange) -> {
			byte[] body = Files.readAllBytes(feed.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", port);
		}
		return server;
	}
}
