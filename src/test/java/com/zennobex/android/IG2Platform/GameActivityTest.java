package com.zennobex.android.IG2Platform;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/** The start: the activity comes up, the GL host gives a surface size and a frame, the engine starts. */
	@Test
	public void gameStarts() throws Exception
	{
		GameActivity activity = GameHost.startGame();
		GameHost.giveSurface(activity, 800, 480);
		assertTrue(GameHost.record().contains("nativeInit(800, 480, 2)"));
		GameHost.frame(activity);
		assertTrue(GameHost.record().contains("nativeDraw()"));
		assertTrue(GameHost.screenshot(activity, "game").length() > 0);
	}
}
