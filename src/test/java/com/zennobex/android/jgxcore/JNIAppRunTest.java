/*
 * Drives a started game through GameHost and checks the text record of native calls that each step
 * leaves. The first test follows one game from before its surface, through a frame that hands the
 * engine queued file, music, picker and HTTP results, to exit. The other tests feed keys, touches,
 * sensor readings, broadcasts and system requests, then compare the record or what the platform's
 * shadows hold. Input bound for the engine goes through the GL queue, so FreshEngine.drainGlQueue
 * runs before such a record is read.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** The running engine: frame loop and exit, keys, touches, accelerometer, system calls. */
@RunWith(RobolectricTestRunner.class)
public class JNIAppRunTest
{
	@Test
	public void frameRunsThePartsThenTheEngineAndExitFreesIt() throws Exception
	{
		GameActivity activity = GameHost.startGame();
		JNIApp app = activity.mMainApp;
		// Cleared after the start so only what the next frame and key add is compared.
		GameHost.clearRecord();
		GameHost.frame(activity);
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		FreshEngine.drainGlQueue(app);
		// Before any surface, neither the frame nor the key reaches the engine, so the record
		// stays empty.
		assertEquals("", GameHost.record());
		// Called straight on the renderer rather than through giveSurface, so the main looper is
		// not idled and init stays pending while the files are extracted.
		app.mGLView.mRenderer.onSurfaceChanged(null, 800, 480);	// files extracted, but nativeInit waits on the main looper
		// Waits for both the v1.dat marker and a cleared bExtractingFiles flag before the next
		// frame.
		while(!new File(app.mFileLoader.mCacheDir, "v1.dat").exists() || app.bExtractingFiles){
			Thread.sleep(5);
		}
		GameHost.frame(activity);
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		FreshEngine.drainGlQueue(app);
		// Property lines may already be recorded, so they are stripped; no update, draw or key
		// call may show while init is pending.
		assertEquals("", GameHost.record().replaceAll("nativeAddProperty.*\n", ""));

		// giveSurface lets init run, so frames from here on call the engine.
		GameHost.giveSurface(activity, 800, 480);
		File opened = new File(app.mFileLoader.mTempDir, "opened.jpg");
		Files.write(opened.toPath(), new byte[3]);
		app.mHttpHub.request("http://nohost/x", 5, 0, 1, 0);	// a host without a dot fails at once
		String frame = "";
		long end = System.currentTimeMillis() + 5000;
		// The HTTP failure comes back on its own thread, so each pass re-queues the other results
		// (the last frame used them up), clears the record and frames again, until a frame starts
		// with the HTTP error or 5 s pass.
		while(!frame.startsWith("nativeHttpStubError(5)") && System.currentTimeMillis()<end){
			app.mFileLoader.loadFile("file://" + opened, 0, 0, 0, 0, 7);
			app.playMusic("res://none.ogg", 0);
			app.mMusicPlayer.onCompletion(null);
			app.onOpenOrTakeDone(opened.getPath());
			GameHost.clearRecord();
			GameHost.frame(activity);
			frame = GameHost.record();
			Thread.sleep(20);
		}
		// One frame hands over the results in this order: HTTP error for id 5, the 3-byte file for
		// id 7, music done, file opened, and only then update and draw.
		assertEquals("nativeHttpStubError(5)\nnativeOnFileDone(7, 3 bytes, null)\nnativeMusicPlayDone(res://none.ogg)\n"
				+ "nativeOnFileOpened(" + opened + ", 3)\nnativeUpdate()\nnativeDraw()\n", frame);

		// Counted before exit; the test expects exit to end four JNIHttpThread threads.
		int threads = httpThreads();
		app.exitApp();
		GameHost.clearRecord();
		GameHost.frame(activity);
		// After exitApp the frame updates and then frees the engine, with no draw.
		assertEquals("nativeUpdate()\nnativeFree()\n", GameHost.record());
		Field field = JNIApp.class.getDeclaredField("mExitHandler");
		field.setAccessible(true);
		Handler exit = (Handler)field.get(app);
		// Exit waits as message 0 on mExitHandler, read here by reflection.
		assertTrue(exit.hasMessages(0));
		exit.removeMessages(0);	// the process exit must not run here
		end = System.currentTimeMillis() + 5000;
		// The threads end on their own time, so this polls for up to 5 s before the exact count is
		// checked.
		while(httpThreads()>threads-4 && System.currentTimeMillis()<end){
			Thread.sleep(20);
		}
		assertEquals(threads-4, httpThreads());
	}

	@Test
	public void keysReachTheEngineThroughTheGlQueueUnlessADialogShows() throws Exception
	{
		GameActivity activity = FreshEngine.start();
		JNIApp app = activity.mMainApp;
		// Each pair is an Android key code and the engine's code; SPACE and DPAD_CENTER both give
		// -5.
		int[][] keys = {{KeyEvent.KEYCODE_DPAD_UP, -1}, {KeyEvent.KEYCODE_DPAD_DOWN, -2}, {KeyEvent.KEYCODE_DPAD_LEFT, -3},
				{KeyEvent.KEYCODE_DPAD_RIGHT, -4}, {KeyEvent.KEYCODE_SPACE, -5}, {KeyEvent.KEYCODE_DPAD_CENTER, -5},
				{KeyEvent.KEYCODE_BACK, -7}, {KeyEvent.KEYCODE_MENU, -8}};
		String expected = "";
		GameHost.clearRecord();
		for(int[] key : keys){
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, key[0]);
			assertTrue(activity.dispatchKeyEvent(down));
			// held: Android repeats the down, with the long-press flag, and calls onKeyLongPress if the key is tracked
			assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1, KeyEvent.FLAG_LONG_PRESS)));
			assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
			// Four calls per key: action 0 for the down and again for the repeat, 2 for the long
			// press, 1 for the up.
			expected += "nativeKeyEvent(0, " + key[1] + ")\nnativeKeyEvent(0, " + key[1] + ")\nnativeKeyEvent(2, " + key[1] + ")\nnativeKeyEvent(1, " + key[1] + ")\n";
		}
		// An unmapped key is not handled and records nothing.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// While the progress dialog shows, mapped keys are refused too, and none of the three
		// calls below adds to the record.
		app.mDialog.showProgressDialog("Wait", -1, null);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		activity.onKeyLongPress(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
		app.mDialog.dimissProgressDialog();
		FreshEngine.drainGlQueue(app);
		// The record holds only the calls for the eight keys above.
		assertEquals(expected, GameHost.record());
	}

	@Test
	public void touchesAndAccelerometerReachTheEngine() throws Exception
	{
		// A shadow accelerometer is registered before the game starts; the game's own listener,
		// mEvent, is checked below.
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(acc);
		GameActivity activity = FreshEngine.start();
		JNIApp app = activity.mMainApp;
		View view = app.mGLView;
		GameHost.clearRecord();
		// Three pointers go down one at a time, move together, then lift in reverse order; the
		// pointer index in the action's high bits picks which pointer goes down or up.
		touch(view, MotionEvent.ACTION_DOWN, 1);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 2<<MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3);
		touch(view, MotionEvent.ACTION_MOVE, 3);
		touch(view, MotionEvent.ACTION_POINTER_UP | 2<<MotionEvent.ACTION_POINTER_INDEX_SHIFT, 3);
		touch(view, MotionEvent.ACTION_POINTER_UP | 1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2);
		touch(view, MotionEvent.ACTION_UP, 1);
		FreshEngine.drainGlQueue(app);
		// Action 16 is a press, 18 a move and 17 a release; the last argument is the pointer id
		// and the coordinates are those set by touch. The move reports every pointer.
		assertEquals("nativePenEvent(16, 10, 20, 0, 0)\nnativePenEvent(16, 30, 40, 0, 1)\nnativePenEvent(16, 50, 60, 0, 2)\n"
				+ "nativePenEvent(18, 10, 20, 0, 0)\nnativePenEvent(18, 30, 40, 0, 1)\nnativePenEvent(18, 50, 60, 0, 2)\n"
				+ "nativePenEvent(17, 50, 60, 0, 2)\nnativePenEvent(17, 30, 40, 0, 1)\nnativePenEvent(17, 10, 20, 0, 0)\n", GameHost.record());

		app.startAcc();
		// Two readings arrive before any frame runs.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{1, 2, 3}).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{9.5f, -4.5f, 2.5f}).build());
		GameHost.clearRecord();
		GameHost.frame(activity);
		GameHost.frame(activity);
		// Only the latest reading reaches the engine, once, in the first frame: 9.5, -4.5, 2.5
		// become 0.95, -0.45, -0.25, each divided by 10 with the sign of z flipped. The second
		// frame has no reading.
		assertEquals("nativeAccEvent(0.95, -0.45, -0.25)\nnativeUpdate()\nnativeDraw()\nnativeUpdate()\nnativeDraw()\n", GameHost.record());
		app.stopAcc();
		// stopAcc unregisters mEvent, so the reading sent next never reaches the engine.
		assertFalse(shadow.hasListener(app.mEvent));
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{1, 2, 3}).build());
		GameHost.clearRecord();
		GameHost.frame(activity);
		assertFalse(GameHost.record().contains("nativeAccEvent"));
	}

	@Test
	public void systemCalls() throws Exception
	{
		GameActivity activity = FreshEngine.start();
		JNIApp app = activity.mMainApp;
		// Level 30 on a scale of 120 gives 30/120 = 0.25.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 120));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.25f, app.getBatteryLevel(), 0.0001f);

		WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Network type 2 with wifi on, 1 with it off.
		assertEquals(2, app.getNetworkType());
		wifi.setWifiEnabled(false);
		assertEquals(1, app.getNetworkType());

		// Orientation requests are posted to the main looper, which is idled before each check: 2
		// asks for landscape, 1 for sensor portrait.
		app.setOrientation(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		app.setOrientation(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

		// With speed 10 the second frame takes at least 90 ms, a tenth of a second less some
		// slack; the first frame runs before the clock starts, so only the second is timed.
		app.setUpdateSpeed(10);
		GameHost.frame(activity);
		long start = System.nanoTime();
		GameHost.frame(activity);
		assertTrue(System.nanoTime() - start >= 90000000L);
		app.setUpdateSpeed(0);

		Locale locale = Locale.getDefault();
		// The default locale is restored in finally so other tests keep theirs.
		Locale.setDefault(Locale.CHINA);
		try{
			assertEquals("zh_CN", app.getLanguage());
		}finally{
			Locale.setDefault(locale);
		}

		// app_name comes from the resources, an unknown name falls back to the default given, and
		// setProperty overrides a resource name.
		assertEquals("IG2", app.getString("app_name", "Game"));
		assertEquals("Game", app.getString("NoSuchName", "Game"));
		app.setProperty("app_name", "IG2 HD");
		assertEquals("IG2 HD", app.getString("app_name", "Game"));

		// An http URL opens without FLAG_ACTIVITY_NEW_TASK, while a market URL gets the flag.
		app.shellExec("http://127.0.0.1/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news", view.getDataString());
		assertEquals(0, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		app.shellExec("market://details?id=x");
		assertTrue((shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)!=0);

		// sendSMS goes through the default SmsManager, whose shadow keeps the last message sent.
		app.sendSMS("10086", "hello");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086 hello", sms.getDestinationAddress() + " " + sms.getText());

		// Encrypted here with DES in CBC mode and PKCS5 padding under an 8-byte key and IV, so
		// decryptFile must undo exactly that; a wrong key yields null instead of an exception.
		byte[] key = "8bytekey".getBytes(), iv = "initvect".getBytes();
		Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
		byte[] encrypted = des.doFinal("level data".getBytes());
		assertEquals("level data", new String(app.decryptFile(encrypted, key, iv)));
		assertNull(app.decryptFile(encrypted, "bad".getBytes(), iv));

		// createDataChannel returns a JNIDataChannel carrying the type it was given.
		assertEquals(3, ((JNIDataChannel)app.createDataChannel(3)).mType);
	}

	/** Pointers 0..n-1 at (10, 20), (30, 40), (50, 60). */
	private static void touch(View view, int action, int n)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for(int i = 0; i<n; i++){
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20*i;
			coords[i].y = 20 + 20*i;
		}
		// Down and event times are 0, with meta state 0, precisions 1 and a touchscreen source;
		// the pooled event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int httpThreads()
	{
		int n = 0;
		// Counts threads with a JNIHttpThread frame anywhere in their stack; the break counts each
		// thread once.
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values()){
			for(StackTraceElement e : stack){
				if(e.getClassName().equals(JNIHttpThread.class.getName())){
					n++;
					break;
				}
			}
		}
		return n;
	}
}
