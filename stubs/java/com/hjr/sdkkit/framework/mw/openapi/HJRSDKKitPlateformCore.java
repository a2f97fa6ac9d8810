/*
 * Stand-in for the channel SDK (HJR SDKKit, not on Maven Central): sign-in, billing, data events,
 * share, push and lifecycle hooks. It records every call in calls ("method args") and keeps the
 * last ParamsContainer it was given. Login answers failed and pay answers unpaid, unless a test's
 * own setNextLogin / setNextPay call sets the next answer. Answers come at once, on the caller's
 * thread.
 */
package com.hjr.sdkkit.framework.mw.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.hjr.sdkkit.framework.mw.entity.ParamsContainer;
import com.hjr.sdkkit.framework.mw.openapi.callback.HJRSDKKitPlateformCallBack;

import java.util.ArrayList;
import java.util.List;

public class HJRSDKKitPlateformCore {
	public static final List<String> calls = new ArrayList<String>();
	public static ParamsContainer lastParams = null;

	private static String[] sNextLogin = null;
	private static boolean sNextLoginSwitch = false;
	private static String sNextPayOrderId = null;

	public final PayPart Pay = new PayPart();
	public final UserPart User = new UserPart();
	public final BasePart Base = new BasePart();
	public final CollectionsPart Collections = new CollectionsPart();
	public final SharePart Share = new SharePart();
	public final PushPart Push = new PushPart();
	public final LifeCyclePart LifeCycle = new LifeCyclePart();

	private HJRSDKKitPlateformCallBack mCallBack;

	private HJRSDKKitPlateformCore(HJRSDKKitPlateformCallBack callBack) {
		mCallBack = callBack;
	}

	public static HJRSDKKitPlateformCore initHJRPlateform(Activity activity, HJRSDKKitPlateformCallBack callBack) {
		record("initHJRPlateform");
		HJRSDKKitPlateformCore core = new HJRSDKKitPlateformCore(callBack);
		callBack.initCallBack(1, "init");
		return core;
	}

	/**
	 * Test hook: the next login succeeds with these values (once).
	 */
	public static void setNextLogin(String userId, String userName, String token, String openId, boolean switchUser) {
		sNextLogin = new String[] { userId, userName, token, openId };
		sNextLoginSwitch = switchUser;
	}

	/**
	 * Test hook: the next pay is paid, under this SDK order id (once).
	 */
	public static void setNextPay(String payKitOrderId) {
		sNextPayOrderId = payKitOrderId;
	}

	/**
	 * Test hook: forgets the calls and the answers set.
	 */
	public static void reset() {
		calls.clear();
		lastParams = null;
		sNextLogin = null;
		sNextPayOrderId = null;
	}

	private static void record(String call) {
		synchronized (calls) {
			calls.add(call);
		}
	}

	public class PayPart {
		public void pay(ParamsContainer params) {
			record("pay " + params);
			lastParams = params;
			String orderId = sNextPayOrderId;
			sNextPayOrderId = null;
			if (null != orderId) {
				mCallBack.payCallBack(orderId, 1, "paid");
			} else {
				mCallBack.payCallBack("", 0, "unpaid");
			}
		}
	}

	public class UserPart {
		public void login(Activity activity) {
			record("login");
			String[] login = sNextLogin;
			sNextLogin = null;
			if (null != login) {
				mCallBack.loginCallBack(login[0], login[1], login[2], login[3], sNextLoginSwitch, 1, "login");
			} else {
				mCallBack.loginCallBack("", "", "", "", false, 0, "login failed");
			}
		}

		public void logout() {
			record("logout");
			mCallBack.logoutCallBack(1, "logout");
		}
	}

	public class BasePart {
		/**
		 * The stand-in has no exit dialog: it answers that the player stays in the game.
		 */
		public void exitGame(Activity activity) {
			record("exitGame");
			mCallBack.exitGameCallBack(0, "stay");
		}
	}

	public class CollectionsPart {
		public void onDatas(int dataType, ParamsContainer params) {
			record("onDatas " + dataType + " " + params);
			lastParams = params;
		}
	}

	public class SharePart {
		public void share(ParamsContainer params) {
			record("share " + params);
			lastParams = params;
		}
	}

	public class PushPart {
		public void setTags(String tags) {
			record("setTags " + tags);
		}

		public void startWork(Context context) {
			record("startWork");
		}
	}

	public class LifeCyclePart {
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			record("onActivityResult " + requestCode + " " + resultCode);
		}

		public void onConfigurationChanged(Configuration newConfig) {
			record("onConfigurationChanged");
		}

		public void onDestroy() {
			record("onDestroy");
		}

		public void onNewIntent(Intent intent) {
			record("onNewIntent");
		}

		public void onPause() {
			record("onPause");
		}

		public void onResume() {
			record("onResume");
		}

		public void onSaveInstanceState(Bundle outState) {
			record("onSaveInstanceState");
		}

		public void onStop() {
			record("onStop");
		}
	}
}
