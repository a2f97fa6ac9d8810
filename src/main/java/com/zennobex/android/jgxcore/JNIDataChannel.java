package com.zennobex.android.jgxcore;

/**
 * A data channel handed to the native side by JNIApp.createDataChannel; it keeps the type asked for.
 */
public class JNIDataChannel {
	public int mType = 0;
	
	public JNIDataChannel(int type) {
		mType = type;
	}
}
