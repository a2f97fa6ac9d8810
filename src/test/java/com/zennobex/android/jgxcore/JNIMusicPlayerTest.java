package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JNIMusicPlayerTest
{
	GameActivity activity;
	JNIApp app;

	@Before
	public void setUp() throws Exception
	{
		activity = Engine.start();
		app = activity.mMainApp;
		// The shadow player knows a source by its six bytes at the offset (a tune's name); each tune lasts 100 ms.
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

	@After
	public void tearDown()
	{
		Engine.reset();
	}

	MediaPlayer player()
	{
		return ReflectionHelpers.getField(app.mMusicPlayer, "mMediaPlayer");
	}

	void play(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** res:// (with ?, ; and # cut), dkt:// and a cache entry past its header play; the end is told on the next update. */
	@Test
	public void playsFromAssetsAndCache() throws Exception
	{
		String url = "res://snd/a.ogg?v=2;x#y";
		assertEquals(0, app.playMusic(url, 0));
		assertTrue(player().isPlaying());
		play(100);
		assertFalse(GameHost.record().contains("nativeMusicPlayDone"));
		GameHost.frame(activity);
		assertTrue(GameHost.record().contains("nativeMusicPlayDone(" + url + ")"));

		assertEquals(0, app.playMusic("dkt://snd/a.ogg", 0));
		assertTrue(player().isPlaying());
		app.mFileLoader.saveDataAsCache("tune-c".getBytes(), "http://127.0.0.1/c.ogg");
		assertEquals(0, app.playMusic("http://127.0.0.1/c.ogg", 0));
		assertTrue(player().isPlaying());

		assertEquals(1, app.playMusic("res://snd/none.ogg", 0));
	}

	/** A loop count of 1 plays the track twice; a negative count loops for ever. */
	@Test
	public void loopCounts() throws Exception
	{
		app.playMusic("res://snd/a.ogg", 1);
		play(100);
		assertTrue(player().isPlaying());
		play(100);
		GameHost.frame(activity);
		assertTrue(GameHost.record().contains("nativeMusicPlayDone(res://snd/a.ogg)"));

		GameHost.clearRecord();
		app.playMusic("res://snd/a.ogg", -1);
		play(1000);
		GameHost.frame(activity);
		assertTrue(player().isPlaying());
		assertFalse(GameHost.record().contains("nativeMusicPlayDone"));
	}

	/** A new track takes the place of the one playing: the old one is let go and its end tells nothing. */
	@Test
	public void newTrackReplacesPlayingOne() throws Exception
	{
		app.playMusic("res://snd/a.ogg", 0);
		MediaPlayer first = player();
		play(50);
		app.playMusic("res://snd/a.ogg", -1);
		play(200);
		assertFalse(first.isPlaying());
		assertTrue(player().isPlaying());
		GameHost.frame(activity);
		assertFalse(GameHost.record().contains("nativeMusicPlayDone"));
	}

	/** Pause, resume, volume (0..256), focus loss mutes and focus back restores, stop lets the player go. */
	@Test
	public void controlsAndFocus() throws Exception
	{
		app.playMusic("res://snd/a.ogg", -1);
		MediaPlayer mp = player();
		app.pauseMusic();
		assertFalse(mp.isPlaying());
		app.resumeMusic();
		assertTrue(mp.isPlaying());
		app.setMusicVolume(128);
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
		activity.onWindowFocusChanged(false);
		assertEquals(0f, shadowOf(mp).getLeftVolume(), 0.001f);
		app.setMusicVolume(64);
		assertEquals(0f, shadowOf(mp).getRightVolume(), 0.001f);
		activity.onWindowFocusChanged(true);
		assertEquals(0.25f, shadowOf(mp).getRightVolume(), 0.001f);
		assertTrue(mp.isLooping());
		app.stopMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(player());
	}

	/** The audio device opens in the given format, starts, pauses while the window has no focus, stops. */
	@Test
	public void audioDevice() throws Exception
	{
		app.resetAudioDevice(22050, 1, 8);
		AudioTrack track = app.mAudio.mTrack;
		assertEquals(22050, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
		app.startAudioDevice();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		activity.onWindowFocusChanged(false);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		activity.onWindowFocusChanged(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		app.resetAudioDevice(44100, 2, 16);
		track = app.mAudio.mTrack;
		assertEquals(2, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		app.stopAudioDevice();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}
}
