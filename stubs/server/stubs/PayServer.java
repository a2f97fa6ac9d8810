/*
 * Stand-in for the channel game's pay server (the address in Constants.mRequestURL that
 * JSMainPlatform posts to). A form POST with model=1 issues a new order id: {"payId":"P1"}.
 * model=2 with payIds "P1,P2" answers [{"payId":"P1","status":0},...] from each order's own
 * state; ids it never issued are left out. A new order is unpaid (status 0) until a test's own
 * setStatus call changes it. The fields of every request are kept in requests. A test may set
 * delay to make the server slow to answer, like a slow network.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayServer {
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<String, Integer> orders = new HashMap<String, Integer>();
	private final HttpServer server;
	private int issued = 0;
	public volatile int delay = 0;

	public PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/type";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setStatus(String payId, int status) {
		orders.put(payId, status);
	}

	/** How many model=2 requests asked for this order. */
	public int polls(String payId) {
		int n = 0;
		synchronized (requests) {
			for (Map<String, String> r : requests) {
				if ("2".equals(r.get("model")) && ("," + r.get("payIds") + ",").contains("," + payId + ",")) {
					n++;
				}
			}
		}
		return n;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		requests.add(form);
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		String reply = "{\"error\":\"unknown model\"}";
		int code = 400;
		if ("1".equals(form.get("model"))) {
			String id = "P" + (++issued);
			orders.put(id, 0);
			reply = "{\"payId\":\"" + id + "\"}";
			code = 200;
		} else if ("2".equals(form.get("model")) && form.get("payIds") != null) {
			StringBuilder sb = new StringBuilder("[");
			for (String id : form.get("payIds").split(",")) {
				if (orders.containsKey(id)) {
					sb.append(sb.length() > 1 ? "," : "").append("{\"payId\":\"").append(id).append("\",\"status\":").append(orders.get(id)).append("}");
				}
			}
			reply = sb.append("]").toString();
			code = 200;
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
