/*
 * Keeps the SDK's settings and the current game, area and account data in static fields, so any
 * class reads and writes them through static getters and setters without holding an instance.
 * initKZMobGameInstance creates the single instance and stores the Context. initGameParams sets
 * the area, source and role ids and empties every account and area string. setUrlToFromal or
 * setUrlToTest chooses REQUEST_URL, which KZSDKRequest's request thread puts in front of every
 * query, so one of them must run before any request is sent. startDialog opens KZBindGameDialog,
 * and setReceiveStatus passes a status to whatever interface was registered through
 * setKZBindGameInterface.
 */
package com.vellavik.bindgamesdk.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vellavik.bindgamesdk.activity.KZBindGameDialog;
import com.vellavik.bindgamesdk.network.KZSDKRequestClient;

/**
 * 此类主要用在初始化游戏的各种配置参数，包括地址，游戏客户端类型等
 * 
 */
public class KZBindGameInstance implements KZSDKRequestClient.RequestDataCallback {
	/** 坦克 **/
	public static int tanke = 0;
	/** 战舰 **/
	public static int zhanjian = 1;

	/**
	 * Null until initKZMobGameInstance runs, so getGameInstance returns null before that call.
	 */
	private static KZBindGameInstance m_instance = null;

	/** 游戏客户端类型 **/
	public static int GAMETYPE;

	/** 游戏分区，一般使用大区长名来配置 **/
	private static String areadId;
	/** 人物id **/
	private static String roleId;
	/** 人物名字 **/
	private static String sourceId;

	// =====================坦克数据==========================
	private static String mAccountName;
	/**
	 * Account fields stay null until initGameParams or their setters run, so the getters may
	 * return null early on.
	 */
	private static String mAccountPwd;
	private static String mAccountId;
	private static String mNickName;
	private static String mToken;
	// =====================战建数据==========================
	private static String mGameAreaID;
	private static String mGameAreaName;
	// =====================通用数据==========================
	private static int mAreaPos;
	/**
	 * Receiver for setReceiveStatus; while it is null, statuses are silently dropped.
	 */
	private static KZBindGameDialog.KZBindGameInterface m_Interface = null;
	/**
	 * Assigned only by initKZMobGameInstance.
	 */
	private static Context mContext;



	// =====================配置地址==========================
	/** 游戏接口地址 **/
	public static String REQUEST_URL = "";
	/** 战建默认南区区服长名 **/
	public static String ZHANJIAN_AREA_ID_SOUTH = "6700200";
	/** 战建默认北区区服长名 **/
	public static String ZHANJIAN_AREA_ID_NORTH = "6700100";
	/** 坦克默认南区区服长名 **/
	public static String TANKE_AREA_ID_SOUTH = "1500200";
	/** 坦克默认北区区服长名 **/
	public static String TANKE_AREA_ID_NORTH = "1500100";

	public static String getAreadId() {
		return areadId;
	}

	/**
	 * Reads the same field as getmAreaPos; setGameArea and setmAreaPos both write it, so either
	 * pair can be used.
	 */
	public static int getGameArea() {
		return mAreaPos;
	}

	/**
	 * Same value as getmGameAreaName.
	 */
	public static String getGameAreaName() {
		return mGameAreaName;
	}

	public static KZBindGameInstance getGameInstance() {
		return m_instance;
	}

	public static int getGameType() {
		return GAMETYPE;
	}

	/**
	 * The body is empty, so any response delivered to this instance has no effect.
	 */
	@Override
	public void RecvResponse(int requestResult, int reqType, String jsonResult) {

	}

	public static String getRoleId() {
		return roleId;
	}

	public static String getSourceId() {
		return sourceId;
	}

	public static String getmAccountId() {
		return mAccountId;
	}

	public static String getmAccountName() {
		return mAccountName;
	}

	public static String getmAccountPwd() {
		return mAccountPwd;
	}

	public static int getmAreaPos() {
		return mAreaPos;
	}

	public static String getmGameAreaID() {
		return mGameAreaID;
	}

	public static String getmGameAreaName() {
		return mGameAreaName;
	}

	public static String getmNikeName() {
		return mNickName;
	}

	public static String getmToken() {
		return mToken;
	}

	public static void initGameParams() {

	}

	/**
	 * 
	 * 初始化游戏信息，并清空账号相关数据
	 * 
	 */
	public static void initGameParams(String areadId, String sourceId,
			String roleId) {
		// =============游戏配置====================
		KZBindGameInstance.areadId = areadId;// 游戏分区，一般使用大区长名来配置
		KZBindGameInstance.sourceId = sourceId;// 人物名字
		KZBindGameInstance.roleId = roleId;// 人物id

				
		// Reset to empty strings rather than null, so the getters return "" until a setter fills
		// them; mAreaPos and GAMETYPE are left unchanged.
		mAccountName = "";
		mAccountPwd = "";
		mAccountId = "";
		mToken = "";
		mNickName = "";
		mGameAreaID = "";
		mGameAreaName = "";

	}

	public static void initKZMobGameInstance(final Context context) {
		// Each call replaces the previous instance, so a reference taken earlier from
		// getGameInstance stays a different object.
		m_instance = null;
		m_instance = new KZBindGameInstance();
		mContext = context;
	}

	public static void setAreadId(String areadId) {
		KZBindGameInstance.areadId = areadId;
	}

	public static void setGameArea(int position) {
		mAreaPos = position;
	}

	/**
	 * GAMETYPE starts at the int default 0, which equals tanke, so the type reads as tanke until
	 * setGameTypeToZhanjian stores 1.
	 */
	public static void setGameTypeToTanke() {
		GAMETYPE = tanke;
	}

	public static void setGameTypeToZhanjian() {
		GAMETYPE = zhanjian;
	}

	public static void setKZBindGameInterface(
			KZBindGameDialog.KZBindGameInterface pInterface) {
		m_Interface = pInterface;
	}

	public static void setReceiveStatus(int receiveStatus) {
		if (m_Interface != null) {
			m_Interface.OnReceiveStatus(receiveStatus);
		}
	}

	public static void setRoleId(String roleId) {
		KZBindGameInstance.roleId = roleId;
	}

	public static void setSourceId(String sourceId) {
		KZBindGameInstance.sourceId = sourceId;
	}

	/**
	 * Both URL setters end in "?", so the request thread can append the encoded query directly;
	 * each value equals the matching constant in KZSDKRequest.
	 */
	public static void setUrlToFromal() {
		REQUEST_URL = "https://api.gamebind.example/android?";
	}

	public static void setUrlToTest() {
		REQUEST_URL = "https://apitest.gamebind.example/android?";
	}

	public static void setmAccountId(String mAccountId) {
		KZBindGameInstance.mAccountId = mAccountId;
	}

	public static void setmAccountName(String mAccountName) {
		KZBindGameInstance.mAccountName = mAccountName;
	}

	public static void setmAccountPwd(String mAccountPwd) {
		KZBindGameInstance.mAccountPwd = mAccountPwd;
	}

	public static void setmAreaPos(int mAreaPos) {
		KZBindGameInstance.mAreaPos = mAreaPos;
	}

	public static void setmGameAreaID(String mGameAreaID) {
		KZBindGameInstance.mGameAreaID = mGameAreaID;
	}

	public static void setmGameAreaName(String mGameArea) {
		KZBindGameInstance.mGameAreaName = mGameArea;
	}

	public static void setmNikeName(String mNikeName) {
		KZBindGameInstance.mNickName = mNikeName;
	}

	public static void setmToken(String mToken) {
		KZBindGameInstance.mToken = mToken;
	}

	/**
	 * 打开绑定界面
	 * 
	 * @param activity
	 */
	public static void startDialog(final Activity activity) {

		// Explicit intent naming KZBindGameDialog with no extras; because it starts from an
		// Activity, no new-task flag is needed.
		Intent intent = new Intent();

		intent.setClass(activity, KZBindGameDialog.class);

		activity.startActivity(intent);
	}
}
