package com.dalravik.musicarelajante;

import com.dalravik.musicarelajante.b.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The audio server's replacement for tests: serves the files under stubs/server on localhost and
 * points Config.baseUrl at it. With -Daudio.server=URL, Config.baseUrl points at a server already
 * running there instead (python3 -m http.server, as the README says).
 */
final class AudioServer {
	private static HttpServer server;

	static synchronized void start() throws IOException {
		String given = System.getProperty("audio.server");
		if (given != null) {
			Config.baseUrl = given;
			return;
		}
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				File file = new File("stubs/server", exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					try (OutputStream out = exchange.getResponseBody()) {
						Files.copy(file.toPath(), out);
					}
				}
				exchange.close();
			});
			server.start();
		}
		Config.baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
	}
}
