/*
 * Stand-in for the purchase-verification server behind NotifyServer's notify URL, on 127.0.0.1.
 * It takes the form post (signedData, signature, appId) on any path and answers "OK" only for a
 * signedData/signature pair that a test's own call marked valid; anything else gets "INVALID".
 * Every post is logged with its path and X-Online-Host header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VerifyServer
{
	public static class Post
	{
		public String path;
		public String host;
		public Map<String, String> form = new HashMap<>();
		public volatile String answer;
	}

	private final HttpServer server;
	private final Set<String> valid = ConcurrentHashMap.newKeySet();
	public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());

	public VerifyServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void markValid(String signedData, String signature)
	{
		valid.add(signedData + "\n" + signature);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Post p = new Post();
		p.path = ex.getRequestURI().getPath();
		p.host = ex.getRequestHeaders().getFirst("X-Online-Host");
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		p.answer = valid.contains(p.form.get("signedData") + "\n" + p.form.get("signature")) ? "OK" : "INVALID";
		posts.add(p);
		byte[] body = p.answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
