/*
 * Carries one HTTP request from queuing to completion: URL, method, body, priority,
 * If-Modified-Since date, listener, the live connection while a worker uses it, and the response
 * code, message and body. Status starts at READY. Once cancel() sets USERCANCELED, setStatus(int)
 * can no longer change it, so a later DONE or ERROR cannot hide the cancellation. The no-argument
 * setStatus() reads the status, and getListener(listener) assigns it.
 */
package com.zennobex.android.jgxcore;

import java.net.HttpURLConnection;

public class JNIHttpStub
{
	private int iStatusCode;
	private String sStatusMsg;
	private byte[] aSendData;
	private byte[] aRecvData;
	public static final String JNIHTTP_POST = "POST";
	public static final String JNIHTTP_GET = "GET";
	public static final int JGMSHTTP_DONE = 0x0001;
	public static final int JGMSHTTP_ERROR = 0x0002;
	public static final int JGMSHTTP_USERCANCELED = 0x0003;

	public static final int JNIHTTP_READY = 0;
	/**
	 * setMethod upper-cases its argument, so "post" still matches JNIHTTP_POST in the worker.
	 */
	private String iMethod = JNIHTTP_GET;
	/**
	 * 0 while a worker waits for Update to dispatch this stub; Update sets it to 1 to release the
	 * worker.
	 */
	private int iNotified = 0;

	/**
	 * Milliseconds since the epoch; before the request, a value of 0 sends no If-Modified-Since
	 * header, and after a response under 300 it holds the server's Date value.
	 */
	private long iDate = 0;

	private String sURL = null;
	private JNIHttpListener oListener = null;
	private HttpURLConnection oHttpConnection = null;
	public int iPriority = 0;
	private boolean sktPost = false;
	private int iStatus = JNIHTTP_READY;
	
	/**
	 * Native handle; 0 stops JNIHttpHub's inner listener from forwarding events.
	 */
	public int			iJNIPrivate=0;
	
	public boolean IsCancelled(){
	    return (iStatus == JGMSHTTP_USERCANCELED);
	}

	/**
	 * This has effect only while a worker holds the connection and before it connects, such as
	 * inside OnHttpOpen; otherwise it is silently ignored.
	 */
	public void addRequestHeader(String sKey,String sValue){
		if (oHttpConnection!=null){
			try{
				oHttpConnection.setRequestProperty(sKey, sValue);
			} catch (Exception e){}
		}
	}

	/**
	 * Zeroing the handle keeps any later event for this stub from reaching native code.
	 */
	public void cancel() {
		iStatus = JGMSHTTP_USERCANCELED;
		iJNIPrivate=0;
	}

	public HttpURLConnection getConnection() {
		return oHttpConnection;
	}

	public long getDate() {
		return iDate;
	}

	public JNIHttpListener getListener() {
		return oListener;
	}

	public void getListener(JNIHttpListener oListenerP) {
		oListener = oListenerP;
	}

	public String getMethod() {
		return iMethod;
	}

	public int getNotified() {
		return iNotified;
	}

	public int getPriority() {
		return iPriority;
	}

	public byte[] getRequestContent() {
		return aSendData;
	}

	public byte[] getRespondContent() {
		return aRecvData;
	}

	/**
	 * Returns null once the worker's finally block has cleared the connection.
	 */
	public String getRespondHeader(String sName){
		if (oHttpConnection!=null){
			try{
				return oHttpConnection.getHeaderField(sName);
			} catch (Exception e){}
		}
		return null;
	}
	
	public int getStatusCode(){
		return iStatusCode;
	}
	
	public String getStatusMsg(){
		return sStatusMsg;
	}
	
	public String getURL() {
		return sURL;
	}

	public boolean isSocketPost() {
		return sktPost;
	}

	public void setConnection(HttpURLConnection oHttpConnectionP) {
		oHttpConnection = oHttpConnectionP;
	}

	public void setDate(long iDateP) {
		iDate = iDateP;
	}

	public void setMethod(String sMethodP) {		
	    iMethod = sMethodP.toUpperCase();
	}

	public void setNotified(int iNotifiedP) {
		iNotified = iNotifiedP;
	}

	public void setPriority(int iPriorityP) {
		iPriority = iPriorityP;
	}

	public void setRequestContent(byte[] aSendData) {
		this.aSendData = aSendData;
	}

	public void setRespondContent(byte[] sRecvData) {
		this.aRecvData = sRecvData;
	}

	public void setSocketPost(boolean bSktPost) {
		sktPost = bSktPost;
	}

	public int setStatus() {
		return iStatus;
	}

	/**
	 * Example: after cancel(), setStatus(JGMSHTTP_DONE) leaves the status at USERCANCELED.
	 */
	public void setStatus(int iStatus) {
		if (this.iStatus!=JGMSHTTP_USERCANCELED) {
			this.iStatus = iStatus;
		}	
	}
	
	public void setStatusCode(int iStatusCode){
		this.iStatusCode = iStatusCode;
	}

	public void setStatusMsg(String sStatusMsg) {
		this.sStatusMsg = sStatusMsg;
	}
	
	public void setURL(String sURL) {
		this.sURL = sURL;
	}

}
