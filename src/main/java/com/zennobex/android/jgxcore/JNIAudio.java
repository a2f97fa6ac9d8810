/*
 * Owns one streaming AudioTrack, which reset rebuilds for each new format. mStarted and mPaused
 * carry the play state across those rebuilds, so a reset plays the new track only when output
 * should be running.
 */
package com.zennobex.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The engine's PCM output device: one streaming AudioTrack in the format given to reset.
 * The engine writes its samples into mTrack.
 */
public class JNIAudio
{
	public AudioTrack mTrack = null;
	public int mRate = 0;
	public int mChannels = 0;
	public int mBits = 0;
	public boolean mStarted = false;	// between startDevice and stopDevice
	public boolean mPaused = false;		// paused by onPause while started
	
	public JNIAudio()
	{
	}
	
	public void reset(int rate, int channels, int bits)
	{
		if(null!=mTrack){
			mTrack.release();
			mTrack = null;
		}
		mRate = rate;
		mChannels = channels;
		mBits = bits;
		// Channel counts other than 2 fall to mono, and bit depths other than 8 fall to 16-bit.
		int channelConfig = (2==channels) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (8==bits) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int size = AudioTrack.getMinBufferSize(rate, channelConfig, encoding);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, encoding, size, AudioTrack.MODE_STREAM);
		// Without this, a reset while playing would leave the new track silent.
		if(mStarted && !mPaused){
			mTrack.play();
		}
	}
	
	public void startDevice()
	{
		mStarted = true;
		mPaused = false;
		if(null!=mTrack){
			mTrack.play();
		}
	}
	
	public void stopDevice()
	{
		mStarted = false;
		mPaused = false;
		if(null!=mTrack){
			mTrack.stop();
		}
	}
	
	public void onPause()
	{
		// Only pausing a running device sets mPaused, so onResume never starts a device that was
		// stopped.
		if(mStarted && !mPaused){
			mPaused = true;
			if(null!=mTrack){
				mTrack.pause();
			}
		}
	}
	
	public void onResume()
	{
		if(mPaused){
			mPaused = false;
			if(null!=mTrack){
				mTrack.play();
			}
		}
	}
}
