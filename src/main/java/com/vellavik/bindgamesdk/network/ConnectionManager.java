/*
 * Builds Apache HttpClient instances with fixed timeouts; each call to getNewHttpClient returns a
 * new client with its own parameters, so callers share no connection state.
 */
package com.vellavik.bindgamesdk.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionManager {

	/** 连接超时，毫秒 **/
	private static final int CONNECTION_TIMEOUT = 10000;
	/** 读取超时，毫秒 **/
	private static final int SO_TIMEOUT = 20000;

	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		// A connect taking over 10 s, or a read waiting over 20 s for data, ends the request with
		// a timeout exception.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
