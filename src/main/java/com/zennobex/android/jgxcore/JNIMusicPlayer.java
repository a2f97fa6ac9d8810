package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {

	public JNIMusicPlayer(JNIApp app) {
		mMainApp = app;
	}

	private JNIApp mMainApp = null;

	private MediaPlayer mMediaPlayer = null;
	
	private String mURL = "";
	/**
	 * setVolume divides this by 256, so the default 256 gives a player volume of 1.0 and 128 gives
	 * 0.5.
	 */
	private int mVolume = 256;
	private boolean mPlayDone = false;
	/**
	 * Plays left after the current one; onCompletion decrements it, and a negative value from play
	 * makes the player loop by itself.
	 */
	private int mLoopCount = 1;
	private boolean mLoop = false;
	
	private boolean mPause = false;
	
	public void onPause(){
		
		// Output is muted rather than paused, and setVolume keeps it muted for as long as this
		// flag is set.
		mPause = true;
		try{
    		if(mMediaPlayer!=null){
    			mMediaPlayer.setVolume(0, 0);
    		}
    	}catch (Exception e) {}
    }
    public void onResume(){
    	mPause = false;
    	// mPause is already false here, so setVolume applies the stored volume instead of zero.
    	setVolume(mVolume);
		try{
    		if(mMediaPlayer!=null){
    			mMediaPlayer.setLooping(mLoop);
    		}
    	}catch (Exception e) {}
	}

	/**
	 * onCompletion only raises the flag, and the native callback is made here; clearing the flag
	 * means each finished track is reported once.
	 */
	public void checkDone() {
		if (mPlayDone == true) {
			nativeMusicPlayDone(mURL);
			mPlayDone = false;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// Example: play(url, 1) gives a first completion that leaves 0 and replays, and a second
		// that leaves -1 and finishes, so a track plays loopCount + 1 times.
		mLoopCount--;
		if (mLoopCount < 0) {
			mPlayDone = true;
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} else {
			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
			} catch (Exception mE) {
				mPlayDone = true;
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
	}

	public void pause() {
		try {
			if (mMediaPlayer != null)
				mMediaPlayer.pause();
		} catch (Exception mE) {
		}
	}

	// returns 1 when opening or starting the player fails, otherwise 0
	public int play(String url, int loopCount) {
		// one track at a time: the player of the track before is let go
		stop();
		// mURL keeps the requested url, it is reported back by nativeMusicPlayDone
		mURL = url;
		mLoopCount = loopCount;
		mLoop = false;
		
		if (url.startsWith("dkt://")) {
			if (mMainApp.mFileLoader.mDKTPath != null)
				url = mMainApp.mFileLoader.mDKTPath + url.substring(6);
			else
				url = "res://" + url.substring(6);
		}

		if (url.startsWith("res://")) {
			String fileName = url.substring(6);
			
			int pos = fileName.indexOf("?");
			if (pos >= 0) fileName = fileName.substring(0, pos);
			
			pos = fileName.indexOf(";");
			if (pos >= 0) fileName = fileName.substring(0, pos);
			
			pos = fileName.indexOf("#");
			if (pos >= 0) fileName = fileName.substring(0, pos);
			
			AssetFileDescriptor afd = null;
			try {
				afd = mMainApp.mAssetManager
						.openFd("res/" + fileName);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();

				mMediaPlayer.setOnCompletionListener(this);

				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd
						.getStartOffset(), afd.getLength());
				mMediaPlayer.prepare();

				// A negative loop count hands looping to the player itself.
				if (mLoopCount < 0) {
					mLoop = true;
					mMediaPlayer.setLooping(true);
				}

				setVolume(mVolume);

				mMediaPlayer.start();
			} catch (Exception mE) {
				return 1;
			} finally {
				try {
					// afd is still null when openFd threw, and the exception from this close is
					// caught.
					afd.close();
				} catch (Exception e) {}
			}
			return 0;
		} else if (mMainApp.mFileLoader.mCacheDir != null) {
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				String fileName = TextKit.getURLCacheName(url,
						mMainApp.mFileLoader.mAppCache);
				// The cache is split into two-digit slot folders, so slot 7 looks in "07/<cache
				// name>".
				String targetSubDir = String.format("%02d", TextKit.getCacheSlotNum(url));
				fileName = targetSubDir + "/" + fileName;
				File file = new File(mMainApp.mFileLoader.mCacheDir,  fileName);
				if (file.canRead()) {
					fis = new FileInputStream(file);
					dis = new DataInputStream(fis);

					// available() is the number of unread bytes in the file, so avi - remaining is
					// the header size; a 10000-byte file with a 60-byte header plays from offset
					// 60 for 9940 bytes.
					int avi = dis.available();
					// skip the cache entry header: two strings, two longs and an int
					dis.readUTF();
					dis.readUTF();
					dis.readLong();
					dis.readLong();
					dis.readInt();

					int remaining = dis.available();

					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.reset();

					mMediaPlayer.setOnCompletionListener(this);

					mMediaPlayer.setDataSource(fis.getFD(), avi - remaining, remaining);
					mMediaPlayer.prepare();

					if (mLoopCount < 0) {
						mLoop = true;
						mMediaPlayer.setLooping(true);
					}

					setVolume(mVolume);

					mMediaPlayer.start();

				} else {
					return 1;
				}

			} catch (Exception mE) {
				return 1;
			}  finally {
				try {
					dis.close();
				} catch (Exception e) {}
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		// Also returned when there is no cache dir, although nothing plays.
		return 0;
	}
	
	public void resume(){
		try{
			if(mMediaPlayer!=null)
				mMediaPlayer.start();
		}catch (Exception mE) {
		}
	}

	public void setVolume(int vol) {

		try {
			mVolume = vol;
			// Example: vol 192 gives 0.75 on both channels.
			float fvol = ((float) vol) / 256.0f;
			if (mMediaPlayer != null)
			{
				if (mPause)
					mMediaPlayer.setVolume(0, 0);
				else
					mMediaPlayer.setVolume(fvol, fvol);
			}
		} catch (Exception mE) {

		}
	}

	/**
	 * Stop/reset and release sit in separate try blocks, so release still runs if stop throws, and
	 * the field is cleared either way.
	 */
	public void stop() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
		} catch (Exception mE) {
		}
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		} catch (Exception mE) {
		}
		mMediaPlayer = null;
	}

	private native void nativeMusicPlayDone(String url);
}
