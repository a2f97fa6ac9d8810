/*
 * Static helpers that read device facts as strings (screen size, ANDROID_ID, Wi-Fi MAC, maker and
 * model, OS release, local time) and turn request parameter lists into JSON.
 * getScreenDisplayMetrics is shared by the resolution and device-metric strings and by
 * KZBindBaseView's layout scaling.
 */
package com.vellavik.bindgamesdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {

	public static DisplayMetrics getScreenDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * 屏幕分辨率，如 1080*1920
	 */
	public static String getScreenDisplayMetrice(Context context) {
		DisplayMetrics d = getScreenDisplayMetrics(context);
		// Width comes first, e.g. 1080 wide and 1920 high give "1080*1920".
		return d.widthPixels + "*" + d.heightPixels;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * 设备标识，使用系统的ANDROID_ID
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 设备信息：厂商,型号,分辨率,dpi
	 */
	public static String getDeviceMetric(Context context) {
		// E.g. maker, model, "1080*1920" and a density of 480 dpi joined by commas.
		return Build.MANUFACTURER + "," + getMobileModel() + "," + getScreenDisplayMetrice(context)
				+ "," + getScreenDisplayMetrics(context).densityDpi;
	}

	public static String getLocalTime() {
		// Uses the default time zone and locale; a new formatter per call means concurrent callers
		// share no SimpleDateFormat state.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getMobileModel() {
		return Build.MODEL;
	}

	public static String getMobileOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 请求参数转为JSON对象字符串，同名参数后者覆盖前者
	 */
	public static String paramsToJson(List<NameValuePair> params) {
		JSONObject json = new JSONObject();
		try {
			for (NameValuePair param : params) {
				// A later pair with the same name replaces the earlier value, and a null value
				// removes the key; a null name throws JSONException, which ends the loop, and the
				// pairs put so far are still returned.
				json.put(param.getName(), param.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 是否为JSON对象字符串
	 */
	public static boolean checkIsJsonString(String str) {
		try {
			// Only a JSON object passes; an array string or plain text throws JSONException and
			// gives false.
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
