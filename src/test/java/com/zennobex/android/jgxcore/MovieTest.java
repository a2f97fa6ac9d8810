package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** playMovie and stopMovie (JNIApp's MoviePlayerHandler). */
@RunWith(RobolectricTestRunner.class)
public class MovieTest
{
	GameActivity activity;
	JNIApp app;

	@Before
	public void setUp() throws Exception
	{
		activity = Engine.start();
		app = activity.mMainApp;
	}

	@After
	public void tearDown()
	{
		Engine.reset();
	}

	/** The movie's frame in the game frame, or null. */
	FrameLayout movie()
	{
		Engine.idle();
		for(int i = 0; i < app.mGameFrame.getChildCount(); i++){
			if(app.mGameFrame.getChildAt(i) instanceof FrameLayout){
				return (FrameLayout)app.mGameFrame.getChildAt(i);
			}
		}
		return null;
	}

	/** Its video view plays a copy of the movie's bytes from the temp folder. */
	static VideoView video(FrameLayout movie, String bytes) throws Exception
	{
		VideoView video = (VideoView)movie.getChildAt(0);
		File file = new File(shadowOf(video).getVideoPath());
		assertEquals(bytes, new String(Files.readAllBytes(file.toPath())));
		assertEquals(JNIApp.sharedInstance().mFileLoader.mTempDir, file.getParentFile());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		return video;
	}

	/** A res:// movie shows at its frame; a touch and the end reach the engine; the end removes it. */
	@Test
	public void playsTouchedAndEnds() throws Exception
	{
		app.playMovie("res://mov/m.mp4?v=1", 10, 20, 300, 200, 0);
		FrameLayout movie = movie();
		VideoView video = video(movie, "movie-m");
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)movie.getLayoutParams();
		assertEquals(10, lp.leftMargin);
		assertEquals(20, lp.topMargin);
		assertEquals(300, lp.width);
		assertEquals(200, lp.height);
		movie.performClick();
		GameHost.waitFor("nativeOnMovieTouched()");
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertNull(movie());
		GameHost.waitFor("nativeOnMoviePlayDone()");
	}

	/** A cached movie (past its header) that loops replays at its end; stopMovie removes it. */
	@Test
	public void cachedLoopsAndStops() throws Exception
	{
		app.mFileLoader.saveDataAsCache("movie-c".getBytes(), "http://127.0.0.1/c.mp4");
		app.playMovie("http://127.0.0.1/c.mp4", 0, 0, 100, 100, 1);
		VideoView video = video(movie(), "movie-c");
		video.seekTo(90);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(0, video.getCurrentPosition());
		video(movie(), "movie-c");
		app.stopMovie();
		assertNull(movie());
		GameHost.frame(activity);
		assertFalse(GameHost.record().contains("nativeOnMoviePlayDone"));
	}
}
