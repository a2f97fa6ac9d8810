package com.zennobex.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import java.util.function.BooleanSupplier;

/** Starts the game for a test and plays its frame loop. */
public class FrameLoop
{
	public static GameActivity activity;

	public static JNIApp start() throws Exception
	{
		activity = GameHost.startGame();
		GameHost.giveSurface(activity, 800, 480);
		return activity.mMainApp;
	}

	public static boolean has(String call)
	{
		return GameHost.record().contains(call);
	}

	/** Idles the main looper until done holds; fails after ten seconds. */
	public static void until(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; record:\n" + GameHost.record());
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs frames until done holds. */
	public static void frames(BooleanSupplier done)
	{
		until(() -> {
			GameHost.frame(activity);
			return done.getAsBoolean();
		});
	}

	public static void frames(String call)
	{
		frames(() -> has(call));
	}
}
