package com.zennobex.android.jgxcore;

/**
 * Results of a JSONHttpRequest. errorCode is 0 for a status other than 200 and -1 for an exception.
 */
public interface JSONHttpRequestListener {
	public void OnJSONRequestDone(JSONHttpRequestStub stub);
	public void OnJSONRequestError(JSONHttpRequestStub stub, int errorCode);
	public void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
