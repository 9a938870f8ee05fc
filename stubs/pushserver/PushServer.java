/*
 * Stand-in for BlueMorning's push server (http://push-server.example/), which cannot be had here.
 * It answers what PushService asks and nothing else: GET app/getAndroidPush?imei=ID&beginTime=T1&endTime=T2
 * with {"data":[{"title":...,"url":...},...]}, the messages for that device id (or for every device, "*")
 * whose time lies after T1 and up to T2; times are yyyy-MM-dd HH:mm:ss, and an empty window answers an empty list.
 * The messages come from a plain text file, one a line: time, device id or *, title, url, tab-separated; it is
 * read afresh on each request. Requests may come in the absolute form a proxy receives (GET http://host/app/...).
 * Start: java stubs/pushserver/PushServer.java PORT MESSAGES_FILE
 */
package pushserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PushServer {

	/** Starts the server on the loopback address and returns its push context. */
	public static HttpContext start(int port, Path messages) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		HttpContext context = server.createContext("/app/getAndroidPush", exchange -> {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String field : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] pair = field.split("=", 2);
				query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			String imei = query.getOrDefault("imei", "");
			String beginTime = query.getOrDefault("beginTime", "");
			String endTime = query.getOrDefault("endTime", "");
			StringBuilder json = new StringBuilder("{\"data\":[");
			for (String line : Files.readAllLines(messages, StandardCharsets.UTF_8)) {
				String[] message = line.split("\t");
				if (message.length == 4 && (message[1].equals("*") || message[1].equals(imei))
						&& message[0].compareTo(beginTime) > 0 && message[0].compareTo(endTime) <= 0) {
					json.append(json.length() > 9 ? "," : "").append("{\"title\":").append(quote(message[2]))
							.append(",\"url\":").append(quote(message[3])).append('}');
				}
			}
			byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return context;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Push server stand-in on 127.0.0.1:" + args[0] + ", messages from " + args[1]);
	}
}
