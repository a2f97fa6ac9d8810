package com.vellavik.bindgamesdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;
import com.zennobex.android.IG2Platform.GameHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Test helper: drives the bind dialog's views and waits for the server's answers to reach the UI thread. */
public class BindUi
{
	public static View view(Activity a, String id)
	{
		return a.findViewById(KZSDKResourceReader.getId(a, id));
	}

	/** Waits until the view holding that id shows (each child view is known by its button). */
	public static View waitView(Activity a, String id) throws InterruptedException
	{
		GameHost.until(id, () -> view(a, id) != null && view(a, id).isShown());
		return view(a, id);
	}

	public static void click(Activity a, String id)
	{
		view(a, id).performClick();
	}

	public static String text(Activity a, String id)
	{
		return ((TextView)view(a, id)).getText().toString();
	}

	public static void type(Activity a, String id, String text)
	{
		((EditText)view(a, id)).setText(text);
	}

	/** Runs the action, waits for the toast that follows and checks its text. */
	public static void toastAfter(String text, Step action) throws Exception
	{
		int count = ShadowToast.shownToastCount();
		action.run();
		GameHost.until("toast " + text, () -> ShadowToast.shownToastCount() > count);
		org.junit.Assert.assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	public interface Step
	{
		void run() throws Exception;
	}

	/** Starts the dialog from the intent that startDialog sent. */
	public static KZBindGameDialog open(Intent intent)
	{
		return Robolectric.buildActivity(KZBindGameDialog.class, intent).setup().get();
	}
}
