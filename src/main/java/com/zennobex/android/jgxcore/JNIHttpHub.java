/*
 * Queues HTTP requests as JNIHttpStub objects on a sync or an async list, and JNIHttpThread
 * workers take them from those lists. Workers hand stubs back through the shared notify list, and
 * Update(), called by the owner, runs the listener callbacks and marks each stub notified so that
 * the waiting worker can go on. initThread must run before any queued request is served, and
 * freeThreads stops the workers and clears every list. Requests made with a native handle use an
 * inner listener that forwards each event to the native methods. getProxy picks the explicit proxy
 * if one is set, otherwise the system default proxy unless Wi-Fi is enabled with connection info.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub
{
	/**
	 * Used only by getProxy, to reach the activity's system services.
	 */
	private JNIApp mMainApp = null;
	
	/**
	 * Each queue is locked on itself both by the request methods here and by the worker that takes
	 * stubs from it; only iSyncThread drains this one.
	 */
	private Vector<JNIHttpStub>		iSyncRequestList = new Vector<JNIHttpStub>();
	private Vector<JNIHttpStub>		iAsyncRequestList= new Vector<JNIHttpStub>();
	/**
	 * Filled by worker threads and emptied only by Update; a worker waits on its stub until Update
	 * sets its notified flag, so Update must keep being called.
	 */
	private Vector<JNIHttpStub>		iNotifyList=new Vector<JNIHttpStub>();
	private Vector<JNIHttpThread>	iAsyncThreads = new Vector<JNIHttpThread>();
	private JNIHttpThread			iSyncThread=null;
	private JNICommHttpListener		iCommListener=new JNICommHttpListener();
	
	private String					sProxy = null;
	
	public Hashtable<String, String> htHostTable = new Hashtable<String, String>();
	/**
	 * Shared by every worker's DoRequest; once it is nonzero, content typed plain "wml" no longer
	 * causes a retry.
	 */
	public int wmlCount = 0;
	
	/**
	 * When non-empty, DoRequest rewrites URLs whose host contains a fixed domain so that they go
	 * to this host instead.
	 */
	public String					sPathProxy=null;
	
	/**
	 * Bridges stub events to native code for stubs made through the handle-taking request method.
	 */
	private class JNICommHttpListener implements JNIHttpListener{
		@Override
		public int OnHttpCancel(JNIHttpStub stub) {
			// A zero handle means there is no native peer, or the stub was cancelled, since
			// JNIHttpStub.cancel zeroes it; then nothing is forwarded.
			if (stub.iJNIPrivate!=0)
				nativeHttpStubCancel(stub.iJNIPrivate);
			return 0;
		}
		@Override
		public int OnHttpDone(JNIHttpStub stub) {
			if (stub.iJNIPrivate!=0)
				nativeHttpStubDone(stub.iJNIPrivate);
			return 0;
		}
		@Override
		public int OnHttpError(JNIHttpStub stub) {
			if (stub.iJNIPrivate!=0)
				nativeHttpStubError(stub.iJNIPrivate);
			return 0;
		}
		@Override
		public int OnHttpOpen(JNIHttpStub stub) {
			if (stub.iJNIPrivate!=0)
				nativeHttpStubOpen(stub.iJNIPrivate);
			return 0;
		}
	}
	
	
	public JNIHttpHub(JNIApp main) {
		mMainApp=main;
	}
	
	
	/**
	 * A positive iLogDate later becomes an If-Modified-Since header; a stub with a higher iPrio is
	 * taken first by a worker's run loop.
	 */
	public JNIHttpStub request(String sURL, JNIHttpListener oListener, long iLogDate, boolean bAsync, int iPrio){
		
		JNIHttpStub oTmpStub = new JNIHttpStub();

		oTmpStub.setURL(sURL);
		oTmpStub.setDate(iLogDate);
		oTmpStub.getListener(oListener);
		oTmpStub.setPriority(iPrio);
		if (bAsync){
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(oTmpStub);
			}
		}else{
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(oTmpStub);
			}
		}
		return oTmpStub;
	
	}
	
	/**
	 * A date of 0 means no conditional header is sent; the stub is returned as an Object for the
	 * native caller to keep.
	 */
	public Object request(String sURL, int iJNIPrivate, int iAsync, int iPrio, int iFlags) {
		JNIHttpStub oTmpStub = new JNIHttpStub();

		oTmpStub.setURL(sURL);
		oTmpStub.setDate(0);
		oTmpStub.getListener(iCommListener);
		oTmpStub.iJNIPrivate=iJNIPrivate;
		oTmpStub.setPriority(iPrio);
		if (iAsync!=0){
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(oTmpStub);
			}
		}else{
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(oTmpStub);
			}
		}
		return oTmpStub;
	}
	
	/**
	 * Reads each stub's current status through the no-argument setStatus() and calls the matching
	 * listener method, so a worker's first handoff (still READY) gives OnHttpOpen and its last
	 * gives DONE, ERROR or cancel.
	 */
	public void Update()
	{
		synchronized (iNotifyList) {
			int x;
			// The size is read once; because the lock is held for the whole loop, workers cannot
			// add stubs meanwhile.
			int iSize=iNotifyList.size();
			if (iSize>0){
				for (x=0;x<iSize;x++){		
					JNIHttpStub oTmpStub=iNotifyList.elementAt(x);		
					if (oTmpStub!=null)
					{
						try{
							switch (oTmpStub.setStatus()){
							case JNIHttpStub.JNIHTTP_READY:
								if (oTmpStub.getListener()!=null)
									oTmpStub.getListener().OnHttpOpen(oTmpStub);
								break;
							case JNIHttpStub.JGMSHTTP_DONE:
								if (oTmpStub.getListener()!=null)
									oTmpStub.getListener().OnHttpDone(oTmpStub);
								break;
							case JNIHttpStub.JGMSHTTP_ERROR:
								if (oTmpStub.getListener()!=null)
									oTmpStub.getListener().OnHttpError(oTmpStub);
								break;
							case JNIHttpStub.JGMSHTTP_USERCANCELED:
								if (oTmpStub.getListener()!=null)
									oTmpStub.getListener().OnHttpCancel(oTmpStub);
								break;
							}
						}catch(Exception e){}
						oTmpStub.setNotified(1);
					}
				}
				iNotifyList.removeAllElements();
			}
		}
	}
	
	/**
	 * Sends OnHttpCancel for every queued stub, empties both queues, then has each worker cancel
	 * its current stub; the threads keep running. It uses iSyncThread directly, so initThread must
	 * have run first.
	 */
	public void Reset()
	{
		int i;
		synchronized (iSyncRequestList) {
			for (i=0;i<iSyncRequestList.size();i++){
				JNIHttpStub oTmpStub=iSyncRequestList.elementAt(i);		
				if (oTmpStub.getListener()!=null)
					oTmpStub.getListener().OnHttpCancel(oTmpStub);
			}
			iSyncRequestList.removeAllElements();
		}
		synchronized (iAsyncRequestList) {
			for (i=0;i<iAsyncRequestList.size();i++){
				JNIHttpStub oTmpStub=iAsyncRequestList.elementAt(i);		
				if (oTmpStub.getListener()!=null)
					oTmpStub.getListener().OnHttpCancel(oTmpStub);
			}
			iAsyncRequestList.removeAllElements();
		}
		for (i=0;i<iAsyncThreads.size();i++){
			JNIHttpThread oTmpThread=iAsyncThreads.elementAt(i);
			oTmpThread.cancel();
		}
		iSyncThread.cancel();
	}
	
	/**
	 * Starts iThreadNum async workers sharing the async queue and one sync worker; all share
	 * iNotifyList, and with 0 the async queue is never drained.
	 */
	public void initThread(int iThreadNum) {
		int i;
		for (i = 0; i < iThreadNum; i++) {
			JNIHttpThread oTmpThread = new JNIHttpThread(this,
					iAsyncRequestList, iNotifyList);
			oTmpThread.Start();
			iAsyncThreads.addElement(oTmpThread);
		}
		iSyncThread = new JNIHttpThread(this, iSyncRequestList, iNotifyList);
		iSyncThread.Start();
	}
	
	/**
	 * Stop only flags the workers and drops their connections without joining them; the queued and
	 * pending stubs are then discarded with no callbacks.
	 */
	public void freeThreads()
	{
		int i;
		for (i=0;i<iAsyncThreads.size();i++){
			JNIHttpThread oTmpThread=iAsyncThreads.elementAt(i);		
			oTmpThread.Stop();
		}
		
		if (null!=iSyncThread)
			iSyncThread.Stop();
		iSyncThread=null;
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements();
		iAsyncThreads.removeAllElements();
	}

	/**
	 * Example: with no explicit proxy, Wi-Fi off and a default proxy "gw.local" on port 8080, the
	 * result is "gw.local:8080"; on port 80 it is just "gw.local".
	 */
	public String getProxy() {
		String sTmpProxy=null;		
		if (sProxy!=null && sProxy.length()>0){
			sTmpProxy=sProxy;	
		} else {
			WifiManager oWifiMgr=(WifiManager) mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
			if (oWifiMgr!=null && oWifiMgr.isWifiEnabled() &&
					oWifiMgr.getConnectionInfo()!=null){
				// on Wi-Fi no proxy is used
			} else {
				// Proxy.getDefaultPort gives -1 when no proxy is configured, so only a positive
				// port selects one.
				if (Proxy.getDefaultPort()>0){
					sTmpProxy=Proxy.getDefaultHost();
					if (80!=Proxy.getDefaultPort()){
						sTmpProxy=sTmpProxy + ":" + Proxy.getDefaultPort();
					}
				}	
			}
		}
		return sTmpProxy;
	}


	public void setProxy(String sProxy) {
		this.sProxy = sProxy;
	}
	
	/**
	 * Each receives the handle given to the second request method, via JNICommHttpListener.
	 */
	public native void nativeHttpStubOpen(int iJNIPrivate);
	public native void nativeHttpStubDone(int iJNIPrivate);
	public native void nativeHttpStubError(int iJNIPrivate);
	public native void nativeHttpStubCancel(int iJNIPrivate);
}
