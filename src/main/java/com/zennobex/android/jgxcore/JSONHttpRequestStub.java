package com.zennobex.android.jgxcore;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of JSONHttpRequest. mParams null means GET. On success the reply is in mJSONObject or
 * mJSONArray, whichever the server sent.
 */
public class JSONHttpRequestStub {
	public JSONHttpRequestListener mListener = null;
	public String mURL = null;
	public Object mUserData = null;
	public List<NameValuePair> mParams = null;
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
}
