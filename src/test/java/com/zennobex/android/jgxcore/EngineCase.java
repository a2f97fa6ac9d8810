package com.zennobex.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Base of these tests: a fresh game for each (JNIApp is one per process), engine-thread calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineCase
{
	GameActivity activity;
	JNIApp app;

	@Before
	public void setUp() throws Exception
	{
		start();
	}

	/** Starts the game with these properties (name, value, ...) set before it gets a surface. */
	void start(String... properties) throws Exception
	{
		activity = GameHost.startGame();
		app = activity.mMainApp;
		for(int i = 0; i < properties.length; i += 2){
			app.setProperty(properties[i], properties[i + 1]);
		}
		GameHost.giveSurface(activity, 800, 480);
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a frame; did the engine get the call? */
	boolean frameGot(String call)
	{
		GameHost.frame(activity);
		return GameHost.record().contains(call);
	}

	/** Makes the call on another thread, waits till it blocks, then runs the UI thread. */
	static <T> FutureTask<T> call(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(call);
		Thread thread = new Thread(task);
		thread.start();
		long end = System.currentTimeMillis() + 5000;
		while(thread.getState()!=Thread.State.WAITING && System.currentTimeMillis()<end){
			Thread.sleep(5);
		}
		idle();
		return task;
	}
}
