/*
 * Looks up resource ids by name and type in the host application's own package, so layouts, views
 * and strings are found at run time without a compiled R class.
 */
package com.vellavik.bindgamesdk.utils;

import android.content.Context;

/**
 * 按名称查找资源id，SDK不依赖宿主的R类
 */
public class KZSDKResourceReader {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// Returns 0 when the package has no resource of that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
