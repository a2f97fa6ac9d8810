/*
 * Sends the binding SDK's HTTPS requests and a timed series of start-up log entries. Each public
 * request method builds name-value pairs and passes them to HttpRequestThread. That thread adds a
 * timestamp, the device id, the game id and a method name, and wraps everything as one JSON value
 * under the query key "data". It appends this to KZBindGameInstance.REQUEST_URL and reports the
 * result through RequestDataCallback with a result code and the request type. initRequestParams
 * fills the static device and game fields that every request and log entry reads, so it should run
 * before them; until then the field initialisers are sent.
 */
package com.vellavik.bindgamesdk.network;

import android.content.Context;
import android.util.Log;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络接口定义
 * 
 */
public class KZSDKRequest {
	/** 成功 **/
	public static final int REQUEST_ERROR_SUCC = 0;
	/** 失败 **/
	public static final int REQUEST_ERROR_FAILED = 1;
	/** 网络错误 **/
	public static final int REQUEST_ERROR_NETWORK = 2;
	/** 验证账号密码是否正确 **/
	public static final int REQUEST_TYPE_BIND_CHECK_INFO = 1;
	/** 获取绑定信息 **/
	public static final int REQUEST_TYPE_BIND_GET_INFO = 2;
	/** 绑定接口 **/
	public static final int REQUEST_TYPE_BIND = 3;
	/** 解绑操作 **/
	public static final int REQUEST_TYPE_UNBIND = 4;
	/** 解绑成功 **/
	public static final int REQUEST_TYPE_UNBIND_SUCCESS = 5;
	/** 写日志 **/
	public static final int REQUEST_TYPE_WRITE_LOG = 29;

	/** ===============================测试服务器地址============================== **/
	public static final String REQUEST_INTERFACE_URL_TEST = "https://apitest.gamebind.example/android?";

	/** ===============================正式服务器地址============================== **/
	public static final String REQUEST_INTERFACE_URL_FORMAL = "https://api.gamebind.example/android?";

	/** 设备id **/
	public static String mDeviceId = "abcddeee";
	/** 游戏客户端唯一id **/
	public static String mGameId = "4400000";
	/** 设备类别，如iphone，android **/
	public static String mDeviceOS = "android";
	/** 设备mac地址 **/
	public static String mDeviceMac = "";
	/** 设备信息 **/
	public static String mDeviceMetric = "";
	/** 设备分辨率 **/
	public static String mDevResolution = "";
	/**
	 * Set by WriteNetLog and sent as startTime in every entry of that log series, so all seven
	 * entries share one start time.
	 */
	private static String StartTime;
	/** 玩家所在游戏区域标志 **/
	private static String mLocation_identification;
	/** 游戏名称 **/
	private static String mGamename;
	/** 游戏语言 **/
	private static String mGamelanguage;
	/** 客户端版本号 **/
	private static String mGameversion;
	/** 注册来源（渠道） **/
	private static String mRegisterway;

	/**
	 * Overwrites the static defaults, including mDeviceId and mGameId, with the arguments and with
	 * values read from the device through SystemUtils; since the fields are static, requests from
	 * any KZSDKRequest object use them afterwards.
	 */
	public static void initRequestParams(Context context, String mGameID,
			String mLocation_Identification, String mGamename,
			String mGamelanguage, String mGameversion, String mRegisterway) {
		mDeviceOS = "android";

		KZSDKRequest.mGameId = mGameID;
		mDevResolution = SystemUtils.getScreenDisplayMetrice(context);
		KZSDKRequest.mLocation_identification = mLocation_Identification;
		KZSDKRequest.mGamename = mGamename;
		KZSDKRequest.mGamelanguage = mGamelanguage;
		KZSDKRequest.mGameversion = mGameversion;
		KZSDKRequest.mRegisterway = mRegisterway;

		mDeviceMac = SystemUtils.getMacAddress(context);

		mDeviceId = SystemUtils.getDeviceId(context);

		mDeviceMetric = SystemUtils.getDeviceMetric(context);

		Log.d("KZSDKRequest", "OS:" + mDeviceOS + "  \n MAC:" + mDeviceMac
				+ "  \nDeviceID:" + mDeviceId);
	}
	
	
	/**
	 * Sends one log request with no callback, then pauses for iTime milliseconds; the same number
	 * is reported as startDuration.
	 */
	private void writeLog(int iTime) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("gameID", mGameId));
		nvps.add(new BasicNameValuePair("areaFlag", mLocation_identification));
		nvps.add(new BasicNameValuePair("productName", mGamename));
		nvps.add(new BasicNameValuePair("gameLan", mGamelanguage));
		nvps.add(new BasicNameValuePair("gameVs", mGameversion));
		nvps.add(new BasicNameValuePair("regChannel", mRegisterway));
		nvps.add(new BasicNameValuePair("regDev", SystemUtils.getMobileModel()));
		nvps.add(new BasicNameValuePair("devSN", mDeviceId));
		nvps.add(new BasicNameValuePair("devMac", mDeviceMac));
		nvps.add(new BasicNameValuePair("devResolution", mDevResolution));
		nvps.add(new BasicNameValuePair("devOS", mDeviceOS));
		nvps.add(new BasicNameValuePair("devOSVs", SystemUtils
				.getMobileOsVersion()));
		nvps.add(new BasicNameValuePair("startTime", StartTime));
		// These three identifiers are always sent as empty strings.
		nvps.add(new BasicNameValuePair("openUDID", ""));
		nvps.add(new BasicNameValuePair("adUDID", ""));
		nvps.add(new BasicNameValuePair("appUDID", ""

		));

		nvps.add(new BasicNameValuePair("startDuration", String.valueOf(iTime)));

		try {
			// A null callback means the outcome of the log request is never reported, whether it
			// succeeds or fails.
			HttpRequestThread RequestThread = new HttpRequestThread(nvps, REQUEST_TYPE_WRITE_LOG, "StartLog", null);
			RequestThread.start();
			// sleep is static on Thread, so this pauses the calling thread, the WriteLogThread,
			// not the request thread; the request runs while the caller waits. For example, after
			// writeLog(2000) sends its entry, the next writeLog call starts about 2 s later.
			RequestThread.sleep(iTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 验证账号密码是否正确
	 * 
	 * @param callback
	 *            及时返回
	 * @param account
	 *            账号
	 * @param password
	 *            密码
	 */
	public void BindCheck(RequestDataCallback callback, String
			account, String password) {
		// The result comes back through the callback with reqType REQUEST_TYPE_BIND_CHECK_INFO
		// (1).
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("account", account));
		nvps.add(new BasicNameValuePair("password", password));

		HttpRequestThread RequestThread = new HttpRequestThread(nvps,
				REQUEST_TYPE_BIND_CHECK_INFO, "WowsBindCheck", callback);

		RequestThread.start();
	}

	/**
	 * 绑定信息
	 * 
	 * @param callback
	 *            及时返回
	 * @param servername
	 *            区服
	 * @param sourceId
	 *            人物名字
	 * @param roleId
	 *            人物id
	 */
	public void GetBindInfo(RequestDataCallback callback, String servername,
			String sourceId, String roleId) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The servername argument is sent under the key areaID.
		nvps.add(new BasicNameValuePair("areaID", servername));// 游戏分区，一般使用大区长名来配置
		nvps.add(new BasicNameValuePair("sourceID", sourceId));// 人物名字
		nvps.add(new BasicNameValuePair("roleID", roleId));// 人物id

		HttpRequestThread RequestThread = new HttpRequestThread(nvps,
				REQUEST_TYPE_BIND_GET_INFO, "WowsBoundInfo", callback);

		RequestThread.start();
	}

	/**
	 * 解绑操作
	 * 
	 * @param callback
	 *            及时返回
	 * @param servername
	 *            区服
	 * @param sourceId
	 *            人物名字
	 * @param roleId
	 *            人物id
	 */
	public void UnBind(RequestDataCallback callback, String servername,
			String sourceId, String roleId) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("areaID", servername));// 服务器长名称
		nvps.add(new BasicNameValuePair("sourceID", sourceId));// 用户关联英文名
		nvps.add(new BasicNameValuePair("roleID", roleId));// 角色ID

		HttpRequestThread RequestThread = new HttpRequestThread(nvps,
				REQUEST_TYPE_UNBIND, "WowsUnbind", callback);

		RequestThread.start();
	}

	/**
	 * Returns at once; the whole log series runs on its own WriteLogThread.
	 */
	public void WriteNetLog() {
		StartTime = SystemUtils.getLocalTime();
		new WriteLogThread().start();
	}

	/**
	 * 绑定账号
	 * 
	 * @param callback
	 *            及时返回
	 * @param account
	 *            账号
	 * @param password
	 *            密码
	 * @param mServerid
	 *            游戏中区服Id
	 * @param mServername
	 *            游戏中区服Name
	 * @param mUsername
	 *            游戏中角色名字
	 * @param mUserid
	 *            游戏中角色Id
	 */
	public void bindInfo(RequestDataCallback callback, String account,
			String password, String mServerid, String mServername,
			String mUsername, String mUserid) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("account", account));
		nvps.add(new BasicNameValuePair("password", password));
		// Key mapping: mServerid goes as gameAreaID, mServername as areaID, mUsername as sourceID
		// and mUserid as roleID.
		nvps.add(new BasicNameValuePair("gameAreaID", mServerid));
		nvps.add(new BasicNameValuePair("areaID", mServername));
		nvps.add(new BasicNameValuePair("sourceID", mUsername));
		nvps.add(new BasicNameValuePair("roleID", mUserid));
		HttpRequestThread RequestThread = new HttpRequestThread(nvps,
				REQUEST_TYPE_BIND, "WowsBind", callback);

		RequestThread.start();
	}

	/**
	 * One thread per request, each started right after construction. All parameters travel in the
	 * URL query string and nothing is written to a request body.
	 */
	private class HttpRequestThread extends Thread {

		private int mRequestType;
		private boolean mPost = false;// 是否为post，默认为false
		private List<NameValuePair> mRequestParams;
		private RequestDataCallback mCallback;
		private String mRequestMethod;

		public HttpRequestThread(List<NameValuePair> nvps, int iRequestType,
				String requestMethod,// 接口调用方法
				RequestDataCallback callback) {

			// The caller's list is stored and changed in place. Its stamp is taken here, at
			// construction, not when run executes.
			mRequestParams = nvps;
			// 时间戳
			mRequestParams.add(new BasicNameValuePair("stamp", ""
					+ System.currentTimeMillis()));
			mRequestParams.add(new BasicNameValuePair("deviceSN", mDeviceId));
			mRequestParams.add(new BasicNameValuePair("gameID", mGameId));
			mRequestMethod = requestMethod;

			mRequestType = iRequestType;

			mCallback = callback;

		}

		public void run() {
			try {
				mRequestParams.add(new BasicNameValuePair("method",
						mRequestMethod));
				// Every collected pair, the method name included, becomes a single JSON string.
				String strJsonParam = SystemUtils.paramsToJson(mRequestParams);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("data", strJsonParam));

				// Only one query parameter is sent. For example, JSON {"a":"b"} becomes
				// data=%7B%22a%22%3A%22b%22%7D after the "?" of REQUEST_URL.
				String strRequestParams = URLEncodedUtils.format(nvps, "UTF-8");
				String strRequestUrl = KZBindGameInstance.REQUEST_URL
						+ strRequestParams;
				String strResultData = "";

				URL url = new URL(strRequestUrl);
				// The cast requires an https URL. Any other scheme throws ClassCastException,
				// which only the final catch handles, so the callback is not called.
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.connect();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));

				try {
					// Reads until readLine returns null at end of stream, adding each line back
					// with a trailing "\n"; trim is used only for the log output.
					while (true) {

						String responseLine = reader.readLine();
						if (null == responseLine) {
							Log.d("Request", "response:" + strResultData.trim());
							if (null != mCallback) {
								// A body counts as success only if checkIsJsonString accepts it.
								// Any other body is reported as REQUEST_ERROR_FAILED with a null
								// result.
								if (null != strResultData
										&& SystemUtils
												.checkIsJsonString(strResultData)) {
									mCallback.RecvResponse(
											KZSDKRequest.REQUEST_ERROR_SUCC,
											mRequestType, strResultData);
								} else {
									mCallback.RecvResponse(
											KZSDKRequest.REQUEST_ERROR_FAILED,
											mRequestType, null);
									break;
								}
							} else {
								if (null != mCallback)
									mCallback.RecvResponse(
											KZSDKRequest.REQUEST_ERROR_FAILED,
											mRequestType, null);
							}

							// Leaves run right after the callback; the finally block still closes
							// the reader and disconnects.
							return;
						}

						strResultData = strResultData + responseLine + "\n";
					}
				} finally {
					reader.close();
					conn.disconnect();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (null != mCallback)
					mCallback.RecvResponse(KZSDKRequest.REQUEST_ERROR_NETWORK,
							mRequestType, null);
			} catch (IOException e) {
				e.printStackTrace();
				if (null != mCallback)
					mCallback.RecvResponse(KZSDKRequest.REQUEST_ERROR_NETWORK,
							mRequestType, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 请求接口数据回调
	 * 
	 */
	public interface RequestDataCallback {
		/**
		 * Called on the request thread, not the caller's thread, so UI work must be switched to
		 * the main thread. jsonResult is non-null only when requestResult is REQUEST_ERROR_SUCC.
		 */
		public void RecvResponse(int requestResult, int reqType,
				String jsonResult);
	}

	/**
	 * Each writeLog sleeps after sending, so entries go out at about 0, 2, 7, 37, 97, 217 and 517
	 * s. The thread ends about 1417 s after start, and each entry reports the pause that follows
	 * it.
	 */
	private class WriteLogThread extends Thread {
		public void run() {
			writeLog(2000);
			writeLog(5000);
			writeLog(30000);
			writeLog(60000);
			writeLog(120000);
			writeLog(300000);
			writeLog(900000);
		}
	}

}
