/*
 * Queues pairs of signed data and signature strings and posts each one to a notification URL from
 * a background thread until the server accepts it. The constructor's load and insertData fill a
 * Vector that the caller and the worker in run share under that Vector's own lock. save rewrites
 * the whole queue to a file in the app's files directory after each insert or accepted item, and
 * close stops the loop and saves once more. A failed post is retried on a growing delay schedule,
 * and the request goes through the default proxy when Wi-Fi is not in use.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NotifyServer implements Runnable
{
	private static final String TAG = "NotifyServer";
	/**
	 * The worker reads this once per attempt; volatile lets a URL set through setNotifyURL take
	 * effect on the next attempt.
	 */
	private volatile String mNotifyURL = "http://notify.example/paypal/verifyGooglePlay.jsp";
	private final String SIGNDATA = "signedData";
	private final String SIGNATURE = "signature";
	private final String APPID = "appId";
	private final String FILE_NAME = "gppsigneddata.dat";
	/**
	 * Delay before each attempt, indexed by the entry's try count and measured from its last
	 * attempt: 0, then 1, 5, 10 and 60 minutes. After five failed attempts mTryCount equals the
	 * array length, so the entry is never picked again, though it stays queued and saved.
	 */
	private final long[] mTryTime = {0, 1000*60*1, 1000*60*5, 1000*60*10, 1000*60*60};
	private volatile boolean mRunning = false;
	/**
	 * Pending entries; each scan, add, remove and save synchronizes on this object.
	 */
	private Vector<SignedInfo> mSignedInfoStore = new Vector<SignedInfo>();
	private Context mContext;
	private DefaultHttpClient mDefaultHttpClient;
	
	public NotifyServer(Context context)
	{
		mContext = context;
		
		mDefaultHttpClient = new DefaultHttpClient();
		
		// Load runs before the worker thread starts, so it needs no lock here.
		load();
		
		// start thread
		mRunning = true;
		new Thread(this).start();
	}
	
	/**
	 * Returns host or host:port of the default proxy only when Wi-Fi is off, missing or has no
	 * connection info and a proxy port is set; port 80 is left out, while port 8080 gives
	 * host:8080. Returns null otherwise.
	 */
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
	
	private void load()
	{
		mSignedInfoStore.clear();
	
		// File layout written by save: an int count, then count pairs of modified-UTF strings
		// (signed data, then signature). A missing or short file lands in the catch and keeps
		// whatever entries were read before the failure.
		try (DataInputStream stream = new DataInputStream(new FileInputStream(new File(mContext.getFilesDir(), FILE_NAME))))
		{
			int count = stream.readInt();
			for (int i = 0; i < count; i++)
			{
				SignedInfo info = new SignedInfo();
				// Loaded entries restart with try count 0 and the current time, so each is
				// attempted again shortly after the worker starts.
				info.mRequestTime = System.currentTimeMillis();
				info.mSignedData = stream.readUTF();
				info.mSignature = stream.readUTF();
				
				mSignedInfoStore.add(info);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void save() 
	{
		// create file
		synchronized (mSignedInfoStore)
		{
			// Rewrites the whole file while holding the store lock, so the count always matches
			// the pairs that follow.
			try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), FILE_NAME))))
			{
				// write count
				stream.writeInt(mSignedInfoStore.size());
			
				for (int i = 0; i < mSignedInfoStore.size(); i++)
				{
					SignedInfo info = mSignedInfoStore.elementAt(i);
					stream.writeUTF(info.mSignedData);
					stream.writeUTF(info.mSignature);
				}
				
				stream.flush();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public void close()
	{
		// The worker checks this flag only between attempts, so a post already in progress still
		// finishes.
		mRunning = false;
		
		save();
	}
	
	public void insertData(String signedData, String signature)
	{
		synchronized (mSignedInfoStore)
		{
			SignedInfo info = new SignedInfo();
			info.mSignedData = signedData;
			info.mSignature = signature;
		
			info.mRequestTime = System.currentTimeMillis();
			mSignedInfoStore.add(info);
		}
		
		// Called outside the block; save takes the same lock itself.
		save();
	}
	
	@Override
	public void run() 
	{
		// The scan position is kept across passes, so entries are visited in turn instead of
		// always retrying the first one.
		int index = 0;
		while (mRunning)
		{
			SignedInfo info = null;
			
			synchronized (mSignedInfoStore)
			{
				// reset index
				if (index < 0 || index >= mSignedInfoStore.size())
				{
					index = 0;
				}
				
				// Stops at the first entry whose delay for its current try count has passed. If
				// none is due, info ends null and index equals the size, which the reset above
				// turns back to 0 on the next pass.
				for (; index < mSignedInfoStore.size(); index++)
				{
					info = mSignedInfoStore.elementAt(index);
					if (info.mTryCount < mTryTime.length)
					{
						if ((info.mRequestTime + mTryTime[info.mTryCount]) < System.currentTimeMillis())
						{
							break;
						}
					}
					
					info = null;
				}
			}
			
			if (null != info)
			{
				try 
				{
					// Stamped before the post, so the next retry delay counts from this attempt.
					info.mRequestTime = System.currentTimeMillis();
				
					// notify server
					String strURL = mNotifyURL;
					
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
						// Sends the request to the proxy with the original path; the original host
						// travels in the X-Online-Host header below.
						strURL = "http://" + strProxy + strURL.substring(pos);
					}
			
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair(SIGNDATA, info.mSignedData));
					postData.add(new BasicNameValuePair(SIGNATURE, info.mSignature));
					postData.add(new BasicNameValuePair(APPID, mContext.getPackageName()));
					
					HttpPost httpPost = new HttpPost(strURL);
			        httpPost.setEntity(new UrlEncodedFormEntity(postData, HTTP.UTF_8));
			        // Sends the body at once instead of waiting for a 100-continue reply.
			        httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			        
			        httpPost.addHeader("Cache-Control", "no-cache");
					httpPost.addHeader("Pragma", "no-cache");
			        
			        // proxy ?
			        if (null != strProxy)
			        {
			        	httpPost.addHeader("X-Online-Host", virtualHost);
						httpPost.addHeader("Accept", "*/*");
			        }
			       	
			        HttpResponse response = mDefaultHttpClient.execute(httpPost);
			        String result = new String(EntityUtils.toByteArray(response.getEntity()),HTTP.UTF_8);
			        
					// Only a 200 status with a body of exactly OK removes the entry; anything else
					// counts as a failed attempt.
					if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode() && "OK".equals(result)) 
					{
						synchronized (mSignedInfoStore)
						{
							// No index++ here, because removing the entry shifts the next one into
							// the current index.
							mSignedInfoStore.remove(info);
							save();
						}																			
					}
					else
					{
						info.mTryCount++;
						// Moves past this entry, so other due entries get a turn before it is
						// tried again.
						index++;
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					
					info.mTryCount++;
					index++;
				}
			}
			
			try 
			{
				// Half-second pause between passes, even when nothing was due.
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	
	public void setNotifyURL(String url)
	{
		// A null or empty URL is ignored and the current one is kept.
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		
		mNotifyURL = url;
	}
	
	/**
	 * One queued item: the two strings that are posted, the number of attempts so far, and the
	 * time of the last attempt or insertion. run compares that time with mTryTime to decide when
	 * the item is due.
	 */
	class SignedInfo
	{
		public String mSignedData = "";
		public String mSignature = "";
		public int mTryCount = 0;
		public long mRequestTime = 0;
	}
}
