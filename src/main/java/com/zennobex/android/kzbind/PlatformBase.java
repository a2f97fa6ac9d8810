/*
 * Loads a native library and connects native code to an SDK integration that a subclass supplies.
 * The constructor runs the subclass's initSDK first, then registers this object with native code.
 * bind moves to the UI thread to call doBind. bindFinish stores a status and sets a flag; the next
 * update call passes that status once to nativeOnBindDone.
 */
package com.zennobex.android.kzbind;

import android.app.Activity;

public abstract class PlatformBase {
	
    static
    {
        System.loadLibrary("jgxkzbind");
    }
    
	private boolean mNeedNotifyBindStatus = false;
	private int bindStatus = -1;	
	private Activity activity;

	private String TAG = "PlatformBase";

	public PlatformBase(Activity activity) {		
		this.activity = activity;
		initSDK(activity);
		setJavaObject();
	}

	private native void nativeOnBindDone(int status);

	private native void setJavaObject();

	public abstract void initSDK(Activity activity);

	public void bind(final String areaid, final String sourceid, final String roleid, final int tag) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				doBind(areaid, sourceid, roleid, tag);
			}
		});
	}

	public abstract void doBind(String areaid, String sourceid, String roleid, int tag);

	/**
	 * Clears the flag before the native call, so each finished bind is reported once. If two
	 * results arrive between calls, only the later status is reported.
	 */
	public void update() {
		if (mNeedNotifyBindStatus) {
			mNeedNotifyBindStatus = false;
			nativeOnBindDone(bindStatus);
		}
	}
	
	public void bindFinish(int status) {
		bindStatus = status;
		mNeedNotifyBindStatus = true;
	}
}
