/*
 * Stand-in for the channel SDK (HJR SDKKit, not on Maven Central): the kinds of data event
 * passed to Collections.onDatas.
 */
package com.hjr.sdkkit.framework.mw.entity;

public class DataTypes {
	public static final int DATA_PAY = 1;
	public static final int DATA_ENTER_GAME = 2;
	public static final int DATA_CREATE_ROLE = 3;
	public static final int DATA_ROLE_UPGRADE = 4;
}
