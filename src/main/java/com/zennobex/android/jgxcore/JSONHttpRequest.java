/*
 * Queues JSON HTTP requests and serves them from worker threads that the constructor starts, each
 * polling the shared list. A worker builds a GET, or a form-encoded POST when params are given,
 * and can route it through the system proxy. It parses a 200 response as a JSON object or array
 * into the stub. The stub then goes to a Handler, so listener callbacks run on the Looper of the
 * thread that built this object rather than on a worker. cancel and close share the list with the
 * workers under its lock.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable {
	
	private final String TAG = "JSONHttpRequest";
	
	public boolean mDebug = false;
	
	/**
	 * Pending stubs, taken first-in first-out by the workers.
	 */
	private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
	
	/**
	 * Workers loop while this is true; close clears it, so each thread exits after its current
	 * pass.
	 */
	private boolean mRunning = false;
	
	private DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
	
	private Context mContext = null;
	
	public JSONHttpRequest(Context context) {
		this(context, 1);
	}
	
	/**
	 * Each thread runs run() against the same queue; a count of 0 starts no worker, and requests
	 * then never run.
	 */
	public JSONHttpRequest(Context context, int mThreadCount) {
		mContext = context;
		mRunning = true;
		for (int i=0; i<mThreadCount; i++) {
			Thread t = new Thread(this);
			t.start();
		}
	}
	
	public void setDebug(Boolean mDebug) {
		this.mDebug = mDebug;
	}

	/**
	 * Returns null while Wi-Fi is enabled with connection info; otherwise returns the system
	 * default proxy host, with ":port" added unless the port is 80, or null when there is no
	 * default port.
	 */
	private String getProxy() {
		
		String proxy = null;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo()!=null) {
			
		} else {
			if (Proxy.getDefaultPort() > 0) {
				proxy = Proxy.getDefaultHost();
				if (80 != Proxy.getDefaultPort()) {
					proxy=proxy+":"+Proxy.getDefaultPort();
				}
			}
		}
		
		return proxy;
	}
	
	/**
	 * Only a stub still queued is removed; one already taken by a worker finishes, but the null
	 * listener makes the handler skip its callbacks.
	 */
	public void cancel(JSONHttpRequestStub mStub) {
		synchronized (mRequestList) {
			mRequestList.removeElement(mStub);
		}
		if (mStub.mListener != null) {
			mStub.mListener.OnJSONRequestCancel(mStub);
		}
		mStub.mListener = null;
	}
	
	public void close() {
		mRunning = false;
		mRequestList.clear();
	}
	
	/**
	 * Null params means GET and a list means a UTF-8 form POST; the returned stub is the handle
	 * for cancel and later carries the parsed result.
	 */
	public JSONHttpRequestStub request(String url, List<NameValuePair> params, JSONHttpRequestListener listener, Object userdata) {
		JSONHttpRequestStub jsonreqStub = new JSONHttpRequestStub();
		
		jsonreqStub.mListener = listener;
		jsonreqStub.mURL = url;
		jsonreqStub.mUserData = userdata;
		jsonreqStub.mParams = params;
		
		synchronized (mRequestList) {
			mRequestList.add(jsonreqStub);
		}
		return jsonreqStub;
	}
	

	public void run() {
		while (mRunning) {
			
			JSONHttpRequestStub jsonreqStub = null;
			
			synchronized (mRequestList) {
				if (!mRequestList.isEmpty()) {
					jsonreqStub = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
		
			if (jsonreqStub != null) {
				Message mMsg = new Message();
				HttpUriRequest httpuriRequest = null;
				String host;
				
				try {
					String url = jsonreqStub.mURL;
					int pos = url.indexOf("/", 7);
					if (pos < 0)
						pos = url.length();
					host = url.substring(7, pos);
					
				
					String proxy = getProxy();
					// Through a proxy the same path is sent to the proxy host, and the real host
					// goes in the X-Online-Host header below.
					if (proxy != null && proxy.length() > 0) 
						url = "http://" + proxy + url.substring(pos);
							
					
					if (mDebug)
						Log.i(TAG, String.format("url : %s", url));
				
					if(jsonreqStub.mParams == null){
						httpuriRequest = new HttpGet(url);
					}else{
						httpuriRequest = new HttpPost(url);
					}
					
					if (jsonreqStub.mParams != null) {
						
						UrlEncodedFormEntity entry = new UrlEncodedFormEntity(
								jsonreqStub.mParams,HTTP.UTF_8);
						
						if (mDebug)
							Log.i(TAG, String.format("post params : %s", new String(EntityUtils.toByteArray(entry), HTTP.UTF_8)));
						((HttpPost) httpuriRequest).setEntity(entry);
						
					}
					// Turns off Expect: 100-continue so a POST body is sent without waiting for
					// the server's go-ahead.
					httpuriRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);   
					
					httpuriRequest.addHeader("Cache-Control", "no-cache");
					httpuriRequest.addHeader("Pragma", "no-cache");
					if (proxy != null) {
						httpuriRequest.addHeader("X-Online-Host", host);
						httpuriRequest.addHeader("Accept", "*/*");
					}
					
					HttpResponse httpResponse = mDefaultHttpClient.execute(httpuriRequest);
					
					if (mDebug)
						Log.i(TAG, String.format("responed code : %d", httpResponse.getStatusLine().getStatusCode()));
					
					String strResult = new String(EntityUtils.toByteArray(httpResponse.getEntity()), HTTP.UTF_8);
					
					if (HttpStatus.SC_OK ==  httpResponse.getStatusLine().getStatusCode()) {
						
						if (mDebug)
							Log.i(TAG, String.format("responed jsoncode : %s", strResult));
						
						// The top-level value fills either mJSONObject or mJSONArray; any other
						// JSON value leaves both null but still reports success.
						Object jobj = new JSONTokener(strResult).nextValue();
						if (jobj.getClass().equals(JSONObject.class)) {
							jsonreqStub.mJSONObject = (JSONObject)jobj;
						} else if (jobj.getClass().equals(JSONArray.class)) {
							jsonreqStub.mJSONArray = (JSONArray)jobj;
						}
						
						// Result codes: 1 for a 200 response, 0 for any other status, -1 for any
						// exception, including network and JSON parse errors.
						mMsg.what = 1;
					} else {
						if (mDebug)
							Log.i(TAG, String.format("responed content : %s", EntityUtils.toString(httpResponse.getEntity())));
						
						mMsg.what = 0;
					}
				} catch (Exception mE) {
					mMsg.what = -1;
					mE.printStackTrace();
				}
				
				mMsg.obj = jsonreqStub;

				handler.sendMessage(mMsg);
		
			}  else {
				try {
					// An empty queue is polled every 100 ms.
					Thread.sleep(100);
				} catch (Exception mE) {
					mE.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Created along with the object, so it is bound to the constructing thread's Looper, which
	 * that thread must have.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			JSONHttpRequestStub stub = (JSONHttpRequestStub) msg.obj;

			if (msg.what == 1) {
				if (stub.mListener != null) {
					stub.mListener.OnJSONRequestDone(stub);
				}
			} else {
				if (stub.mListener != null) {
					stub.mListener.OnJSONRequestError(stub, msg.what);
				}
			}
		}

	};
}
