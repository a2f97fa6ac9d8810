package com.zennobex.android.jgxcore;

import static android.media.AudioTrack.PLAYSTATE_PAUSED;
import static android.media.AudioTrack.PLAYSTATE_PLAYING;
import static android.media.AudioTrack.PLAYSTATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** Music, the audio device, movies (JNIApp's MoviePlayerHandler) and ads. */
public class MediaTest extends EngineCase
{
	/** The shadow player knows a source by its six bytes at the offset (a tune's name); a tune lasts 100 ms. */
	@Before
	public void tunes()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer b = ByteBuffer.allocate(6);
			try{
				new FileInputStream(fd).getChannel().read(b, offset);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
			return new String(b.array(), 0, b.position());
		});
		for(String tune : new String[]{"tune-a", "tune-c"}){
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tune), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	MediaPlayer player()
	{
		return ReflectionHelpers.getField(app.mMusicPlayer, "mMediaPlayer");
	}

	void play(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * res:// (?, ; and # cut), dkt:// and a cache entry past its header play; the end is told on the
	 * next update; a new track lets the one playing go (its end tells nothing); no file gives 1.
	 */
	@Test
	public void plays() throws Exception
	{
		String url = "res://snd/a.ogg?v=2;x#y";
		assertEquals(0, app.playMusic(url, 0));
		assertTrue(player().isPlaying());
		play(100);
		assertFalse(GameHost.record().contains("nativeMusicPlayDone"));
		assertTrue(frameGot("nativeMusicPlayDone(" + url + ")"));

		assertEquals(0, app.playMusic("dkt://snd/a.ogg", 0));
		assertTrue(player().isPlaying());
		app.mFileLoader.saveDataAsCache("tune-c".getBytes(), "http://127.0.0.1/c.ogg");
		assertEquals(0, app.playMusic("http://127.0.0.1/c.ogg", -1));
		play(200);
		assertTrue(player().isPlaying());
		assertFalse(frameGot("nativeMusicPlayDone(dkt"));

		assertEquals(1, app.playMusic("res://snd/none.ogg", 0));
		assertEquals(1, app.playMusic("http://127.0.0.1/none.ogg", 0));
	}

	/** Loop count 1 plays twice, a negative one for ever; pause, resume, volume 0..256, focus loss mutes, stop. */
	@Test
	public void loopsAndControls() throws Exception
	{
		app.playMusic("res://snd/a.ogg", 1);
		play(100);
		assertTrue(player().isPlaying());
		play(100);
		assertTrue(frameGot("nativeMusicPlayDone(res://snd/a.ogg)"));

		GameHost.clearRecord();
		app.playMusic("res://snd/a.ogg", -1);
		MediaPlayer mp = player();
		play(1000);
		assertFalse(frameGot("nativeMusicPlayDone"));
		app.pauseMusic();
		assertFalse(mp.isPlaying());
		app.resumeMusic();
		assertTrue(mp.isPlaying());
		app.setMusicVolume(128);
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
		activity.onWindowFocusChanged(false);
		app.setMusicVolume(64);
		assertEquals(0f, shadowOf(mp).getRightVolume(), 0.001f);
		activity.onWindowFocusChanged(true);
		assertEquals(0.25f, shadowOf(mp).getRightVolume(), 0.001f);
		app.stopMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	int state()
	{
		return app.mAudio.mTrack.getPlayState();
	}

	/** The audio device opens in the given format, starts, pauses while the window has no focus, stops. */
	@Test
	public void audioDevice() throws Exception
	{
		app.resetAudioDevice(22050, 1, 8);
		assertEquals(22050, app.mAudio.mTrack.getSampleRate());
		assertEquals(1, app.mAudio.mTrack.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, app.mAudio.mTrack.getAudioFormat());
		app.startAudioDevice();
		assertEquals(PLAYSTATE_PLAYING, state());
		activity.onWindowFocusChanged(false);
		assertEquals(PLAYSTATE_PAUSED, state());
		activity.onWindowFocusChanged(true);
		app.resetAudioDevice(44100, 2, 16);
		assertEquals(2, app.mAudio.mTrack.getChannelCount());
		assertEquals(PLAYSTATE_PLAYING, state());
		app.stopAudioDevice();
		assertEquals(PLAYSTATE_STOPPED, state());
	}

	/** The movie's frame in the game frame, or null. */
	FrameLayout movie()
	{
		idle();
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
		assertEquals("10,20 300x200", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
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
	}

	String ads()
	{
		return app.mAdSystem.mInited + " " + app.mAdSystem.mShown + " " + app.mAdSystem.mMask + " " + app.mAdSystem.mType;
	}

	/** The engine's ad calls drive JNIAdSystem (a plain stand-in for an ad service): inited, shown, mask, type. */
	@Test
	public void adsFollowTheCalls() throws Exception
	{
		app.showAd(1);
		assertEquals("false false 0 0", ads());
		app.initAd();
		app.setAdType(2);
		app.showAd(5);
		assertEquals("true true 5 2", ads());
		app.hideAd();
		assertEquals("true false 5 2", ads());
		app.freeAd();
		assertEquals("false false 5 2", ads());
	}
}
