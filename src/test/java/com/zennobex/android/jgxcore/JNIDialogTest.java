package com.zennobex.android.jgxcore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** JNIDialog's jobs: blocking dialogs, progress, line input, web dialog, open picture and take photo. */
public class JNIDialogTest extends EngineCase
{
	AlertDialog dialog;
	List<EditText> edits = new ArrayList<EditText>();

	/**
	 * Makes the call, checks its dialog's visible texts (joined by '|'; null: none, as Robolectric
	 * prepares a managed dialog only when it creates it), types into its edit boxes.
	 */
	<T> FutureTask<T> show(Callable<T> engine, String shown, String... typed) throws Exception
	{
		FutureTask<T> call = call(engine);
		dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		edits.clear();
		String texts = texts(dialog.getWindow().getDecorView());
		assertTrue(texts, null==shown || texts.contains(shown));
		for(int i = 0; i < typed.length; i++){
			edits.get(i).setText(typed[i]);
		}
		return call;
	}

	String texts(View v)
	{
		String s = "";
		if(v instanceof TextView && v.getVisibility()==View.VISIBLE){
			s = ((TextView)v).getText() + "|";
			if(v instanceof EditText){
				edits.add((EditText)v);
			}
		}
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++){
			s += texts(((ViewGroup)v).getChildAt(i));
		}
		return s;
	}

	/** Presses the button (0: back) and gives the call's answer. */
	<T> T answer(FutureTask<T> call, int button) throws Exception
	{
		if(0==button){
			dialog.cancel();
		}else{
			dialog.getButton(button).performClick();
		}
		idle();
		return call.get(5, TimeUnit.SECONDS);
	}

	/** alert waits for OK; prompt gives 1 on OK, 0 on back (after an OK too), Cancel or a pause. */
	@Test
	public void alertAndPrompt() throws Exception
	{
		FutureTask<Object> alert = show(() -> {app.showAlertDialog("Saved"); return null;}, "Saved|");
		assertFalse(alert.isDone());
		answer(alert, BUTTON_POSITIVE);
		assertEquals(1, (int)answer(show(() -> app.showPromptDialog("Quit?"), "Quit?|"), BUTTON_POSITIVE));
		assertEquals(0, (int)answer(show(() -> app.showPromptDialog("Quit?"), null), 0));
		assertEquals(0, (int)answer(show(() -> app.showPromptDialog("Quit?"), null), BUTTON_NEGATIVE));
		FutureTask<Integer> prompt = show(() -> app.showPromptDialog("Quit?"), null);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		assertEquals(0, (int)prompt.get(5, TimeUnit.SECONDS));
		assertFalse(dialog.isShowing());
	}

	/** OK gives the typed text, Cancel getText's preset or null; login fills its array (1) or leaves it (0). */
	@Test
	public void textPasswordAndLogin() throws Exception
	{
		assertEquals("Ann", answer(show(() -> app.showGetTextDialog("Name", 0, 0, "Bob"), "Name|Bob|", "Ann"), BUTTON_POSITIVE));
		assertEquals("Bob", answer(show(() -> app.showGetTextDialog("Name", 0, 0, "Bob"), null, "Zed"), BUTTON_NEGATIVE));
		assertEquals("1234", answer(show(() -> app.showGetPasswordDialog("PIN", 0), "|PIN||", "1234"), BUTTON_POSITIVE));
		assertNull(answer(show(() -> app.showGetPasswordDialog("PIN", 0), null, "9"), BUTTON_NEGATIVE));

		Object[] data = {"bob", "old"};
		FutureTask<Integer> login = show(() -> app.login("Sign in", "user", "password", data), "Sign in|bob|old|", "ann", "new");
		assertEquals("user|password", edits.get(0).getHint() + "|" + edits.get(1).getHint());
		assertEquals(1, (int)answer(login, BUTTON_POSITIVE));
		assertArrayEquals(new Object[]{"ann", "new"}, data);
		Object[] again = {"bob", "old"};
		assertEquals(0, (int)answer(show(() -> app.login("Sign in", "user", "password", again), null, "eve"), BUTTON_NEGATIVE));
		assertArrayEquals(new Object[]{"bob", "old"}, again);
	}

	/** A spinner for -1, else a bar with its maximum that takes values; dimissProgressDialog closes it. */
	@Test
	public void progressDialog() throws Exception
	{
		app.mDialog.showProgressDialog("Preparing", -1, null);
		ProgressDialog spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing() && spinner.isIndeterminate());
		app.mDialog.showProgressDialog("Loading", 10, "%1d/%2d");
		ProgressDialog bar = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertFalse(spinner.isShowing() || bar.isIndeterminate());
		assertEquals(10, bar.getMax());
		app.mDialog.setProgressValue(4);
		assertEquals(4, bar.getProgress());
		app.mDialog.dimissProgressDialog();
		assertFalse(bar.isShowing());
	}

	/** The line input bar shows its text and labels; its buttons send 1 or 0 with the typed text; stop hides it. */
	@Test
	public void lineInput() throws Exception
	{
		app.startLineInput(1, "hello", "Send", "Close");
		idle();
		LinearLayout bar = (LinearLayout)app.mGameFrame.getChildAt(app.mGameFrame.getChildCount() - 1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("hello|Send|Close|", texts(bar));
		edits.get(0).setText("typed");
		bar.getChildAt(1).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		GameHost.waitFor("nativeOnLineInput(1, typed)");
		app.startLineInput(2, "again", "Send", "Close");
		idle();
		bar.getChildAt(2).performClick();
		GameHost.waitFor("nativeOnLineInput(0, again)");
		app.startLineInput(1, "", "Send", "Close");
		app.stopLineInput();
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	/** openWebDialog loads the URL in a WebDialog, whose loading text stays until the page is done. */
	@Test
	public void webDialog() throws Exception
	{
		String url = "http://127.0.0.1/help.html";
		app.openWebDialog(url);
		idle();
		WebDialog web = (WebDialog)ShadowDialog.getLatestDialog();
		assertTrue(web.isShowing());
		assertEquals(url, shadowOf(web.mWebView).getLastLoadedUrl());
		assertEquals("Loading...|", texts(web.mLoadingText));
		shadowOf(web.mWebView).getWebViewClient().onPageFinished(web.mWebView, url);
		assertEquals(View.GONE, web.mLoadingText.getVisibility());
	}

	/** The media store's part: the platform has it scan a file:// output; it gives the URI back. */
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

	static File picture(File file, int width, int height) throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(file)){
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	Intent request(String action)
	{
		idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		return request;
	}

	/** The engine is told of the file and its size on the next update; it is a JPEG of the given size. */
	void opened(File file, String size) throws Exception
	{
		assertTrue(frameGot("nativeOnFileOpened(" + file.getAbsolutePath() + ", " + file.length() + ")"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try(FileInputStream in = new FileInputStream(file)){
			BitmapFactory.decodeStream(in, null, options);
		}
		assertEquals("image/jpeg " + size, options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
	}

	/** A cancelled answer sends nothing; RESULT_OK leaves a scaled JPEG in the temp folder. */
	@Test
	public void openPicture() throws Exception
	{
		app.openFile();
		shadowOf(activity).receiveResult(request(Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
		assertFalse(frameGot("nativeOnFileOpened"));
		app.openFile();
		Intent request = request(Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", request.getType());
		Uri picked = Uri.fromFile(picture(new File(activity.getCacheDir(), "p.jpg"), 1600, 1200));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		opened(new File(app.mFileLoader.mTempDir, picked.toString().hashCode() + ".jpg"), "800x600");
	}

	/** RESULT_OK for a photo the camera wrote to the request's output; the full-size file goes. */
	@Test
	public void takePhoto() throws Exception
	{
		Robolectric.buildContentProvider(MediaScan.class).create(MediaStore.AUTHORITY);
		app.takePhoto();
		Intent request = request(MediaStore.ACTION_IMAGE_CAPTURE);
		File taken = picture(new File(((Uri)request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1000, 1000);
		assertTrue(taken.getPath().startsWith(activity.getExternalFilesDir(null).getPath()));	// a folder the camera can write
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		opened(new File(app.mFileLoader.mTempDir, taken.getName().hashCode() + ".jpg"), "500x500");
		assertFalse(taken.exists());
	}
}
