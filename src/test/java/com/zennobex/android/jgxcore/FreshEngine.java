package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertTrue;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper for the engine's start and run tests. */
class FreshEngine
{
	/** A new process's start: a new JNIApp, the activity, the surface, nativeInit. */
	static GameActivity start() throws Exception
	{
		GameActivity activity = GameHost.startGame();
		GameHost.giveSurface(activity, 800, 480);
		return activity;
	}

	/** Waits until the GL thread has run what was queued before. */
	static void drainGlQueue(JNIApp app) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		app.mGLView.queueEvent(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** A file on the tests' class path (target/test-classes), made by a test and removed after it. */
	static File classPathFile(String name) throws Exception
	{
		return new File(new File(FreshEngine.class.getResource("/robolectric.properties").toURI()).getParentFile(), name);
	}
}
