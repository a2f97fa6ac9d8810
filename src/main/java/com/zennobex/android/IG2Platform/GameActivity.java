/*
 * Game activity adding the bind and channel-platform glue to the engine activity. onCreate builds
 * a PlatformProxy, which receives bind status codes, and a JSMainPlatform, to which each
 * lifecycle, activity-result, configuration and new-intent callback is forwarded. Forwards run
 * after super on the way up (create, start, restart, resume) and before super on the way down
 * (pause, stop, destroy), so the platform starts after the engine and stops before it.
 */
package com.zennobex.android.IG2Platform;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.vellavik.bindgamesdk.activity.KZBindGameDialog;
import com.zennobex.android.jgxcore.SimpleActivity;
import com.zennobex.android.kzbind.Constants;
import com.zennobex.android.kzbind.PlatformProxy;

/**
 * The game's activity: the engine (SimpleActivity) with the bind glue and the channel platform.
 */
public class GameActivity extends SimpleActivity implements KZBindGameDialog.KZBindGameInterface
{
	public PlatformProxy mPlatformProxy;
	public JSMainPlatform mPlatform;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPlatformProxy = new PlatformProxy(this);
		mPlatform = new JSMainPlatform(this, false, Constants.mRequestURL);
	}

	@Override
	public void OnReceiveStatus(int receiveStatus)
	{
		// Implements KZBindGameInterface; the status code is handed to PlatformProxy unchanged.
		mPlatformProxy.OnReceiveStatus(receiveStatus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mPlatform.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mPlatform.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy()
	{
		mPlatform.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		mPlatform.onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		mPlatform.onPause();
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		mPlatform.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mPlatform.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mPlatform.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mPlatform.onStart();
	}

	@Override
	protected void onStop()
	{
		mPlatform.onStop();
		super.onStop();
	}
}
