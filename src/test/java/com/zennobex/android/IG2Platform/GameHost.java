package com.zennobex.android.IG2Platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zennobex.android.jgxcore.JNIApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests: starts the game's activity, plays the GL thread (no EGL runs
 * here), reads back the calls that the engine stand-in (stubs/native) recorded, saves screenshots.
 */
public class GameHost
{
	public static final File RECORD = new File(System.getenv("ENGINE_RECORD"));

	/** The last game started, to take it through its lifecycle. */
	public static ActivityController<GameActivity> game;

	/**
	 * Starts GameActivity as the system would in a new process (a new JNIApp), with the manifest's
	 * orientation and permissions and mounted storage, and clears the record.
	 */
	public static GameActivity startGame() throws Exception
	{
		JNIApp old = JNIApp.sharedInstance();
		if(null!=old.mHttpHub){
			old.mHttpHub.freeThreads();
		}
		ReflectionHelpers.setStaticField(JNIApp.class, "mInstance", new JNIApp());
		clearRecord();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// as on a device
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
		if(info.applicationInfo.targetSdkVersion <= 22){	// before runtime permissions, installing grants all that the manifest asks for
			shadowOf(application).grantPermissions(info.requestedPermissions);
		}
		game = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = game.get();
		activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
		return activity;
	}

	/** Gives the view's renderer a surface of that size and waits until the engine is initialised. */
	public static void giveSurface(GameActivity activity, int width, int height)
	{
		activity.mMainApp.mGLView.mRenderer.onSurfaceCreated(null, null);
		activity.mMainApp.mGLView.mRenderer.onSurfaceChanged(null, width, height);
		waitFor("nativeInit(" + width + ", " + height + ", ");
	}

	/** One frame of the GL thread. */
	public static void frame(GameActivity activity)
	{
		activity.mMainApp.mGLView.mRenderer.onDrawFrame(null);
	}

	public static void clearRecord()
	{
		RECORD.delete();
	}

	public static String record()
	{
		try{
			return RECORD.exists() ? new String(Files.readAllBytes(RECORD.toPath()), StandardCharsets.UTF_8) : "";
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper until the record holds the call, or fails after ten seconds. */
	public static void waitFor(String call)
	{
		until("engine call " + call, () -> record().contains(call));
	}

	/** Idles the main looper until done holds, or fails after ten seconds. */
	public static void until(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while(true){
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()){
				return;
			}
			if(System.currentTimeMillis() > end){
				throw new AssertionError("never got " + what + "; latest toast: " + ShadowToast.getTextOfLatestToast() + "; record:\n" + record());
			}
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){
				throw new RuntimeException(e);
			}
		}
	}

	/** Draws the activity's window into target/screenshots/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name + ".png");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
