/*
 * Checks that, after initRequestParams, one WriteNetLog call posts StartLog records carrying the
 * given ids and the device's values, with startDuration 2000 in the first record and 5000 in the
 * second.
 */
package com.vellavik.bindgamesdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennobex.android.IG2Platform.GameHost;
import android.content.Context;
import android.provider.Settings;

import com.vellavik.bindgamesdk.activity.BindUi;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.SystemUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BindServer;

@RunWith(RobolectricTestRunner.class)
public class KZSDKRequestClientTest
{
	/** initRequestParams fills the device fields; WriteNetLog sends StartLog records, 2 s then 5 s apart. */
	@Test
	public void writeNetLogSendsStartLogsWithTheDeviceFields() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Fixing ANDROID_ID makes deviceSN and devSN expectable as dev-1.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		KZSDKRequestClient.initRequestParams(context, "4400009", "cn", "IG2", "zh", "1.2", "store");
		BindServer server = new BindServer();
		// Set before WriteNetLog so the records go to this server.
		KZBindGameInstance.REQUEST_URL = server.url();
		new KZSDKRequestClient().WriteNetLog();
		// WriteNetLog returns before the records arrive, so the test waits until two are seen.
		GameHost.until("two StartLog records", () -> server.requests("StartLog").size() >= 2);
		JSONObject log = server.requests("StartLog").get(0);
		String[][] fields = {{"gameID", "4400009"}, {"deviceSN", "dev-1"}, {"devSN", "dev-1"}, {"areaFlag", "cn"},
				{"productName", "IG2"}, {"gameLan", "zh"}, {"gameVs", "1.2"}, {"regChannel", "store"}, {"devOS", "android"},
				{"devMac", SystemUtils.getMacAddress(context)}, {"devResolution", SystemUtils.getScreenDisplayMetrice(context)},
				{"startDuration", "2000"}};
		for(String[] field : fields){
			// field[0] is the message, so a failure names the field; optString gives an empty
			// string for a missing field, which fails the match.
			assertEquals(field[0], field[1], log.optString(field[0]));
		}
		assertTrue(log.getString("startTime").length() > 0 && log.getString("stamp").length() > 0);
		assertEquals("5000", server.requests("StartLog").get(1).getString("startDuration"));
		server.stop();
	}
}
