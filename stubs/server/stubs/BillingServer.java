/*
 * Stand-in for the billing server and pay page that KZPurchase talks to (the KZPURCHASE_*_URL
 * properties): /pay/getPayid issues an order id and time, /pay/queryOrdersStatus answers each
 * order's status, /pay/payComplete takes the game's confirmation, /m/pay.do is the pay page, which
 * takes the signed request only if its sign is the MD5 of the issued order's id, game, imei,
 * price (%.2f), time and memo with the key. Every order is unpaid (status 0) until a test's own
 * setStatus call says otherwise; a confirmed paid order answers 2. While down is set, every
 * request gets HTTP 503.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BillingServer
{
	public static class Order
	{
		public Map<String,String> request;	// the order request's parameters
		public String payId, time;
		public volatile int status = 0;
		public volatile int confirms = 0;
		public volatile int queries = 0;
		public volatile boolean paged = false;		// the pay page got a correctly signed request
	}

	public volatile boolean down = false;
	private final Map<String,Order> orders = new LinkedHashMap<String,Order>();
	private final String key;
	private final HttpServer server;

	public BillingServer(String key) throws IOException
	{
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized Order order(String payId)
	{
		return orders.get(payId);
	}

	public synchronized String lastPayId()
	{
		String id = null;
		for(String k : orders.keySet()){
			id = k;
		}
		return id;
	}

	public synchronized void setStatus(String payId, int status)
	{
		orders.get(payId).status = status;
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		Map<String,String> form = new HashMap<String,String>();
		for(String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")){
			int eq = pair.indexOf('=');
			if(eq>0){
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq+1), "UTF-8"));
			}
		}
		String path = ex.getRequestURI().getPath();
		String reply = null;
		int code = 200;
		if(down){
			code = 503;
		}else if(path.equals("/pay/getPayid")){
			Order o = new Order();
			o.request = form;
			o.payId = "P" + (1001 + orders.size());
			o.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			orders.put(o.payId, o);
			reply = "{\"payId\":\"" + o.payId + "\",\"time\":\"" + o.time + "\"}";
		}else if(path.equals("/pay/queryOrdersStatus")){
			reply = "";
			for(String id : form.get("payIds").split(",")){
				Order o = orders.get(id);
				if(null!=o){
					o.queries++;
				}
				reply += (reply.isEmpty() ? "" : ",") + "{\"payId\":\"" + id + "\",\"status\":" + (null!=o ? o.status : -4) + "}";
			}
			reply = "[" + reply + "]";
		}else if(path.equals("/pay/payComplete")){
			Order o = orders.get(form.get("payId"));
			if(null!=o){
				o.confirms++;
				if(1==o.status){
					o.status = 2;
				}
			}
			reply = "{\"payId\":\"" + form.get("payId") + "\",\"status\":" + (null!=o ? o.status : -4) + "}";
		}else if(path.equals("/m/pay.do")){
			Order o = orders.get(form.get("payId"));
			Map<String,String> r = null!=o ? o.request : null;
			if(null!=o && o.time.equals(form.get("paytime"))
					&& md5(o.payId + r.get("gameid") + r.get("imei") + String.format(Locale.US, "%.2f", Double.parseDouble(r.get("payprice")))
							+ o.time + r.get("paymemo") + key).equals(form.get("sign"))){
				o.paged = true;
				reply = "<html><body>pay " + o.payId + "</body></html>";
			}else{
				code = 403;
			}
		}else{
			code = 404;
		}
		byte[] body = null!=reply ? reply.getBytes(StandardCharsets.UTF_8) : new byte[0];
		ex.sendResponseHeaders(code, body.length>0 ? body.length : -1);
		try(OutputStream os = ex.getResponseBody()){
			os.write(body);
		}
	}

	private static String md5(String s)
	{
		try{
			StringBuilder sb = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))){
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
