package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Open picture and take photo (JNIDialog's GET_CONTENT and IMAGE_CAPTURE requests). */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{
	GameActivity activity;
	JNIApp app;

	@Before
	public void setUp() throws Exception
	{
		activity = Engine.start();
		app = activity.mMainApp;
		Robolectric.buildContentProvider(MediaScan.class).create(MediaStore.AUTHORITY);
	}

	/** The media store's part: the platform has it scan a file:// output that goes out; it answers with the file's URI. */
	public static class MediaScan extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate(){ return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o){ return null; }
		public String getType(Uri uri){ return null; }
		public Uri insert(Uri uri, ContentValues values){ return null; }
		public int delete(Uri uri, String s, String[] a){ return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a){ return 0; }
	}

	@After
	public void tearDown()
	{
		Engine.reset();
	}

	static File picture(File file, int width, int height) throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(file)){
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	IntentForResult request(String action)
	{
		Engine.idle();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		return request;
	}

	/** The engine is told of the file and its size on the next update; it is a JPEG of the given size. */
	void opened(File file, int width, int height) throws Exception
	{
		GameHost.frame(activity);
		assertTrue(GameHost.record().contains("nativeOnFileOpened(" + file.getAbsolutePath() + ", " + file.length() + ")"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try(FileInputStream in = new FileInputStream(file)){
			BitmapFactory.decodeStream(in, null, options);
		}
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(width, options.outWidth);
		assertEquals(height, options.outHeight);
	}

	@Test
	public void openPicture() throws Exception
	{
		app.openFile();
		IntentForResult request = request(Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", request.intent.getType());
		Uri picked = Uri.fromFile(picture(new File(activity.getCacheDir(), "p.jpg"), 1600, 1200));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		opened(new File(app.mFileLoader.mTempDir, picked.toString().hashCode() + ".jpg"), 800, 600);
	}

	@Test
	public void takePhoto() throws Exception
	{
		app.takePhoto();
		IntentForResult request = request(MediaStore.ACTION_IMAGE_CAPTURE);
		File taken = picture(new File(((Uri)request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1000, 1000);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		opened(new File(app.mFileLoader.mTempDir, taken.getName().hashCode() + ".jpg"), 500, 500);
		assertFalse(taken.exists());
	}

	/** A cancelled answer sends nothing. */
	@Test
	public void cancelledSendsNothing() throws Exception
	{
		app.openFile();
		shadowOf(activity).receiveResult(request(Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_CANCELED, null);
		app.takePhoto();
		IntentForResult request = request(MediaStore.ACTION_IMAGE_CAPTURE);
		picture(new File(((Uri)request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 10, 10);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		GameHost.frame(activity);
		assertFalse(GameHost.record().contains("nativeOnFileOpened"));
	}
}
