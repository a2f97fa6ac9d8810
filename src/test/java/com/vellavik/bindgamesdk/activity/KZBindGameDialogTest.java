/*
 * Robolectric tests of the bind dialog against a BindServer. Each test opens the dialog for a role
 * and drives its views through BindUi. It then checks which view shows, the toasts, the requests
 * the server got, the statuses given to the host listener and the window height. setUp seeds
 * account tom with password pw, registers host::add as the listener and points REQUEST_URL at the
 * server. Tests wait with waitView or GameHost.until because answers reach the UI thread later.
 */
package com.vellavik.bindgamesdk.activity;

import static com.vellavik.bindgamesdk.activity.BindUi.click;
import static com.vellavik.bindgamesdk.activity.BindUi.text;
import static com.vellavik.bindgamesdk.activity.BindUi.toastAfter;
import static com.vellavik.bindgamesdk.activity.BindUi.type;
import static com.vellavik.bindgamesdk.activity.BindUi.view;
import static com.vellavik.bindgamesdk.activity.BindUi.waitView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zennobex.android.IG2Platform.GameHost;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.views.KZBindSpinnerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BindServer;

@RunWith(RobolectricTestRunner.class)
public class KZBindGameDialogTest
{
	private BindServer server;
	/** The statuses the host was told. */
	private final List<Integer> host = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// A fresh server per test keeps one test's bindings and locks out of the next.
		server = new BindServer();
		server.addAccount("tom", "pw", "莉莉");
		KZBindGameInstance.initKZMobGameInstance(RuntimeEnvironment.getApplication());
		// Each status the dialog reports is appended to host, which tests compare with lists such
		// as [1, 1].
		KZBindGameInstance.setKZBindGameInterface(host::add);
		KZBindGameInstance.setGameTypeToTanke();
		// REQUEST_URL is a static field, so each test points it at its own server's url.
		KZBindGameInstance.REQUEST_URL = server.url();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Opens the dialog for the role as startDialog does and waits for the view the binding picks. */
	private KZBindGameDialog open(String role, String shownId) throws Exception
	{
		// The ids 1500 and src match those the tests pass to bindRole and lockRole, so only the
		// role decides what the dialog finds.
		KZBindGameInstance.initGameParams("1500", "src", role);
		KZBindGameDialog dialog = BindUi.open(new Intent(RuntimeEnvironment.getApplication(), KZBindGameDialog.class));
		// Which view shows depends on the server's reply, so opening waits until the expected one
		// is visible.
		waitView(dialog, shownId);
		return dialog;
	}

	/** Types the account and password, picks the area (0 none, 1 north, 2 south) and presses bind. */
	private void logon(KZBindGameDialog dialog, String account, String pwd, int area) throws Exception
	{
		type(dialog, "kz_bind_input_account_edit", account);
		type(dialog, "kz_bind_input_pwd_edit", pwd);
		// The area spinner is the second child of the area caption frame; item 0 stands for no
		// area.
		KZBindSpinnerView spinner = (KZBindSpinnerView)((ViewGroup)view(dialog, "kz_bind_frame_area_caption")).getChildAt(1);
		spinner.setSelection(area);
		// The test idles until the selection has taken effect, so bind is never pressed with the
		// old area.
		GameHost.until("area " + area, () -> spinner.getSelectedItemPosition() == area);
		click(dialog, "kz_bind_button");
	}

	/** The window height the view asks for: its design height scaled to the screen. */
	private static int height(KZBindGameDialog dialog, int designHeight)
	{
		DisplayMetrics d = dialog.getResources().getDisplayMetrics();
		// The float cast avoids integer division; for a 1440-pixel screen and a base height of
		// 720, design height 580 gives (int)(580 * 2.0) = 1160.
		return (int)(designHeight * ((float)d.heightPixels / KZBindBaseView.IMAGE_BASE_HEIGHT));
	}

	/** The sample: the typed ids open the dialog for that role; closing toasts the status (1 bound, 0 not). */
	@Test
	public void sampleOpensTheDialogForTheTypedRole() throws Exception
	{
		// r1 is bound beforehand and r2 is not, so the loop sees both the bound view and the logon
		// view.
		server.bindRole("a1", "s1", "r1", "tom", KZBindGameInstance.TANKE_AREA_ID_SOUTH);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		KZBindGameInstance.REQUEST_URL = server.url();
		type(start, "start_areaid", "a1");
		type(start, "start_sourceid", "s1");
		for(String role : new String[]{"r1", "r2"}){
			type(start, "start_roleid", role);
			click(start, "button1");
			// Robolectric records the started Intent instead of launching it, so the test starts
			// the dialog itself with BindUi.open.
			Intent intent = shadowOf(start).getNextStartedActivity();
			assertEquals(KZBindGameDialog.class.getName(), intent.getComponent().getClassName());
			KZBindGameDialog dialog = BindUi.open(intent);
			waitView(dialog, role.equals("r1") ? "kz_info_unbind_button" : "kz_bind_button");
			toastAfter(role.equals("r1") ? "statusId1" : "statusId0", () -> click(dialog, "kz_bind_close_image"));
			assertTrue(dialog.isFinishing());
		}
		// Index 1 is the second WowsBoundInfo request, the one for r2, showing that the typed area
		// and source ids reached the server with the role.
		JSONObject ask = server.requests("WowsBoundInfo").get(1);
		assertEquals("a1/s1/r2", ask.getString("areaID") + "/" + ask.getString("sourceID") + "/" + ask.getString("roleID"));
	}

	/** Opening asks for the role's binding: 200500 shows the logon view, 200504 cannot-bind, 0 the bound account. */
	@Test
	public void openShowsTheRolesBinding() throws Exception
	{
		// One role per outcome: free has no server state, locked cannot be bound, and bound
		// belongs to tom in the north area.
		server.lockRole("1500", "src", "locked");
		server.bindRole("1500", "src", "bound", "tom", KZBindGameInstance.TANKE_AREA_ID_NORTH);
		open("free", "kz_bind_button");
		open("locked", "kz_nobind_button");
		KZBindGameDialog dialog = open("bound", "kz_info_unbind_button");
		assertEquals("tom", text(dialog, "kz_info_account_text"));
		assertEquals("莉莉", text(dialog, "kz_info_nickname_text"));
		assertEquals("联通北方区", text(dialog, "kz_info_area_text"));
		// The bound-info view asks for a window of design height 580.
		assertEquals(height(dialog, 580), dialog.getWindow().getAttributes().height);
	}

	/** Binding: empty fields or no area only toast; the check leads to confirm, confirming binds and tells the host 1. */
	@Test
	public void bindsFromTheLogonView() throws Exception
	{
		KZBindGameDialog dialog = open("r1", "kz_bind_button");
		// The first click has both fields empty and the second has only the account, and both give
		// the same toast.
		toastAfter("绑定用户名和密码不能为空", () -> click(dialog, "kz_bind_button"));
		type(dialog, "kz_bind_input_account_edit", "Tom");
		toastAfter("绑定用户名和密码不能为空", () -> click(dialog, "kz_bind_button"));
		// The area is checked before any request, which the empty WowsBindCheck list below
		// confirms.
		toastAfter("请选择区服", () -> logon(dialog, "Tom", "pw", 0));
		assertTrue(server.requests("WowsBindCheck").isEmpty());

		// Typed as Tom, the account reaches the server and the confirm view lower-cased as tom.
		logon(dialog, "Tom", "pw", 2);
		waitView(dialog, "kz_sure_bind_button");
		JSONObject check = server.requests("WowsBindCheck").get(0);
		assertEquals("tom", check.getString("account"));
		assertEquals("pw", check.getString("password"));
		assertEquals("tom", text(dialog, "kz_sure_account_text"));
		assertEquals("莉莉", text(dialog, "kz_sure_nickname_text"));
		assertEquals("电信南方区", text(dialog, "kz_sure_area_text"));

		click(dialog, "kz_sure_bind_button");
		waitView(dialog, "kz_bindsucceed_button");
		// Binding reports 1 at once; closing the succeed view reports 1 again, giving [1, 1].
		assertEquals(Arrays.asList(1), host);
		// Spinner item 2 is sent as TANKE_AREA_ID_SOUTH.
		assertEquals(KZBindGameInstance.TANKE_AREA_ID_SOUTH, server.requests("WowsBind").get(0).getString("gameAreaID"));
		assertEquals("tom", server.boundAccount("1500", "src", "r1"));
		// The succeed view is shorter, with design height 330.
		assertEquals(height(dialog, 330), dialog.getWindow().getAttributes().height);
		click(dialog, "kz_bindsucceed_button");
		assertEquals(Arrays.asList(1, 1), host);
		assertTrue(dialog.isFinishing());
	}

	/** Unbinding: unbind asks first (cancel goes back), confirming unbinds and tells the host 0. */
	@Test
	public void unbindsTheBoundAccount() throws Exception
	{
		server.bindRole("1500", "src", "r2", "tom", KZBindGameInstance.TANKE_AREA_ID_NORTH);
		KZBindGameDialog dialog = open("r2", "kz_info_unbind_button");
		click(dialog, "kz_info_unbind_button");
		waitView(dialog, "kz_unbind_sure_button");
		assertEquals(height(dialog, 330), dialog.getWindow().getAttributes().height);
		// Cancelling goes back to the info view and its 580 height without telling the host
		// anything, as the later [0] shows.
		click(dialog, "kz_unbind_cancel_button");
		waitView(dialog, "kz_info_unbind_button");
		assertEquals(height(dialog, 580), dialog.getWindow().getAttributes().height);
		click(dialog, "kz_info_unbind_button");
		click(dialog, "kz_unbind_sure_button");
		waitView(dialog, "kz_unbindsucceed_button");
		// Unbinding reports 0, and closing the succeed view reports 0 again.
		assertEquals(Arrays.asList(0), host);
		assertNull(server.boundAccount("1500", "src", "r2"));
		click(dialog, "kz_unbind_account_close_image");
		assertEquals(Arrays.asList(0, 0), host);
		assertTrue(dialog.isFinishing());
	}

	/** A refused bind or unbind only toasts its code's text; a reply without a code toasts as a network failure. */
	@Test
	public void refusalsAndUnreadableRepliesToast() throws Exception
	{
		String locked = "该账号不可绑定：账号未使用通行证方式激活";
		server.bindRole("1500", "src", "r5", "tom", KZBindGameInstance.TANKE_AREA_ID_NORTH);
		// r4 is free when the check runs and is locked only afterwards, so the refusal comes from
		// the bind request, not the check.
		KZBindGameDialog dialog = open("r4", "kz_bind_button");
		logon(dialog, "tom", "pw", 1);
		waitView(dialog, "kz_sure_bind_button");
		server.lockRole("1500", "src", "r4");
		toastAfter(locked, () -> click(dialog, "kz_sure_bind_button"));
		// A refusal leaves the confirm view showing.
		assertTrue(view(dialog, "kz_sure_bind_button").isShown());

		KZBindGameDialog bound = open("r5", "kz_info_unbind_button");
		click(bound, "kz_info_unbind_button");
		// Locking r5 after it is opened makes the unbind request draw the same refusal toast.
		server.lockRole("1500", "src", "r5");
		toastAfter(locked, () -> click(bound, "kz_unbind_sure_button"));
		assertTrue(view(bound, "kz_unbind_sure_button").isShown());
		// Neither refusal reported a status to the host.
		assertTrue(host.isEmpty());
		// Calling RecvResponse directly with an empty JSON object tests the no-code path without
		// the server.
		toastAfter("网络请求失败", () -> bound.RecvResponse(0, 4, "{}"));
	}

	/** Back from confirm returns to the filled logon view; 200410 shows no-activation; other codes and network faults toast. */
	@Test
	public void navigatesAndReportsErrors() throws Exception
	{
		server.addAccount("amy", "pw", "Amy");
		server.setActivated("amy", false);
		KZBindGameDialog dialog = open("r3", "kz_bind_button");
		logon(dialog, "tom", "pw", 1);
		waitView(dialog, "kz_sure_bind_button");
		// Going back from confirm keeps the typed account in the logon field.
		click(dialog, "kz_handgame_logon_back_image");
		waitView(dialog, "kz_bind_button");
		assertEquals("tom", text(dialog, "kz_bind_input_account_edit"));
		assertEquals(height(dialog, 580), dialog.getWindow().getAttributes().height);

		// A wrong password draws 200401 from the server, shown in the generic failure toast with
		// its code.
		toastAfter("操作失败，请稍后重试（错误码：200401）", () -> logon(dialog, "tom", "bad", 1));
		// amy exists but is not activated, so the check leads to the no-activation view.
		logon(dialog, "amy", "pw", 1);
		waitView(dialog, "kz_noactivation_button");
		click(dialog, "kz_noactivation_button");
		assertEquals(Arrays.asList(0), host);
		assertTrue(dialog.isFinishing());

		KZBindGameDialog second = open("r3", "kz_bind_button");
		// With the server stopped, the check fails at the network level and the dialog stays on
		// the logon view.
		server.stop();
		toastAfter("网络请求失败", () -> logon(second, "tom", "pw", 1));
		assertTrue(view(second, "kz_bind_button").isShown());
	}
}
