// A small working replacement of the upload server (the real one is not served), for tests and
// runs. It stores the readings it accepts and answers from them.
package com.velveria.tdlink.uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POST {url}/upload with {"groupId","patientId","temperature","measureDate"(ms)}. Answers
 * {"resultCode":"0000"} when stored, "1001" when groupId or patientId is empty, "1002" when the
 * same group, patient and measureDate is stored already.
 */
public class UploadServer {
	private HttpServer mServer;
	private final List<JSONObject> mReceived = Collections.synchronizedList(new ArrayList<JSONObject>());

	public UploadServer() {
	}

	/**
	 * Listens on a free loopback port.
	 */
	public void start() {
		try {
			mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mServer.createContext("/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!"POST".equals(exchange.getRequestMethod())) {
						exchange.sendResponseHeaders(405, -1);
						return;
					}
					JSONObject reading;
					try {
						reading = new JSONObject(readBody(exchange.getRequestBody()));
					} catch (JSONException e) {
						exchange.sendResponseHeaders(400, -1);
						return;
					}
					answer(exchange, store(reading));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/**
	 * A copy of the accepted readings, oldest first.
	 */
	public List<JSONObject> getReceived() {
		synchronized (mReceived) {
			return new ArrayList<JSONObject>(mReceived);
		}
	}

	// Stores the reading unless its ids are empty or it is held already; returns the result code.
	private String store(JSONObject reading) {
		String groupId = reading.optString("groupId", "");
		String patientId = reading.optString("patientId", "");
		if (groupId.isEmpty() || patientId.isEmpty()) {
			return "1001";
		}
		long measureDate = reading.optLong("measureDate");
		synchronized (mReceived) {
			for (JSONObject stored : mReceived) {
				if (groupId.equals(stored.optString("groupId")) && patientId.equals(stored.optString("patientId"))
						&& measureDate == stored.optLong("measureDate")) {
					return "1002";
				}
			}
			mReceived.add(reading);
		}
		return "0000";
	}

	private static void answer(HttpExchange exchange, String resultCode) throws IOException {
		byte[] body;
		try {
			body = new JSONObject().put("resultCode", resultCode).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
