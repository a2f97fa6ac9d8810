/*
 * Drives JNIApp.httpRequest and JNIHttpHub against a local ResourceServer, then reads what the
 * engine heard (nativeHttpStubOpen, Done, Error and Cancel with the request id) from GameHost's
 * record, running frames until the expected lines appear. The tests cover callback order,
 * conditional requests, a .wmlc page that fails after repeated attempts, restarting a worker
 * thread, priority order, Reset and a proxy. tearDown stops the server and restores the default
 * time zone, which one test changes.
 */
package com.zennobex.android.jgxcore;

import static com.zennobex.android.jgxcore.FrameLoop.frames;
import static com.zennobex.android.jgxcore.FrameLoop.has;
import static org.junit.Assert.*;

import com.zennobex.android.IG2Platform.GameHost;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ResourceServer;

/** The engine's requests: httpRequest(url, id, priority, async, flags) as JNIApp passes them on. */
@RunWith(RobolectricTestRunner.class)
public class JNIHttpHubTest
{
	private final ResourceServer server = new ResourceServer();
	private final byte[] page = "<html>a page for the engine</html>".getBytes();
	/**
	 * Saved because engineHearsOpenThenDoneThroughUpdate changes the default time zone for the
	 * whole JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown()
	{
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void engineHearsOpenThenDoneThroughUpdate() throws Exception
	{
		JNIApp app = FrameLoop.start();
		server.put("/page.html", page, 60);
		// Arguments are id 7, priority 5, async 1 and flags 0; the id is what the record lines
		// carry.
		JNIHttpStub stub = (JNIHttpStub) app.httpRequest(server.url("/page.html"), 7, 5, 1, 0);
		frames("nativeHttpStubDone(7)");
		String record = GameHost.record();
		assertTrue(record.indexOf("nativeHttpStubOpen(7)") < record.indexOf("nativeHttpStubDone(7)"));
		assertEquals(200, stub.getStatusCode());
		assertArrayEquals(page, stub.getRespondContent());
		assertEquals("gzip", server.requests.get(0).headers.getFirst("Accept-Encoding"));
		assertTrue(Math.abs(stub.getDate() - System.currentTimeMillis()) < 60000);
		// A different default zone checks that passing stub.getDate() back still yields a 304, so
		// the date sent does not depend on the local zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		JNIHttpStub again = app.mHttpHub.request(server.url("/page.html"), null, stub.getDate(), true, 1);
		frames(() -> again.setStatus() == JNIHttpStub.JGMSHTTP_DONE);
		assertEquals(304, again.getStatusCode());
	}

	@Test
	public void aWapGatewayPageOnEveryAttemptEndsInError() throws Exception
	{
		JNIApp app = FrameLoop.start();
		server.put("/gw.wmlc", page, 60);
		app.httpRequest(server.url("/gw.wmlc"), 31, 1, 1, 0);
		frames("nativeHttpStubError(31)");
		// The .wmlc page is requested three times before the engine gets an error.
		assertEquals(3, server.requests.size());
	}

	@Test
	public void startingARunningWorkerAgainEndsItsOldThreadFirst() throws Exception
	{
		AtomicInteger ended = new AtomicInteger();
		// The subclass counts finished runs of the worker thread.
		JNIHttpThread worker = new JNIHttpThread(FrameLoop.start().mHttpHub, new Vector<>(), new Vector<>()) {
			@Override
			public void run()
			{
				super.run();
				ended.incrementAndGet();
			}
		};
		worker.Start();
		// ended is already 1 when this second Start returns, so the first thread ran to its end
		// before the new one began.
		worker.Start();
		assertEquals(1, ended.get());
		worker.Stop();
	}

	@Test
	public void workersTakeTheHighestPriorityFirst() throws Exception
	{
		JNIApp app = FrameLoop.start();
		for (String name : new String[] {"/first", "/low", "/high", "/mid"}) {
			server.put(name, page, 60);
		}
		// Holding responses keeps /first in flight while the other three queue up.
		server.hold();
		app.httpRequest(server.url("/first"), 1, 1, 0, 0);
		frames(() -> server.requests.size() == 1);
		app.httpRequest(server.url("/low"), 2, 1, 0, 0);
		app.httpRequest(server.url("/high"), 3, 9, 0, 0);
		app.httpRequest(server.url("/mid"), 4, 5, 0, 0);
		server.release();
		frames("nativeHttpStubDone(2)");
		// After /first, the queue is served by priority: 9, then 5, then 1.
		assertEquals(Arrays.asList("/first", "/high", "/mid", "/low"), server.requests.stream().map(r -> r.path).collect(Collectors.toList()));
	}

	@Test
	public void resetCancelsQueuedAndRunningRequestsAndNothingFollowsTheCancel() throws Exception
	{
		JNIApp app = FrameLoop.start();
		server.put("/slow", new byte[4000], 60);
		server.hold();
		app.httpRequest(server.url("/slow"), 11, 1, 0, 0);
		frames(() -> server.requests.size() == 1);
		app.httpRequest(server.url("/slow"), 12, 1, 0, 0);
		// Reset cancels both the running id 11 and the queued id 12, and the engine hears of both
		// at once.
		app.mHttpHub.Reset();
		assertTrue(has("nativeHttpStubCancel(11)") && has("nativeHttpStubCancel(12)"));
		server.release();
		app.httpRequest(server.url("/slow"), 13, 1, 0, 0);
		frames("nativeHttpStubDone(13)");
		String after = GameHost.record().split("nativeHttpStubCancel\\(11\\)")[1];
		assertFalse(after.contains("(11)") || after.contains("(12)"));
		// Only ids 11 and 13 reached the server; id 12 was cancelled before it went out.
		assertEquals(2, server.requests.size());
	}

	@Test
	public void proxyCarriesTheHostAndCodesFrom300EndDoneWithoutBody() throws Exception
	{
		JNIApp app = FrameLoop.start();
		server.put("/p.html", page, 60);
		// Requests now go to the test server, which sees the original host in X-Online-Host.
		app.setHttpProxy(server.host());
		JNIHttpStub found = (JNIHttpStub) app.httpRequest("http://res.example/p.html", 21, 1, 1, 0);
		JNIHttpStub missing = (JNIHttpStub) app.httpRequest("http://res.example/none", 22, 1, 1, 0);
		// A host without a dot ends in an error without a request, and a URL without a path asks
		// for "/".
		app.httpRequest("http://nodot/p.html", 23, 1, 1, 0);
		app.httpRequest("http://res.example", 24, 1, 1, 0);
		frames(() -> has("nativeHttpStubDone(21)") && has("nativeHttpStubDone(22)") && has("nativeHttpStubError(23)") && has("nativeHttpStubDone(24)"));
		assertArrayEquals(page, found.getRespondContent());
		assertEquals("res.example", server.requests("/p.html").get(0).headers.getFirst("X-Online-Host"));
		assertEquals("res.example", server.requests("/").get(0).headers.getFirst("X-Online-Host"));
		assertEquals(404, missing.getStatusCode());
		assertNull(missing.getRespondContent());
		// The three requests are ids 21, 22 and 24; the 404 for id 22 still ends in Done, with
		// null content.
		assertEquals(3, server.requests.size());
	}
}
