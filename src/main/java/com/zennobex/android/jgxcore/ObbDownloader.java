/*
 * Downloads one URL into the app's files directory on a background thread that the constructor
 * starts, and reports progress, completion or failure to a listener. The worker never calls the
 * listener itself. It posts message codes to a Handler made in the constructor, and handleMessage
 * turns each code into the matching listener call on that Handler's thread. cancel sets a flag
 * that the copy loop checks after every read.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ObbDownloader implements Runnable
{
	private final String TAG = "ObbDownloader";
	private boolean mDebug = false;
	private Context mContext = null;
	private Thread mThread = null;
	private String mURL = "";
	/**
	 * Written by cancel on the caller's thread and read by the worker; volatile makes the change
	 * visible across threads.
	 */
	private volatile Boolean mCancel = false;
	private Handler mHandler = null;
	private final int kDownloadDone = 0;
	private final int kDownloading = 1;
	private final int kDownloadFailed = 2;
	private ObbDownloaderListener mListener = null;
	
	public interface ObbDownloaderListener
	{
		void onDownloadDone();
		void onDownloadFailed();
		void onDownloading(int pos, int len);
	}
	
	private String getProxy()
	{
		String strProxy = null;
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if (null == wifi || !wifi.isWifiEnabled() || null == wifi.getConnectionInfo())
		{
			if (Proxy.getDefaultPort() > 0)
			{
				strProxy = Proxy.getDefaultHost();
			
				// has port	?
				if (80 != Proxy.getDefaultPort())
				{
					strProxy += ":" + Proxy.getDefaultPort();
				}
			}
		}
		
		return strProxy;
	}
	
	public ObbDownloader(Context context, String strURL, ObbDownloaderListener listener)
	{
		mContext = context;
		mListener = listener;
		mURL = strURL;
		
		mThread = new Thread(this);
		// Created on the constructing thread, so that thread must have a Looper; every listener
		// callback runs there.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case kDownloadDone :
					if (null != mListener)
					{
						mListener.onDownloadDone();
					}
					break;	
					
				case kDownloading :
					if (null != mListener)
					{
						mListener.onDownloading(msg.arg1, msg.arg2);
					}
					break;
					
				case kDownloadFailed :
					if (null != mListener)
					{
						mListener.onDownloadFailed();
					}
					break;	
				}
			}
		};
		
		// Started only after mHandler is assigned, since run posts to it.
		mThread.start();
	}
	
	public void cancel()
	{
		mCancel = true;
	}
	
	@Override
	public void run() 
	{
		FileOutputStream fOutput = null;
		HttpURLConnection conn = null;
		InputStream inData = null;
		try 
		{
			String strURL = mURL;
			
			int pos = strURL.indexOf("/", 7);
			if (pos < 0)
			{
				pos = strURL.length();
			}
			
			String virtualHost = strURL.substring(7, pos);
			
			// get proxy
			String strProxy = getProxy();
			if (null != strProxy && strProxy.length() > 0)
			{
				strURL = "http://" + strProxy + strURL.substring(pos);
			}
			
			if (mDebug) Log.i(TAG, String.format("url : %s", strURL));
		
			conn = (HttpURLConnection)new URL(strURL).openConnection();					
			conn.setDoInput(true);
			conn.setUseCaches(false);
			
			// proxy ?
	        if (null != strProxy)
	        {
	        	conn.setRequestProperty("X-Online-Host", virtualHost);
				conn.setRequestProperty("Accept", "*/*");
	        }
			
			// set option
			conn.setRequestProperty("Content-type", "application/octet-stream");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Pragma", "no-cache");
			
			// create file
			File savePath = mContext.getFilesDir();
			// The local name is the URL's path and query with every slash turned into an
			// underscore; the path /obb/main.obb becomes _obb_main.obb.
			String fileName = new URL(mURL).getFile().replace('/', '_');
			File dataFile = new File(savePath, fileName);
			
			if (mDebug) Log.i(TAG, String.format("file : %s", dataFile.getAbsolutePath()));
			
			// already exists
			if (dataFile.exists())
			{
			}
			
			// connect
			int fileLen = conn.getContentLength();
			
			// response
			int ret = conn.getResponseCode();
			// Only a 200 response is written to disk. fileLen may be -1 when the server sends no
			// length, and it is passed on unchanged as the total in each progress message.
			if (HttpURLConnection.HTTP_OK == ret)
			{
				inData = conn.getInputStream();
				int downloaded = 0;
				int bufSize = 1024 * 1024;
				byte[] data = new byte[bufSize];
							
				// write data to file
				fOutput = new FileOutputStream(dataFile);
				while ((ret = inData.read(data)) != -1)
				{
					// Cancel is checked after each read. Throwing routes to the catch, so the
					// listener gets onDownloadFailed and the partly written file stays in place.
					if (mCancel)
					{
						throw new Exception("cancel!");
					}
					
					fOutput.write(data, 0, ret);
					downloaded += ret;
					
					// One progress message per read, at most 1 MiB each, carrying the running byte
					// count and the reported length.
					Message msg = new Message();
					msg.what = kDownloading;
					msg.arg1 = downloaded;
					msg.arg2 = fileLen;
					
					mHandler.sendMessage(msg);
				}
				
				// Sent only after read returns -1; the finally block still closes the streams.
				mHandler.sendEmptyMessage(kDownloadDone);
				
				return;
			}
			else
			{
				mHandler.sendEmptyMessage(kDownloadFailed);
			}
		} 
		catch (Exception e) 
		{
			mHandler.sendEmptyMessage(kDownloadFailed);
		}
		finally
		{
			// Cleanup runs on every path, including cancel and failure.
			if (null != fOutput)
			{
				try { fOutput.close(); } catch (Exception e){}
				fOutput = null;
			}
			if (null != inData)
			{
				try { inData.close(); } catch (Exception e){}
			}
			if (null != conn)
			{
				conn.disconnect();
			}
		}				
	}
}
