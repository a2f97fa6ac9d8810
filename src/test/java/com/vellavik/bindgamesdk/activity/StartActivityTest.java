/*
 * Builds the sample StartActivity under Robolectric and checks that its three id fields are shown
 * EditTexts and that its button is visible and has text, then saves a screenshot.
 */
package com.vellavik.bindgamesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	/** The sample's start: its three id fields and its button show. */
	@Test
	public void sampleStarts() throws Exception
	{
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		for(String id : new String[]{"start_areaid", "start_sourceid", "start_roleid"}){
			View field = activity.findViewById(KZSDKResourceReader.getId(activity, id));
			// Passing id as the message names the field that failed.
			assertTrue(id, field instanceof EditText && field.isShown());
		}
		Button button = activity.findViewById(KZSDKResourceReader.getId(activity, "button1"));
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(button.getText().length() > 0);
		// The check is only that a non-empty PNG was written; the image stays under
		// target/screenshots for viewing.
		assertTrue(GameHost.screenshot(activity, "start").length() > 0);
	}
}
