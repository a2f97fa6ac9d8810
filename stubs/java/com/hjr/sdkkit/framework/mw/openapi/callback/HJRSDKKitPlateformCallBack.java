/*
 * Stand-in for the channel SDK (HJR SDKKit, not on Maven Central): the answers the SDK gives the
 * game. A retStatus of 1 means success.
 */
package com.hjr.sdkkit.framework.mw.openapi.callback;

public interface HJRSDKKitPlateformCallBack {
	void initCallBack(int retStatus, String retMessage);

	void loginCallBack(String loginUserId, String loginUserName, String loginAuthToken, String loginOpenId,
			boolean switchUserFlag, int retStatus, String retMessage);

	void logoutCallBack(int retStatus, String retMessage);

	void payCallBack(String payKitOrderId, int retStatus, String retMessage);

	void getOrderResultCallBack(String orderId, int retStatus, String retMessage);

	void exitGameCallBack(int retStatus, String retMessage);

	void pushReceiveCallBack(int retStatus, String retMessage);
}
