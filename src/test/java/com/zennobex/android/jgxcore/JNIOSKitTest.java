/*
 * Exercises the engine's Java-side stream, file, cookie and secure-store calls under Robolectric.
 * The stream and cookie tests get a JNIApp from FrameLoop.start() and call it directly, while the
 * file test calls JNIOSKit's static methods on paths under a JUnit temporary folder. Each test
 * checks results straight from return values, file contents on disk, or cookies read back after
 * the domain object is released and recreated.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Streams, the file kit, cookies and the secure store. */
@RunWith(RobolectricTestRunner.class)
public class JNIOSKitTest
{
	/**
	 * The rule gives each test a fresh, empty folder and removes it afterwards, so paths built
	 * under tmp.getRoot() never see another test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileStreamsReadSeekAndTell() throws Exception
	{
		JNIApp app = FrameLoop.start();
		JNIStream res = (JNIStream) app.openFileStream("res://net/hello.txt", 0);
		assertEquals("hello", new String(res.read(5)));
		// Whence codes here are 0 from the start, 1 from the current position and 2 from the end:
		// after reading "hello" the position is 5, minus 2 gives 3, five more bytes are read, and
		// tell reports 3 + 5 = 8.
		res.seek(-2, 1);
		assertEquals("lo as", new String(res.read(5)));
		assertEquals(8, res.tell());
		res.seek(0, 2);
		// At or past the end, and at a negative absolute offset, read returns an empty array
		// rather than null or an exception.
		assertEquals(0, res.read(4).length);
		res.seek(2, 1);
		assertEquals(0, res.read(4).length);
		res.seek(-1, 0);
		assertEquals(0, res.read(4).length);
		File file = tmp.newFile();
		Files.write(file.toPath(), "0123456789".getBytes());
		JNIStream path = (JNIStream) app.openFileStream(file.getPath(), 0);
		path.seek(3, 0);
		assertEquals("345", new String(path.read(3)));
		assertNull(app.openFileStream("res://net/none.txt", 0));
		assertNull(app.openFileStream(tmp.getRoot() + "/none.txt", 0));
	}

	/**
	 * Sorting makes the assertions independent of the order in which findFile lists its matches.
	 */
	private static List<String> names(File[] files)
	{
		return Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
	}

	@Test
	public void osKitCopiesMovesDeletesAndFindsFilesByPattern() throws Exception
	{
		String dir = tmp.getRoot() + "/d";
		// Creating d/sub succeeds even though d does not exist yet; these calls report 0 on
		// success and -1 on failure.
		assertEquals(0, JNIOSKit.mkDir(dir + "/sub"));
		Files.write(Paths.get(dir, "a1.txt"), "abc".getBytes());
		assertEquals(0, JNIOSKit.copyFile(dir + "/a1.txt", dir + "/a22.txt"));
		assertEquals(0, JNIOSKit.copyFile(dir + "/a1.txt", dir + "/b1.txt"));
		assertEquals(0, JNIOSKit.moveFile(dir + "/b1.txt", dir + "/a3.dat"));
		assertEquals("abc", new String(Files.readAllBytes(Paths.get(dir, "a3.dat"))));
		// The pattern "a*.txt" leaves out a3.dat, and "a1.txt*" still matches a1.txt, so the
		// wildcard can match zero characters.
		assertEquals(Arrays.asList("a1.txt", "a22.txt"), names(JNIOSKit.findFile(dir + "/a*.txt")));
		assertEquals(Arrays.asList("a1.txt", "a22.txt", "a3.dat"), names(JNIOSKit.findFile(dir + "/a*")));
		assertEquals(Arrays.asList("a22.txt"), names(JNIOSKit.findFile(dir + "/*2*")));
		assertEquals(Arrays.asList("a1.txt"), names(JNIOSKit.findFile(dir + "/a1.txt*")));
		// No match gives an empty array, not null.
		assertEquals(0, JNIOSKit.findFile(dir + "/b*").length);
		assertEquals(0, JNIOSKit.deleteFile(dir + "/a1.txt"));
		assertFalse(new File(dir, "a1.txt").exists());
		// Once a1.txt is deleted, both copying and moving it fail with -1.
		assertEquals(-1, JNIOSKit.copyFile(dir + "/a1.txt", dir + "/x"));
		assertEquals(-1, JNIOSKit.moveFile(dir + "/a1.txt", dir + "/x"));
		assertEquals(0, JNIOSKit.rmDir(dir + "/sub"));
		// Removing a directory that is already gone returns -1.
		assertEquals(-1, JNIOSKit.rmDir(dir + "/sub"));
	}

	@Test
	public void cookiesAreKeptPerUrlWithTheirExpiry() throws Exception
	{
		JNIApp app = FrameLoop.start();
		long now = System.currentTimeMillis();
		JNIDomain domain = (JNIDomain) app.createDomain("http://game.example/a");
		domain.setCookie("sid", "a b&c", 0, false);
		domain.setCookie("day", "1", now + 60000, false);
		domain.setCookie("old", "2", now - 1000, false);
		domain.setCookie("own", "3", 0, true);
		assertEquals("a b&c", domain.getCookie("sid"));
		assertNull(domain.getCookie("old"));
		// Values are percent-encoded (space becomes %20, & becomes %26) and joined with the given
		// separator; the expired "old" cookie and "own", set with true, are left out.
		assertEquals(new HashSet<>(Arrays.asList("sid=a%20b%26c", "day=1")), new HashSet<>(Arrays.asList(domain.getCookieURI("&").split("&"))));
		// A lone high surrogate is expected to be encoded as the three escaped bytes in the next
		// assertion rather than dropped.
		domain.setCookie("cut", "x\uD83D", 0, false);	// a cut emoji
		assertTrue(domain.getCookieURI("&").contains("cut=x%ed%a0%bd"));
		assertTrue(new File(app.mFileLoader.mCookieDir, "http___game_example_a").exists());
		app.releaseDomain(domain);
		JNIDomain again = (JNIDomain) app.createDomain("http://game.example/a");
		// The recreated domain reads the saved cookies back: day and own survive, and old is still
		// treated as expired.
		assertEquals("1 3 null", again.getCookie("day") + " " + again.getCookie("own") + " " + again.getCookie("old"));
		// Cookies are kept per URL, so another domain does not see sid.
		assertNull(((JNIDomain) app.createDomain("http://other.example/")).getCookie("sid"));
		// deleteDomains clears the stored cookies, so recreating the same URL no longer finds sid.
		app.deleteDomains();
		assertNull(((JNIDomain) app.createDomain("http://game.example/a")).getCookie("sid"));
		app.setSecurity("token", "t1");
		app.setSecurity("level", "9");
		assertEquals("t1", app.getSecurity("token"));
	}
}
