/*
 * Stand-in of the server's HTTP listener: /invoke/<folder>/<service> with query, form or XML
 * body inputs; answers the output pipeline as XML, or the raw body a service set; a failure
 * answers 500 with $error and $errorType.
 */
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.softwareag.util.IDataMap;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

class HttpInvoke {

	static void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/invoke/", HttpInvoke::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		InvokeState state = InvokeState.reset();
		String path = exchange.getRequestURI().getPath().substring("/invoke/".length());
		int slash = path.lastIndexOf('/');
		String name = slash < 0 ? path : path.substring(0, slash) + ":" + path.substring(slash + 1);
		IData pipeline = IDataFactory.create();
		IDataMap map = new IDataMap(pipeline);
		int status = 200;
		byte[] answer;
		String type = "text/xml";
		try {
			addFields(map, exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (contentType.contains("x-www-form-urlencoded"))
				addFields(map, new String(body, StandardCharsets.UTF_8));
			else if (body.length > 0)
				map.putAll(new IDataMap(new IDataXMLCoder().decode(new ByteArrayInputStream(body))));
			IData output = Service.doInvoke(NSName.create(name), pipeline);
			if (state.protocol.response != null) {
				answer = state.protocol.response;
				for (Map.Entry<String, String> field : state.protocol.responseFields.entrySet())
					exchange.getResponseHeaders().set(field.getKey(), field.getValue());
				type = state.protocol.responseFields.getOrDefault("Content-Type", "application/octet-stream");
			} else {
				answer = encode(output);
			}
		} catch (Exception e) {
			status = 500;
			IDataMap error = new IDataMap();
			error.put("$error", e.getMessage());
			error.put("$errorType", e.getClass().getName());
			answer = encode(error.getIData());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static void addFields(IDataMap map, String fields) {
		if (fields == null || fields.isEmpty())
			return;
		for (String field : fields.split("&")) {
			String[] pair = field.split("=", 2);
			map.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static byte[] encode(IData data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new IDataXMLCoder().encode(out, data);
		return out.toByteArray();
	}
}
