package com.zennobex.android.jgxcore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JNIDialogTest
{
	GameActivity activity;
	JNIApp app;

	@Before
	public void setUp() throws Exception
	{
		activity = Engine.start();
		app = activity.mMainApp;
	}

	@After
	public void tearDown()
	{
		Engine.reset();
	}

	static List<TextView> views(View v, List<TextView> out)
	{
		if(v instanceof TextView && v.getVisibility()==View.VISIBLE){
			out.add((TextView)v);
		}
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++){
			views(((ViewGroup)v).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * The open dialog's visible texts, joined with '|'; its edit boxes are edits. Robolectric calls
	 * onPrepareDialog only when it creates a managed dialog, so a dialog shown again keeps its old texts.
	 */
	AlertDialog dialog;
	List<EditText> edits;

	String shown()
	{
		dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder s = new StringBuilder();
		edits = new ArrayList<EditText>();
		for(TextView t : views(dialog.getWindow().getDecorView(), new ArrayList<TextView>())){
			s.append(t.getText()).append('|');
			if(t instanceof EditText){
				edits.add((EditText)t);
			}
		}
		return s.toString();
	}

	void shows(String texts)
	{
		String s = shown();
		assertTrue(s, s.contains(texts));
	}

	void press(int button)
	{
		dialog.getButton(button).performClick();
		Engine.idle();
	}

	static <T> T done(FutureTask<T> call) throws Exception
	{
		return call.get(5, TimeUnit.SECONDS);
	}

	/** alert waits for OK; prompt gives 1 on OK and 0 on Cancel. */
	@Test
	public void alertAndPrompt() throws Exception
	{
		FutureTask<Object> alert = Engine.call(() -> {app.showAlertDialog("Saved"); return null;});
		shows("Saved|");
		assertFalse(alert.isDone());
		press(BUTTON_POSITIVE);
		done(alert);

		FutureTask<Integer> prompt = Engine.call(() -> app.showPromptDialog("Quit?"));
		shows("Quit?|");
		press(BUTTON_POSITIVE);
		assertEquals(1, (int)done(prompt));
		prompt = Engine.call(() -> app.showPromptDialog("Again?"));
		shown();
		press(BUTTON_NEGATIVE);
		assertEquals(0, (int)done(prompt));
	}

	/** getText gives the typed text on OK and the preset on Cancel; getPassword (empty box) the typed text or null. */
	@Test
	public void textAndPassword() throws Exception
	{
		FutureTask<String> text = Engine.call(() -> app.showGetTextDialog("Name", 0, 0, "Bob"));
		shows("Name|Bob|");
		edits.get(0).setText("Ann");
		press(BUTTON_POSITIVE);
		assertEquals("Ann", done(text));
		text = Engine.call(() -> app.showGetTextDialog("Name", 0, 0, "Bob"));
		shown();
		edits.get(0).setText("Zed");
		press(BUTTON_NEGATIVE);
		assertEquals("Bob", done(text));

		FutureTask<String> password = Engine.call(() -> app.showGetPasswordDialog("PIN", 0));
		shows("|PIN||");
		edits.get(0).setText("1234");
		press(BUTTON_POSITIVE);
		assertEquals("1234", done(password));
		password = Engine.call(() -> app.showGetPasswordDialog("PIN", 0));
		shown();
		edits.get(0).setText("9");
		press(BUTTON_NEGATIVE);
		assertNull(done(password));
	}

	/** login shows the in array and hints, gives 1 and the typed pair on OK, 0 and the preset pair on Cancel. */
	@Test
	public void login() throws Exception
	{
		Object[] data = {"bob", "old"};
		FutureTask<Integer> login = Engine.call(() -> app.login("Sign in", "user", "password", data));
		shows("Sign in|bob|old|");
		assertEquals("user", edits.get(0).getHint().toString());
		assertEquals("password", edits.get(1).getHint().toString());
		edits.get(0).setText("ann");
		edits.get(1).setText("new");
		press(BUTTON_POSITIVE);
		assertEquals(1, (int)done(login));
		assertArrayEquals(new Object[]{"ann", "new"}, data);

		Object[] again = {"bob", "old"};
		login = Engine.call(() -> app.login("Sign in", "user", "password", again));
		shown();
		edits.get(0).setText("eve");
		press(BUTTON_NEGATIVE);
		assertEquals(0, (int)done(login));
		assertArrayEquals(new Object[]{"bob", "old"}, again);
	}

	/** A pause gives a waiting caller Cancel's answer and closes its dialog; back counts as Cancel too. */
	@Test
	public void pauseAndBackCancel() throws Exception
	{
		FutureTask<Integer> prompt = Engine.call(() -> app.showPromptDialog("Quit?"));
		shown();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		Engine.idle();
		assertEquals(0, (int)done(prompt));
		assertFalse(dialog.isShowing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

		prompt = Engine.call(() -> app.showPromptDialog("Quit?"));
		shown();
		press(BUTTON_POSITIVE);
		assertEquals(1, (int)done(prompt));
		prompt = Engine.call(() -> app.showPromptDialog("Quit?"));
		shown();
		dialog.cancel();
		Engine.idle();
		assertEquals(0, (int)done(prompt));
	}

	/** A spinner for -1, else a bar with its maximum that takes values; dimissProgressDialog closes it. */
	@Test
	public void progressDialog() throws Exception
	{
		app.mDialog.showProgressDialog("Preparing", -1, null);
		ProgressDialog spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertTrue(spinner.isIndeterminate());
		app.mDialog.showProgressDialog("Loading", 10, "%1d/%2d");
		ProgressDialog bar = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertFalse(spinner.isShowing());
		assertFalse(bar.isIndeterminate());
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
		Engine.idle();
		LinearLayout bar = null;
		for(int i = 0; i < app.mGameFrame.getChildCount(); i++){
			if(app.mGameFrame.getChildAt(i) instanceof LinearLayout){
				bar = (LinearLayout)app.mGameFrame.getChildAt(i);
			}
		}
		EditText edit = (EditText)bar.getChildAt(0);
		Button send = (Button)bar.getChildAt(1);
		Button close = (Button)bar.getChildAt(2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("hello", edit.getText().toString());
		assertEquals("Send", send.getText().toString());
		assertEquals("Close", close.getText().toString());
		edit.setText("typed");
		send.performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		GameHost.waitFor("nativeOnLineInput(1, typed)");

		app.startLineInput(2, "again", "Send", "Close");
		Engine.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		close.performClick();
		GameHost.waitFor("nativeOnLineInput(0, again)");

		app.startLineInput(1, "", "Send", "Close");
		Engine.idle();
		app.stopLineInput();
		Engine.idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	/** openWebDialog loads the URL in a WebDialog, whose loading text stays until the page is done. */
	@Test
	public void webDialog() throws Exception
	{
		app.openWebDialog("http://127.0.0.1/help.html");
		Engine.idle();
		WebDialog web = (WebDialog)ShadowDialog.getLatestDialog();
		assertTrue(web.isShowing());
		assertEquals("http://127.0.0.1/help.html", shadowOf(web.mWebView).getLastLoadedUrl());
		assertEquals("Loading...", web.mLoadingText.getText().toString());
		assertEquals(View.VISIBLE, web.mLoadingText.getVisibility());
		shadowOf(web.mWebView).getWebViewClient().onPageFinished(web.mWebView, "http://127.0.0.1/help.html");
		assertEquals(View.GONE, web.mLoadingText.getVisibility());
	}
}
