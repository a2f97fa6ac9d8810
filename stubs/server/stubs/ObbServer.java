/*
 * Stand-in for the game's OBB download host (the OBB_URL of the manifest's meta-data): a small
 * file server on 127.0.0.1. It serves only the files a test put on it, answers "Range: bytes=N-"
 * with the rest of the file (206), or 416 past its end, and 404 for files it does not hold.
 * It keeps the Range headers it was sent, so a test can see a download resume.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObbServer
{
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<String> ranges = new CopyOnWriteArrayList<>();

	public ObbServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void put(String path, byte[] data)
	{
		files.put(path, data);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException
	{
		byte[] data = files.get(ex.getRequestURI().getPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if(null!=range){
			ranges.add(range);
		}
		int from = 0;
		int code = 200;
		if(null==data){
			code = 404;
		}else if(null!=range && range.startsWith("bytes=") && range.endsWith("-")){
			from = Integer.parseInt(range.substring(6, range.length()-1));
			code = from<data.length ? 206 : 416;
			if(206==code){
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length-1) + "/" + data.length);
			}
		}
		if(code>=300){
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(code, data.length-from);
		try(OutputStream out = ex.getResponseBody()){
			out.write(data, from, data.length-from);
		}
	}
}
