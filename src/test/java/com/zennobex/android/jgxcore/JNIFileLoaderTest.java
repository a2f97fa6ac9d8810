/*
 * Drives JNIApp's file loading against a local ResourceServer and checks what the engine is told
 * by matching the lines GameHost records, such as nativeOnFileDone(id, n bytes, type) and
 * nativeOnFileError(id). Each test starts the app with FrameLoop.start, puts files on the server,
 * queues loads, then runs frames until the wanted record lines appear. The server logs every
 * request per path, so a load answered from a cache shows up as a request that never arrived. The
 * tests cover URL schemes, HTTP caching, batched requests, cancelling, the app and code-segment
 * caches, and package downloads, and tearDown stops the server after each one.
 */
package com.zennobex.android.jgxcore;

import static com.zennobex.android.jgxcore.FrameLoop.frames;
import static com.zennobex.android.jgxcore.FrameLoop.has;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.zennobex.android.IG2Platform.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ResourceServer;

/** loadFile(url, flags, version, async, priority, id) as the engine calls it through JNIApp. */
@RunWith(RobolectricTestRunner.class)
public class JNIFileLoaderTest
{
	private final ResourceServer server = new ResourceServer();
	/**
	 * Nine bytes, which is why the HTTP loads of it are reported as "9 bytes".
	 */
	private final byte[] text = "some text".getBytes();
	private JNIApp app;

	@After
	public void tearDown()
	{
		// JUnit runs this after a failed test as well, so the server is stopped in every case.
		server.stop();
	}

	/** Loads url as file id, runs frames until the engine hears of it and returns the record's line. */
	private String load(String url, int flags, int id)
	{
		// Arguments are version 0, async 1 and priority 200, with id as the file id the engine's
		// callbacks carry.
		app.loadFile(url, flags, 0, 1, 200, id);
		// The trailing comma keeps id 1 from matching a line for id 12.
		frames(() -> has("FileDone(" + id + ",") || has("FileError(" + id + ")"));
		// The greedy (?s).* picks the last record line for this id, and \b stops id 1 from
		// matching 12; if no line matches, replaceAll leaves the whole record unchanged and the
		// caller's assertEquals fails on it.
		return GameHost.record().replaceAll("(?s).*\\n(nativeOnFile\\w+\\(" + id + "\\b[^\\n]*).*", "$1");
	}

	private int hits(String path)
	{
		// A count of fetches, so a cache hit leaves this number unchanged.
		return server.requests(path).size();
	}

	@Test
	public void loadsResDktFileAndHttpUrls() throws Exception
	{
		app = FrameLoop.start();
		File local = new File(app.mFileLoader.mTempDir, "local.bin");
		// Seven zero bytes, which gives the "7 bytes" expected for id 3.
		Files.write(local.toPath(), new byte[7]);
		server.put("/page.txt", text, 60);
		app.loadFile("res://net/hello.txt", 0, 0, 1, 200, 1);
		app.loadFile("dkt://net/hello.txt", 0, 0, 1, 200, 2);
		app.loadFile("file://" + local, 0, 0, 0, 200, 3);
		app.loadFile(server.url("/page.txt"), 0, 0, 1, 200, 4);
		app.loadFileWithPost(server.url("/page.txt"), 0, 0, 1, 200, 5, "q=1".getBytes());
		app.loadFile("res://net/none.txt", 0, 0, 1, 200, 6);
		app.loadFile(server.url("/none.txt"), 0, 0, 1, 200, 7);
		// The wait covers only the HTTP ids; the res, dkt and file loads are asserted as already
		// recorded by then.
		frames(() -> has("FileDone(4,") && has("FileDone(5,") && has("FileError(7)"));
		assertTrue(has("nativeOnFileDone(1, 12 bytes, null)") && has("nativeOnFileDone(2, 12 bytes, null)"));
		assertTrue(has("nativeOnFileDone(3, 7 bytes, null)") && has("nativeOnFileError(6)"));
		// Local sources report a null type, while server responses carry the server's text/plain.
		assertTrue(has("nativeOnFileDone(4, 9 bytes, text/plain)") && has("nativeOnFileDone(5, 9 bytes, text/plain)"));
		assertTrue(server.requests.stream().anyMatch(r -> r.method.equals("POST") && new String(r.body).equals("q=1")));
	}

	@Test
	public void httpFilesComeFromTheCacheWhileFreshAndAreRevalidatedAfter() throws Exception
	{
		app = FrameLoop.start();
		String c = server.url("/c.txt"), n = server.url("/n.txt"), z = server.url("/z.txt");
		// The last argument is a lifetime of 1 second, so the second load is answered from the
		// cache and the server sees one request.
		server.put("/c.txt", text, 1);
		assertEquals("nativeOnFileDone(1, 9 bytes, text/plain)", load(c, 0, 1));
		assertEquals("nativeOnFileDone(2, 9 bytes, text/plain)", load(c, 0, 2));
		assertEquals(1, hits("/c.txt"));
		// Sleeping past the 1 second makes the entry stale, so id 3 goes out as a conditional
		// request that the server answers with 304 while the engine still gets the 9 cached bytes.
		Thread.sleep(1100);
		assertEquals("nativeOnFileDone(3, 9 bytes, text/plain)", load(c, 0, 3));
		ResourceServer.Request again = server.requests("/c.txt").get(1);
		assertNotNull(again.headers.getFirst("If-Modified-Since"));
		assertEquals(304, again.code);

		server.put("/n.txt", text, 60);
		// Trace: id 4 fetches without saving (hit 1), id 5 fetches and saves (hit 2), id 6 comes
		// from the cache, and NO_CACHECHECK makes id 7 fetch again (hit 3).
		load(n, app.mFileLoader.NO_CACHESAVE, 4);
		load(n, 0, 5);
		load(n, 0, 6);
		load(n, app.mFileLoader.NO_CACHECHECK, 7);
		assertEquals(3, hits("/n.txt"));
		// With a lifetime of 0 nothing stays fresh, so both loads reach the server.
		server.put("/z.txt", text, 0);
		load(z, 0, 8);
		load(z, 0, 9);
		assertEquals(2, hits("/z.txt"));
	}

	@Test
	public void batchedUrlsGoOutAsOnePostAndComeBackPerFile() throws Exception
	{
		app = FrameLoop.start();
		server.put("/b/1.txt", "one".getBytes(), 60);
		server.put("/b/2.txt", "second".getBytes(), 60);
		// URLs under the /b/ prefix are gathered into one POST to /batch, and the answer is split
		// back into one callback per file.
		app.setHttpBatch(server.url("/b/"), server.url("/batch"));
		app.loadFile(server.url("/b/1.txt"), 0, 0, 1, 200, 1);
		app.loadFile(server.url("/b/2.txt"), 0, 0, 1, 200, 2);
		app.loadFile(server.url("/b/none.txt"), 0, 0, 1, 200, 3);
		frames(() -> has("FileError(3)"));
		assertTrue(has("nativeOnFileDone(1, 3 bytes, text/plain)") && has("nativeOnFileDone(2, 6 bytes, text/plain)"));
		assertEquals(1, server.requests.size());
		assertEquals("POST /batch", server.requests.get(0).method + " " + server.requests.get(0).path);
		// Id 4 is served from what the batch cached, so the request count stays at 1.
		assertEquals("nativeOnFileDone(4, 6 bytes, text/plain)", load(server.url("/b/2.txt"), 0, 4));
		assertEquals(1, server.requests.size());
		app.mFileLoader.mDKTPath = server.url("/b/");	// alone in its batch, it is fetched as its own URL
		assertEquals("nativeOnFileDone(8, 3 bytes, text/plain)", load("dkt://1.txt", 0, 8));

		// A hand-built batch reply in the layout the test writes: for each file a status, a MIME
		// type, 60, a byte count and then the bytes.
		OutputBuf reply = new OutputBuf();
		reply.WriteInt(200);
		reply.WriteUTF8("text/plain");
		reply.WriteInt(60);
		reply.WriteInt(3);
		reply.Write("abc".getBytes());
		// The second entry has a null type and claims 1000 bytes when only 2 follow, and no entry
		// exists for a third file, so id 5 succeeds while ids 6 and 7 end in errors.
		reply.WriteInt(200);
		reply.WriteUTF8(null);
		reply.WriteInt(60);
		reply.WriteInt(1000);
		reply.Write("xy".getBytes());
		server.put("/badreply", reply.ToByteArray(), 0);
		app.setHttpBatch(server.url("/x/"), server.url("/badreply"));
		app.loadFile(server.url("/x/1"), 0, 0, 1, 200, 5);
		app.loadFile(server.url("/x/2"), 0, 0, 1, 200, 6);
		app.loadFile(server.url("/x/3"), 0, 0, 1, 200, 7);
		frames(() -> has("nativeOnFileDone(5, 3 bytes, text/plain)") && has("FileError(6)") && has("FileError(7)"));
		assertFalse(has("FileDone(6,"));
	}

	@Test
	public void cancelledFilesAreNeverReported() throws Exception
	{
		app = FrameLoop.start();
		server.put("/k.txt", text, 60);
		// Cancelled before any frame has run, id 1 must never appear in the record.
		app.cancelFile(app.loadFile(server.url("/k.txt"), 0, 0, 1, 200, 1));
		Object running = app.loadFile(server.url("/k.txt"), 0, 0, 1, 200, 2);
		// One frame lets id 2 get started before it is cancelled.
		GameHost.frame(FrameLoop.activity);
		app.cancelFile(running);
		load(server.url("/k.txt"), 0, 3);
		// Cancelling id 4 out of a batch still lets id 5 finish; /b2 was never put on the server,
		// so id 5 ends in an error.
		app.setHttpBatch(server.url("/b"), server.url("/batch"));
		Object batched = app.loadFile(server.url("/b1"), 0, 0, 1, 200, 4);
		app.loadFile(server.url("/b2"), 0, 0, 1, 200, 5);
		GameHost.frame(FrameLoop.activity);
		app.cancelFile(batched);
		frames("FileError(5)");
		// \b stops ids such as 12 from matching; only ids 3 and 5 may appear.
		assertFalse(GameHost.record().matches("(?s).*File\\w+\\([124]\\b.*"));
		assertEquals(1, hits("/k.txt"));
	}

	@Test
	public void appCacheNamesTheCacheAndIsClearedByPatternAndCodeSegmentsAreKept() throws Exception
	{
		app = FrameLoop.start();
		server.put("/a.txt", text, 60);
		String url = server.url("/a.txt");
		app.setAppCache("game1");
		load(url, 0, 1);
		// The pattern /a* drops the cached entry, so id 2 fetches again (hit 2) and id 3 is served
		// from the cache.
		app.clearAppCache(server.url("/a*"));
		load(url, 0, 2);
		load(url, 0, 3);
		assertEquals(2, hits("/a.txt"));
		app.closeAppCache();
		// With the fragment the URL is a different cache key after closeAppCache, so id 4 fetches
		// (hit 3) and id 5 is served from the cache.
		url += "#v";
		load(url, 0, 4);
		load(url, 0, 5);
		assertEquals(3, hits("/a.txt"));
		app.saveCodeSeg("seg://main", new byte[] {1, 2, 3});
		// A second save under the same name leaves the first bytes in place.
		app.saveCodeSeg("seg://main", new byte[] {9});
		assertArrayEquals(new byte[] {1, 2, 3}, app.loadCodeSeg("seg://main"));
		// Clearing by this URL drops both the code segment and the cached page, so id 6 fetches
		// again (hit 4).
		app.clearSystemCache(url);
		assertNull(app.loadCodeSeg("seg://main"));
		load(url, 0, 6);
		assertEquals(4, hits("/a.txt"));
		app.saveCodeSeg("seg://main", new byte[] {9});
		app.clearCodeSegCache();
		assertNull(app.loadCodeSeg("seg://main"));
		// Seeds the cache for a host no test server answers, so id 7 can only come from the cache;
		// it is reported with the type dat.
		app.mFileLoader.saveDataAsCache(new byte[5], "http://pack.example/lvl/map.dat?v=2");
		assertEquals("nativeOnFileDone(7, 5 bytes, dat)", load("http://pack.example/lvl/map.dat?v=2", 0, 7));
	}

	/** Runs downloadPackage on an engine thread; to cancel, clicks its progress dialog's button. */
	private int download(String url, boolean cancel)
	{
		// 1 is none of the results the tests expect (0, -1, -2 or -3).
		int[] status = {1};
		// downloadPackage blocks its caller, so it runs on its own thread while this thread
		// watches the dialog.
		Thread engine = new Thread(() -> status[0] = app.downloadPackage(url, "http://base.example/", "Loading", "Unpacking", "Cancel"));
		engine.start();
		if (cancel) {
			GameHost.until("the condition", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			// The engine thread is still blocked inside downloadPackage while the dialog shows.
			assertTrue(engine.isAlive());
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			GameHost.until("the condition", () -> !ShadowDialog.getLatestDialog().isShowing());
			// Releases the held responses so that the blocked download can return.
			server.release();
		}
		GameHost.until("the condition", () -> !engine.isAlive());
		return status[0];
	}

	@Test
	public void downloadPackageResumesUnpacksAndReportsItsStatus() throws Exception
	{
		app = FrameLoop.start();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("lvl/a.txt"));
			out.write(text);
		}
		server.put("/pkg.zip", zip.toByteArray(), 0);
		String url = server.url("/pkg.zip");
		File pkg = new File(app.mFileLoader.mCacheDir, url.replace('/', '_').replace(':', '_'));
		// The first 10 bytes stand for an interrupted download, which is resumed with Range
		// "bytes=10-".
		Files.write(pkg.toPath(), Arrays.copyOf(zip.toByteArray(), 10));
		assertEquals(0, download(url, false));
		assertEquals("bytes=10-", server.requests("/pkg.zip").get(0).headers.getFirst("Range"));
		Files.write(pkg.toPath(), Arrays.copyOf(zip.toByteArray(), 10));
		// When the server ignores Range, the download still ends with the whole zip on disk.
		server.ranges = false;
		assertEquals(0, download(url, false));
		assertArrayEquals(zip.toByteArray(), Files.readAllBytes(pkg.toPath()));
		// The unpacked entry lvl/a.txt is served under the base URL given to downloadPackage.
		assertEquals("nativeOnFileDone(1, 9 bytes, txt)", load("http://base.example/lvl/a.txt", 0, 1));
		// A package missing on the server gives -3, and one that is not a zip gives -2.
		assertEquals(-3, download(server.url("/none.zip"), false));
		for (int i = 0; i < 40; i++) {
			assertEquals(-2, download("", false));	// a quick failure still wakes the engine thread
		}
		server.put("/bad.zip", text, 0);
		assertEquals(-2, download(server.url("/bad.zip"), false));
		// A held server keeps the download running until the dialog's button cancels it, which
		// gives -1; "?again" makes it a different URL.
		server.hold();
		assertEquals(-1, download(url + "?again", true));
	}
}
