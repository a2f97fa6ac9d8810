/*
 * Bridges an Android activity and a native engine reached through JNI, as one eagerly built
 * singleton. The activity forwards lifecycle, focus, key, touch and dialog callbacks here, and the
 * native side calls the public methods for audio, music, movies, ads, dialogs, file loading, HTTP,
 * cookies, notifications and purchases; most of these hand the work to a helper object. Startup
 * runs in this order: onCreate builds the views, initApp creates the HTTP hub, file loader and
 * graphics helper and reports device properties, then an expansion archive may be downloaded,
 * cache.zip is extracted on a worker thread, and nativeInit runs on the GL thread. After
 * nativeInit, bInited gates update, draw and input. Handlers move worker results onto their
 * looper, and the GL view's queueEvent moves them onto the renderer thread. Quitting sets bQuit;
 * the next update frees the engine and kills the process.
 */
package com.zennobex.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIApp
{
	private native void nativeInit(int width, int height, int orientation); //1=portrait,2=landscape
	private native void nativeFree();
	private native void nativeUpdate();
	private native void nativeDraw();
	private native void nativeKeyEvent(int action, int keyCode);
	private native void nativeAccEvent(double x, double y, double z);
	private native void nativePenEvent(int action, int x, int y, int pressure, int pen);
	/**
	 * Pushes a name/value string pair into the engine's property table; readConfig and initApp
	 * feed it.
	 */
	private native void nativeAddProperty(String name, String value);
	public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnFileOpened(String name, int size);
	public native void nativeOnMovieTouched();
	public native void nativeOnMoviePlayDone();
	public native void nativeOnLineInput(int id, String text);
	
	/**
	 * Built when the class loads, so the field initialisers below run before onCreate, while
	 * mMainActivity is still null. Each no-argument Handler field binds to the looper of that
	 * loading thread, so the class must first be touched on a thread that has a Looper.
	 */
	private static JNIApp mInstance = new JNIApp();
	public static JNIApp sharedInstance()
	{
		return mInstance;
	}
	
	public Activity mMainActivity;
	public AssetManager mAssetManager;
	public JNIAdSystem mAdSystem;
	public JNIEvent mEvent;
	public JNIAudio mAudio = new JNIAudio();
	public JNIMusicPlayer mMusicPlayer = new JNIMusicPlayer(this);
	public JNIDialog mDialog;
	public JNIGraphUtils mGraphUtils;
	public JNIHttpHub mHttpHub;
	public JNIFileLoader mFileLoader;
	public KZPurchase mKZPurchase;
	public LocalPushNotification mLocalPushNotification;
	
	private PowerManager mPowerManager;
	/**
	 * Held while the window has focus so the screen stays on, dimmed; null means no lock is held.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Releases the lock and clears the field; exceptions from release are swallowed so teardown
	 * paths keep going.
	 */
	private void disableDimWakeLock()
	{
		if(mWakeLock==null){
			return;
		}
		try{
			mWakeLock.release();
			mWakeLock = null;
		}catch(Exception e){
		}
	}
	
	/**
	 * Releases any earlier lock first, so repeated focus gains keep at most one acquired lock.
	 */
	private void enableDimWakeLock()
	{
		disableDimWakeLock();
		try{
			mPowerManager = (PowerManager)mMainActivity.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,mMainActivity.getPackageName());
			mWakeLock.acquire();
		}catch(Exception e){
		}
	}

	public RelativeLayout mMainLayout;
	public FrameLayout mGameFrame;
	public ImageView mBackGround;
	public HyperView mGLView;
	/**
	 * Set only by onExtractCacheFileDone, after nativeInit; every engine call in update, draw and
	 * input is skipped until then.
	 */
	public boolean bInited = false;
	/**
	 * True while the extraction or download worker runs.
	 */
	public boolean bExtractingFiles = false;
	/**
	 * A request to exit. exitApp sets it and update acts on it, so teardown happens between
	 * frames.
	 */
	public boolean bQuit = false;
	
	/**
	 * Read from the package info in initApp. It names the extraction marker, e.g. 12 gives
	 * "v12.dat", and the expansion file "main.12.<package>.obb".
	 */
	public int mVersionCode = 0;
	/**
	 * Java-side properties set by setProperty; separate from the engine's table. getString and the
	 * download handler look here.
	 */
	private Hashtable<String,String> mProperties = new Hashtable<String,String>();
	
	private String mFilePath = "";
	/**
	 * Written by onOpenOrTakeDone and read by update, which may run on a different thread.
	 */
	private volatile boolean mReceiveFileOpened = false;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Taken from the manifest meta-data key OBB_URL. An empty value, or null when the key is
	 * absent, means nothing is downloaded.
	 */
	private String mOBBURL = "";
	
	/**
	 * Charge as a fraction, e.g. level 45 with scale 100 gives 0.45. It stays 0 until the first
	 * broadcast arrives.
	 */
	private float mBatteryLevel;
	private BroadcastReceiver mBatteryInfoRecver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				int	level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);  
				int	scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				// A scale of 0 would divide by zero, so the previous value is kept.
				if(0!=scale) {
					mBatteryLevel = (float)level/scale;
				}
			}
		}
	};
	
	/**
	 * Reads an XML classpath resource and applies four sections. The attributes of "properties" go
	 * to the engine, and "dktpath" is also kept on the file loader. Each child of "httpbatches"
	 * maps a mask to a URL. Each child of "hosts" maps a URL to an IP in the hub's host table.
	 * "cookies" seeds cookie files. mFileLoader and mHttpHub must already exist; any exception
	 * stops the remaining sections and is only logged.
	 */
	private void readConfig(String res)
	{
		try{
			InputStream is = JNIApp.class.getResourceAsStream(res);
			if(null!=is)
			{
				XMLElement xml = XMLElement.parseStream(is, "UTF-8");
				XMLElement properties = xml.findNode("properties");
				if(null!=properties){
					Enumeration<String> en = properties.enumerateAttributeNames();
					while(en.hasMoreElements()){
						String key = en.nextElement();
						String value = properties.getStringAttribute(key);
						nativeAddProperty(key, value);
						if(key.compareTo("dktpath")==0){
							mFileLoader.mDKTPath = value;
						}
					}
				}
				XMLElement httpBatches = xml.findNode("httpbatches");
				if(null!=httpBatches){
					Enumeration<XMLElement> en = httpBatches.enumerateChildren();
					while(en.hasMoreElements()){
						XMLElement e = en.nextElement();
						String key = e.getStringAttribute("mask");
						String value = e.getStringAttribute("url");
						mFileLoader.setHttpBatch(key, value);
					}
				}
				XMLElement hosts = xml.findNode("hosts");
				if(null!=hosts){
					Enumeration<XMLElement> en = hosts.enumerateChildren();
					while(en.hasMoreElements()){
						XMLElement e = en.nextElement();
						String key = e.getStringAttribute("url");
						String value = e.getStringAttribute("ip");
						mHttpHub.htHostTable.put(key, value);
					}
				}
				// Cookies are seeded only while this version's extraction marker is absent, so a
				// later launch does not overwrite cookies the app has since changed.
				File cached = new File(mFileLoader.mCacheDir, String.format("v%d.dat", mVersionCode));
				if(!cached.exists())
				{
					XMLElement cookies = xml.findNode("cookies");
					if(null!=cookies){
						Enumeration<XMLElement> en = cookies.enumerateChildren();
						while(en.hasMoreElements()){
							XMLElement e = en.nextElement();
							// Each element name under cookies is a domain URL, and its attributes
							// are the cookie name/value pairs.
							JNIDomain domain = (JNIDomain)createDomain(e.getName());
							Enumeration<String> en2 = e.enumerateAttributeNames();
							while(en2.hasMoreElements()){
								String key = en2.nextElement();
								String value = e.getStringAttribute(key);
								domain.setCookie(key,value,0,false);
							}
						}
					}
				}
			}
		}catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on this handler's looper after extraction, then hops to the GL thread so nativeInit
	 * runs on the same thread as nativeUpdate and nativeDraw.
	 */
	private Handler extractfiledone = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			mGLView.queueEvent(new Runnable(){
				
				@Override
				public void run() {
					onExtractCacheFileDone();
				}
			});
		}
	};
	
	/**
	 * The worker body: brackets the extraction with the busy flag, then posts the done message.
	 */
	private Runnable extractfile = new Runnable()
	{
		@Override
		public void run()
		{
			bExtractingFiles = true;
			doExtractCacheFile();
			bExtractingFiles = false;
			extractfiledone.sendEmptyMessage(0);
			
		}
	};
	
	/**
	 * Shows a full-screen, centre-cropped splash image behind the dialogs. It tries asset bg.png,
	 * then res/logo/bg.png, and adds nothing if both fail or a background is already showing. It
	 * touches views, so it is called only from handlers.
	 */
	private void setupBackGround()
	{
		if(null==mBackGround){			
			Drawable drawable = null;
			AssetManager mgr = mMainActivity.getAssets();
			InputStream is = null;
			try{
				is = mgr.open("bg.png");
				drawable = Drawable.createFromStream(is, null);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(null!=is){
					try{
						is.close();
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
			}
			if(null==drawable){
				try{
					is = mgr.open("res/logo/bg.png");
					drawable = Drawable.createFromStream(is, null);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(null!=is){
						try{
							is.close();
						}catch(Exception e2){
							e2.printStackTrace();
						}
					}
				}
			}
			if(null!=drawable){
				mBackGround = new ImageView(mMainActivity);
				mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mBackGround.setImageDrawable(drawable);
				mBackGround.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mMainLayout.addView(mBackGround);
			}
		}
	}
	
	/**
	 * Progress messages from the extraction worker. 0 shows the background and an indeterminate
	 * "Preparing" dialog (-1 maximum). 1 shows the "Extracting" dialog with arg1 as the file
	 * count. 2 sets progress to arg1 files written. 3 dismisses the dialog. 4 removes the
	 * background.
	 */
	private Handler extractfile2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				setupBackGround();
				mDialog.showProgressDialog(getString("Preparing","Preparing files..."), -1, null);
				break;
			case 1:
				mDialog.showProgressDialog(getString("Extracting","Extracting files..."),msg.arg1,null);
				break;
			case 2:
				mDialog.setProgressValue(msg.arg1);
				break;
			case 3:
				mDialog.dimissProgressDialog();
				break;
			case 4:
				if(null!=mBackGround){
					mMainLayout.removeView(mBackGround);
					mBackGround = null;
				}
				break;
			}
		}
	};
	
	/**
	 * Compares canonical paths so that "..", "." and symlinks are resolved first. The trailing
	 * separator stops a sibling from matching, e.g. base "/d/cache" does not accept "/d/cache2/x",
	 * but does accept "/d/cache/x" and "/d/cache" itself.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Runs only when this version's marker file is missing. It picks the archive in this order:
	 * the expansion file in external obb storage, a previously downloaded archive in the cache
	 * dir, the classpath resource /com/cache.zip, then a raw resource named "cache". It makes two
	 * passes, because a ZipInputStream is consumed once: the first counts files to size the
	 * progress bar, the second writes them under the cache dir.
	 */
	private void doExtractCacheFile(){
		boolean failed = false;
		File cache = new File(mFileLoader.mCacheDir, String.format("v%d.dat", mVersionCode));
		if(!cache.exists())
		{
			File downloadCache = null;
			InputStream is = null;
			try
			{ 
				// Stale code segments and temp files from an older version are dropped before new
				// content lands.
				mFileLoader.clearCodeSegCache();
				mFileLoader.clearTemp();
				ZipResourceFile externalZipFile = null;
				if(null==is && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File externalFilesDir = Environment.getExternalStorageDirectory();
					File obb = new File(externalFilesDir.toString()+"/Android/obb/"+mMainActivity.getPackageName());
					if(obb.exists()){
						// E.g. version 12 gives
						// "<external>/Android/obb/<package>/main.12.<package>.obb"; cache.zip is
						// read as an entry inside it.
						String mainFile = String.format("%s/main.%d.%s.obb",obb.getAbsolutePath(),mVersionCode,mMainActivity.getPackageName()); 
						File f = new File(mainFile);
						if(f.isFile()){
							externalZipFile = new ZipResourceFile(f.getAbsolutePath());
							is = externalZipFile.getInputStream("cache.zip");
						}	
					}
				}
				if(null==is && !TextUtils.isEmpty(mOBBURL)){
					URL url = new URL(mOBBURL);
					// The local name is the URL path with slashes turned into underscores, e.g.
					// "/files/app.obb" gives "_files_app.obb". downloadFile uses the same rule, so
					// both find the same file.
					downloadCache = new File(mFileLoader.mCacheDir, url.getFile().replace('/', '_'));
					if(downloadCache.exists()){
						externalZipFile = new ZipResourceFile(downloadCache.getAbsolutePath());
						is = externalZipFile.getInputStream("cache.zip");
					}
				}
					
				if(null==is){
					is = JNIApp.class.getResourceAsStream("/com/cache.zip");
				}
				if(null==is){
					try{
						int resId = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName());
						if(0!=resId){
							is = mMainActivity.getResources().openRawResource(resId);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				extractfile2.sendEmptyMessage(0);
				// Counts only non-directory entries, matching the per-file progress sent in the
				// second pass.
				int count = 0;
				if(null!=is){
					ZipInputStream zis = new ZipInputStream(is);
					if(null!=zis){
						while(true)
						{
							ZipEntry entry = zis.getNextEntry();
							if(null==entry){
								break;
							}
							if(!entry.isDirectory()){
								count++;
							}
						}
						zis.close();
					}
					is.close();
				}
				// Replaces the indeterminate dialog with one whose maximum is the counted files.
				extractfile2.sendEmptyMessage(3);
				Message info = new Message();
				info.what = 1;
				info.arg1 = count;
				extractfile2.sendMessage(info);
				is = null;
				// The counting pass used up the stream, so the same source is reopened. For an
				// expansion or downloaded archive, its config.xml is also read and its cookies
				// seeded the same way readConfig does.
				if(null!=externalZipFile){
					is = externalZipFile.getInputStream("cache.zip");
					InputStream cfgIs = null;
					try{
						cfgIs = externalZipFile.getInputStream("config.xml");
						if(null!=cfgIs){
							XMLElement xml = XMLElement.parseStream(cfgIs, "UTF-8");
							XMLElement cookies = xml.findNode("cookies");
							if(null!=cookies){
								Enumeration<XMLElement> en = cookies.enumerateChildren();
								while(en.hasMoreElements()){
									XMLElement e = en.nextElement();
									JNIDomain domain = (JNIDomain)createDomain(e.getName());
									Enumeration<String> en2 = e.enumerateAttributeNames();
									while(en2.hasMoreElements()){
										String key = en2.nextElement();
										String value = e.getStringAttribute(key);
										domain.setCookie(key,value,0,false);
									}
								}
							}
						}
					}catch(Exception cfgException){
						cfgException.printStackTrace();
					}finally{
						if(null!=cfgIs){
							try
							{
								cfgIs.close();
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				if(null==is){
					is = JNIApp.class.getResourceAsStream("/com/cache.zip");
				}
				if(null==is)
				{
					try{
						int resId = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName());
						if(0!=resId){
							is = mMainActivity.getResources().openRawResource(resId);
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				int extracted = 0;
				if(null!=is)
				{
					byte[] buf = new byte[1024];
					// "." canonicalises to the cache dir itself, which is the base for the
					// containment check.
					File baseDir = new File(mFileLoader.mCacheDir, ".");
					ZipInputStream zis = new ZipInputStream(is);
					if(null!=zis){
						while(true)
						{
							ZipEntry entry = zis.getNextEntry();
							if(null==entry){
								break;
							}
							String name = entry.getName();
							File outFile = new File(mFileLoader.mCacheDir, name);
							// Entries that resolve outside the cache dir, e.g. "../x", are skipped
							// without writing or counting progress.
							if(!isInsideDir(baseDir, outFile)){
								continue;
							}
							if(entry.isDirectory()){
								if(!outFile.exists()){
									outFile.mkdirs();
								}
							}else{
								// An existing file is deleted so each entry is written fresh
								// rather than over an older, longer file.
								if(outFile.exists()){
									outFile.delete();
								}
								FileOutputStream fos = new FileOutputStream(outFile);
								try{
									int size = zis.read(buf, 0, buf.length);
									while(size>-1)
									{
										fos.write(buf,0,size);
										size = zis.read(buf, 0, buf.length);
									}
								}finally{
									fos.close();
								}
								Message message = new Message();
								message.what = 2;
								// Progress counts files written, not bytes.
								extracted++;
								message.arg1 = extracted;
								extractfile2.sendMessage(message);
							}
						}
						zis.close();
					}
					is.close();
				}
				// The marker is written last, so an interrupted extraction runs again on the next
				// launch.
				cache.createNewFile();
			}catch(Exception e)
			{
				e.printStackTrace();
				if(null!=is){
					try{
						is.close();
					}catch(Exception e2){
					}
				}
				// A downloaded archive that failed to extract is deleted, so the next launch
				// downloads it again rather than reusing it.
				if(null!=downloadCache){
					downloadCache.delete();
				}
				failed = true;
			}
			// Both outcomes dismiss the dialog and remove the background.
			extractfile2.sendEmptyMessage(3);
			extractfile2.sendEmptyMessage(4);
		}
		// Only an attempted extraction can fail; the user is told, and exitApp sets bQuit.
		if(failed){
			mDialog.alert(getString("ExtractError","Extracting failed, please release some storage space and try again."));
			exitApp();
		}
	}
	
	/**
	 * Starts a new worker thread on each call.
	 */
	private void extractCacheFile(){
		Thread t = new Thread(extractfile);
		t.start();
	}
	
	/**
	 * Applies a sensor-driven portrait (1) or landscape (2) request on this handler's looper; any
	 * other value is ignored.
	 */
	private Handler mOrientationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case 1:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case 2:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
		}
	};
	
	/**
	 * Builds the view tree RelativeLayout > FrameLayout > HyperView. The GL view sits at index 0
	 * so movie views added later stack above it. The event, ad, dialog, purchase and notification
	 * helpers are created here, while the HTTP hub, file loader and graphics helper wait for
	 * initApp.
	 */
	public void onCreate(Activity activity)
	{
		mMainActivity = activity;
		mAssetManager = mMainActivity.getAssets();
		mMainLayout = new RelativeLayout(mMainActivity);	
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mGameFrame = new FrameLayout(mMainActivity);
		mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mGLView = new HyperView(this);
		mGLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mGameFrame.addView(mGLView, 0);
		mMainLayout.addView(mGameFrame);
		
		mEvent = new JNIEvent(this);
	    mAdSystem = new JNIAdSystem(this);
		mDialog = new JNIDialog(this);
		mMainActivity.setContentView(mMainLayout);
		mKZPurchase = new KZPurchase(this);
		mLocalPushNotification = new LocalPushNotification(mMainActivity);
		// Immersive sticky mode hides the status and navigation bars on API 19 and above;
		// onWindowFocusChanged applies it again.
		if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.KITKAT){
			mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		try{
			PackageManager pm = mMainActivity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(mMainActivity.getPackageName(),
					PackageManager.GET_META_DATA);
			if(null!=ai && null!=ai.metaData){
				// Bundle.getString returns null when the key is absent; the later
				// TextUtils.isEmpty checks treat null as "no download".
				mOBBURL = ai.metaData.getString("OBB_URL");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public Dialog onCreateDialog(int id)
	{
		return mDialog.onCreateDialog(id);
	}
	public void onPrepareDialog(int id,Dialog dialog)
	{
		mDialog.onPrepareDialog(id,dialog);
	}

	public void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		mDialog.onActivityResult(requestCode,resultCode,data);
	}

	public void onStart()
	{
	}
	
	public void onStop()
	{
	}
	
	/**
	 * Registration pairs with the unregister in onPause. Battery-changed is a sticky broadcast, so
	 * the current level arrives right after registering.
	 */
	public void onResume()
	{
		mDialog.onResume();
		mGLView.onResume();
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mMainActivity.registerReceiver(mBatteryInfoRecver, batteryFilter);
	}
	
	public void onPause()
	{
		mDialog.onPause();
		mGLView.onPause();
		// Unregistering a receiver that was never registered throws, so onPause must follow an
		// onResume.
		mMainActivity.unregisterReceiver(mBatteryInfoRecver);
	}
	
	/**
	 * Frees purchases and ads, silences audio, releases the wake lock and tells AlarmReceiver the
	 * app is no longer running.
	 */
	public void onDestroy()
	{
		mKZPurchase.freePurchase();
		mAdSystem.freeAd();
		if(null!=mAudio){
			mAudio.onPause();
		}
		if(null!=mMusicPlayer){
			mMusicPlayer.onPause();
		}
		disableDimWakeLock();
		AlarmReceiver.mAppRunning = false;
	}
	
	/**
	 * Gaining focus resumes audio and music, takes the wake lock and restores immersive mode.
	 * Losing focus pauses sound, but keeps the wake lock and running flag while a JNIDialog dialog
	 * is showing, since that dialog's window is what took focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus)
		{
			if(null!=mAudio){
				mAudio.onResume();
			}
			if(null!=mMusicPlayer){
				mMusicPlayer.onResume();
			}
			enableDimWakeLock();
			AlarmReceiver.mAppRunning = true;
			if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.KITKAT){
				mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}else{
			if(null!=mAudio){
				mAudio.onPause();
			}
			if(null!=mMusicPlayer){
				mMusicPlayer.onPause();
			}
			if(!mDialog.mShowDialog){
				disableDimWakeLock();
				AlarmReceiver.mAppRunning = false;
			}
		}
		
	}

	public void onEGLResume()
	{
		nativeOnResume();
	}
	
	public void onEGLPause()
	{
		nativeOnPause();
	}
	
	/**
	 * Chooses the engine orientation code from the requested orientation. For unspecified or other
	 * values it falls back to the surface aspect, e.g. 1280x720 gives 2, while 720x1280 or a
	 * square surface gives 1. bInited is set only after nativeInit returns.
	 */
	public void onExtractCacheFileDone()
	{
		int requested = mMainActivity.getRequestedOrientation();
		if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT==requested
				|| ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT==requested
				|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT==requested
				|| ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT==requested)
		{
			nativeInit(mWidth, mHeight, 1);
		}else if(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE==requested
				|| ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE==requested
				|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE==requested
				|| ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE==requested)
		{
			nativeInit(mWidth, mHeight, 2);
		}else{
			nativeInit(mWidth, mHeight, mWidth>mHeight ? 2 : 1);
		}
		bInited = true;
	}
	
	public byte[] loadCodeSeg(String segment)
	{
		return mFileLoader.loadCodeSeg(segment);
	}
	
	public void saveCodeSeg(String segment,byte []data)
	{
		mFileLoader.saveCodeSeg(segment,data);
	}
	public void clearCodeSegCache()
	{
		mFileLoader.clearCodeSegCache();
	}
	/**
	 * Purchase UI gets the key first, then the event helper. Returning false tells the caller the
	 * key was not consumed.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(mKZPurchase.onKeyDown(keyCode, event)){
			return true;
		}
		if(mEvent.onKeyDown(keyCode,event)){
			return true;
		}
		return false;
	}
	
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		if(mKZPurchase.onKeyUp(keyCode, event)){
			return true;
		}
		if(mEvent.onKeyUp(keyCode,event)){
			return true;
		}
		return false;
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if(mEvent.onKeyLongPress(keyCode, event)){
			return true;
		}
		return false;
	}
	
	public void showAlertDialog(String text)
	{
		mDialog.alert(text);
	}
	public String showGetTextDialog(String title,int cancel,int input,String text)
	{
		return mDialog.getText(title, cancel, input,text);
	}
	public String showGetPasswordDialog(String title,int cancel)
	{
		return mDialog.getPassword(title, cancel);
	}
	public int showPromptDialog(String text)
	{
		return mDialog.prompt(text);
	}
	public int login(String title,String msg,String url,Object []data)
	{
		return mDialog.login(title, msg, url, data);
	}
	/**
	 * Fraction from 0 to 1 taken from the last battery broadcast; 0 before any broadcast arrives.
	 */
	public float getBatteryLevel()
	{
		return mBatteryLevel;
	}
	public void startAcc()
	{
		mEvent.startAcc();
	}
	
	public void stopAcc()
	{
		mEvent.stopAcc();
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return mEvent.onTouchEvent(event);
	}

	public void openFile()
	{
		mDialog.openFile();
	}
	
	public void takePhoto()
	{
		mDialog.takePhoto();
	}
	
	public void resetAudioDevice(int rate,int channels,int bits)
	{
		mAudio.reset(rate, channels, bits);
	}
	
	public void startAudioDevice()
	{
		mAudio.startDevice();
	}
	
	public void stopAudioDevice()
	{
		mAudio.stopDevice();
	}
	
	public int playMusic(String url,int loop)
	{
		return mMusicPlayer.play(url, loop);
	}
	
	public void pauseMusic()
	{
		mMusicPlayer.pause();
	}
	
	public void resumeMusic()
	{
		mMusicPlayer.resume();
	}
	public void stopMusic()
	{
		mMusicPlayer.stop();
	}
	public void setMusicVolume(int volume)
	{
		mMusicPlayer.setVolume(volume);
	}
	
	/**
	 * Plays a video in a positioned box above the GL view. play and stop only store parameters and
	 * post messages, so all view work happens on this handler's looper. Parameters are shared
	 * fields, so a second play posted before the first is handled makes both messages use the
	 * latest values.
	 */
	class MoviePlayerHandler extends Handler implements MediaPlayer.OnCompletionListener,View.OnClickListener,MediaPlayer.OnPreparedListener
	{
		private String mURL;
		private int mX;
		private int mY;
		private int mW;
		private int mH;
		private int mLoop;

		private FrameLayout mMovieView;
		private VideoView mVideoView;
		
		public MoviePlayerHandler(){
			mURL = "";
			mX = 0;
			mY = 0;
			mW = 0;
			mH = 0;
			mLoop = 0;
			mMovieView = null;
			mVideoView = null;
		}

		@Override
		public void onClick(View v) 
		{
			mGLView.queueEvent(new Runnable(){

				@Override
				public void run() {
					nativeOnMovieTouched();
				}
			});
		}

		@Override
		public void onCompletion(MediaPlayer mp) 
		{
			// With loop above 0 playback restarts from the beginning instead of tearing down, so
			// nativeOnMoviePlayDone is reported only for non-looping playback.
			if(mLoop>0 && null!=mVideoView){
				mVideoView.seekTo(0);
				mVideoView.start();
				return;
			}
			if(null!=mVideoView){		
				mVideoView.stopPlayback();
				mVideoView = null;
			}
			// The view is removed here, and the engine is told on the GL thread that playback
			// ended.
			mGameFrame.removeView(mMovieView);
			mMovieView = null;
			mGLView.queueEvent(new Runnable(){

				@Override
				public void run() {
					nativeOnMoviePlayDone();
				}
			});
		}
		public void onPrepared(MediaPlayer p)
		{
			if(mLoop>0){
				p.setLooping(true);
			}
		}
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1:
				{
					String url = mURL;
					if(url.startsWith("dkt://")){
						if(null!=mFileLoader.mDKTPath){
							url = mFileLoader.mDKTPath + url.substring("dkt://".length());
						}else{
							url = "res://" + url.substring("dkt://".length());
						}
					}
					try
					{
						File tmp = new File(mFileLoader.mTempDir,TextKit.getURLCacheName(url,mFileLoader.mAppCache));
						if(!tmp.exists() || !tmp.canRead())
						{
							tmp.delete();
							InputStream is = null;
							if(url.startsWith("res://")){
								String resPath = url;
								resPath = resPath.substring("res://".length());
								int pos = resPath.indexOf("?");
								if(pos>=0){
									resPath = resPath.substring(0, pos);
								}
								pos = resPath.indexOf(";");
								if(pos>=0){
									resPath = resPath.substring(0, pos);
								}
								pos = resPath.indexOf("#");
								if(pos>=0){
									resPath = resPath.substring(0, pos);
								}
								is = mAssetManager.open("res/"+resPath);
							}else{
								// Other URLs are read from the loader's disk cache in a two-digit
								// slot folder, e.g. slot 3 gives "03/<name>". If no readable entry
								// exists, is stays null and nothing plays.
								String cname = TextKit.getURLCacheName(url,mFileLoader.mAppCache);
								String path = String.format("%02d/%s",TextKit.getCacheSlotNum(url),cname);
								File cache = new File(mFileLoader.mCacheDir,path);
								if(cache.canRead())
								{
									// skip the cache entry header
									is = new DataInputStream(new FileInputStream(cache));
									try{
										((DataInputStream)is).readUTF();
										((DataInputStream)is).readUTF();
										((DataInputStream)is).readLong();
										((DataInputStream)is).readLong();
										((DataInputStream)is).readInt();
									}catch(IOException e){
										is.close();
										throw e;
									}
								}
							}
							// Copies in 1 KB chunks; on a read error the partial temp file is
							// removed before rethrowing.
							if(null!=is)
							{
								FileOutputStream bos = new FileOutputStream(new File(mFileLoader.mTempDir,TextKit.getURLCacheName(url,mFileLoader.mAppCache)));
								try{
									byte[] buf = new byte[1024];
									int size = is.read(buf);
									while(size>-1) 
									{
										bos.write(buf,0,size);
										size = is.read(buf);
									}
								}catch(IOException e){
									// a partial copy is not played later
									tmp.delete();
									throw e;
								}finally{
									is.close();
									bos.close();
								}
							}
						}
						// Replaces any previous movie box with one sized w x h at margins x, y. It
						// is clickable so taps reach onClick, which calls nativeOnMovieTouched on
						// the GL thread. setZOrderOnTop puts the video surface above the GL
						// surface.
						if(tmp.exists() && tmp.canRead())
						{
							if(null!=mMovieView){
								mGameFrame.removeView(mMovieView);
							}
							mMovieView = new FrameLayout(mMainActivity);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mW,mH);
							lp.leftMargin = mX;
							lp.topMargin = mY;
							mMovieView.setLayoutParams(lp);
							mMovieView.setClickable(true);
							mMovieView.setOnClickListener(this);
							mVideoView = new VideoView(mMainActivity); 
							mMovieView.addView(mVideoView);
							mGameFrame.addView(mMovieView);
							mGameFrame.bringChildToFront(mMovieView);
							mMovieView.requestFocus();
							mVideoView.setMinimumWidth(mW);
							mVideoView.setMinimumHeight(mH);
							mVideoView.setOnPreparedListener(this);
							mVideoView.setOnCompletionListener(this);
							mVideoView.setZOrderOnTop(true);
							mVideoView.setVideoPath(tmp.getAbsolutePath());
							mVideoView.start();
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			// Stops playback and removes the box without notifying the engine.
			case 2:
				if(null!=mVideoView){
					mVideoView.stopPlayback();
					mVideoView = null;
				}
				if(null!=mMovieView){
					mGameFrame.removeView(mMovieView);
					mMovieView = null;
				}
				break;
			}
		}
		public void play(String url,final int x,final int y,final int w,final int h,final int loop)
		{
			mURL = url;
			mX = x;
			mY = y;
			mW = w;
			mH = h;
			mLoop = loop;
			this.sendEmptyMessage(1);
		}
		public void stop()
		{
			this.sendEmptyMessage(2);
		}
	}
	
	private MoviePlayerHandler mMoviePlayerHandler = new MoviePlayerHandler();
	
	public void playMovie(String url,int x,int y,int w,int h,int loop)
	{
		mMoviePlayerHandler.play(url, x, y, w, h, loop);
	}
	
	public void stopMovie()
	{
		mMoviePlayerHandler.stop();
	}
	
	public void freeAd()
	{
		mAdSystem.freeAd();
	}
	public void initAd()
	{
		mAdSystem.initAd();
	}
	public void showAd(int mask)
	{
		mAdSystem.showAd(mask);
	}
	public void hideAd()
	{
		mAdSystem.hideAd();
	}
	public void setAdType(int type)
	{
		mAdSystem.setAdType(type);
	}
	public void shellExec(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			if(url.startsWith("market://"))
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mMainActivity.startActivity(intent);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps every domain created by createDomain until releaseDomain removes it.
	 */
	private Vector<JNIDomain> mDomains = new Vector<JNIDomain>();
	
	/**
	 * The cookie file lives under the cookie dir at a path from TextKit.urlToPath. If building
	 * that path throws, the domain is created with a null file.
	 */
	public Object createDomain(String url)
	{
		File file = null;
		try
		{
			file = new File(mFileLoader.mCookieDir, TextKit.urlToPath(url));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		JNIDomain d = new JNIDomain(file);
		mDomains.addElement(d);
		return d;
	}
	
	/**
	 * Deletes the top-level entries of the cookie dir. File.delete does not remove non-empty
	 * subdirectories, and the domains held in mDomains are left in place.
	 */
	public void deleteDomains()
	{
		File[] files = mFileLoader.mCookieDir.listFiles();
		if(null!=files){
			for(File f:files){
				f.delete();
			}
		}
	}
	
	public void releaseDomain(Object obj)
	{
		mDomains.removeElement(obj);
	}
	
	/**
	 * Stores key=value in a fixed-name domain file at the external storage root when storage is
	 * mounted and write permission is granted, otherwise in the cache dir. Errors are swallowed,
	 * and 0 is returned every time.
	 */
	public int setSecurity(String key,String value)
	{
		try
		{
			boolean success = false;
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				if(mMainActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
				{
					success = false;
				}else{
					new JNIDomain(new File(Environment.getExternalStorageDirectory(), "com.zennobex.android1.dat")).setCookie(key,value,0,false);
					success = true;
				}
			}
			if(!success){
				new JNIDomain(new File(mFileLoader.mCacheDir, "com.zennobex.android1.dat")).setCookie(key,value,0,false);
			}
		}catch(Exception e)
		{	
		}
		return 0;
	}
	
	/**
	 * Reads from the external copy when storage is mounted and read permission is granted,
	 * otherwise from the cache-dir copy. Returns null when the key is missing or reading fails.
	 */
	public String getSecurity(String key)
	{
		String cookie = null;
		try
		{
			JNIDomain d = null;
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				if(mMainActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
				{
					d = new JNIDomain(new File(Environment.getExternalStorageDirectory(),"com.zennobex.android1.dat"));
				}
			}
			if(null==d)
			{
				d = new JNIDomain(new File(mFileLoader.mCacheDir, "com.zennobex.android1.dat"));
			}
			cookie = d.getCookie(key);
		}catch(Exception e)
		{	
		}
		return cookie;
	}
	
	public Object createDataChannel(int type)
	{
		return new JNIDataChannel(type);
	}
	
	/**
	 * Returns 2 when the Wi-Fi radio is enabled, otherwise 1; it checks whether Wi-Fi is on, not
	 * whether it is connected.
	 */
	public int getNetworkType()
	{
		int type = 1;
		
		WifiManager wifiManager = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
		if(null!=wifiManager && wifiManager.isWifiEnabled()){
			type = 2;
		}
		return type;
	}
	public int downloadPackage(String url,String user,String pass,String appid,String cookie)
	{
		return mFileLoader.downloadPackage(url, user, pass, appid, cookie);
	}
	public Object loadFile(String url,int type,int cache,int reload,int highpriority,int hasPostData)
	{
		return mFileLoader.loadFile(url,type,cache,reload,highpriority,hasPostData);
	}
	public Object loadFileWithPost(String url,int type,int cache,int reload,int highpriority,int urlEncode,byte []data)
	{
		return mFileLoader.loadFileWithPost(url,type,cache,reload,highpriority,urlEncode,data);
	}
	public void cancelFile(Object obj)
	{
		mFileLoader.cancel(obj);
	}
	public void setAppCache(String appCache)
	{
		mFileLoader.setmAppCache(appCache);
	}
	public void clearAppCache(String name)
	{
		mFileLoader.clearAppCache(name);
	}
	public void closeAppCache() {
		mFileLoader.closemAppCache();
	}
	public void setHttpBatch(String prefix,String batch)
	{
		mFileLoader.setHttpBatch(prefix, batch);
	}
	public void setHttpProxy(String proxy)
	{
		mHttpHub.setProxy(proxy);
	}
	public void clearSystemCache(String dtm)
	{
		mFileLoader.clearSystemCache(dtm);
	}
	public void openWebDialog(String url)
	{
		mDialog.openWebDialog(url);
	}
	/**
	 * Returns null when the stream cannot be opened.
	 */
	public Object openFileStream(String url,int post)
	{
		JNIStream stream = new JNIStream();
		if(!stream.open(this, url)){
			stream = null;
		}
		return stream;
	}
	
	public void onLineInput(int tag,String text)
	{
		nativeOnLineInput(tag, text);
	}
	
	public void startLineInput(int id,String title,String initial,String option)
	{
		mDialog.startLineInput(id, title, initial, option);
	}
	
	public void stopLineInput()
	{
		mDialog.stopLineInput();
	}
	
	/**
	 * An empty name, or a font that fails to load, sets a null face.
	 */
	public void setFontFile(String file)
	{
		if(TextUtils.isEmpty(file)){
			mGraphUtils.setFontFace(null);
		}else{
			try{
				mGraphUtils.setFontFace(Typeface.createFromAsset(mMainActivity.getAssets(),file));
			}catch(Exception e){
				mGraphUtils.setFontFace(null);
			}
		}
	}
	
	public void setFontSizeScale(float scale)
	{
		mGraphUtils.setFontSizeScale(scale);
	}
	
	/**
	 * Runs once; a non-null mHttpHub marks it as done. The order matters: the file loader must
	 * exist before its temp dir is reported and before readConfig. mVersionCode must be read
	 * before readConfig and downloadFile, which name the marker after it. The width and height are
	 * stored before downloadFile, because that path ends in nativeInit.
	 */
	public void initApp(int width,int height)
	{
		if(null==mHttpHub){	
			mHttpHub = new JNIHttpHub(this);
			mHttpHub.initThread(3);
			mGraphUtils = new JNIGraphUtils();
			mFileLoader = new JNIFileLoader(this);
			mKZPurchase.initPurchase();
			String name;
			// These read the Java-side properties, so they must be set through setProperty before
			// this call.
			name = getProperty("FontName");
			if(!TextUtils.isEmpty(name)){
				try{
					Typeface typeface = Typeface.createFromAsset(mMainActivity.getAssets(),name);
					mGraphUtils.setFontFace(typeface);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			name = getProperty("FontSizeScale");
			if(!TextUtils.isEmpty(name)){
				try
				{
					float scale = Float.valueOf(name);
					mGraphUtils.setFontSizeScale(scale);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			int sdkVersionCode = Integer.parseInt(Build.VERSION.SDK);
			// Below API 23 the Wi-Fi MAC, the telephony device id and OpenUDID are reported. From
			// 23 on, IMEI and MACADDR are empty, and a generated id is stored once under "udid"
			// with setSecurity and reused on later runs.
			if(sdkVersionCode<Build.VERSION_CODES.M)
			{
				String macaddr = null;
				WifiManager wifiManager = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
				if(null!=wifiManager){
					WifiInfo info = wifiManager.getConnectionInfo();
					if(null!=info){
						macaddr = info.getMacAddress();
					}
				}
				if(!TextUtils.isEmpty(macaddr)){
					nativeAddProperty("MACADDR", macaddr);
				}
				name = null;
				try{
					TelephonyManager tm = (TelephonyManager)mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
					if(null!=tm){
						name = tm.getDeviceId();
					}
				}catch(Exception e){
				}
				// IMEI falls back to the MAC address when no device id is available.
				if(!TextUtils.isEmpty(name)){
					nativeAddProperty("IMEI", name);
				}else if(!TextUtils.isEmpty(macaddr)){
					nativeAddProperty("IMEI", macaddr);
				}
				OpenUDID.syncContext(mMainActivity.getApplicationContext());
				nativeAddProperty("OpenUDID", OpenUDID.getOpenUDIDInContext());
			}else{
				nativeAddProperty("IMEI", "");
				nativeAddProperty("MACADDR", "");
				name = getSecurity("udid");
				if(null==name){
					name = OpenUDID.generateOpenUDID();
					setSecurity("udid", name);
				}
				nativeAddProperty("OpenUDID", name);
			}
			// DeviceID carries the SDK level, e.g. "28".
			name = String.format("%d", sdkVersionCode);
			nativeAddProperty("DeviceID", name);
			name = mMainActivity.getPackageName();
			nativeAddProperty("Identifier", name);
			try{	
				nativeAddProperty("AppVersion", mMainActivity.getPackageManager().getPackageInfo(name, 0).versionName);
			}catch(Exception e){
				nativeAddProperty("AppVersion","0");
			}
			nativeAddProperty("TempPath", mFileLoader.mTempDir.getAbsolutePath());
			nativeAddProperty("HasCamera", "yes");
			nativeAddProperty("DeviceModel", Build.MODEL);
			try
			{
				// If lookup fails the code stays 0 and the marker becomes "v0.dat".
				mVersionCode = mMainActivity.getPackageManager().getPackageInfo(name, 0).versionCode;
			}catch(Exception e)
			{	
			}
			readConfig("/com/res/config.xml");
			mWidth = width;
			mHeight = height;
			downloadFile();
		}
	}
	/**
	 * If the marker exists, or there is no download URL, it goes straight to extraction, which
	 * only posts the done message when the marker is present. Otherwise a worker downloads the
	 * archive into the cache dir first.
	 */
	private void downloadFile()
	{
		File cache = new File(mFileLoader.mCacheDir, String.format("v%d.dat", mVersionCode));
		if(!cache.exists()){
			if(TextUtils.isEmpty(mOBBURL)){
				extractCacheFile();
			}else{
				downloadfile.sendEmptyMessage(-1);
				Thread t = new Thread(new Runnable(){

					@Override
					public void run() {
						bExtractingFiles = true;
						RandomAccessFile raf = null;
						boolean success = false;
						HttpURLConnection connection = null;
						try
						{
							String urlString = mOBBURL;
							int pos = urlString.indexOf("/", 7);
							if(pos<0){
								pos = urlString.length();
							}
							String host = urlString.substring(7,pos);
							String proxy = null;
							WifiManager wifiManager = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = null;
							if(null!=wifiManager && wifiManager.isWifiEnabled()){
								info = wifiManager.getConnectionInfo();
							}
							// The system default proxy is used only when no Wi-Fi info is
							// available; port 80 is left off the proxy address.
							if(null==info){
								if(Proxy.getDefaultPort()>0){
									proxy = Proxy.getDefaultHost();
									if(80!=Proxy.getDefaultPort()){
										proxy = proxy + ":" + Proxy.getDefaultPort();
									}
								}
							}
							String url = null;
							// Through a proxy the request goes to the proxy with the original
							// path, and X-Online-Host carries the real host.
							if(null!=proxy && proxy.length()>0){
								url = "http://" + proxy + urlString.substring(pos);
							}else{
								url = urlString;
							}
							URL requestURL = new URL(url);
							connection = (HttpURLConnection)requestURL.openConnection();
							connection.setDoInput(true);
							connection.setUseCaches(false);
							if(null!=proxy){
								connection.setRequestProperty("X-Online-Host", host);
								connection.setRequestProperty("Accept", "*/*");
							}
							connection.setRequestProperty("Content-type", "application/octet-stream");
							connection.setRequestProperty("Cache-Control", "no-cache");
							connection.setRequestProperty("Pragma", "no-cache");
							int totalSize = 0;
							int trunckSize = 1024*1024;
							URL downloadURL = new URL(mOBBURL);
							File downloadCache = new File(mFileLoader.mCacheDir, downloadURL.getFile().replace('/', '_'));
							// Resumes a partial file by requesting from its current length, e.g.
							// 3,000,000 bytes already saved gives "bytes=3000000-".
							if(downloadCache.exists()){
								// resume a partial download
								FileInputStream fis = null;
								try
								{
									fis = new FileInputStream(downloadCache);
									totalSize = fis.available();
									connection.setRequestProperty("Range",String.format("bytes=%d-", totalSize));
								}catch(Exception e)
								{
									totalSize = 0;
									downloadCache.delete();
								}finally{
									if(null!=fis)
									{
										try
										{
											fis.close();
										}catch(Exception e2)
										{
										}
									}
								}
							}
							int contentLength = connection.getContentLength();
							int resultCode = connection.getResponseCode();
							// 416 means the range starts past the end, so the saved file is taken
							// as complete.
							if(416==resultCode){
								success = true;
							}else if(resultCode<300){
								InputStream is = connection.getInputStream();
								int newLength = 0;
								byte[] buffer = new byte[trunckSize];
								int size;
								raf = new RandomAccessFile(downloadCache,"rw");
								if(HttpURLConnection.HTTP_OK==resultCode){
									// 200, not 206: the whole file comes, so it starts from zero
									totalSize = 0;
									raf.setLength(0);
								}
								raf.seek(totalSize);
								Message msg = new Message();
								msg.what = 3;
								// Totals add the bytes already saved to the reported length. E.g.
								// 3 MB saved plus 7 MB remaining gives a 10 MB maximum, with
								// progress starting at 3.
								msg.arg1 = 0+totalSize;
								msg.arg2 = contentLength+totalSize;
								downloadfile.sendMessage(msg);
								while(-1!=(size=is.read(buffer))){
									raf.write(buffer, 0, size);
									newLength += size;
									Message progress = new Message();
									progress.what = 1;
									progress.arg1 = newLength+totalSize;
									progress.arg2 = contentLength+totalSize;
									downloadfile.sendMessage(progress);
								}
								success = true;
							}
						}catch(Exception e){
							Log.e("hyperjgx", "Download OBB file error.", e);
						}finally{
							if(null!=raf){
								try{
									raf.close();
								}catch(Exception e2){
								}
							}
							if(null!=connection){
								connection.disconnect();
							}
						}
						// Success leads to extraction; failure shows an alert and exits. A partial
						// file is kept so a later run can resume it.
						if(success){
							downloadfile.sendEmptyMessage(0);
						}else{
							downloadfile.sendEmptyMessage(2);
						}
						bExtractingFiles = false;
					}
				});
				t.start();
			}
		}else{
			extractCacheFile();
		}
	}
	/**
	 * Download messages. -1 shows the background. 0 dismisses the dialog and starts extraction
	 * from the GL thread. 1 sets progress in whole megabytes, e.g. 5,500,000 bytes gives 5. 2
	 * alerts with the DownloadError property or a default and then exits. 3 opens the dialog sized
	 * in megabytes.
	 */
	private Handler downloadfile = new Handler(){

		@Override
		public void handleMessage(Message msg) {	
			switch(msg.what){
			case -1:
				setupBackGround();
				break;
			case 0:
				mDialog.dimissProgressDialog();
				mGLView.queueEvent(new Runnable(){

					@Override
					public void run() {
						extractCacheFile();
					}
				});
				break;
			case 1:
				mDialog.setProgressValue(msg.arg1/(1024*1024));
				break;
			case 2:
				mDialog.dimissProgressDialog();
				mGLView.queueEvent(new Runnable(){

					@Override
					public void run() {
						String downloadError = mProperties.get("DownloadError");
						if(null!=downloadError){
							mDialog.alert(downloadError);
						}else{
							mDialog.alert("Download failed. Please try again.");
						}
						JNIApp.this.exitApp();

					}
				});
				break;
			case 3:
				String downloading = mProperties.get("Downloading");
				if(null!=downloading){
					mDialog.showProgressDialog(downloading,msg.arg2/(1024*1024),"%1dM/%2dM");
				}else{
					mDialog.showProgressDialog("Downloading...",msg.arg2/(1024*1024),"%1dM/%2dM");
				}
				break;
			}
		}
	};
	
	public void setProperty(String key,String value)
	{
		mProperties.put(key, value);
	}

	public String getProperty(String key)
	{
		return mProperties.get(key);
	}
	
	public String getLanguage()
	{
		return Locale.getDefault().toString();
	}
	
	/**
	 * Looks up in this order: Java-side property, then an Android string resource of that name,
	 * then the default given.
	 */
	public String getString(String key,String def)
	{
		String rt = getProperty(key);
		if(null==rt){
			int id = 0;
			try
			{
				id = mMainActivity.getResources().getIdentifier(key,"string",mMainActivity.getPackageName());
			}catch(Exception e)
			{
			}
			if(0!=id){
				rt = mMainActivity.getResources().getString(id);
			}
		}
		if(null==rt){
			rt = def;
		}
		return rt;
	}
	
	public void scheduleLocalByDate(int year,int month,int day,int hour,int minute,int second,String msg,String noti,String action,String scheme,String att)
	{
		mLocalPushNotification.scheduleLocal(year, month, day, hour, minute, second, msg, noti, action, scheme, att);
	}
	
	public void scheduleLocalByInterval(int interval,String msg,String noti,String action,String scheme,String att)
	{
		mLocalPushNotification.scheduleLocal(interval, msg, noti, action, scheme, att);
	}
	
	public void cancelAllLocal()
	{
		mLocalPushNotification.cancelAllLocal();
	}
	
	public void cancelLocal(String action)
	{
		mLocalPushNotification.cancelLocal(action);
	}
	
	public void KZPayPurchase(String cpid,String appid,String channelId,
			String channelUserId,String feeDesc,String paycode,
			String payType,String money,String svrId,String roleId,String prodList) {
		
		mKZPurchase.payPurchase(
				cpid,appid,channelId,
				channelUserId,feeDesc,paycode,
				payType,money,svrId,
				roleId,prodList);
	}
	public void KZStartPurchase(int enable, int savePhoneNumber) {
		mKZPurchase.startPurchase(enable, savePhoneNumber);
	}
	public void KZFinishPurchase(String purchaseId) {
		mKZPurchase.finishPurchase(purchaseId);
	}
	public void KZStopPurchase() {
		mKZPurchase.stopPurchase();
	}
	/**
	 * One frame of work: events, purchases, HTTP, file loader, music, any pending opened file,
	 * then nativeUpdate. Quit is checked only after the frame, so the engine is never freed in the
	 * middle of an update.
	 */
	public void update(){
		if(bInited){
			
			mEvent.DispatchEvent();
			mKZPurchase.update();
			mHttpHub.Update();
			mFileLoader.update();
			mMusicPlayer.checkDone();
			if(mReceiveFileOpened){
				// The flag is cleared before the path is read; a missing file reports length 0,
				// since File.length returns 0 for it.
				mReceiveFileOpened = false;
				try
				{
					File opened = new File(mFilePath);
					nativeOnFileOpened(mFilePath, (int)opened.length());
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			nativeUpdate();
			if(bQuit){
				freeApp();
			}
		}else if(bQuit){
			// quit before nativeInit (a failed download): no engine to free
			bQuit = false;
			mExitHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Only marks the request; the teardown happens in the next update call.
	 */
	public void exitApp()
	{
		AlarmReceiver.mAppRunning = false;
		bQuit = true;
	}
	
	/**
	 * Frees the engine before the HTTP threads, clears the flags so update stops calling native
	 * code, then posts the process exit.
	 */
	public void freeApp()
	{
		nativeFree();
		mHttpHub.freeThreads();		
		bQuit = false;
		bInited = false;
	    mExitHandler.sendEmptyMessage(0); 
	 
	}
	
	/**
	 * Finishes the activity and kills the process; System.exit runs only if the kill has not
	 * already ended it.
	 */
	private Handler mExitHandler=new Handler()
	{
	    public void handleMessage(Message msg)
	    { 
	        mMainActivity.finish();
	        android.os.Process.killProcess(android.os.Process.myPid());    
	        System.exit(0);
	    }
	};
	
	/**
	 * Draw and input calls are dropped until nativeInit has run.
	 */
	public void draw()
	{
		if(bInited){
			nativeDraw();
		}
	}
	
	public void onAccEvent(double x,double y,double z)
	{
		if(bInited){
			nativeAccEvent(x,y,z);
		}
	}
	
	public void onKeyEvent(int action,int keycode)
	{
		if(bInited){
			nativeKeyEvent(action,keycode);
		}
	}
	
	public void onPenEvent(int action,int x,int y,int pressure,int pen)
	{
		if(bInited){
			nativePenEvent(action,x,y,pressure,pen);
		}
	}

	public Object getGraphUtils()
	{
		return mGraphUtils;
	}
	
	/**
	 * DES in CBC mode with PKCS5 padding. DESKeySpec needs at least 8 key bytes and uses the first
	 * 8, and the IV must be 8 bytes. Any failure, including bad padding, returns null.
	 */
	public byte[] decryptFile(byte[] encrypted,byte[] key,byte[] iv)
	{
		byte[] decrypted = null;
		try
		{
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey sk = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, sk,ivspec);
			decrypted = cipher.doFinal(encrypted);
		}catch(Exception e)
		{
		}
		return decrypted;
	}
	
	public Object getFaceBook()
	{
		return null;
	}

	/**
	 * Sends without sent or delivery intents, so the result is never known; 0 is returned even on
	 * error.
	 */
	public int sendSMS(final String number,final String content)
	{
		try
		{ 
			SmsManager smsManager = SmsManager.getDefault(); 
			smsManager.sendTextMessage(number,null, content, null, null);
		} catch(Exception e) 
		{
		} 
		return 0;
	}
	public void setUpdateSpeed(int fps)
	{
		if(null!=mGLView){
			mGLView.setUpdateSpeed(fps);
		}
	}
	
	/**
	 * The path is delivered to the engine on the next update, together with the file's length.
	 */
	public void onOpenOrTakeDone(String filePath)
	{
		mFilePath = filePath;
		mReceiveFileOpened = true;
	}
	
	/**
	 * Does nothing when the requested orientation is already in the asked-for family (1 portrait,
	 * 2 landscape). Otherwise it posts the change to the orientation handler and notifies the GL
	 * view; values other than 1 and 2 reach the handler, which ignores them.
	 */
	public void setOrientation(int orientation)
	{
		if(1==orientation && (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT==mMainActivity.getRequestedOrientation() 
				|| ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT==mMainActivity.getRequestedOrientation() 
				|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT==mMainActivity.getRequestedOrientation() 
				|| ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT==mMainActivity.getRequestedOrientation() 
				))
		{
			
		}else if(2==orientation && (mMainActivity.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
				|| ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE==mMainActivity.getRequestedOrientation() 
				|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE==mMainActivity.getRequestedOrientation() 
				|| ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE==mMainActivity.getRequestedOrientation()))
		{
			
		}else{
			mOrientationHandler.sendEmptyMessage(orientation);
			mGLView.onOrientationChanged();
		}
	}
	
	/**
	 * Forwards to the HTTP hub, passing async before priority in the request's argument list.
	 */
	public Object httpRequest(String url,int jniPrivate,int priority,int async,int flags)
	{
		return mHttpHub.request(url, jniPrivate, async, priority,flags);
	}
}
