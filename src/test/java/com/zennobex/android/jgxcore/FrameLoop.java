package com.zennobex.android.jgxcore;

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

	/** Runs frames until done holds. */
	public static void frames(BooleanSupplier done)
	{
		GameHost.until("frames", () -> {
			GameHost.frame(activity);
			return done.getAsBoolean();
		});
	}

	public static void frames(String call)
	{
		frames(() -> has(call));
	}
}
