package com.zennobex.android.IG2Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.hjr.sdkkit.framework.mw.openapi.HJRSDKKitPlateformCore;
import com.zennobex.android.kzbind.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.PayServer;

/** JSMainPlatform in the game's activity, with the channel SDK stand-in and the pay server stand-in (stubs.PayServer). */
@RunWith(RobolectricTestRunner.class)
public class JSMainPlatformTest
{
	private static final List<String> SDK = HJRSDKKitPlateformCore.calls;
	private PayServer server;
	private String oldUrl = Constants.mRequestURL, oldKey = Constants.APP_GAMEKEY, oldChannel = Constants.mChannelID;
	private GameActivity activity;
	private JSMainPlatform p;

	@Before
	public void setUp() throws Exception
	{
		server = new PayServer();
		Constants.mRequestURL = server.url();
		Constants.APP_GAMEKEY = "g1";
		Constants.mChannelID = "c9";
		HJRSDKKitPlateformCore.reset();
		activity = GameHost.startGame();
		p = activity.mPlatform;
	}

	@After
	public void tearDown()
	{
		server.stop();
		Constants.mRequestURL = oldUrl;
		Constants.APP_GAMEKEY = oldKey;
		Constants.mChannelID = oldChannel;
	}

	/** Idles the main looper until done, or fails after five seconds. */
	private static void idleUntil(String what, BooleanSupplier done) throws Exception
	{
		for(int i = 0; !done.getAsBoolean(); i++){
			if(i > 500){
				throw new AssertionError("never: " + what + "\nrecord:\n" + GameHost.record() + "\nsdk: " + SDK);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Idles the main looper for a while, for checks that nothing more comes. */
	private static void idleFor(int ms) throws Exception
	{
		for(int i = 0; i < ms / 10; i++){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static int sdk(String call)
	{
		synchronized(SDK){
			return (int)SDK.stream().filter(c -> c.startsWith(call)).count();
		}
	}

	/** A login that the SDK gets: login drops a call within 500 ms of the last one it let through. */
	private void sdkLogin() throws Exception
	{
		Thread.sleep(510);
		p.login("r1");
	}

	private void pay(String productId, String price) throws Exception
	{
		int pays = sdk("pay ");
		p.payPurchase(productId, "gem" + productId, "gems", "1", price, "u1", "http://cb.example/" + productId, "ch");
		idleUntil("the SDK's pay", () -> sdk("pay ") > pays);
	}

	/** The number of orders in KuaiFaHistory.dat. */
	private int saved() throws Exception
	{
		try(DataInputStream in = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "KuaiFaHistory.dat")))){
			return in.readInt();
		}
	}

	/** Login: the SDK's login, status 1 and the token, reported once; logout reports 2 and clears them. */
	@Test
	public void login() throws Exception
	{
		HJRSDKKitPlateformCore.setNextLogin("u7", "Ann", "tok7", "open7", false);
		sdkLogin();
		p.update();
		p.update();
		assertEquals(1, count(GameHost.record(), "nativeOnLoginFinish("));
		assertTrue(GameHost.record().contains("nativeOnLoginFinish(1)"));
		assertTrue(p.isLogined());
		JSONObject token = new JSONObject(p.getToken());
		assertEquals("kuaifa", token.getString("type"));
		assertEquals("g1", token.getString("gamekey"));
		assertEquals("open7", token.getString("openid"));
		assertEquals("tok7", token.getString("token"));

		p.logout();
		assertFalse(p.isLogined());
		assertEquals("", p.getToken());
		assertEquals(1, sdk("logout"));
		p.update();
		assertTrue(GameHost.record().contains("nativeOnLoginFinish(2)"));
	}

	/** A failed login gives 0; logging in again while logged in only reports again; an account switch gives 2. */
	@Test
	public void loginRules() throws Exception
	{
		sdkLogin();
		p.update();
		assertTrue(GameHost.record().contains("nativeOnLoginFinish(0)"));
		assertFalse(p.isLogined());
		assertEquals("", p.getToken());

		HJRSDKKitPlateformCore.setNextLogin("u7", "Ann", "tok7", "open7", false);
		sdkLogin();
		p.update();
		sdkLogin();
		assertEquals(2, sdk("login"));
		p.update();
		p.update();
		assertEquals(2, count(GameHost.record(), "nativeOnLoginFinish(1)"));

		p.logout();
		HJRSDKKitPlateformCore.setNextLogin("u8", "Bob", "tok8", "open8", true);
		sdkLogin();
		GameHost.clearRecord();
		p.update();
		assertEquals("nativeOnLoginFinish(2)\n", GameHost.record());
		assertEquals("open8", new JSONObject(p.getToken()).getString("openid"));
	}

	/** Paying: an order id from the pay server under a progress dialog, saved, the SDK's pay, then polled until paid and reported. */
	@Test
	public void pay() throws Exception
	{
		HJRSDKKitPlateformCore.setNextLogin("u7", "Ann", "tok7", "open7", false);
		sdkLogin();
		p.startPurchase(0, 10);
		HJRSDKKitPlateformCore.setNextPay("kit1");
		p.payPurchase("7", "gem7", "gems", "2", "1200", "u1", "http://cb.example/7", "ch");
		idleUntil("the SDK's pay", () -> sdk("pay ") == 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Map<String, String> order = server.requests.get(0);
		assertEquals("1", order.get("model"));
		assertEquals("u1", order.get("uid"));
		assertEquals("com.zennobex.android.IG2Platform", order.get("pkgid"));
		assertEquals("7", order.get("itemid"));
		assertEquals("12", order.get("price"));
		assertEquals("http://cb.example/7", order.get("cburl"));
		assertEquals("c9", order.get("channel"));
		assertEquals("ANDK", order.get("device_type"));
		assertEquals(Build.MODEL, order.get("device_id"));
		assertEquals("" + Build.VERSION.SDK_INT, order.get("osversion"));
		assertEquals("1.0", order.get("gversion"));
		assertEquals("g1", order.get("appid"));
		assertEquals(p.getToken(), order.get("subid"));
		assertFalse(order.get("imei").isEmpty());
		assertEquals(1, saved());
		assertTrue(SDK.get(SDK.size() - 2).contains("amount=12, product_num=2, appOrderId=P1, productid=7, productName=gem7, productdesc=gems"));
		assertTrue(SDK.get(SDK.size() - 1).contains("onDatas 1 {amount=12, ordernumber=kit1, productdesc=gems}"));

		idleUntil("polls of P1", () -> server.polls("P1") >= 2);
		p.update();
		assertFalse(GameHost.record().contains("nativeOnPayFinish"));
		server.setStatus("P1", 1);
		idleUntil("the paid report", () -> {
			p.update();
			return GameHost.record().contains("nativeOnPayFinish(1)");
		});
		int polls = server.polls("P1");
		idleFor(200);
		assertEquals(polls, server.polls("P1"));
		assertEquals(1, count(GameHost.record(), "nativeOnPayFinish("));

		p.finishPurchase("P1");
		assertEquals(0, saved());
	}

	/** A failed pay is marked failed and not polled; its report waits while purchasing is stopped and comes again on start. */
	@Test
	public void failedPay() throws Exception
	{
		p.startPurchase(0, 3);
		p.stopPurchase();
		pay("7", "600");
		p.update();
		assertFalse(GameHost.record().contains("nativeOnPayFinish"));
		p.startPurchase(0, 3);
		p.update();
		p.update();
		assertEquals(1, count(GameHost.record(), "nativeOnPayFinish(0)"));
		p.startPurchase(0, 3);
		p.update();
		assertEquals(2, count(GameHost.record(), "nativeOnPayFinish(0)"));
		idleFor(200);
		assertEquals(0, server.polls("P1"));
	}

	/** Saved orders come back in a new JSMainPlatform and are polled; statuses 1 and 2 settle, 3 and unknown poll on while the count lasts, 4 drops. */
	@Test
	public void pollStatuses() throws Exception
	{
		for(int i = 1; i <= 5; i++){
			HJRSDKKitPlateformCore.setNextPay("kit" + i);
			pay("" + i, "100");
		}
		idleUntil("polls of P5", () -> server.polls("P5") == 1);
		p.startPurchase(0, 0); // a count of 0 ends this platform's polling
		idleFor(200);
		assertEquals(5, saved());
		server.requests.clear();
		int[] status = { 1, 2, 3, 4, 9 };
		for(int i = 0; i < 5; i++){
			server.setStatus("P" + (i + 1), status[i]);
		}
		p = GameHost.startGame().mPlatform;
		p.startPurchase(0, 2);
		idleUntil("two polls of P3 and P5", () -> server.polls("P3") == 2 && server.polls("P5") == 2);
		idleFor(300);
		Map<String, String> poll = server.requests.get(0);
		assertEquals(new HashSet<String>(Arrays.asList("P1", "P2", "P3", "P4", "P5")), new HashSet<String>(Arrays.asList(poll.get("payIds").split(",", -1))));
		assertEquals(1, server.polls("P1"));
		assertEquals(1, server.polls("P2"));
		assertEquals(2, server.polls("P3"));
		assertEquals(1, server.polls("P4"));
		assertEquals(2, server.polls("P5"));
		p.update();
		assertEquals(1, count(GameHost.record(), "nativeOnPayFinish(1)"));
		assertEquals(1, count(GameHost.record(), "nativeOnPayFinish(0)"));

		p.startPurchase(0, 1);
		p.update();
		assertEquals(2, count(GameHost.record(), "nativeOnPayFinish(1)"));
		assertEquals(2, count(GameHost.record(), "nativeOnPayFinish(0)"));
		idleUntil("a third poll of P3", () -> server.polls("P3") == 3);
		idleFor(200);
		assertEquals(1, server.polls("P1"));
		assertEquals(1, server.polls("P4"));
		assertEquals(3, server.polls("P5"));
	}

	/** A network error shows the toast, hides the dialog and starts no pay; orders saved before stay. */
	@Test
	public void networkError() throws Exception
	{
		pay("7", "600");
		server.stop();
		p.payPurchase("8", "gem8", "gems", "1", "600", "u1", "http://cb.example/8", "ch");
		idleUntil("the toast", () -> "Network Error...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, sdk("pay "));
		assertEquals(1, saved());
	}

	/** A poll that falls due while an order id is being asked for leaves that purchase alone, and both requests get through. */
	@Test
	public void pollDuringPurchase() throws Exception
	{
		HJRSDKKitPlateformCore.setNextPay("kit1");
		pay("7", "600");
		idleUntil("the first poll", () -> server.polls("P1") == 1);
		idleFor(100);
		p.startPurchase(1, 2);
		idleUntil("the second poll", () -> server.polls("P1") == 2);
		idleFor(100);
		server.delay = 500; // a slow network: the order-id request and the poll below are out at once
		p.payPurchase("8", "gem8", "gems", "1", "900", "u1", "http://cb.example/8", "ch");
		Thread.sleep(1300); // the poll timer (1 s) falls due behind the order-id request, before the looper runs either
		idleUntil("the second pay", () -> sdk("pay ") == 2);
		assertTrue(SDK.get(SDK.size() - 1).contains("amount=9, product_num=1, appOrderId=P2, productid=8, productName=gem8"));
		assertEquals(2, saved());
		idleUntil("the third poll", () -> server.polls("P1") == 3);
	}

	/** Game data: enterServer, createRole and levelUp send the SDK's data event with their fields; other ids send nothing. */
	@Test
	public void gameData() throws Exception
	{
		p.setInfo("enterServer", "r1", "Ann", "12", "s3", "Sky", "100", "2", "Guild", "1500");
		p.setInfo("createRole", "r1", "Ann", "1", "s3", "Sky", "100", "2", "Guild", "1500");
		p.setInfo("levelUp", "r1", "Ann", "13", "s3", "Sky", "100", "2", "Guild", "1500");
		p.setInfo("chat", "r1", "Ann", "13", "s3", "Sky", "100", "2", "Guild", "1500");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(
				"onDatas 2 {role_id=r1, role_name=Ann, role_level=12, serverno=s3, role_server_name=Sky, role_createtime=0, role_upgradetime=0}",
				"onDatas 3 {role_id=r1, role_name=Ann, serverno=s3, role_server_name=Sky}",
				"onDatas 4 {role_level=13, role_createtime=0, role_upgradetime=0}"),
				SDK.subList(SDK.size() - 3, SDK.size()));
	}

	/** Share, tags, push work and exit reach the SDK. */
	@Test
	public void sdkCalls() throws Exception
	{
		p.share("Title", "Desc", "http://t.example/", "http://t.example/i.png");
		p.setTags("a,b");
		p.startWork();
		p.exit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(
				"share {share_title=Title, share_description=Desc, share_text=Desc, share_targeturl=http://t.example/, share_imageurl=http://t.example/i.png}",
				"setTags a,b", "startWork", "exitGame"),
				SDK.subList(SDK.size() - 4, SDK.size()));
	}

	/** The activity's lifecycle calls reach the SDK. */
	@Test
	public void lifecycle() throws Exception
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		SDK.clear();
		game.get().onActivityResult(5, 6, null);
		game.configurationChange(new Configuration(game.get().getResources().getConfiguration()));
		game.newIntent(new Intent());
		game.pause().saveInstanceState(new Bundle()).stop().destroy();
		assertEquals(Arrays.asList("onActivityResult 5 6", "onConfigurationChanged", "onNewIntent",
				"onPause", "onSaveInstanceState", "onStop", "onDestroy"), SDK);
	}
}
