/*
 * Stand-in for the channel SDK (HJR SDKKit, not on Maven Central): the named values handed to
 * pay, onDatas and share.
 */
package com.hjr.sdkkit.framework.mw.entity;

import java.util.LinkedHashMap;

public class ParamsContainer {
	private LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		mValues.put(key, value);
	}

	public void putInt(String key, int value) {
		mValues.put(key, value);
	}

	public void putString(String key, String value) {
		mValues.put(key, value);
	}

	public Object get(String key) {
		return mValues.get(key);
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
