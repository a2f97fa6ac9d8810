/*
 * Runs on its own thread, taking the highest-priority stub from a shared request list and
 * performing the exchange with HttpURLConnection. Each stub is handed to the shared result list
 * twice: after the connection is set up, while its status is still READY, and at the end with DONE
 * or ERROR. Each handoff blocks, polling, until JNIHttpHub.Update marks the stub notified or the
 * thread is stopped. Stop flags the loop to end and drops the connection, Start starts or restarts
 * the thread, and cancel aborts the current stub.
 */
package com.zennobex.android.jgxcore;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable
{
	/**
	 * A single switch shared by all workers, gating the response-code and error logs.
	 */
	public static boolean mDebug = false;
	
	private final String		TAG = "JNIHttp";
	
	private JNIHttpHub			mHttpHub = null;
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;
	private Thread				oThread = null;
	private HttpURLConnection	oConnection= null;
	private JNIHttpStub			oCurStub = null;
	/**
	 * Set to 1 by Stop; it ends the run loop and any wait in AddNotifyList.
	 */
	private int					iDone = 0;
	
	
	public JNIHttpThread(JNIHttpHub oHub, Vector<JNIHttpStub> vRequest, Vector<JNIHttpStub> vResult){
		mHttpHub=oHub;
		vRequestList=vRequest;
		vResultList=vResult;
		oThread=new Thread(this);
	}
	
	/**
	 * Resets the flag, enqueues, then polls every 100 ms until Update sets the flag; when the
	 * thread is already stopped it neither enqueues nor waits.
	 */
	private void AddNotifyList(JNIHttpStub oStub) throws InterruptedException
	{
		if (1!=iDone)
		{	
    		oStub.setNotified(0);
    		
    		synchronized (vResultList) {	
    			vResultList.addElement(oStub);
    		}
	    	
			while ((oStub.getNotified()==0) && (1!=iDone))
				Thread.sleep(100);
		}
	}
	
	/**
	 * Returns 1 when the response looked like a gateway wml page, in which case no notification is
	 * sent; otherwise it returns 0 after notifying DONE or ERROR.
	 */
	private int DoRequest(JNIHttpStub oStub)
	{
		int iCMCCWap = 0;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null, baos2 = null;

		try {
	    	String sURL=oStub.getURL();
	    	
	    	int index;
	    	
	    	if (mHttpHub.sPathProxy != null && mHttpHub.sPathProxy.length() > 0)
	    	{
	    		index = sURL.indexOf("/", 7);
	    		if (index < 0)
	    			index = sURL.length();	
	    		
	    		int index2 = sURL.indexOf("gameserver.example");
	    		if (index2 > 0 && index2 < index)
	    		{
	    			index2 = sURL.indexOf(".", 7);
	    			if (index2 >= 0)
	    			{
	    				String sDomain = sURL.substring(7, index2);
	    				sURL = "http://" + mHttpHub.sPathProxy + sURL.substring(index);
	    			}
	    		}
	    	}
	    	
	    	// The host is taken from the URL as rewritten so far, so X-Online-Host carries the
	    	// path proxy host if one was applied.
	    	index = sURL.indexOf("/", 7);
	    	
	    	if (index < 0)
	    		index = sURL.length();
    		
	    	String sHost = sURL.substring(7, index);
	    		    	
	    	String strProxy = mHttpHub.getProxy();
	    	
	    	if (strProxy!=null && strProxy.length()>0){

	    		sURL="http://"+strProxy + sURL.substring(index);
	    	}

	    	// A host without a dot, such as "localhost", ends the request with ERROR.
	    	if (sHost.indexOf(".") < 0)
	    		throw (new Exception("Error of host!"));
	    	
	    	if (oStub.IsCancelled()){
	    		throw (new Exception("User cancel!"));	 
	    	}
	    	
        	oConnection = (HttpURLConnection) (new URL(sURL)).openConnection();
        	oStub.setConnection(oConnection);
        	oConnection.setDoInput(true);
        	oConnection.setUseCaches(false);
			if (strProxy!=null && strProxy.length()>0){
				oConnection.setRequestProperty("X-Online-Host",sHost);
	    		oConnection.setRequestProperty("Accept", "*/*");
	    	}	    
	    	
	    	oConnection.setRequestProperty("Content-type", "application/octet-stream");
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");
			oConnection.setRequestProperty("Accept-Encoding", "gzip");
			// First handoff: the status is still READY, so the listener's OnHttpOpen runs while
			// the connection is open but not yet connected, and it may still add headers or change
			// the method.
			AddNotifyList(oStub);
			
			// Read only after the open callback, so a method the listener sets there is used.
			oConnection.setRequestMethod(oStub.getMethod());		
			if (oStub.getMethod().equals(JNIHttpStub.JNIHTTP_POST)){
				oConnection.setDoOutput(true);
			}
			
			// An HTTP date in GMT, e.g. "Thu, 01 Jan 1970 00:00:00 GMT".
			if (oStub.getDate() > 0){	
				Date dTemp = new Date(oStub.getDate());
				SimpleDateFormat oFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
				oFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String sDate = oFormat.format(dTemp);
				oConnection.setRequestProperty("If-Modified-Since", sDate);
			}
	    	    
			if (oStub.IsCancelled()){
	    		throw (new Exception("User cancel!"));	 
	    	}
	    	 
			oConnection.connect();
			
			// The body is written only when it is non-empty.
			if (oStub.getRequestContent()!=null && oStub.getRequestContent().length>0){
					os = oConnection.getOutputStream();
					os.write(oStub.getRequestContent());
					os.close();
					os=null;
	    	}		
			    	
			int iResponseCode=oConnection.getResponseCode();
			oStub.setStatusCode(iResponseCode);
			oStub.setStatusMsg(oConnection.getResponseMessage());
			
			if (mDebug) Log.i(TAG, String.format("responed code : %d", iResponseCode));
			
			String sContentType = oConnection.getContentType();
			// A wml page here is taken as a CMCC-WAP gateway page. "wmlc" always counts, while
			// plain "wml" counts only before the first hit. Returning 1 makes run() retry without
			// any notification, and report ERROR after the third attempt.
			if (iResponseCode < 300) {
				if (sContentType != null) {
					String sLower = sContentType.toLowerCase();
					if (sLower.indexOf("wmlc") >= 0) {
						mHttpHub.wmlCount++;
						iCMCCWap = 1;
						throw (new Exception("CMCC-WAP?"));
					}
					if (sLower.indexOf("wml") >= 0 && mHttpHub.wmlCount == 0) {
						mHttpHub.wmlCount++;
						iCMCCWap = 1;
						throw (new Exception("CMCC-WAP?"));
					}
				}
				
				if (oStub.IsCancelled()) {
					throw (new Exception("User cancel!"));
				}

				is = oConnection.getInputStream();
				byte[] ba = new byte[512];

				baos = new ByteArrayOutputStream();
				while (true) {
					int n = is.read(ba);
					if (n == -1)
						break;
					// Cancellation is checked after every 512-byte read.
					if (oStub.IsCancelled()) {
						throw (new Exception("User cancel!"));
					}
					baos.write(ba, 0, n);

				}

				String contentEncoding = oConnection.getContentEncoding();

				if (contentEncoding == null || contentEncoding.toLowerCase().indexOf("gzip") < 0) {
					oStub.setRespondContent(baos.toByteArray());
				} else {
					InputStream gzipInputStream = null;
					if (contentEncoding.toLowerCase().indexOf("gzip") > -1) {
						gzipInputStream = new GZIPInputStream(
								new ByteArrayInputStream(baos.toByteArray()));
					}

					baos2 = new ByteArrayOutputStream();
					while (true) {
						int n = gzipInputStream.read(ba);
						if (n == -1)
							break;
						baos2.write(ba, 0, n);
					}

					oStub.setRespondContent(baos2.toByteArray());
					gzipInputStream.close();
					gzipInputStream = null;
				}

				baos.close();
				baos = null;

				// HttpURLConnection.getDate gives 0 when the response has no Date header.
				oStub.setDate(oConnection.getDate());
			} else {
				// Example: a 304 reply keeps status code 304, gets null content and is still
				// reported as DONE.
				oStub.setRespondContent(null);
			}
			
			// Keeps an ERROR set earlier; a USERCANCELED status is kept by setStatus(int) itself.
			if (oStub.setStatus()!=JNIHttpStub.JGMSHTTP_ERROR){
				oStub.setStatus(JNIHttpStub.JGMSHTTP_DONE);				
			}  
			AddNotifyList(oStub);    	
			
		} catch (Exception e) {
			// In the wml case no notification is sent, so run() can retry the same stub.
			if (iCMCCWap == 0) {
				try{
					oStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
					AddNotifyList(oStub);
				} catch (Exception e2) {
					e2.printStackTrace();				
				}
				if (mDebug) Log.i(TAG, String.format("error : %s", e.getMessage()));
			}
		} finally {
			try {
				// The stub loses its connection here, so addRequestHeader and getRespondHeader do
				// nothing afterwards.
				oStub.setConnection(null);

				if (os != null) {
					os.close();
				}

				if (is != null) {
					is.close();
				}

				if (baos != null) {
					baos.close();
				}

				if (baos2 != null) {
					baos2.close();
				}

				if (oConnection != null) {
					oConnection.disconnect();
					oConnection = null;
				}
			} catch (Exception e) {
			}
		}
		
		return iCMCCWap;
	}
	
	/**
	 * If the thread is alive, this cancels the current stub, stops the thread and joins it; the
	 * join lasts until the current request and handoff wait end, and a fresh thread is then
	 * started.
	 */
	public void Start(){
		if (!oThread.isAlive()){
			oThread.start();
		}else{
			cancel();
			Stop();
			try{
				oThread.join();
			}catch (InterruptedException e){}
			iDone=0;
			oThread=new Thread(this);
			oThread.start();
		}
	}

	public void Stop(){
		iDone=1;
		try{
			if (null!=oConnection)
				oConnection.disconnect();
		}catch (Exception e){}
	}
	
	/**
	 * Calls OnHttpCancel on the caller's thread before marking the stub; DoRequest sees the flag
	 * only at its next check.
	 */
	public void cancel(){
		if (oCurStub!=null){
			if (oCurStub.getListener()!=null)
				oCurStub.getListener().OnHttpCancel(oCurStub);
			oCurStub.cancel();
		}
	}
	
	public String getInfo(){
		if (oCurStub!=null)
			return oCurStub.getURL();
		else
			return "Free";
	}
	
	public int isBusy(){
		return (oCurStub!=null)?1:0;
	}
	
	public void run() {
		try {
			// iS starts at -1 and only a strictly higher priority replaces the choice, so among
			// equal priorities the earliest queued wins and only priorities of 0 or more are
			// picked.
			while (1 != iDone) {
				synchronized (vRequestList) {
					oCurStub = null;
					int x, s, iS = -1, iIndex = -1;
					s = vRequestList.size();
					// pick the pending stub with the highest priority
					for (x = 0; x < s; x++) {
						JNIHttpStub oTmpStub = vRequestList.elementAt(x);
						if (oTmpStub.iPriority > iS) {
							iS = oTmpStub.iPriority;
							oCurStub = oTmpStub;
							iIndex = x;
						}
					}
					if (null != oCurStub)
						vRequestList.removeElementAt(iIndex);
				}

				try {
					if (null != oCurStub) {
						// Example: three wmlc replies in a row give three DoRequest calls, each
						// followed by a 200 ms pause, and then a single ERROR notification.
						int i = 0, m = 3;
						do {
							m = DoRequest(oCurStub);
							i++;
							Thread.sleep(200);
						} while ((1 == m) && (i < 3));
						if (1 == m) {
							oCurStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
							AddNotifyList(oCurStub);
						}
					}
					// A 200 ms idle pause between polls of the queue.
					Thread.sleep(200);
				} catch (InterruptedException iE) {
				}
			}
		} catch (Exception iE) {
		}
	}

}
