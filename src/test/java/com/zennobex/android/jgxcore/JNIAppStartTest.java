/*
 * Starts fresh games and checks what start-up leaves behind: the recorded nativeAddProperty and
 * nativeInit calls, files extracted into the cache folder, progress dialogs and alerts, and the
 * requests a local ObbServer received. Inputs are planted before the start: a config.xml on the
 * test class path, an OBB file on shadow external storage, a partial download, or an OBB_URL in
 * the package's metadata. Helpers build nested zips in memory and find shown dialogs and their
 * texts.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ObbServer;

/** Engine start-up: device properties, config.xml, cache extraction, OBB download. */
@RunWith(RobolectricTestRunner.class)
public class JNIAppStartTest
{
	/**
	 * Package name, used for the Identifier property, the OBB paths and the package info changed
	 * in setObbUrl.
	 */
	private static final String PKG = "com.zennobex.android.IG2Platform";

	@Test
	public void startSendsDevicePropertiesBeforeInitAndKeepsTheUdid() throws Exception
	{
		GameActivity activity = FreshEngine.start();
		String record = GameHost.record();
		String[] properties = {"DeviceID, " + Build.VERSION.SDK_INT, "Identifier, " + PKG, "AppVersion, 1.0",
				"TempPath, " + activity.mMainApp.mFileLoader.mTempDir.getAbsolutePath(), "HasCamera, yes",
				"DeviceModel, " + Build.MODEL, "IMEI, ", "MACADDR, "};
		// Each property must be recorded, and before nativeInit, whose last argument is 2 for this
		// 800x480 surface; IMEI and MACADDR are expected empty.
		for(String p : properties){
			int at = record.indexOf("nativeAddProperty(" + p + ")\n");
			assertTrue(p, at>=0 && at<record.indexOf("nativeInit(800, 480, 2)"));
		}
		// OpenUDID is 32 lowercase hex digits and stays the same on a second start.
		String udid = property(record, "OpenUDID");
		assertTrue(udid.matches("[0-9a-f]{32}"));
		FreshEngine.start();
		assertEquals(udid, property(GameHost.record(), "OpenUDID"));
	}

	@Test
	public void configGoesToEngineFileLoaderHostsAndCookies() throws Exception
	{
		// Written under com/res on the class path and deleted in finally, even if the start fails,
		// so later tests start without it.
		File config = FreshEngine.classPathFile("com/res/config.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<config><properties Server=\"http://127.0.0.1:9/\" dktpath=\"http://127.0.0.1:9/dkt/\"/>"
				+ "<httpbatches><batch mask=\"http://127.0.0.1:9/img/\" url=\"http://127.0.0.1:9/batch\"/></httpbatches>"
				+ "<hosts><host url=\"game.example.com\" ip=\"127.0.0.1\"/></hosts>"
				+ "<cookies><game.example.com sid=\"s1\"/></cookies></config>").getBytes(StandardCharsets.UTF_8));
		JNIApp app;
		try{
			app = FreshEngine.start().mMainApp;
		}finally{
			config.delete();
		}
		// Server reaches the engine as a property, dktpath sets mDKTPath, a URL matching the batch
		// mask joins the batch list with the batch url, a host maps its name to its ip, and an
		// element named after a domain gives that domain's cookies.
		assertTrue(GameHost.record().contains("nativeAddProperty(Server, http://127.0.0.1:9/)\n"));
		assertEquals("http://127.0.0.1:9/dkt/", app.mFileLoader.mDKTPath);
		assertTrue(app.mFileLoader.batchFile(app.mFileLoader.new FileStub(), "http://127.0.0.1:9/img/a.png"));
		assertEquals("http://127.0.0.1:9/batch", app.mFileLoader.vBatchList.lastElement().sURL);
		assertEquals("127.0.0.1", app.mHttpHub.htHostTable.get("game.example.com"));
		assertEquals("s1", ((JNIDomain)app.createDomain("game.example.com")).getCookie("sid"));
	}

	/** cache.zip from the OBB main file, entries outside the cache folder skipped; a second (portrait) start skips it. */
	@Test
	public void firstStartExtractsCacheUnderProgressDialogThenInits() throws Exception
	{
		// External storage is marked mounted before the OBB is placed under Android/obb in its
		// package folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PKG + "/main.1." + PKG + ".obb");
		obb.getParentFile().mkdirs();
		// The OBB is a zip holding cache.zip, itself a zip with a folder, two files and an entry
		// climbing out with "../".
		Files.write(obb.toPath(), zip("cache.zip", zip("data/", null, "data/a.txt", bytes("A"), "b.txt", bytes("BB"), "../out.txt", bytes("X"))));
		JNIApp app = FreshEngine.start().mMainApp;
		File cache = app.mFileLoader.mCacheDir;
		assertEquals("A", read(new File(cache, "data/a.txt")));
		assertEquals("BB", read(new File(cache, "b.txt")));
		// The "../" entry is skipped, so nothing lands beside the cache folder.
		assertFalse(new File(cache.getParentFile(), "out.txt").exists());
		assertTrue(new File(cache, "v1.dat").exists());
		ProgressDialog progress = (ProgressDialog)shown("Extracting files...");
		// The test expects a maximum of 3 and the dialog closed once extraction ends.
		assertEquals(3, progress.getMax());
		assertFalse(progress.isShowing());

		// With b.txt deleted, the second start leaves it missing, so it does not extract again.
		new File(cache, "b.txt").delete();
		GameActivity activity = GameHost.startGame();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		GameHost.giveSurface(activity, 480, 800);
		// A portrait request with a 480x800 surface gives orientation 1 to nativeInit.
		assertTrue(GameHost.record().contains("nativeInit(480, 800, 1)"));
		assertFalse(new File(cache, "b.txt").exists());
		activity = GameHost.startGame();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		GameHost.giveSurface(activity, 800, 480);	// an unlisted orientation goes by the surface
		assertTrue(GameHost.record().contains("nativeInit(800, 480, 2)"));
	}

	@Test
	public void obbDownloadResumesWithRangeShowsMegabytesThenExtracts() throws Exception
	{
		// Seeded random bytes barely compress, so the OBB stays about 2.6 MB, over two megabytes
		// and larger than the planted partial file.
		byte[] pad = new byte[2600000];
		new Random(3).nextBytes(pad);
		byte[] obb = zip("cache.zip", zip("c.txt", bytes("C")), "pad", pad);
		ObbServer server = new ObbServer();
		try{
			server.put("/obb/main.obb", obb);
			setObbUrl(server.url("/obb/main.obb"));
			GameActivity activity = GameHost.startGame();
			// The first 1,000,000 bytes are planted as a partial download.
			File part = new File(activity.getExternalFilesDir(null), "_obb_main.obb");	// the cache, on the mounted storage
			Files.write(part.toPath(), Arrays.copyOf(obb, 1000000));
			GameHost.giveSurface(activity, 800, 480);
			// The server sees one request, resuming at byte 1000000, and the finished file equals
			// the whole OBB.
			assertEquals(Collections.singletonList("bytes=1000000-"), server.ranges);
			assertArrayEquals(obb, Files.readAllBytes(part.toPath()));
			assertEquals("C", read(new File(activity.mMainApp.mFileLoader.mCacheDir, "c.txt")));
			ProgressDialog progress = (ProgressDialog)shown("Downloading...");
			// The dialog counts whole megabytes: 2 for both maximum and progress.
			assertEquals(2, progress.getMax());
			assertEquals(2, progress.getProgress());
		}finally{
			server.stop();
		}
	}

	/** A failed download alerts DownloadError, else the default text, then exits the app. */
	@Test
	public void failedDownloadAlertsAndExits() throws Exception
	{
		ObbServer server = new ObbServer();
		try{
			setObbUrl(server.url("/obb/missing.obb"));
			// Runs once with DownloadError set and once without it, when the default text must
			// show.
			for(String error : new String[]{"No network", null}){
						GameActivity activity = GameHost.startGame();
				JNIApp app = activity.mMainApp;
				if(null!=error){
					app.setProperty("DownloadError", error);
				}
				// Called on the test thread; the alert comes through the main looper, which
				// waitForAlert idles while polling.
				app.mGLView.mRenderer.onSurfaceChanged(null, 800, 480);
				try{
					Dialog alert = waitForAlert();
					assertTrue(texts(alert.getWindow().getDecorView()).contains(null!=error ? error : "Download failed. Please try again."));
					// bQuit is set only after the alert is dismissed.
					assertFalse(app.bQuit);
					alert.dismiss();
					long end = System.currentTimeMillis() + 5000;
					while(!app.bQuit && System.currentTimeMillis()<end){
						shadowOf(Looper.getMainLooper()).idle();
						Thread.sleep(10);
					}
					assertTrue(app.bQuit);
					GameHost.frame(activity);	// the next frame exits, with no engine to free
					Handler exit = ReflectionHelpers.getField(app, "mExitHandler");
					assertTrue(exit.hasMessages(0));
					exit.removeMessages(0);	// the process exit must not run here
					// (?s) lets .* span newlines; no init, update or free may be recorded.
					assertFalse(GameHost.record().matches("(?s).*native(Init|Update|Free).*"));
				}finally{
					synchronized(app.mDialog.mLocker){
						app.mDialog.mLocker.notifyAll();	// never leave the GL thread waiting
					}
				}
			}
		}finally{
			server.stop();
		}
	}

	private static String property(String record, String name)
	{
		// Returns the value of the first nativeAddProperty line for that name and fails if there
		// is none.
		Matcher m = Pattern.compile("nativeAddProperty\\(" + name + ", (.*)\\)\n").matcher(record);
		assertTrue(name, m.find());
		return m.group(1);
	}

	private static void setObbUrl(String url)
	{
		// Replaces any metadata of the package's shadow info with a bundle holding only OBB_URL.
		ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("OBB_URL", url);
	}

	private static Dialog shown(String message)
	{
		// Searches every dialog shown so far, so a progress dialog already dismissed is still
		// found by its message.
		for(Dialog d : ShadowDialog.getShownDialogs()){
			if(d instanceof ProgressDialog && message.equals(String.valueOf(shadowOf((ProgressDialog)d).getMessage()))){
				return d;
			}
		}
		throw new AssertionError("no dialog " + message);
	}

	private static Dialog waitForAlert() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while(System.currentTimeMillis()<end){
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are passed over; only another dialog that is showing counts.
			if(null!=d && d.isShowing() && !(d instanceof ProgressDialog)){
				return d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no alert");
	}

	private static String texts(View view)
	{
		// Joins the texts of all TextViews under the view, depth first, one per line.
		String s = view instanceof TextView ? ((TextView)view).getText() + "\n" : "";
		if(view instanceof ViewGroup){
			for(int i = 0; i<((ViewGroup)view).getChildCount(); i++){
				s += texts(((ViewGroup)view).getChildAt(i));
			}
		}
		return s;
	}

	/** A zip of name, data pairs (null data: a folder). */
	private static byte[] zip(Object... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes)){
			// Names sit at even indexes and data at odd ones; null data writes no bytes, as for
			// the "data/" folder entry.
			for(int i = 0; i<entries.length; i += 2){
				zip.putNextEntry(new ZipEntry((String)entries[i]));
				if(null!=entries[i+1]){
					zip.write((byte[])entries[i+1]);
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
