package com.zennobex.android.kzbind;

/**
 * AppId and AppKey stay null until assigned; nothing here sets them.
 */
public class Constants {	

	//appid
	public static String AppId = null;
	
	//appkey
	public static String AppKey = null;
	
	//接口地址
	public static String mRequestURL = "http://pay.example/pay/type";		

	//game key: the "appid" of order requests and the "gamekey" of the login token
	public static String APP_GAMEKEY = "";

	//channel id sent with each order
	public static String mChannelID = "";

}
