/*
 * Checks that NotifyServer posts signed data to its notify URL, keeps it pending after an INVALID
 * answer, and sends it again from a new instance until the server answers OK. It uses a local stub
 * reached through the system proxy properties. The pending count is read straight from the first
 * int of gppsigneddata.dat.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;

import com.zennobex.android.IG2Platform.GameHost;
import android.app.Application;
import android.net.wifi.WifiManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServerTest
{
	/**
	 * Returns the count stored as the file's first int, or -1 when the file is missing or
	 * unreadable.
	 */
	private static int pending(Application context)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(context.getFilesDir(), "gppsigneddata.dat")))) {
			return in.readInt();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void dataIsPostedUntilTheServerAnswersOkAndSurvivesARestart() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		VerifyServer verify = new VerifyServer();
		// Off Wi-Fi NotifyServer goes through the system proxy, here the stand-in. It also gets the
		// first pass of a new NotifyServer, which may run before setNotifyURL.
		((WifiManager) context.getSystemService(Application.WIFI_SERVICE)).setWifiEnabled(false);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + verify.port());
		try {
			NotifyServer notify = new NotifyServer(context);
			notify.setNotifyURL("http://verify.example/check");
			notify.insertData("order-1", "sig-1");
			GameHost.until("the condition", () -> verify.posts.size() == 1);
			VerifyServer.Post post = verify.posts.get(0);
			// The stub answers INVALID first because the pair has not been marked valid yet.
			assertEquals("/check verify.example INVALID", post.path + " " + post.host + " " + post.answer);
			assertEquals("order-1 sig-1", post.form.get("signedData") + " " + post.form.get("signature"));
			assertEquals(context.getPackageName(), post.form.get("appId"));
			// Waiting just over a second with no second post shows an INVALID answer is not
			// retried at once.
			Thread.sleep(1100);
			assertEquals(1, verify.posts.size());
			notify.close();
			verify.markValid("order-1", "sig-1");
			// A new instance picks up the still-pending entry from disk and posts it again, now
			// answered OK.
			NotifyServer restarted = new NotifyServer(context);
			restarted.setNotifyURL("http://verify.example/check");
			GameHost.until("the condition", () -> verify.posts.size() == 2);
			assertEquals("OK", verify.posts.get(1).answer);
			// After the OK answer the entry leaves the saved file, so its count drops to zero.
			GameHost.until("the condition", () -> pending(context) == 0);
			restarted.close();
		} finally {
			// Clearing the proxy properties keeps later tests from routing through the stopped
			// stub.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			verify.stop();
		}
	}
}
