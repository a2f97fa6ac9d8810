package com.zennobex.android.kzbind;

import static com.vellavik.bindgamesdk.activity.BindUi.click;
import static com.vellavik.bindgamesdk.activity.BindUi.text;
import static com.vellavik.bindgamesdk.activity.BindUi.waitView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.vellavik.bindgamesdk.activity.BindUi;
import com.vellavik.bindgamesdk.activity.KZBindGameDialog;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.zennobex.android.IG2Platform.GameActivity;
import com.zennobex.android.IG2Platform.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BindServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformProxyTest
{
	/**
	 * The engine (which holds the proxy through setJavaObject) calls bind from its thread and update
	 * each frame; the test plays that part. The tag picks the game type, the dialog opens for the role,
	 * and the status closing it reports reaches the engine once, on the next update().
	 */
	@Test
	public void gameBindCallOpensTheDialogAndReportsBack() throws Exception
	{
		GameActivity game = GameHost.startGame();
		BindServer server = new BindServer();
		server.addAccount("tom", "pw", "Tommy");
		server.bindRole("a", "s", "r", "tom", KZBindGameInstance.ZHANJIAN_AREA_ID_NORTH);
		String[] marks = {"当前角色已绑定以上战舰游戏账号，如需更换请先解除绑定。", "当前角色已绑定以上坦克游戏账号，如需更换请先解除绑定。"};
		for(int tag = 0; tag < 2; tag++){
			final int t = tag;
			Thread engine = new Thread(() -> game.mPlatformProxy.bind("a", "s", "r", t));
			engine.start();
			engine.join();
			GameHost.until("dialog start", () -> shadowOf(game).peekNextStartedActivity() != null);
			KZBindGameInstance.REQUEST_URL = server.url();
			KZBindGameDialog dialog = BindUi.open(shadowOf(game).getNextStartedActivity());
			waitView(dialog, "kz_info_unbind_button");
			assertEquals(marks[tag], text(dialog, "bind_exist_info_mark_text"));
			GameHost.clearRecord();
			click(dialog, "kz_bind_close_image");
			assertFalse(GameHost.record().contains("nativeOnBindDone"));
			game.mPlatformProxy.update();
			game.mPlatformProxy.update();
			assertEquals("nativeOnBindDone(1)\n", GameHost.record());
		}
		server.stop();
	}
}
