package com.zennobex.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Test helper: a fresh game for each test (JNIApp is one per process and outlives a test's
 * activity), and calls made from a thread of the engine's own.
 */
public class Engine
{
	/** Starts the game with these properties (name, value, ...) set before its surface comes. */
	public static GameActivity start(String... properties) throws Exception
	{
		reset();
		GameActivity activity = GameHost.startGame();
		for(int i = 0; i < properties.length; i += 2){
			activity.mMainApp.setProperty(properties[i], properties[i + 1]);
		}
		GameHost.giveSurface(activity, 800, 480);
		idle();
		return activity;
	}

	/** Leaves a new JNIApp for the next activity, as a new process would. */
	public static void reset()
	{
		JNIApp old = JNIApp.sharedInstance();
		if(null!=old.mHttpHub){
			old.mHttpHub.freeThreads();
		}
		ReflectionHelpers.setStaticField(JNIApp.class, "mInstance", new JNIApp());
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the call on another thread, waits until it blocks, then lets the UI thread run. */
	public static <T> FutureTask<T> call(Callable<T> call) throws Exception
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
