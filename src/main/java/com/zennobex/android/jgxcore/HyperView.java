package com.zennobex.android.jgxcore;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer drives the engine on the GL thread: the first surface size
 * starts JNIApp.initApp, and every frame runs update then draw. Touches go to JNIApp, which
 * queues them back onto this view.
 */
public class HyperView extends GLSurfaceView
{
	private JNIApp mMainApp;
	public Renderer mRenderer;
	
	private long mFrameTime = 0;		// ms per frame, 0 = as fast as the GL thread goes
	private long mLastFrame = 0;
	private boolean mSizeStale = false;	// set by onOrientationChanged until the surface is resized
	
	public HyperView(JNIApp app)
	{
		super(app.mMainActivity);
		mMainApp = app;
		mRenderer = new HyperRenderer();
		setRenderer(mRenderer);
	}
	
	public void setUpdateSpeed(int fps)
	{
		if(fps>0){
			mFrameTime = 1000/fps;
		}else{
			mFrameTime = 0;
		}
	}
	
	/**
	 * The activity is turning: frames are not drawn into the old-shaped surface, until
	 * onSurfaceChanged reports the new size.
	 */
	public void onOrientationChanged()
	{
		mSizeStale = true;
	}
	
	@Override
	public void onPause()
	{
		if(mMainApp.bInited){
			queueEvent(new Runnable(){
				@Override
				public void run() {
					mMainApp.onEGLPause();
				}
			});
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(mMainApp.bInited){
			queueEvent(new Runnable(){
				@Override
				public void run() {
					mMainApp.onEGLResume();
				}
			});
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mMainApp.onTouchEvent(event);
	}
	
	class HyperRenderer implements Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			mSizeStale = false;
			mMainApp.initApp(width, height);
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			if(mFrameTime>0){
				long wait = mLastFrame + mFrameTime - System.currentTimeMillis();
				if(wait>0){
					try{
						Thread.sleep(wait);
					}catch(InterruptedException e){
					}
				}
			}
			mLastFrame = System.currentTimeMillis();
			if(mMainApp.bExtractingFiles){
				// the engine gets no frame until its files are in place and nativeInit has run
				return;
			}
			mMainApp.update();
			if(!mSizeStale){
				mMainApp.draw();
			}
		}
	}
}
