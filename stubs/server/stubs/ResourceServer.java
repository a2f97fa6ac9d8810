/*
 * Stand-in for the game's resource server: the HTTP host that the engine's requests (JNIHttpHub),
 * JNIFileLoader, downloadPackage and ObbDownloader fetch from. It serves the files a test puts in
 * it, to GET and POST alike, with Cache-Control max-age and Last-Modified; If-Modified-Since at or
 * after that date gets 304, "Range: bytes=N-" gets 206 (416 past the end) unless ranges is false, as
 * on a server that ignores Range and sends the whole file with 200; the body is gzipped when
 * the client accepts gzip, and a missing file gets 404. POST /batch is JNIFileLoader's batch: a
 * count, then per file its URL and cache date (ints little-endian, strings as an int length and the
 * UTF-8 bytes); the reply gives per file its code, content type, max-age, size and data. A .wmlc
 * file goes out as a WAP gateway's page.
 * Every request is logged. hold() keeps each answer half sent until release().
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class ResourceServer
{
	public static class Request
	{
		public String method;
		public String path;
		public Headers headers;
		public byte[] body;
		public volatile int code;
	}

	private static class Entry
	{
		byte[] data;
		long modified;
		int maxAge;
	}

	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Map<String, Entry> files = new ConcurrentHashMap<>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private volatile CountDownLatch gate = new CountDownLatch(0);
	public volatile boolean ranges = true;

	public ResourceServer()
	{
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.setExecutor(threads);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, e.g. for a proxy setting */
	public String host()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path)
	{
		return "http://" + host() + path;
	}

	/** Serves data at path from now on, modified now, with that max-age in seconds. */
	public void put(String path, byte[] data, int maxAge)
	{
		Entry f = new Entry();
		f.data = data;
		f.maxAge = maxAge;
		f.modified = System.currentTimeMillis() / 1000 * 1000;
		files.put(path, f);
	}

	/** The requests for path so far, in order. */
	public List<Request> requests(String path)
	{
		List<Request> list = new ArrayList<>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	public void hold()
	{
		gate = new CountDownLatch(1);
	}

	public void release()
	{
		gate.countDown();
	}

	public void stop()
	{
		release();
		server.stop(0);
		threads.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.headers = ex.getRequestHeaders();
		r.body = ex.getRequestBody().readAllBytes();
		requests.add(r);
		if (r.method.equals("POST") && r.path.equals("/batch")) {
			send(ex, r, 200, batch(r.body));
			return;
		}
		Entry f = files.get(r.path);
		if (f == null) {
			send(ex, r, 404, null);
			return;
		}
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type(r.path));
		h.set("Cache-Control", "max-age=" + f.maxAge);
		h.set("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss zzz").format(new Date(f.modified)));
		if (f.modified <= parse(r.headers.getFirst("If-Modified-Since"))) {
			send(ex, r, 304, null);
			return;
		}
		byte[] data = f.data;
		int code = 200;
		String range = r.headers.getFirst("Range");
		if (ranges && range != null && range.startsWith("bytes=")) {
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from >= data.length) {
				send(ex, r, 416, null);
				return;
			}
			h.set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			data = Arrays.copyOfRange(data, from, data.length);
			code = 206;
		}
		String encodings = r.headers.getFirst("Accept-Encoding");
		if (encodings != null && encodings.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(data);
			}
			data = zipped.toByteArray();
			h.set("Content-Encoding", "gzip");
		}
		send(ex, r, code, data);
	}

	private byte[] batch(byte[] body)
	{
		ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = in.getInt();
		for (int i = 0; i < count; i++) {
			String path = URI.create(string(in)).getPath();
			long since = parse(string(in));
			Entry f = files.get(path);
			int code = f == null ? 404 : f.modified <= since ? 304 : 200;
			byte[] data = code == 200 ? f.data : new byte[0];
			byte[] type = type(path).getBytes(StandardCharsets.UTF_8);
			writeInt(out, code);
			writeInt(out, type.length);
			out.writeBytes(type);
			writeInt(out, f == null ? 0 : f.maxAge);
			writeInt(out, data.length);
			out.writeBytes(data);
		}
		return out.toByteArray();
	}

	private static String string(ByteBuffer in)
	{
		byte[] b = new byte[in.getInt()];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void writeInt(ByteArrayOutputStream out, int v)
	{
		out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
	}

	private static String type(String path)
	{
		String type = path.endsWith(".wmlc") ? "application/vnd.wap.wmlc" : URLConnection.guessContentTypeFromName(path);
		return type != null ? type : "application/octet-stream";
	}

	private static SimpleDateFormat format(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/** An HTTP date (RFC 1123 or asctime), or -1 for none. */
	private static long parse(String date)
	{
		for (String pattern : new String[] {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"}) {
			try {
				return format(pattern).parse(date).getTime();
			} catch (Exception e) {
			}
		}
		return -1;
	}

	/** Sends the answer; while held, only the first half of the body goes out until release(). */
	private void send(HttpExchange ex, Request r, int code, byte[] data) throws IOException
	{
		r.code = code;
		ex.sendResponseHeaders(code, data == null ? -1 : data.length);
		if (data != null) {
			OutputStream out = ex.getResponseBody();
			out.write(data, 0, data.length / 2);
			out.flush();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(data, data.length / 2, data.length - data.length / 2);
		}
		ex.close();
	}
}
