package com.daldavel.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the game's own servers (Qihoo user info, MM purchase logs) on 127.0.0.1, at the
 * port that the manifest's settings name. Tests and the example start it.
 */
public final class GameServer {
	public static final int PORT = 18360;
	private static HttpServer server = null;

	public static synchronized void start() throws IOException {
		if (server != null)	return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/qihoo/user", GameServer::qihooUser);
		server.createContext("/mm/log", GameServer::mmLog);
		server.createContext("/mm/testlog", GameServer::mmLog);
		server.start();
	}

	private static void qihooUser(HttpExchange exchange) throws IOException {
		answer(exchange, 404, "");
	}

	private static void mmLog(HttpExchange exchange) throws IOException {
		answer(exchange, 404, "");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
