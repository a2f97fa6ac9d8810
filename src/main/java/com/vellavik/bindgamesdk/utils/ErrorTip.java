/*
 * Turns a server error code string into the tip shown to the user, with a generic retry message
 * carrying the code for any code not listed.
 */
package com.vellavik.bindgamesdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器错误码对应的提示文字
 */
public class ErrorTip {

	private static final Map<String, String> mErrors = new HashMap<String, String>();

	static {
		mErrors.put("200410", "该账号已通过通行证方式激活，无需绑定");
		mErrors.put("200500", "账号不存在");
		mErrors.put("200504", "该账号不可绑定：账号未使用通行证方式激活");
	}

	/**
	 * 未知错误码返回通用提示，并带上错误码
	 */
	public static String getErroStringById(String errorId) {
		String tip = mErrors.get(errorId);
		if (tip == null) {
			// E.g. code "999" ends the text with (错误码：999); a null code finds no entry and prints
			// "null" there.
			tip = "操作失败，请稍后重试（错误码：" + errorId + "）";
		}
		return tip;
	}
}
