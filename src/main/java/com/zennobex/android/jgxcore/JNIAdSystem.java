package com.zennobex.android.jgxcore;

/**
 * A plain stand-in for an ad service: no ad SDK is named, so no ad is fetched or drawn.
 * Its state follows the engine's calls: inited, shown, the mask of the last showAd and the type.
 */
public class JNIAdSystem
{
	private JNIApp mMainApp;
	
	public boolean mInited = false;
	public boolean mShown = false;
	public int mMask = 0;
	public int mType = 0;
	
	public JNIAdSystem(JNIApp app)
	{
		mMainApp = app;
	}
	
	public void initAd()
	{
		mInited = true;
	}
	
	public void freeAd()
	{
		mInited = false;
		mShown = false;
	}
	
	public void showAd(int mask)
	{
		if(mInited){
			mMask = mask;
			mShown = true;
		}
	}
	
	public void hideAd()
	{
		mShown = false;
	}
	
	public void setAdType(int type)
	{
		mType = type;
	}
}
