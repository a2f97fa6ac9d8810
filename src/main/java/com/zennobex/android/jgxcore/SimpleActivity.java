/*
 * Activity that passes its lifecycle, dialog, key and result callbacks to the shared JNIApp
 * instance and loads the jgxcore native library when the class is first initialized. It runs
 * fullscreen and shows no options menu.
 */
package com.zennobex.android.jgxcore;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

public class SimpleActivity extends ActionBarActivity 
{
	public JNIApp mMainApp = JNIApp.sharedInstance();
	static
	{
		// Runs once at class initialization, before any instance exists and so before mMainApp
		// receives onCreate.
		System.loadLibrary("jgxcore");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The app gets onCreate after the superclass has set the activity up. For onDestroy,
		// onPause and onResume the app is called before the superclass, and for onStart and onStop
		// after it.
		mMainApp.onCreate(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return mMainApp.onCreateDialog(id);
	}
	
	@Override 
	protected void onDestroy() 
	{
		mMainApp.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The superclass is skipped, so JNIApp's return value alone decides whether the key event
		// counts as handled.
		return mMainApp.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return mMainApp.onKeyLongPress(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mMainApp.onKeyUp(keyCode, event);
	}
	@Override
	protected void onPause() 
	{
		mMainApp.onPause();
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		mMainApp.onPrepareDialog(id, dialog);
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override 
	protected void onResume() 
	{
		mMainApp.onResume();
		super.onResume();
	}
	
	@Override
    protected void onStart() 
	{
        super.onStart();
        mMainApp.onStart();
    }
	
	@Override
    protected void onStop() 
	{
        super.onStop();
        mMainApp.onStop();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}
}
