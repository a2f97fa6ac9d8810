package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class KZPurchaseTest
{
	private static final String KEY = "sign-key-6";
	private static final String DONE = "KZPurchase.nativeOnPurchaseDone(";
	private BillingServer server;
	private ActivityController<GameActivity> game;
	private JNIApp app;
	private WebView page;
	private final List<Object[]> posts = new Vector<Object[]>();	// the WebView's postUrl calls
	private int browsed = 0;

	@Before
	public void setUp() throws Exception
	{
		server = new BillingServer(KEY);
	}

	@After
	public void tearDown() throws Exception
	{
		kill();
		server.stop();
	}

	/** A new process: a new JNIApp, which the game's activity fills with the billing settings, then the GL start. */
	private void launch() throws Exception
	{
		GameActivity a = GameHost.startGame();
		game = GameHost.game;
		app = a.mMainApp;
		app.setProperty("KZPURCHASE_REQUESTORDER_URL", server.url("/pay/getPayid"));
		app.setProperty("KZPURCHASE_GETORDERSSTATUS_URL", server.url("/pay/queryOrdersStatus"));
		app.setProperty("KZPURCHASE_CONFIRMORDER_URL", server.url("/pay/payComplete"));
		app.setProperty("KZPURCHASE_WEBSERVICE_URL", server.url("/m/pay.do?m=toPay"));
		app.setProperty("KZPURCHASE_KEY", KEY);
		GameHost.giveSurface(a, 800, 480);
	}

	/** The engine's buy call (in KZPurchase's order: game, area, server, account, role, price, memo, callback, channel, user data, pay type). */
	private void pay(String price) throws Exception
	{
		Field f = KZPurchase.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		page = (WebView)f.get(app.mKZPurchase);
		app.KZPayPurchase("game7", "area1", "srv2", "acc9", "role5", price, "gems", "http://cb.example/n", "ch3", "ud", "alipay");
		while(!pageShown()){
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// No page loads here: watch what KZPurchase posts to its WebView (whose stand-in provider is made anew as it is shown).
		Field p = WebView.class.getDeclaredField("mProvider");
		p.setAccessible(true);
		Object provider = p.get(page);
		p.set(page, Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(), (proxy, m, args) -> {
			if(m.getName().equals("postUrl")){
				posts.add(args);
			}
			return m.invoke(provider, args);
		}));
	}

	/** The process ends: its threads stop (statics such as the started flag die with it). */
	private void kill()
	{
		if(null!=app){
			app.KZStopPurchase();
			app.mKZPurchase.mJSONHttpRequest.close();
			app.mHttpHub.freeThreads();
			app = null;
		}
	}

	/** The game runs (main looper and frames) until done, for at most ten seconds. */
	private void until(String what, BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean()){
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			run(1);
		}
	}

	private void run(int frames) throws Exception
	{
		for(int i = 0; i<frames; i++){
			shadowOf(Looper.getMainLooper()).idle();
			GameHost.frame(game.get());
			Thread.sleep(10);
		}
	}

	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Waits for the pay page post and sends it as a browser would; returns the order id. */
	private String browse() throws Exception
	{
		until("the pay page post", () -> posts.size() > browsed);
		Object[] post = posts.get(browsed++);
		HttpURLConnection c = (HttpURLConnection)new URL((String)post[0]).openConnection();
		c.setDoOutput(true);
		try(OutputStream os = c.getOutputStream()){
			os.write((byte[])post[1]);
		}
		assertEquals(200, c.getResponseCode());
		String id = server.lastPayId();
		assertTrue(server.order(id).paged);
		return id;
	}

	/** The pay page calls window.purchase.NAME(); a page reaches only @JavascriptInterface methods. */
	private void pageCalls(String name) throws Exception
	{
		Object js = shadowOf(page).getJavascriptInterface("purchase");
		Method m = js.getClass().getMethod(name);
		assertNotNull(name + " is not reachable from the page", m.getAnnotation(JavascriptInterface.class));
		m.setAccessible(true);
		m.invoke(js);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean pageShown()
	{
		return null!=page.getParent();
	}

	private int queued(String list)
	{
		try{
			Field f = KZPurchase.class.getDeclaredField(list);
			f.setAccessible(true);
			Object queue = f.get(app.mKZPurchase);
			return queue instanceof java.util.Map ? ((java.util.Map<?, ?>)queue).size() : ((List<?>)queue).size();
		}catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	private int savedOrders() throws Exception
	{
		try(DataInputStream in = new DataInputStream(new FileInputStream(new File(game.get().getFilesDir(), "kzpurchasehistory.dat")))){
			return in.readInt();
		}
	}

	/** Buying: order, progress, signed post, onSuccess closes and saves, polling reports the paid order once; finishing confirms and drops it. */
	@Test
	public void buyReportsPaidOrderOnceAndFinishConfirms() throws Exception
	{
		launch();
		app.KZStartPurchase(0, -1);
		pay("6");
		assertTrue(pageShown());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		String id = browse();
		assertFalse(progress.isShowing());
		BillingServer.Order o = server.order(id);
		assertEquals("acc9", o.request.get("accountid"));
		assertEquals("alipay", o.request.get("payTypeId"));

		pageCalls("onSuccess");
		assertFalse(pageShown());
		assertEquals(1, savedOrders());
		until("status polls", () -> o.queries >= 3);
		assertFalse(GameHost.record().contains(DONE));	// unpaid: nothing to report

		server.setStatus(id, 1);
		while(0==queued("mNotifyOrderList")){	// polls until the paid status waits for the next frame
			run(1);
			GameHost.until("the poll's reply", () -> 0==queued("mRequestStatusList"));
		}
		app.KZStopPurchase();
		app.KZStartPurchase(0, -1);	// the waiting report is not queued twice
		until("the report", () -> GameHost.record().contains(DONE));
		run(10);
		String record = GameHost.record();
		assertEquals(1, count(record, DONE + "1, 1, ...)"));
		assertTrue(record.contains(".fields(" + id + ", game7, area1, srv2, acc9, role5, 6.00, gems, http://cb.example/n, ch3, ud)"));

		app.KZFinishPurchase(id);
		pay("1");
		browse();	// its order reply comes after the confirmation's reply (one request thread)
		assertEquals(1, o.confirms);
		assertEquals(0, savedOrders());	// saved at once: the engine's own exit never reaches onDestroy
	}

	/** A failed order is held while stopped and reported at start; Back closes the page; a timed-out order is finished unreported. */
	@Test
	public void failedOrderHeldWhileStoppedTimedOutFinished() throws Exception
	{
		launch();
		app.KZStartPurchase(0, -1);
		app.KZStopPurchase();
		pay("1.5");
		String failed = browse();
		server.setStatus(failed, -1);
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pageShown());
		pay("3");	// its order reply comes after the failure's status reply (one request thread)
		String expired = browse();
		run(5);
		assertFalse(GameHost.record().contains(DONE));

		server.setStatus(expired, -2);
		app.KZStartPurchase(0, -1);
		pageCalls("closePage");
		until("the report", () -> GameHost.record().contains(DONE));
		until("the timed-out order's confirmation", () -> 1==server.order(expired).confirms);
		run(5);
		String record = GameHost.record();
		assertEquals(1, count(record, DONE));
		assertTrue(record.contains(DONE + "-1, -1, ...)"));
		assertTrue(record.contains(".fields(" + failed + ", game7, area1, srv2, acc9, role5, 1.50, "));
	}

	/** Network errors offer retry and cancel; cancelling the page's progress asks for confirmation. */
	@Test
	public void networkErrorRetryAndCancelConfirmation() throws Exception
	{
		launch();
		server.down = true;
		pay("6");
		alert("网络错误，请重试").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pageShown());
		assertFalse(new File(game.get().getFilesDir(), "kzpurchasehistory.dat").exists());

		pay("6");
		AlertDialog error = alert("网络错误，请重试");
		server.down = false;
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String id = browse();
		assertTrue(pageShown());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url("/m/pay.do?m=bank"));
		ShadowDialog.getLatestDialog().cancel();
		alert("您确定要取消购买吗？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		alert("您确定要取消购买吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pageShown());
		assertEquals(1, savedOrders());
		until("the order's poll", () -> server.order(id).queries > 0);
	}

	/** After an exit and a new start, KZStartPurchase reports saved results again (not the unpaid one) and confirms the finished order that was not confirmed. */
	@Test
	public void startReportsSavedOrdersAgainAndFinishesFinished() throws Exception
	{
		launch();
		app.KZStartPurchase(0, -1);
		pay("2");
		String failed = browse();
		pageCalls("onFail");
		server.setStatus(failed, -1);
		pay("4");
		String paid = browse();
		pageCalls("onSuccess");
		server.setStatus(paid, 1);
		pay("8");
		browse();
		pageCalls("closePage");	// unpaid
		until("two reports", () -> 2==count(GameHost.record(), DONE));
		server.down = true;
		app.KZFinishPurchase(paid);
		run(5);
		kill();	// the engine's own exit: onDestroy never comes

		launch();
		server.down = false;	// after the old process's last request
		app.KZStartPurchase(0, -1);
		until("the report again", () -> GameHost.record().contains(DONE));
		until("the confirmation", () -> 1==server.order(paid).confirms);
		run(5);
		String record = GameHost.record();
		assertEquals(1, count(record, DONE));
		assertTrue(record.contains(".fields(" + failed + ", "));
		assertEquals(0, server.order(failed).confirms);
	}

	private AlertDialog alert(String message) throws Exception
	{
		until(message, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
