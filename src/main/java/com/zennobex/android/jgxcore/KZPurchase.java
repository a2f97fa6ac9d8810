/*
 * Runs a web-based payment flow and tracks each resulting order until the game has been told its
 * outcome and the server has confirmed it. payPurchase fills the static current order and posts to
 * mHandler, whose show() attaches the web view and calls doRequestOrder to get a payId;
 * doWebServcie then posts a signed form into the page. The page's script bridge or the back key
 * ends in dismiss(), which stores the order in mOrderList, writes the order file and queries its
 * status. update(), called repeatedly, hands queued results to native code and polls status every
 * mRequestInterval ms, and finishPurchase confirms an order whose server acknowledgement removes
 * it. initPurchase loads the stored orders and startPurchase enables notifications; mOrderList is
 * locked while the file is rewritten.
 */
package com.zennobex.android.jgxcore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KZPurchase {
	/**
	 * Endpoint defaults; initPurchase replaces each one whose app property is set.
	 */
	private String mRequestOrderURL = "http://billing.example/pay/getPayid";
	private String mGetOrdersStatusURL = "http://billing.example/pay/queryOrdersStatus";
	private String mConfirmOrderURL = "http://billing.example/pay/payComplete";
	private String mWebServiceURL = "http://paygate.example/m/pay.do?m=toPay";
	
	/**
	 * Appended last to the text hashed into the sign field in doWebServcie; initPurchase overrides
	 * it from the KZPURCHASE_KEY property.
	 */
	private String mKey = "YOUR_SIGN_KEY";
	
	/**
	 * Shared by all instances and replaced by each payPurchase call; dismiss reads it, so
	 * payPurchase must have run before dismiss.
	 */
	private static OrderInfo mCurOrder = null;
	/**
	 * Gates both delivery of queued results in update() and whether status replies queue
	 * SUCCESSFUL or FAILED results at all.
	 */
	private static boolean mStarted = false;
	
	/**
	 * UI texts, read from app properties in the constructor with built-in fallbacks when a
	 * property is missing.
	 */
	private String mSTR_Connecting = null;
	private String mSTR_NetworkError = null;
	private String mSTR_OK = null;
	private String mSTR_Retry = null;
	private String mSTR_Cancel = null;
	private String mSTR_CancelComfirm = null;
	
	private JNIApp mMainApp = null;
	
	JSONHttpRequest mJSONHttpRequest = null;
	
	/**
	 * Milliseconds between status polls in update(); startPurchase sets it from seconds, e.g. 20
	 * becomes 20000.
	 */
	private int mRequestInterval = 20000;
	
	/**
	 * Poll budget copied into each new order's mRequestCount; startPurchase also resets every
	 * stored order to it.
	 */
	private int mTryRequestCount = 10;
	
	/**
	 * Flow step that retry() repeats: READY before any request, REQUESTORDER while fetching a
	 * payId, WEBBROWSER once the form has been posted.
	 */
	private final int STATE_READY = 0;
	private final int STATE_REQUESTORDER = 1;
	private final int STATE_WEBBROWSER = 2;
	
	public final int DIALOG_FIRST = 1;
	public final int DIALOG_RETRY = 1;
	public final int DIALOG_CANCEL = 2;
	public final int DIALOG_LAST = 2;
	
	private int mState = STATE_READY;
	
	private WebView mWebView = null;
	
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stays true when the user cancels the spinner, because that cancel clears only
	 * mProgressDialog, so the cancel dialog's negative button can bring the spinner back.
	 */
	private boolean mShowProgressDialog = false;
	
	/**
	 * True from show() until dismiss(); while set, back key events are consumed.
	 */
	private boolean mShowPurchaseUI = false;
	
	/**
	 * Last order-server reply; doWebServcie takes payId and time from it.
	 */
	private JSONObject mOrderRespondJSON = null;
	
	/**
	 * Set on back key down so that only a matching key up closes the page.
	 */
	private boolean mBackPressed = false;
	
	/**
	 * Stub of the pending payId request; replies carrying any other stub are ignored.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	
    /**
     * Exposed to page scripts as "purchase"; every method posts message 1, so dismiss runs on the
     * handler's thread instead of the thread that calls into the bridge.
     */
    private Object mJSInterface = new Object() {
        @SuppressWarnings("unused")
        @JavascriptInterface
		public void closePage() {
        	mHandler.sendEmptyMessage(1);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
		public void onFail() {
        	mHandler.sendEmptyMessage(1);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
		public void onSuccess() {
            mHandler.sendEmptyMessage(1);
        }
    };
    
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
    	public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
    		mRequestOrder = null;
    		hideProgressDialog();
    	}
    	
    	public void OnJSONRequestDone(JSONHttpRequestStub stub) {
    		// Only the reply to the current request counts; a reply to a cancelled or replaced
    		// request falls through.
    		if (mRequestOrder == stub) {
    			mRequestOrder = null;
    			
    			mOrderRespondJSON = stub.mJSONObject;
    			
    			// mState is still REQUESTORDER here, so pressing Retry in the error dialog asks
    			// for a new payId.
    			if (null == mOrderRespondJSON || !mOrderRespondJSON.has("payId")) {
    				onError();
    			} else {
    				try {
						mCurOrder.mOrderID = mOrderRespondJSON.getString("payId");
					} catch (JSONException e) {
						e.printStackTrace();
						onError();
						return;
					}
    				
        			// doWebServcie reads mOrderRespondJSON, which was assigned above, so the
        			// assignment must come first.
        			doWebServcie();
        			hideProgressDialog();
    			}
    		}
    	}
    	
    	public void OnJSONRequestError(JSONHttpRequestStub stub, int errorCode) {
    		mRequestOrder = null;
    		hideProgressDialog();
    		
    		onError();
    	}
    };
    
	/**
	 * Builds a full-size web view with JavaScript and the script bridge, creates the handler that
	 * maps message 0 to show() and message 1 to dismiss(), and resolves the UI texts.
	 */
	public KZPurchase(JNIApp app) {
		mMainApp = app;
		
		mJSONHttpRequest = new JSONHttpRequest(mMainApp.mMainActivity);
		
		mWebView = new WebView(mMainApp.mMainActivity);
		
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebChromeClient(new WebChromeClient(){});
		
		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideProgressDialog();
			}
			
			// Any certificate error cancels the load, and the spinner stays up until the user
			// cancels it.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
			
			// Returning the base result lets the web view load the URL itself; the spinner shows
			// until onPageFinished or onReceivedError hides it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				showProgressDialog();
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		mWebView.addJavascriptInterface(mJSInterface, "purchase");
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					show();
					break;
				case 1:
					dismiss();
					break;
				}
			}
		};
		
		// Each text falls back to a built-in string when the property lookup returns null.
		mSTR_Connecting = mMainApp.getProperty("DC_CONNECTING");
		if (null == mSTR_Connecting) {
			mSTR_Connecting = "正在连接，请稍候...";
		}
		
		mSTR_NetworkError = mMainApp.getProperty("DC_NETWORKERROR");
		if (null == mSTR_NetworkError) {
			mSTR_NetworkError = "网络错误，请重试";
		}
		
		mSTR_OK = mMainApp.getProperty("OK");
		if (null == mSTR_OK) {
			mSTR_OK = "确定";
		}
		
		mSTR_Retry = mMainApp.getProperty("Retry");
		if (null == mSTR_Retry) {
			mSTR_Retry = "重试";
		}
		
		mSTR_Cancel = mMainApp.getProperty("Cancel");
		if (null == mSTR_Cancel) {
			mSTR_Cancel = "取消";
		}
		
		mSTR_CancelComfirm = mMainApp.getProperty("DC_CANCELCOMFIRM");
		if (null == mSTR_CancelComfirm) {
			mSTR_CancelComfirm = "您确定要取消购买吗？";
		}
	}
	
	private void hideProgressDialog() {
		if (null != mProgressDialog) {
			mShowProgressDialog = false;
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Reads a count and then each order's fields in exactly the order saveLocalOrder writes them.
	 * mPayType and mRequestCount are not stored, so loaded orders keep "" and -1 (unlimited
	 * polling) until startPurchase resets the count. A missing or truncated file prints the
	 * exception and keeps the orders read so far.
	 */
	private void loadLocalOrder() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(new File(mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
			
			int size = dis.readInt();
			for (int i = 0; i < size; ++i) {
				OrderInfo oi = new OrderInfo();
				
				oi.mResult = dis.readInt();
				oi.mServerStatus = dis.readInt();
				oi.mOrderID = dis.readUTF();
				oi.mGameID = dis.readUTF();
				oi.mAreaID = dis.readUTF();
				oi.mServerID = dis.readUTF();
				oi.mIMEI = dis.readUTF();
				oi.mAccountID = dis.readUTF();
				oi.mRoleID = dis.readUTF();
				oi.mPayPrice = dis.readDouble();
				oi.mPayMemo = dis.readUTF();
				oi.mCBURL = dis.readUTF();
				oi.mChannelID = dis.readUTF();
				oi.mDeviceType = dis.readUTF();
				oi.mDeviceID = dis.readUTF();
				oi.mGVersion = dis.readUTF();
				oi.mOSVersion = dis.readUTF();
				oi.mUserData = dis.readUTF();
				oi.mFinished = dis.readBoolean();
				
				// A repeated order ID replaces the earlier entry.
				mOrderList.put(oi.mOrderID, oi);
			}
			
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return;
	}
	
	private native void nativeOnPurchaseDone(int result, int status, String orderid, String gameid, String areaid, String serverid, String userid, String roleid, String payprice, String paymemo, String cbURL, String channelID, String userData);
	
	private void onError() {
		showDialog(DIALOG_RETRY);
	}
	
	private void onUserCancel() {
		showDialog(DIALOG_CANCEL);
	}
	
	/**
	 * Collects the orders to poll while holding mOrderList. Each unfinished order with budget left
	 * has its count decremented even when it is not queried, e.g. a count of 10 allows ten polls
	 * before it stops. Only PROGRESSING or VERIFYERROR orders are queried, and orders already in
	 * mRequestStatusList are skipped so one order is never in two queries.
	 */
	private void requestOrderInfo() {
		Vector<OrderInfo> reqList = new Vector<OrderInfo>();
		
		synchronized (mOrderList) {
    		Enumeration<OrderInfo> infoList = mOrderList.elements();
    		
    		if (null != infoList) {
    			while (infoList.hasMoreElements()) {
    				OrderInfo info = infoList.nextElement();
    				
    				// a request count of -1 means the order is polled without limit
    				if (!info.mFinished && (-1 == info.mRequestCount || info.mRequestCount > 0)) {
    					if (-1 != info.mRequestCount) {
    						info.mRequestCount--;
    					}
    					
    					if (OrderInfo.STATUS_PROGRESSING == info.mServerStatus || OrderInfo.STATUS_VERIFYERROR == info.mServerStatus) {
    						synchronized (mRequestStatusList) {
    							if (null == mRequestStatusList.get(info.mOrderID)) {
    								mRequestStatusList.put(info.mOrderID, info);
    								reqList.add(info);
    							}
    						}
    					}
    				}
    			}
    		}
    	}
		
		// IDs are joined with commas, e.g. "a,b,c", and sent in a single request.
		if (!reqList.isEmpty()) {
    		String orderIDs = "";
    		
    		for (int i = 0; i < reqList.size(); ++i) {
    			orderIDs += reqList.elementAt(i).mOrderID;
    			
    			if (i != reqList.size() - 1) {
    				orderIDs += ",";
    			}
    		}
    		
    		List <NameValuePair> params = new ArrayList <NameValuePair>();
    		
    		params.add(new BasicNameValuePair("payIds", orderIDs));
    		
    		// reqList travels as user data so the listener can release these IDs from
    		// mRequestStatusList afterwards.
    		mJSONHttpRequest.request(mGetOrdersStatusURL, params, mGetOrdersStatusListener, reqList);
		}
	}
	
/**
 * Queries one order right away, outside the polling schedule, and without spending its poll
 * budget; it returns if a query for the order is already in flight.
 */
private void requestOrderInfo(OrderInfo info) {
		Vector<OrderInfo> reqList = new Vector<OrderInfo>();
		
		synchronized (mRequestStatusList) {
			if (null != mRequestStatusList.get(info.mOrderID)) {
				return;
			} else {
				mRequestStatusList.put(info.mOrderID, info);
				reqList.add(info);
			}
		}
		
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		
		params.add(new BasicNameValuePair("payIds", info.mOrderID));
		
		mJSONHttpRequest.request(mGetOrdersStatusURL, params, mGetOrdersStatusListener, reqList);
	}
	
	/**
	 * Rewrites the whole file from mOrderList in the layout loadLocalOrder expects. writeUTF
	 * rejects null, so every string field must be non-null, which the empty-string defaults in
	 * OrderInfo provide.
	 */
	private void saveLocalOrder() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mMainApp.mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));
			
			dos.writeInt(mOrderList.size());
			
    		Enumeration<OrderInfo> infoList = mOrderList.elements();
    		
    		if (null != infoList) {
    			while (infoList.hasMoreElements()) {
    				OrderInfo info = infoList.nextElement();
    				
					dos.writeInt(info.mResult);
					dos.writeInt(info.mServerStatus);
					dos.writeUTF(info.mOrderID);
					dos.writeUTF(info.mGameID);
					dos.writeUTF(info.mAreaID);
					dos.writeUTF(info.mServerID);
					dos.writeUTF(info.mIMEI);
					dos.writeUTF(info.mAccountID);
					dos.writeUTF(info.mRoleID);
					dos.writeDouble(info.mPayPrice);
					dos.writeUTF(info.mPayMemo);
					dos.writeUTF(info.mCBURL);
					dos.writeUTF(info.mChannelID);
					dos.writeUTF(info.mDeviceType);
					dos.writeUTF(info.mDeviceID);
					dos.writeUTF(info.mGVersion);
					dos.writeUTF(info.mOSVersion);
					dos.writeUTF(info.mUserData);
					dos.writeBoolean(info.mFinished);
    			}
    		}
			
			dos.flush();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Both dialogs are non-cancelable, so the user must pick one of their two buttons.
	 */
	private void showDialog(int id) {
		switch (id) {
		case DIALOG_RETRY:
			new AlertDialog.Builder(mMainApp.mMainActivity)
			.setMessage(mSTR_NetworkError)
			.setCancelable(false)
			.setPositiveButton(mSTR_Retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					// retry() repeats the step recorded in mState.
					retry();
					dialog.cancel();
				}
			})
			.setNegativeButton(mSTR_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.cancel();
					// Giving up after an error closes the purchase page, which still stores the
					// order if a payId was obtained.
					dismiss();
				}
			})
			.create().show();
			break;
		case DIALOG_CANCEL:
			new AlertDialog.Builder(mMainApp.mMainActivity)
			.setMessage(mSTR_CancelComfirm)
			.setCancelable(false)
			.setPositiveButton(mSTR_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.cancel();
					dismiss();
				}
			})
			.setNegativeButton(mSTR_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.cancel();
					// Choosing not to cancel resumes, reopening the spinner only if it was showing
					// when the user cancelled it.
					if (mShowProgressDialog) {
						showProgressDialog();
					}
				}
			})
			.create().show();
			break;
		}
	}
	
	/**
	 * Creates the spinner only when none exists; cancelling it with the back key asks the user to
	 * confirm leaving the purchase.
	 */
	private void showProgressDialog() {
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(mMainApp.mMainActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mSTR_Connecting);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface arg0) {
					// Clearing the reference lets the next showProgressDialog create a fresh
					// spinner.
					mProgressDialog = null;
					onUserCancel();
				}
			});
			mProgressDialog.show();
			
			mShowProgressDialog = true;
		}
	}
	
	/**
	 * Writes two lowercase hex digits per byte, e.g. 0x0A gives "0a" and 0xFF gives "ff". Masking
	 * with 0xFF stops a negative byte from sign-extending, since -1 would otherwise print as
	 * "ffffffff".
	 */
	private static String toHexString(byte[] b){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<b.length; ++i){
			String hex = Integer.toHexString(b[i] & 0xFF);
			
			if(hex.length()==1){
				sb.append("0");
			}
			
			sb.append(hex);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the bytes; a missing algorithm becomes an
	 * unchecked exception.
	 */
	private static String toMd5(byte[] bytes){
		try{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			
			algorithm.reset();
			algorithm.update(bytes);
			
			return toHexString(algorithm.digest());
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Removes the web view and restores full-screen mode. It records the current order only once
	 * it has a payId, saving the file under the mOrderList lock and then querying its status, and
	 * it cancels any pending payId request.
	 */
	public void dismiss() {
		mWebView.clearView();
		
		mMainApp.mMainLayout.removeView(mWebView);
		
		mMainApp.mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// An empty ID means no payId was received, so there is nothing to track.
		if (!mCurOrder.mOrderID.equals("")) {
			synchronized (mOrderList) {
				mOrderList.put(mCurOrder.mOrderID, mCurOrder);
				
				saveLocalOrder();
			}
		
			requestOrderInfo(mCurOrder);
		}
		
		if (null != mRequestOrder) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
		
		mShowPurchaseUI = false;
	}
	
	/**
	 * Sets mState before sending so a later retry repeats this request, then posts the order
	 * fields and shows the spinner until the listener answers.
	 */
	void doRequestOrder() {
		mOrderRespondJSON = null;
		
		if (null != mRequestOrder) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		
		mState = STATE_REQUESTORDER;
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		
		params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		// Uses Double.toString here, e.g. 6 becomes "6.0", whereas the form in doWebServcie uses
		// two decimals.
		params.add(new BasicNameValuePair("payprice", mCurOrder.mPayPrice.toString()));
		params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		params.add(new BasicNameValuePair("cburl", mCurOrder.mCBURL));
		params.add(new BasicNameValuePair("channel", mCurOrder.mChannelID));
		params.add(new BasicNameValuePair("device_type", mCurOrder.mDeviceType));
		params.add(new BasicNameValuePair("device_id", mCurOrder.mDeviceID));
		params.add(new BasicNameValuePair("gversion", mCurOrder.mGVersion));
		params.add(new BasicNameValuePair("osversion", mCurOrder.mOSVersion));
		params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		
		// Keeping the stub lets the listener match the reply to this request.
		mRequestOrder = mJSONHttpRequest.request(mRequestOrderURL, params, mRequestOrderListener, mCurOrder);
		
		showProgressDialog();
	}
	
	/**
	 * Needs both payId and time in the last reply; if either is missing it shows the retry dialog
	 * and resets mState so Retry fetches a new payId.
	 */
	void doWebServcie() {
		String payId;
		String payTime;
		
		try {
			if (null == mOrderRespondJSON) {
				throw new Exception("order error!");
			}
			
			if (!mOrderRespondJSON.has("payId")) {
				throw new Exception("order error!");
			}
			
			payId = mOrderRespondJSON.getString("payId");
			
			if (!mOrderRespondJSON.has("time")) {
				throw new Exception("order error!");
			}
			
			payTime = mOrderRespondJSON.getString("time");
		} catch (Exception ex) {
			ex.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
			return;
		}
		
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		
		params.add(new BasicNameValuePair("payTypeId", mCurOrder.mPayType));
		params.add(new BasicNameValuePair("payId", payId));
		params.add(new BasicNameValuePair("paytime", payTime));
		params.add(new BasicNameValuePair("gameid", mCurOrder.mGameID));
		params.add(new BasicNameValuePair("areaid", mCurOrder.mAreaID));
		params.add(new BasicNameValuePair("serverid", mCurOrder.mServerID));
		params.add(new BasicNameValuePair("imei", mCurOrder.mIMEI));
		params.add(new BasicNameValuePair("accountid", mCurOrder.mAccountID));
		params.add(new BasicNameValuePair("roleid", mCurOrder.mRoleID));
		
		// Two decimals, e.g. 6 becomes "6.00", the same form the signature uses.
		params.add(new BasicNameValuePair("payprice", String.format("%.2f", mCurOrder.mPayPrice)));
		
		params.add(new BasicNameValuePair("paymemo", mCurOrder.mPayMemo));
		
		// Signature source is the plain concatenation, e.g. payId "P1", game "G", imei "I", price
		// 6, time "T", memo "M" gives "P1GI6.00TM" followed by mKey, then hashed with MD5.
		String md5Src = String.format("%s%s%s%.2f%s%s%s",
				payId, mCurOrder.mGameID, mCurOrder.mIMEI, mCurOrder.mPayPrice, payTime, mCurOrder.mPayMemo, mKey);
		
		// Set before posting so that a later retry re-posts the form instead of requesting a new
		// payId.
		mState = STATE_WEBBROWSER;
		
		try {
			params.add(new BasicNameValuePair("sign", toMd5(md5Src.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, "UTF-8");
			
			// The URL-encoded UTF-8 form becomes the body of a POST loaded in the web view.
			mWebView.postUrl(mWebServiceURL, EntityUtils.toByteArray(reqEntity));
			
			showProgressDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
			
			onError();
			mState = STATE_REQUESTORDER;
		}
	}
	
	/**
	 * Marks the order finished, saves it and sends a confirmation; the confirm listener removes
	 * the order on success and calls this again on error. Unknown IDs are ignored.
	 */
	public void finishPurchase(String orderID) {
		OrderInfo info = mOrderList.get(orderID);
		
		if (null != info) {
			info.mFinished = true;
			
			synchronized (mOrderList) {
				saveLocalOrder();
			}
			
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			
			params.add(new BasicNameValuePair("payId", orderID));
			
			mJSONHttpRequest.request(mConfirmOrderURL, params, mConfirmOrderListener, info);
		}
	}
	
	/**
	 * Writes the current order list to the file.
	 */
	public void freePurchase() {
		saveLocalOrder();
	}
	
	/**
	 * Applies any URL and key overrides, then loads the stored orders; it has to run before
	 * startPurchase, which works on those orders.
	 */
	public void initPurchase() {
		String url = mMainApp.getProperty("KZPURCHASE_REQUESTORDER_URL");
    	if (null != url) {
    		mRequestOrderURL = url;
    	}
    	
		url = mMainApp.getProperty("KZPURCHASE_GETORDERSSTATUS_URL");
    	if (null != url) {
    		mGetOrdersStatusURL = url;
    	}
    	
		url = mMainApp.getProperty("KZPURCHASE_CONFIRMORDER_URL");
    	if (null != url) {
    		mConfirmOrderURL = url;
    	}
    	
		url = mMainApp.getProperty("KZPURCHASE_WEBSERVICE_URL");
    	if (null != url) {
    		mWebServiceURL = url;
    	}
    	
		url = mMainApp.getProperty("KZPURCHASE_KEY");
    	if (null != url) {
    		mKey = url;
    	}
    	
    	loadLocalOrder();
	}
	
	/**
	 * Consumes back key presses while the page is shown and returns false otherwise so the host
	 * handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mShowPurchaseUI) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				mBackPressed = true;
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Dismisses only when the matching key down was seen here.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mShowPurchaseUI) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (mBackPressed) {
					mBackPressed = false;
					dismiss();
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public void onPause() {}
	
	public void onResume() {}
	
	/**
	 * Builds a new current order with an empty ID and the current poll budget. Double.valueOf
	 * throws on a price that is not a number. Message 0 makes show() run on the handler's thread.
	 */
	public void payPurchase(String gameID, String areaID, String serverID, String accountID, String roleID, String payPrice, String payMemo, String cbURL, String channelID, String userData, String payType) {
		mCurOrder = new OrderInfo();
		
		mCurOrder.mGameID = gameID;
		mCurOrder.mAreaID = areaID;
		mCurOrder.mServerID = serverID;
		mCurOrder.mAccountID = accountID;
		mCurOrder.mRoleID = roleID;
		mCurOrder.mPayPrice = Double.valueOf(payPrice);
		mCurOrder.mPayMemo = payMemo;
		mCurOrder.mCBURL = cbURL;
		mCurOrder.mChannelID = channelID;
		mCurOrder.mUserData = userData;
		mCurOrder.mPayType = payType;
		mCurOrder.mRequestCount = mTryRequestCount;
		
		Context mContext = mMainApp.mMainActivity;
		// The activity class's package name is used to look up the app's version name.
		String packageName = mContext.getClass().getPackage().getName();
		
		String imei = null;
		
		try {
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (null != tm) {
				// Any exception from the device ID lookup is swallowed, and the code falls through
				// to the Wi-Fi lookup.
				imei = tm.getDeviceId();
			}
		} catch (Exception ex) {}
		
		// fall back to the Wi-Fi MAC address when no device id is available
		if (TextUtils.isEmpty(imei)) {
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			
			if (null != wm) {
				imei = wm.getConnectionInfo().getMacAddress();
			}
		}
		
		// A fixed string is used so the field is never empty when both lookups return nothing.
		if (TextUtils.isEmpty(imei)) {
			mCurOrder.mIMEI = "1234567890";
		} else {
			mCurOrder.mIMEI = imei;
		}
		
		mCurOrder.mDeviceType = "ANDK";
		mCurOrder.mDeviceID = Build.MODEL;
		// Build.VERSION.SDK is the API level as a string.
		mCurOrder.mOSVersion = Build.VERSION.SDK;
		
		try {
			mCurOrder.mGVersion = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (Exception ex) {
			// Falls back to "0" when the version lookup fails.
			mCurOrder.mGVersion = "0";
			ex.printStackTrace();
		}
		
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * READY has no case, so a retry before the first request does nothing.
	 */
	void retry() {
    	switch (mState) {
    	case STATE_REQUESTORDER:
    		doRequestOrder();
    		break;
    	case STATE_WEBBROWSER:
    		doWebServcie();
    		break;
    	}
	}
	
	/**
	 * Attaches and clears the web view, then starts the flow; mState is READY only until
	 * doRequestOrder sets REQUESTORDER.
	 */
	public void show() {
    	mShowPurchaseUI = true;
    	
    	mMainApp.mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	mMainApp.mMainLayout.addView(mWebView);
		mWebView.bringToFront();
		mWebView.requestFocus();
		
		mWebView.clearView();
		mWebView.clearHistory();
		
		mState = STATE_READY;
		
		doRequestOrder();
	}
	
	/**
	 * Converts the interval to milliseconds and resets every stored order's budget. Unfinished
	 * orders whose result is SUCCESSFUL or FAILED are queued for native delivery. Finished or
	 * TIMEOUT orders are confirmed again through finishPurchase. Other orders are left for
	 * polling.
	 */
	public void startPurchase(int secondsPerRequest, int tryRequestCount) {
		mStarted = true;
		
		mRequestInterval = secondsPerRequest * 1000;
		
		mTryRequestCount = tryRequestCount;
		
		mNotifyOrderList.clear();
		
		synchronized (mOrderList) {
    		Enumeration<OrderInfo> infoList = mOrderList.elements();
    		
    		if (null != infoList) {
    			while (infoList.hasMoreElements()) {
    				OrderInfo info = infoList.nextElement();
					
    				info.mRequestCount = mTryRequestCount;
    				
					if (!info.mFinished && OrderInfo.STATUS_TIMEOUT != info.mResult) {
						if (OrderInfo.STATUS_SUCCESSFUL == info.mResult
							|| OrderInfo.STATUS_FAILED == info.mResult) {
							synchronized (mNotifyOrderList) {
								mNotifyOrderList.add(info);
							}
						}
					} else {
						finishPurchase(info.mOrderID);
					}
    			}
    		}
    	}
	}
	
	/**
	 * Only stops result delivery; update() keeps polling, but replies no longer queue results.
	 */
	public void stopPurchase() {
		mStarted = false;
	}
	
	/**
	 * Copies and clears the queue under its lock so native callbacks run without holding it, skips
	 * orders finished since they were queued, and then polls once the interval has elapsed, e.g.
	 * 20000 ms after the last reply.
	 */
	public void update() {
		if (mStarted) {
    		Vector<OrderInfo> doneList = null;
    		
    		synchronized (mNotifyOrderList) {
    			if (mNotifyOrderList.size() > 0) {
    				doneList = (Vector<OrderInfo>)mNotifyOrderList.clone();
    				mNotifyOrderList.clear();
    			}
    		}
    		
    		if (null != doneList) {
    			int size = doneList.size();
    			
    			for (int i = 0; i < size; ++i) {
    				OrderInfo info = doneList.elementAt(i);
    				
    				if (!info.mFinished) {
						nativeOnPurchaseDone(info.mResult, info.mServerStatus,
								info.mOrderID, info.mGameID, info.mAreaID, info.mServerID, info.mAccountID,
								info.mRoleID, String.format("%.2f", info.mPayPrice), info.mPayMemo,
								info.mCBURL, info.mChannelID, info.mUserData);
    				}
    			}
    		}
    	}

		if (System.currentTimeMillis() - time > mRequestInterval) {
			requestOrderInfo();
			time = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * Assigned in the constructor; field initializers run before the constructor body, so this
	 * null does not overwrite it.
	 */
	private Handler mHandler = null;
	
	/**
	 * One order's request data and tracking state. The status codes serve both the server status
	 * and mResult, which the status listener sets only to SUCCESSFUL, FAILED or TIMEOUT.
	 * mRequestCount -1 means unlimited polling.
	 */
	private static class OrderInfo {
		public static final int STATUS_PROGRESSING = 0;
		public static final int STATUS_SUCCESSFUL = 1;
		public static final int STATUS_ALREADYCONFIRM = 2;
		public static final int STATUS_FAILED = -1;
		public static final int STATUS_TIMEOUT = -2;
		public static final int STATUS_VERIFYERROR = -3;
		public static final int STATUS_INVALIDORDER = -4;
		
		public int mResult = 0;
		public int mServerStatus = 0;
		
		public String mOrderID = "";
		public String mGameID = "";
		public String mAreaID = "";
		public String mServerID = "";
		public String mIMEI = "";
		public String mAccountID = "";
		public String mRoleID = "";
		public Double mPayPrice = 0.0;
		public String mPayMemo = "";
		public String mCBURL = "";
		public String mChannelID = "";
		public String mDeviceType = "";
		public String mDeviceID = "";
		public String mGVersion = "";
		public String mOSVersion = "";
		public String mUserData = "";
		public String mPayType = "";
		
		public boolean mFinished = false;
		
		public int mRequestCount = -1;
	}
	
	/**
	 * mOrderList holds the tracked orders keyed by payId and is what gets saved;
	 * mRequestStatusList holds IDs with a status query in flight; mNotifyOrderList holds results
	 * waiting for update().
	 */
	private Hashtable<String, OrderInfo> mOrderList = new Hashtable<String, OrderInfo>();
	private Hashtable<String, OrderInfo> mRequestStatusList = new Hashtable<String, OrderInfo>();
	private Vector<OrderInfo> mNotifyOrderList = new Vector<OrderInfo>();
	
	private JSONHttpRequestListener mConfirmOrderListener = new JSONHttpRequestListener() {
    	public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
    	}
    	
    	public void OnJSONRequestDone(JSONHttpRequestStub stub) {
    		if (null != stub.mUserData) {
    			OrderInfo info = (OrderInfo)stub.mUserData;
    			
    			synchronized (mOrderList) {
    				mOrderList.remove(info.mOrderID);
    				
    				saveLocalOrder();
    			}
    		}
    	}
    	
    	// A failed confirmation calls finishPurchase again, which sends a new confirmation at
    	// once.
    	public void OnJSONRequestError(JSONHttpRequestStub stub, int errorCode) {
    		if (null != stub.mUserData) {
    			OrderInfo info = (OrderInfo)stub.mUserData;
    			
    			finishPurchase(info.mOrderID);
    		}
    	}
    };
    
    /**
     * Time of the last poll or query completion; resetting it on each reply makes the interval
     * count from the reply.
     */
    private long time = System.currentTimeMillis();
    
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
    	public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
    		time = System.currentTimeMillis();
    		
    		@SuppressWarnings("unchecked")
    		Vector<OrderInfo> reqList = (Vector<OrderInfo>)stub.mUserData;
    		
    		if (null != reqList) {
    			int size = reqList.size();
    			
    			synchronized (mRequestStatusList) {
    				for (int i = 0; i < size; ++i) {
						mRequestStatusList.remove(reqList.elementAt(i).mOrderID);
    				}
    			}
    		}
    	}
    	
    	// Expects an array of objects with payId and status and ignores unknown IDs.
    	// ALREADYCONFIRM, INVALIDORDER and TIMEOUT all become result TIMEOUT and are finished.
    	// SUCCESSFUL and FAILED are queued only when started and not yet finished. PROGRESSING and
    	// VERIFYERROR leave the order eligible for the next poll.
    	public void OnJSONRequestDone(JSONHttpRequestStub stub) {
    		try {
	    		if (null != stub.mJSONArray) {
	    			JSONArray orderStatusList = stub.mJSONArray;
	    			
	    			synchronized (mOrderList) {
	    				for (int i = 0; i < orderStatusList.length(); ++i) {
	    					JSONObject order = orderStatusList.getJSONObject(i);
	    					
	    					if (order.has("payId") && order.has("status")) {
	    						String orderID = order.getString("payId");
	    						
	    						OrderInfo info = mOrderList.get(orderID);
	    						
	    						if (null != info) {
	    							info.mServerStatus = order.getInt("status");
	    							
	    							switch (info.mServerStatus) {
	    							case OrderInfo.STATUS_SUCCESSFUL:
	    								info.mResult = OrderInfo.STATUS_SUCCESSFUL;
	    								
	    								if (!info.mFinished) {
	    									if (mStarted) {
	    										synchronized (mNotifyOrderList) {
	    											mNotifyOrderList.add(info);
	    										}
	    									}
	    								}
	    								break;
	    							case OrderInfo.STATUS_ALREADYCONFIRM:
	    							case OrderInfo.STATUS_INVALIDORDER:
	    							case OrderInfo.STATUS_TIMEOUT:
	    								info.mResult = OrderInfo.STATUS_TIMEOUT;
	    								finishPurchase(info.mOrderID);
	    								break;
	    							case OrderInfo.STATUS_FAILED:
	    								info.mResult = OrderInfo.STATUS_FAILED;
	    								
	    								if (!info.mFinished) {
	    									if (mStarted) {
	    										synchronized (mNotifyOrderList) {
	    											mNotifyOrderList.add(info);
	    										}
	    									}
	    								}
	    								break;
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		
    		// Releases the queried IDs even when parsing threw, so the next poll can ask about
    		// them again.
    		@SuppressWarnings("unchecked")
    		Vector<OrderInfo> reqList = (Vector<OrderInfo>)stub.mUserData;
    		
    		if (null != reqList) {
    			int size = reqList.size();
    			
    			synchronized (mRequestStatusList) {
    				for (int i = 0; i < size; ++i) {
						mRequestStatusList.remove(reqList.elementAt(i).mOrderID);
    				}
    			}
    		}
    		
    		time = System.currentTimeMillis();
    	}
    	
    	public void OnJSONRequestError(JSONHttpRequestStub stub, int errorCode) {
    		time = System.currentTimeMillis();
    		
    		@SuppressWarnings("unchecked")
    		Vector<OrderInfo> reqList = (Vector<OrderInfo>)stub.mUserData;
    		
    		if (null != reqList) {
    			int size = reqList.size();
    			
    			synchronized (mRequestStatusList) {
    				for (int i = 0; i < size; ++i) {
						mRequestStatusList.remove(reqList.elementAt(i).mOrderID);
    				}
    			}
    		}
    	}
    };
}
