package com.daldavel.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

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

	private static volatile JSONObject qihooAccount = null;

	/** The Qihoo account whose user qihooUser answers (as given to the SDK stand-in's DispatcherImpl.setAccount). */
	public static void setQihooAccount(JSONObject account) {
		qihooAccount = account;
	}

	/** GET ?access_token=&app_key=: the account's user for its token and app key, 401 otherwise. */
	private static void qihooUser(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		JSONObject account = qihooAccount;
		String token = null, appKey = null;
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] nameValue = pair.split("=", 2);
			String value = (nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			if (nameValue[0].equals("access_token"))	token = value;
			if (nameValue[0].equals("app_key"))	appKey = value;
		}
		if (account != null && account.optString("access_token").equals(token) && account.optString("app_key").equals(appKey))
			answer(exchange, 200, String.valueOf(account.optJSONObject("user")));
		else
			answer(exchange, 401, "{\"error\":\"invalid access_token\"}");
	}

	/**
	 * The MM purchase logs: result 0 for a log that holds its fields, else 1 and what it lacks.
	 */
	private static void mmLog(HttpExchange exchange) throws IOException {
		String lacks = "";
		try {
			JSONObject log = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			for (String field : new String[] {"market", "appid", "appversion", "device", "udid", "pid", "state", "purchasedate"})
				if (log.optString(field).isEmpty())	lacks += " " + field;
			if (log.optInt("state") == 1 && log.optString("orderid").isEmpty())	lacks += " orderid";
		} catch (JSONException e) {
			lacks = " a JSON body";
		}
		answer(exchange, 200, lacks.isEmpty() ? "{\"result\":0}" : "{\"result\":1,\"errormsg\":\"lacks" + lacks + "\"}");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
