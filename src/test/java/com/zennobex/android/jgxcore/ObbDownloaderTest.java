/*
 * Checks ObbDownloader under Robolectric against a local ResourceServer, with the test class as
 * the listener. Each callback appends "done", "failed" or "pos/len" to events. download() clears
 * events first, so each GameHost.until wait sees only the current download's events.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;

import com.zennobex.android.IG2Platform.GameHost;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest implements ObbDownloader.ObbDownloaderListener
{
	private final ResourceServer server = new ResourceServer();
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	@After
	public void tearDown()
	{
		server.stop();
	}

	public void onDownloadDone()
	{
		events.add("done");
	}

	public void onDownloadFailed()
	{
		events.add("failed");
	}

	public void onDownloading(int pos, int len)
	{
		events.add(pos + "/" + len);
	}

	private ObbDownloader download(String url)
	{
		events.clear();
		return new ObbDownloader(context, url, this);
	}

	@Test
	public void downloadsIntoTheFilesFolder() throws Exception
	{
		byte[] data = "0123456789".repeat(300).getBytes();
		server.put("/main.obb", data, 0);
		download(server.url("/main.obb"));
		GameHost.until("the condition", () -> events.contains("done"));
		// The last event should be "done", so the one before it must be the final progress report:
		// all 3000 bytes of 3000.
		assertEquals("3000/3000", events.get(events.size() - 2));
		assertArrayEquals(data, Files.readAllBytes(new File(context.getFilesDir(), "_main.obb").toPath()));
	}

	@Test
	public void failsOnOtherAnswersAndNetworkErrorsAndStopsOnCancel() throws Exception
	{
		download(server.url("/none.obb"));
		GameHost.until("the condition", () -> events.contains("failed"));
		// A server stopped at once leaves a port with no listener, so this download meets a
		// network error rather than an HTTP answer.
		ResourceServer gone = new ResourceServer();
		gone.stop();
		download(gone.url("/main.obb"));
		GameHost.until("the condition", () -> events.contains("failed"));
		server.put("/main.obb", new byte[3000], 0);
		server.hold();
		ObbDownloader downloader = download(server.url("/main.obb"));
		// While held, the server sends data.length / 2 = 1500 of the 3000 bytes and then waits at
		// its gate. Progress stops at 1500/3000, so cancel lands mid-transfer.
		GameHost.until("the condition", () -> events.contains("1500/3000"));
		downloader.cancel();
		server.release();
		GameHost.until("the condition", () -> events.contains("failed"));
		assertFalse(events.contains("done"));
	}
}
