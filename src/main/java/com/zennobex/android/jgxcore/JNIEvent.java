/*
 * Turns Android key, touch and accelerometer input into calls on JNIApp's onKeyEvent, onPenEvent
 * and onAccEvent. Key and touch callbacks map input to engine codes and hand a small Runnable to
 * the GL view's event queue. These events are dropped when there is no GL view or while the app's
 * dialog is showing. Accelerometer samples are only stored by onSensorChanged and are delivered
 * when DispatchEvent is polled, and readings arrive only between startAcc and stopAcc.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener
{
	/**
	 * Owner that supplies the GL view, the dialog state and the engine callbacks.
	 */
	private JNIApp				mMainApp			= null;

	private SensorManager 	mSensorMgr			= null;
	private Sensor 			mSensor				= null;
	private float			mAccX 				= 0;
	private float			mAccY				= 0;
	private float			mAccZ 				= 0;
	/**
	 * Set by onSensorChanged and cleared by DispatchEvent, so samples that arrive between polls
	 * overwrite each other and only the latest one is delivered.
	 */
	private boolean			mRecvAccEvent		= false;

	/** KEY EVENT */
	public final int		KEYDOWN				= 0;
	public final int		KEYUP				= 1;
	public final int		KEYREPEAT			= 2;

	/** PEN EVENT */
	public final int		PENDOWN				= 16;
	public final int		PENUP				= 17;
	public final int		PENMOVE				= 18;

	public JNIEvent( JNIApp mainapp )
	{
		mMainApp = mainapp;

		/** ACCELERATION SENSOR */
		mSensorMgr = (SensorManager)mMainApp.mMainActivity.getSystemService( Context.SENSOR_SERVICE );
		mSensor = mSensorMgr.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
	}

	/**
	 * Post KEY EVENT to GLSurface
	 */
	private void AddKeyEvent( int _event, int _key )
	{
		// While the dialog is showing, events are discarded rather than buffered.
		if( mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog )
		{
			// The engine callback runs later, from the view's queue, not on this thread.
			mMainApp.mGLView.queueEvent( new _KeyEvent( _event, _key ) );
		}
	}

	/**
	 * Post PEN EVENT to GLSurface
	 */
	private void AddPenEvent( int _id, int _event, int _x, int _y, int _size )
	{
		if( mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog )
		{
			mMainApp.mGLView.queueEvent( new _TouchEvent( _id, _event, _x, _y, _size ) );
		}
	}

	/**
	 * DISPATCH QUEUED EVENT FROM SENSOR
	 */
	public void DispatchEvent()
	{
		/** DISPATCH ACC EVENT */
		if( mRecvAccEvent )
		{
			mRecvAccEvent = false;
			// Scales by 1/10 and flips Z; a device lying flat reports about 9.8 on Z, which is
			// delivered as about -0.98.
			mMainApp.onAccEvent( mAccX/10.0, mAccY/10.0, -mAccZ/10.0 );
		}
	}

	/**
	 * Accuracy changed
	 */
	@Override
	public void onAccuracyChanged( Sensor _sensor, int accuracy )
	{
	}

	/**
	 * Back Key Down
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog )
		{
			// Engine key codes: up -1, down -2, left -3, right -4, enter -5, back -7, menu -8.
			// Returning true consumes the key; other keys go back to the system.
			// Tracking a consumed key lets Android call onKeyLongPress when it is held.
			event.startTracking();
			switch( keyCode )
			{
				case KeyEvent.KEYCODE_DPAD_UP:		AddKeyEvent( KEYDOWN, -1 );		return true;	/** UP 	*/
				case KeyEvent.KEYCODE_DPAD_DOWN:	AddKeyEvent( KEYDOWN, -2 );		return true;	/** DOWN 	*/
				case KeyEvent.KEYCODE_DPAD_LEFT:		AddKeyEvent( KEYDOWN, -3 );		return true;	/** LEFT 	*/
				case KeyEvent.KEYCODE_DPAD_RIGHT:	AddKeyEvent( KEYDOWN, -4 );		return true;	/** RIGHT 	*/
				case KeyEvent.KEYCODE_SPACE:		AddKeyEvent( KEYDOWN, -5 );		return true;	/** ENTER 	*/
				case KeyEvent.KEYCODE_DPAD_CENTER:	AddKeyEvent( KEYDOWN, -5 );		return true;	/** ENTER 	*/
				case KeyEvent.KEYCODE_BACK:			AddKeyEvent( KEYDOWN, -7 );		return true;	/** BACK 	*/
				case KeyEvent.KEYCODE_MENU:			AddKeyEvent( KEYDOWN, -8 );		return true;	/** MENU 	*/
			}
		}
		return( false );
	}

	/**
	 * Back Key UP
	 */
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		if( mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog )
		{
			switch( keyCode )
			{
				case KeyEvent.KEYCODE_DPAD_UP:		AddKeyEvent( KEYUP, -1 );		return true;	/** UP 	*/
				case KeyEvent.KEYCODE_DPAD_DOWN:	AddKeyEvent( KEYUP, -2 );		return true;	/** DOWN 	*/
				case KeyEvent.KEYCODE_DPAD_LEFT:		AddKeyEvent( KEYUP, -3 );		return true;	/** LEFT 	*/
				case KeyEvent.KEYCODE_DPAD_RIGHT:	AddKeyEvent( KEYUP, -4 );		return true;	/** RIGHT 	*/
				case KeyEvent.KEYCODE_SPACE:		AddKeyEvent( KEYUP, -5 );		return true;	/** ENTER 	*/
				case KeyEvent.KEYCODE_DPAD_CENTER:	AddKeyEvent( KEYUP, -5 );		return true;	/** ENTER 	*/
				case KeyEvent.KEYCODE_BACK:			AddKeyEvent( KEYUP, -7 );		return true;	/** BACK 	*/
				case KeyEvent.KEYCODE_MENU:			AddKeyEvent( KEYUP, -8 );		return true;	/** MENU 	*/
			}
		}
		return( false );
	}

	/**
	 * Back Key Repeat
	 */
	public boolean onKeyLongPress( int keyCode, KeyEvent event )
	{
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_DPAD_UP:		AddKeyEvent( KEYREPEAT, -1 );		return true;	/** UP 	*/
			case KeyEvent.KEYCODE_DPAD_DOWN:	AddKeyEvent( KEYREPEAT, -2 );		return true;	/** DOWN 	*/
			case KeyEvent.KEYCODE_DPAD_LEFT:		AddKeyEvent( KEYREPEAT, -3 );		return true;	/** LEFT 	*/
			case KeyEvent.KEYCODE_DPAD_RIGHT:	AddKeyEvent( KEYREPEAT, -4 );		return true;	/** RIGHT 	*/
			case KeyEvent.KEYCODE_SPACE:		AddKeyEvent( KEYREPEAT, -5 );		return true;	/** ENTER 	*/
			case KeyEvent.KEYCODE_DPAD_CENTER:	AddKeyEvent( KEYREPEAT, -5 );		return true;	/** ENTER 	*/
			case KeyEvent.KEYCODE_BACK:			AddKeyEvent( KEYREPEAT, -7 );		return true;	/** BACK 	*/
			case KeyEvent.KEYCODE_MENU:			AddKeyEvent( KEYREPEAT, -8 );		return true;	/** MENU 	*/
		}
		return( false );
	}

	/**
	 * ACC EVENT
	 */
	@Override
	public void onSensorChanged( SensorEvent _e )
	{
		// Raw accelerometer axes; scaling happens only in DispatchEvent.
		mAccX = _e.values[0];
		mAccY = _e.values[1];
		mAccZ = _e.values[2];
		mRecvAccEvent = true;
	}

	/**
	 * TOUCH EVENT
	 */
	public boolean onTouchEvent( MotionEvent event )
	{
	    // Secondary pointer actions carry the pointer index in this value, and the switch below
	    // matches those combined values.
	    int action = event.getAction();
	    if( MotionEvent.ACTION_MOVE == action )
	    {
	    	int nCount = event.getPointerCount();
		    // A move reports every active pointer, each tagged with its own pointer id.
		    for ( int iCnt = 0; iCnt < nCount; iCnt++ )
		    {
		    	AddPenEvent( event.getPointerId( iCnt ), PENMOVE, (int)event.getX( iCnt ), (int)event.getY( iCnt ), (int)event.getSize( iCnt ) );
		    }
	    }
	    else
	    {
		    // Down and up are matched only for the first three pointer indices; other actions,
		    // such as a fourth pointer, post nothing.
		    switch( event.getAction() )
		    {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_POINTER_1_DOWN:	AddPenEvent( event.getPointerId( 0 ), PENDOWN, (int)event.getX(), (int)event.getY(), (int)event.getSize() );		break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_POINTER_1_UP:	AddPenEvent( event.getPointerId( 0 ), PENUP, (int)event.getX(), (int)event.getY(), (int)event.getSize() );		break;
		        case MotionEvent.ACTION_POINTER_2_DOWN:	AddPenEvent( event.getPointerId( 1 ), PENDOWN, (int)event.getX( 1 ), (int)event.getY( 1 ), (int)event.getSize( 1 ) );		break;
		        case MotionEvent.ACTION_POINTER_2_UP:	AddPenEvent( event.getPointerId( 1 ), PENUP, (int)event.getX( 1 ), (int)event.getY( 1 ), (int)event.getSize( 1 ) );		break;
		        case MotionEvent.ACTION_POINTER_3_DOWN:	AddPenEvent( event.getPointerId( 2 ), PENDOWN, (int)event.getX( 2 ), (int)event.getY( 2 ), (int)event.getSize( 2 ) );		break;
		        case MotionEvent.ACTION_POINTER_3_UP:	AddPenEvent( event.getPointerId( 2 ), PENUP, (int)event.getX( 2 ), (int)event.getY( 2 ), (int)event.getSize( 2 ) );		break;
		    }
	    }
	    // The event is always consumed, even when nothing was posted.
	    return true;
	}

	/**
	 * Start ACC
	 */
	public void startAcc()
	{
		// Must be paired with stopAcc, which removes this listener.
		mSensorMgr.registerListener( this, mSensor, SensorManager.SENSOR_DELAY_GAME );
	}

	/**
	 * Stop ACC
	 */
	public void stopAcc()
	{
		mSensorMgr.unregisterListener( this );
	}


	/**
	 * Interface EVENT
	 */
	private class _TouchEvent implements Runnable
	{
		private int mEvent	= 0;
		private int mX		= 0;
		private int mY		= 0;
		private int mId		= 0;
		private int mSize	= 0;

		public _TouchEvent( int _id, int _e, int _x, int _y, int _size )
		{
			mId 	= _id;
			mEvent 	= _e;
			mX 		= _x;
			mY 		= _y;
			mSize 	= _size;
		}

		@Override
		public void run()
		{
			mMainApp.onPenEvent( mEvent, mX, mY, mSize, mId );
		}
	}

	/**
	 * Carries one key event code and engine key code to the engine queue.
	 */
	private class _KeyEvent implements Runnable
	{
		private int mEvent	= 0;
		private int mKey	= 0;

		public _KeyEvent( int _e, int _key )
		{
			mEvent = _e;
			mKey = _key;
		}

		@Override
		public void run()
		{
			mMainApp.onKeyEvent( mEvent, mKey );
		}
	}
}
