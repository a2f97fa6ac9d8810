/*
 * Stand-in for the bind SDK's account server (KZBindGameInstance.REQUEST_URL): answers the
 * GET /android?data={json} requests of KZSDKRequestClient (WowsBoundInfo, WowsBindCheck, WowsBind,
 * WowsUnbind, StartLog) with {"error": code, ...} from the accounts and bindings it keeps in memory.
 * Codes: 0 done; 200401 unknown account or wrong password; 200410 account not activated;
 * 200500 the role has no binding; 200502 the role is already bound; 200504 the role cannot bind.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BindServer
{
	private final HttpServer server;
	/** account -> {password, nickName, activated} */
	private final Map<String, JSONObject> accounts = new HashMap<>();
	/** areaID/sourceID/roleID -> {account, gameAreaID} */
	private final Map<String, JSONObject> bindings = new HashMap<>();
	private final Set<String> lockedRoles = new HashSet<>();
	private final List<JSONObject> requests = new ArrayList<>();

	public BindServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/android", this::handle);
		server.start();
	}

	/** The value for KZBindGameInstance.REQUEST_URL. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android?";
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void addAccount(String account, String password, String nickName) throws Exception
	{
		accounts.put(account, new JSONObject().put("password", password).put("nickName", nickName).put("activated", true));
	}

	public synchronized void setActivated(String account, boolean activated) throws Exception
	{
		accounts.get(account).put("activated", activated);
	}

	public synchronized void bindRole(String areaID, String sourceID, String roleID, String account, String gameAreaID) throws Exception
	{
		bindings.put(areaID + "/" + sourceID + "/" + roleID, new JSONObject().put("account", account).put("gameAreaID", gameAreaID));
	}

	/** The role may not be bound (200504). */
	public synchronized void lockRole(String areaID, String sourceID, String roleID)
	{
		lockedRoles.add(areaID + "/" + sourceID + "/" + roleID);
	}

	/** The account bound to the role, or null. */
	public synchronized String boundAccount(String areaID, String sourceID, String roleID)
	{
		JSONObject b = bindings.get(areaID + "/" + sourceID + "/" + roleID);
		return b == null ? null : b.optString("account");
	}

	/** The data of the requests received with that method, oldest first. */
	public synchronized List<JSONObject> requests(String method)
	{
		List<JSONObject> list = new ArrayList<>();
		for(JSONObject r : requests){
			if(method.equals(r.optString("method"))){
				list.add(r);
			}
		}
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] body;
		try{
			String query = exchange.getRequestURI().getRawQuery();
			JSONObject in = new JSONObject(URLDecoder.decode(query.substring(query.indexOf("data=") + 5), "UTF-8"));
			body = answer(in).toString().getBytes(StandardCharsets.UTF_8);
		}catch(Exception e){
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()){
			out.write(body);
		}
	}

	private synchronized JSONObject answer(JSONObject in) throws Exception
	{
		requests.add(in);
		String method = in.getString("method");
		String role = in.optString("areaID") + "/" + in.optString("sourceID") + "/" + in.optString("roleID");
		JSONObject out = new JSONObject();
		if(method.equals("StartLog")){
			return out.put("error", 0);
		}
		if(method.equals("WowsBoundInfo") || method.equals("WowsUnbind")){
			JSONObject b = bindings.get(role);
			if(lockedRoles.contains(role)){
				return out.put("error", 200504);
			}
			if(b == null){
				return out.put("error", 200500);
			}
			if(method.equals("WowsUnbind")){
				bindings.remove(role);
				return out.put("error", 0);
			}
			return out.put("error", 0).put("account", b.getString("account")).put("gameAreaID", b.getString("gameAreaID"))
					.put("nickName", accounts.get(b.getString("account")).getString("nickName"));
		}
		// WowsBindCheck and WowsBind: the account's password and activation first
		JSONObject a = accounts.get(in.optString("account"));
		if(a == null || !a.getString("password").equals(in.optString("password"))){
			return out.put("error", 200401);
		}
		if(!a.getBoolean("activated")){
			return out.put("error", 200410);
		}
		if(method.equals("WowsBindCheck")){
			return out.put("error", 0).put("nickName", a.getString("nickName"));
		}
		if(lockedRoles.contains(role)){
			return out.put("error", 200504);
		}
		if(bindings.containsKey(role)){
			return out.put("error", 200502);
		}
		bindRole(in.optString("areaID"), in.optString("sourceID"), in.optString("roleID"), in.getString("account"), in.getString("gameAreaID"));
		return out.put("error", 0);
	}
}
