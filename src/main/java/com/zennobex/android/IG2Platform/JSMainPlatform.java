/*
 * Connects a native game engine to a third-party platform SDK for login, payment, sharing, push
 * and data reporting, and keeps a local ledger of orders whose payment results are polled from a
 * server. The native side calls the public methods, and login and pay results reach it only
 * through the native callbacks fired from update(), which it must call repeatedly. A purchase
 * first asks mRequestURL for an order id (model 1), records the order in mOrderList and its file,
 * then opens the SDK pay screen. startPurchase starts a timer-driven loop that sends pending order
 * ids (model 2) and moves settled orders into mNotifyList. The three collections are touched from
 * the UI thread, HTTP callbacks and the native caller, so each access is wrapped in a synchronized
 * block on that collection.
 */
package com.zennobex.android.IG2Platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hjr.sdkkit.framework.mw.entity.DataTypes;
import com.hjr.sdkkit.framework.mw.entity.ParamsContainer;
import com.hjr.sdkkit.framework.mw.openapi.HJRSDKKitPlateformCore;
import com.hjr.sdkkit.framework.mw.openapi.callback.HJRSDKKitPlateformCallBack;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.kzbind.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSMainPlatform {
    /**
     * Set by InitSDK in the constructor and shared by all instances; the lifecycle forwarders skip
     * the call while it is null, the other SDK-facing methods use it directly.
     */
    static HJRSDKKitPlateformCore sdkObj = null;
    private final String TAG = "PlatformSDK";
    private Boolean mDebug = false;
    /**
     * Message codes for mHandler; each one makes the handler run doPay, doRequestOrderId or
     * requestOrderInfo on the handler's thread.
     */
    private final int kPay = 2;
    private final int kRequestOrderId = 3;
    private final int kRequestOrderInfo = 4;
    /**
     * Name of the file in the app's private files directory that save() writes and load() reads
     * back.
     */
    private final String mHistoryFileName = "KuaiFaHistory.dat";
    private String mRequestURL = Constants.mRequestURL;
    private String mIMEI = "";
    private String mPackageName = "";
    private String mGVersion = "";
    private Activity mActivity = null;
    private boolean mIsLogined = false;
    private boolean mIsLogout = false;
    /**
     * -1 before any login, 0 after a failed login, 1 after a normal login, 2 after an account
     * switch or logout; update() hands it to nativeOnLoginFinish.
     */
    private int loginStatus = -1;
    /**
     * Raised by the SDK callbacks and by login(), lowered by update() after it notifies native
     * code once.
     */
    private boolean mNeedNotifyLoginStatus = false;
    private boolean mPendingPurchase = false;
    private String APP_GAMEKEY = Constants.APP_GAMEKEY;
    private String UserId = "";
    private String OpenId = "";
    /**
     * JSON text built by getJsonStr at login and sent as "subid" with each order request; null
     * while logged out.
     */
    private String Token = null;

    private JSONHttpRequest mJSONHttpRequest = null;
    /**
     * Milliseconds between status polls; startPurchase overwrites it from its seconds argument.
     */
    private int mRequestInterval = 20 * 1000;
    /**
     * Poll budget copied into every PayInfo.mRequestCount by startPurchase.
     */
    private int mTryRequestCount = 10;
    /**
     * Only gates delivery of pay results in update(); the poll timer keeps running whatever its
     * value.
     */
    private boolean mStarted = false;
    private ProgressDialog mProgressDialog = null;

    /**
     * Stub of the order-id request in flight, compared in OnJSONRequestDone so a response to a
     * replaced request is ignored.
     */
    private JSONHttpRequestStub mRequestOrder = null;

    private Timer mRequestScheduleTimer = null;
    private Handler mHandler = null;

    /**
     * Order id to PayInfo for every order not yet acknowledged by finishPurchase; persisted by
     * save().
     */
    private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
    /**
     * Orders currently inside a status request, so a later poll pass does not send them again; the
     * poll listener removes them on done, error and cancel.
     */
    private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();

    /**
     * Settled orders waiting for update() to report them to native code.
     */
    private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

    /**
     * The one purchase in progress; each payPurchase call replaces it.
     */
    private PayInfo mCurPayInfo = null;
    private RoleInfo roleInfo = null;

    static {
        // Loads the native library when the class is initialised, before setJavaObject or any
        // other native method is called.
        System.loadLibrary("MySDKPlatform");
    }

    /**
     * Must run on a thread with a Looper, since the Handler binds to the constructing thread. The
     * order of steps matters: the handler exists before anything posts to it, load() restores
     * saved orders before polling can start, and setJavaObject comes last so native code only sees
     * a fully built object.
     */
    public JSMainPlatform(Activity activity, boolean isDebug, String url) {
        Log.d(TAG, "===JSMainPlatform///Start");

        if (!TextUtils.isEmpty(url)) {
            mRequestURL = url;
        }

        mDebug = isDebug;

        if (mDebug) {
            Log.d(TAG, "===debug");
        }

        mActivity = activity;

        mPackageName = mActivity.getPackageName();

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

        if (null != tm) {
            // getDeviceId may give null or an empty string; the TextUtils.isEmpty check below
            // covers both and falls back to the Wi-Fi MAC address.
            mIMEI = tm.getDeviceId();
        }

        if (TextUtils.isEmpty(mIMEI)) {
            WifiManager wifiMan = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);

            if (null != wifiMan) {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                mIMEI = wifiInfo.getMacAddress();
            }
        }

        try {
            PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mPackageName, 0);

            mGVersion = pi.versionName;
        } catch (Exception e) {
            // A missing package entry leaves the version reported to the server as "0".
            mGVersion = "0";
        }

        // Dispatches the message codes sent by payPurchase and by the poll timer; unknown codes
        // are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case kPay: {
                        doPay();
                    }
                    break;

                    case kRequestOrderId: {
                        doRequestOrderId();
                    }
                    break;

                    case kRequestOrderInfo: {
                        requestOrderInfo();
                    }
                    break;
                }
            }
        };

        mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);

        InitSDK();

        load();

        setJavaObject();
    }

    private void InitSDK() {
        sdkObj = HJRSDKKitPlateformCore.initHJRPlateform(mActivity, hjrsdkKitPlateformCallBack);
    }

    /**
     * Called when the order flow is abandoned (network error or spinner cancelled). If an order id
     * was already issued, the order is kept in the ledger and saved so polling can still settle
     * it; the in-flight order-id request is cancelled.
     */
    private void cancel() {
        if (mCurPayInfo != null && !mCurPayInfo.mOrderID.equals("")) {
            synchronized (mOrderList) {
                mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);

                save();
            }
        }

        if (null != mRequestOrder) {
            mJSONHttpRequest.cancel(mRequestOrder);

            mRequestOrder = null;
        }
    }

    /**
     * Runs on the UI thread because the SDK opens its pay screen there. Price, count and product
     * id must be numeric strings or Integer.parseInt throws NumberFormatException on the UI
     * thread; mPrice has already been divided by 100 in payPurchase.
     */
    private void doPay() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ParamsContainer mPaycontainer = new ParamsContainer();
                mPaycontainer.putInt("amount", Integer.parseInt(mCurPayInfo.mPrice));
                mPaycontainer.putInt("product_num", Integer.parseInt(mCurPayInfo.mCount));
                mPaycontainer.putString("appOrderId", mCurPayInfo.mOrderID);
                mPaycontainer.putInt("productid", Integer.parseInt(mCurPayInfo.mProductId));
                mPaycontainer.putString("productName", mCurPayInfo.mName);
                mPaycontainer.putString("productdesc", mCurPayInfo.mDesc);
                mPaycontainer.putString("extInfo", mCurPayInfo.mUserData);
                sdkObj.Pay.pay(mPaycontainer);
            }
        });
    }

    /**
     * Cancels any earlier order request so only one stub is tracked, then posts the model "1"
     * request whose reply mRequestOrderListener handles with mCurPayInfo as user data. The spinner
     * stays up until that listener hides it.
     */
    private void doRequestOrderId() {
        Log.d(TAG, "===doRequestOrderId");
        if (null != mRequestOrder) {
            mJSONHttpRequest.cancel(mRequestOrder);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("model", "1"));
        params.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        // Package of the activity class, which can differ from mPackageName, the application's
        // package.
        params.add(new BasicNameValuePair("pkgid", mActivity.getClass().getPackage().getName()));
        params.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
        params.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
        params.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        params.add(new BasicNameValuePair("imei", mIMEI));
        params.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
        params.add(new BasicNameValuePair("device_type", "ANDK"));
        params.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("gversion", mGVersion));
        params.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));
        params.add(new BasicNameValuePair("appid", APP_GAMEKEY));
        params.add(new BasicNameValuePair("subid", Token));

        mRequestOrder = mJSONHttpRequest.request(mRequestURL, params, mRequestOrderListener, mCurPayInfo);

        showProgressDialog();
    }

    /**
     * Returns the four values as a JSON object string; with org.json a null value leaves its key
     * out, and a JSONException only prints a trace and still returns what was built.
     */
    private String getJsonStr(String type, String gamekey, String openid, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("gamekey", gamekey);
            json.put("openid", openid);
            json.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Clearing the field makes repeated calls harmless, which matters because the error path hides
     * the dialog twice.
     */
    private void hideProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();

            mProgressDialog = null;
        }
    }

    /**
     * Static, so the debounce is shared by every instance.
     */
    private static long lastClickTime = 0;

    /**
     * Reports true when less than 500 ms have passed since the last accepted call, without moving
     * the timestamp. Calls at 1000, 1300 and 1600 ms: 1000 is accepted, 1300 is rejected (300 ms),
     * 1600 is accepted (600 ms). A zero or negative gap counts as not fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Reads the layout written by save(): an int count, then per order two ints and five UTF
     * strings in that order. Name, price, count, description and uid are not stored, so restored
     * orders have them empty, and mRequestCount stays -1 until startPurchase sets it. A missing or
     * truncated file is silently ignored, keeping any records read before the failure.
     */
    private void load() {
        try {
            DataInputStream input = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)));

            int count = input.readInt();

            for (int i = 0; i < count; ++i) {
                PayInfo payinfo = new PayInfo();

                payinfo.mStatus = input.readInt();
                payinfo.mServerStatus = input.readInt();

                // An order saved before any server status was known is set to 0 so
                // requestOrderInfo will poll it.
                if (-1 == payinfo.mServerStatus) {
                    payinfo.mServerStatus = 0;
                }

                payinfo.mProductId = input.readUTF();

                payinfo.mOrderID = input.readUTF();

                payinfo.mCBURL = input.readUTF();

                payinfo.mChannelID = input.readUTF();

                payinfo.mUserData = input.readUTF();


                mOrderList.put(payinfo.mOrderID, payinfo);
            }

            input.close();
        } catch (Exception e) {
        }
    }

    private native void nativeOnGameExit(int status);

    private native void nativeOnLoginFinish(int status);

    private native void nativeOnPayFinish(int status);

    private native void nativeOnPurchaseDone(int status, String orderid, String productId, String userdata);

    /**
     * Network failure on the order-id request: hide the spinner, tell the player, and abandon the
     * flow through cancel().
     */
    private void onError() {
        hideProgressDialog();
        ShowToast("Network Error...");
        cancel();
    }

    /**
     * One poll pass: picks orders with mServerStatus 0 and budget left, and sends their ids in a
     * single model "2" request. If nothing qualifies no request is sent and nothing is
     * rescheduled, so polling stops until payCallBack or startPurchase calls this again.
     */
    private void requestOrderInfo() {
        if (null != mRequestScheduleTimer) {
            mRequestScheduleTimer.cancel();
        }

        mRequestScheduleTimer = null;

        Vector<PayInfo> v = new Vector<PayInfo>();

        synchronized (mOrderList) {
            Enumeration en = mOrderList.elements();

            if (null != en) {
                while (en.hasMoreElements()) {
                    PayInfo payinfo = (PayInfo) en.nextElement();

                    // mRequestCount -1 means unlimited; otherwise every visit spends one pass,
                    // even for orders that are not sent. With a budget of 2 the order is visited
                    // at 2 to 1 and 1 to 0, then skipped on later passes.
                    if (-1 != payinfo.mRequestCount && payinfo.mRequestCount <= 0) {
                        continue;
                    }

                    if (-1 != payinfo.mRequestCount) {
                        --payinfo.mRequestCount;
                    }

                    if (payinfo.mServerStatus == 0) {
                        synchronized (mRequestStatusList) {
                            // An order still inside an unanswered request is not sent twice.
                            if (null == mRequestStatusList.get(payinfo.mOrderID)) {
                                mRequestStatusList.put(payinfo.mOrderID, payinfo);
                                v.add(payinfo);
                            }
                        }
                    }
                }
            }
        }

        if (!v.isEmpty()) {
            String orderIds = "";

            // Joins the ids with commas, e.g. orders A and B give "A,B".
            for (int i = 0; i < v.size(); ++i) {
                orderIds += v.elementAt(i).mOrderID;

                if (i != v.size() - 1) {
                    orderIds += ",";
                }
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("model", "2"));
            params.add(new BasicNameValuePair("payIds", orderIds));

            // The vector travels as user data so each listener callback can release exactly these
            // ids from mRequestStatusList.
            mJSONHttpRequest.request(mRequestURL, params, mGetOrdersStatusListener, v);
        }

    }

    /**
     * Rewrites the whole file in the layout load() expects; any exception is swallowed and can
     * leave a partial file. Hashtable order is arbitrary, which load() does not depend on.
     */
    private void save() {
        try {
            DataOutputStream output = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(), mHistoryFileName)));

            output.writeInt(mOrderList.size());

            Enumeration en = mOrderList.elements();

            if (null != en) {
                while (en.hasMoreElements()) {
                    PayInfo payinfo = (PayInfo) en.nextElement();

                    output.writeInt(payinfo.mStatus);
                    output.writeInt(payinfo.mServerStatus);

                    output.writeUTF(payinfo.mProductId);
                    output.writeUTF(payinfo.mOrderID);

                    output.writeUTF(payinfo.mCBURL);

                    output.writeUTF(payinfo.mChannelID);

                    output.writeUTF(payinfo.mUserData);
                }
            }

            output.flush();

            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * One-shot timer; creating a new one cancels any pending pass. The TimerTask runs on the
     * timer's own thread, so it only posts kRequestOrderInfo and the pass itself runs on
     * mHandler's thread.
     */
    private void scheduleNextRequest(int delay) {
        if (null != mRequestScheduleTimer) {
            mRequestScheduleTimer.cancel();
        }

        mRequestScheduleTimer = new Timer();

        mRequestScheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(kRequestOrderInfo);
            }
        }, delay);
    }

    private native void setJavaObject();

    /**
     * At most one spinner. If the player cancels it, the field is cleared first so
     * hideProgressDialog will not dismiss it again, then cancel() abandons the order request.
     */
    private void showProgressDialog() {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(mActivity);

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mProgressDialog.setMessage("loading...");

            mProgressDialog.setCancelable(true);

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgressDialog = null;

                    cancel();
                }
            });

            mProgressDialog.show();
        }
    }

    public void ShowToast(String toast) {
        Toast.makeText(mActivity, toast, Toast.LENGTH_SHORT).show();
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);

        bld.setMessage(message);

        bld.setNeutralButton("OK", null);

        Log.d(TAG, "Showing alert dialog: " + message);

        bld.create().show();
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    /**
     * Starts the SDK's exit flow; the process is killed only if exitGameCallBack later reports
     * status 1.
     */
    public void exit() {
        Log.d(TAG, "===exit");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkObj.Base.exitGame(mActivity);
            }
        });
    }

    /**
     * Called by native code once a reported purchase has been delivered; removes it from the
     * ledger and the file. An unknown id does nothing.
     */
    public void finishPurchase(String orderId) {
        PayInfo payinfo = mOrderList.get(orderId);// 判断是否存在

        if (null != payinfo) {
            synchronized (mOrderList) {
                mOrderList.remove(orderId);

                save();
            }
        }
    }

    /**
     * Writes the ledger to disk.
     */
    public void free() {
        save();
    }

    /**
     * Never returns null; gives an empty string while logged out.
     */
    public String getToken() {
        if (Token != null) {
            return Token;
        } else {
            return "";
        }
    }

    public boolean isLogined() {
        return mIsLogined;
    }

    /**
     * roleId is only logged. When already logged in, no SDK call is made; the flag makes update()
     * report the current loginStatus again. Otherwise the SDK login screen opens on the UI thread,
     * skipped if called within 500 ms of the last accepted attempt.
     */
    public void login(String roleId) {
        Log.d(TAG, "======login///java///string===" + roleId);
        if (mIsLogined) {
            mNeedNotifyLoginStatus = true;
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "===doLogin");
                    if (!isFastDoubleClick()) {
                        sdkObj.User.login(mActivity);
                    }
                }
            });
        }
    }

    /**
     * Local login state is cleared at once, before the SDK confirms; logoutCallBack later sets
     * loginStatus 2 and raises the notify flag.
     */
    public void logout() {
        Log.d(TAG, "===logout");
        mIsLogined = false;
        Token = null;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sdkObj.User.logout();
            }
        });
        mIsLogout = true;
    }

    /**
     * These forwarders must be called by the host Activity from its matching lifecycle methods so
     * the SDK sees them; onStart and onRestart only log.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "===onActivityResult");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "===onConfigurationChanged");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onConfigurationChanged(newConfig);
        }
    }

    protected void onDestroy() {
        Log.d(TAG, "===onDestroy");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onDestroy();
        }
    }

    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "===onNewIntent");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onNewIntent(intent);
        }
    }

    protected void onPause() {
        Log.d(TAG, "===onPause");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onPause();
        }
    }

    protected void onRestart() {
        Log.d(TAG, "===onRestart");
    }

    protected void onResume() {
        Log.d(TAG, "===onResume");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onResume();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "===onSaveInstanceState");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onSaveInstanceState(outState);
        }
    }

    protected void onStart() {
        Log.d(TAG, "===onStart");
    }

    protected void onStop() {
        Log.d(TAG, "===onStop");
        if (sdkObj != null) {
            sdkObj.LifeCycle.onStop();
        }
    }

    /**
     * The price arrives as hundredths (×100 per the existing comment) and integer division
     * truncates it: "1999" becomes 19 and is stored as "19". A non-numeric price throws before
     * anything is queued. The order-id request is posted to mHandler rather than sent from the
     * caller's thread.
     */
    public void payPurchase(String productId, String name, String desp, String count, String price, String userdata, String cburl,
                            String channelid) {
        mCurPayInfo = new PayInfo();

        mCurPayInfo.mProductId = productId;
        mCurPayInfo.mName = name;
        mCurPayInfo.mDesc = desp;
        mCurPayInfo.mCount = count;
        // iPrice is kept in a field because payCallBack reuses it for the payment report.
        iPrice = Integer.parseInt(price) / 100;
        mCurPayInfo.mPrice = Integer.toString(iPrice);   //value come from lua ×100
        // The userdata argument is sent as the order's "uid"; the extInfo passed to the SDK is the
        // game key set on the next line.
        mCurPayInfo.mUID = userdata;
        mCurPayInfo.mCBURL = cburl;
        mCurPayInfo.mUserData = APP_GAMEKEY;
        mCurPayInfo.mChannelID = Constants.mChannelID;

        Log.d(TAG, "mCurPayInfo===" + mCurPayInfo.toString());

        mHandler.sendEmptyMessage(kRequestOrderId);
    }

    /**
     * The first argument selects the event: "enterServer", "createRole" or "levelUp" are reported
     * to the SDK, any other value sends nothing. vip is only logged. roleInfo is one shared object
     * read later on the UI thread, so a second call before the Runnable runs replaces the fields
     * it sends.
     */
    public void setInfo(String id, String roleId, String roleName, String roleLevel, String serverId, String serverName,
                        String balance, String vip, String partyName, String roleCTime) {
        String messString = "======setInfo///java_id=" + id + ";roleId=" + roleId
                + ";roleName=" + roleName + ";roleLevel=" + roleLevel
                + ";serverId=" + serverId + ";serverName=" + serverName
                + ";balance=" + balance + ";vip=" + vip + ";parytName=" + partyName
                + ";roleCTime=" + roleCTime;
        Log.d(TAG, messString);

        if (roleInfo == null)
            roleInfo = new RoleInfo();
        roleInfo.M_id = id;
        roleInfo.ServerId = serverId;
        roleInfo.ServerName = serverName;
        roleInfo.RoleId = roleId;
        roleInfo.RoleName = roleName;
        roleInfo.RoleLevel = roleLevel;
        roleInfo.Balance = balance;
        roleInfo.PartyName = partyName;
        roleInfo.RoleCTime = roleCTime;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roleInfo.M_id.equals("enterServer")) {
                    ParamsContainer container = new ParamsContainer();
                    container.putString("role_id", roleInfo.RoleId);
                    container.putString("role_name", roleInfo.RoleName);
                    // Role level must be numeric here or parseInt throws on the UI thread; the
                    // "levelUp" branch sends it as a string instead.
                    container.putInt("role_level", Integer.parseInt(roleInfo.RoleLevel));
                    container.putString("serverno", roleInfo.ServerId);
                    container.putString("role_server_name", roleInfo.ServerName);
                    container.put("role_createtime", 0l);
                    container.put("role_upgradetime", 0l);
                    sdkObj.Collections.onDatas(DataTypes.DATA_ENTER_GAME, container);
                } else if (roleInfo.M_id.equals("createRole")) {
                    ParamsContainer container = new ParamsContainer();
                    container.putString("role_id", roleInfo.RoleId);
                    container.putString("role_name", roleInfo.RoleName);
                    container.putString("serverno", roleInfo.ServerId);
                    container.putString("role_server_name", roleInfo.ServerName);
                    sdkObj.Collections.onDatas(DataTypes.DATA_CREATE_ROLE, container);
                } else if (roleInfo.M_id.equals("levelUp")) {
                    ParamsContainer container = new ParamsContainer();
                    container.putString("role_level", roleInfo.RoleLevel);
                    container.put("role_createtime", 0L);
                    container.put("role_upgradetime", 0L);
                    sdkObj.Collections.onDatas(DataTypes.DATA_ROLE_UPGRADE, container);
                }
            }
        });
    }

    public void setTags(String tagSet) {
        sdkObj.Push.setTags(tagSet);
    }

    public void share(String title, String description, String targetUrl, String imageUrl) {
        ParamsContainer shareParams = new ParamsContainer();

        shareParams.putString("share_title", title);
        shareParams.putString("share_description", description);
        shareParams.putString("share_text", description);
        shareParams.putString("share_targeturl", targetUrl);
        shareParams.putString("share_imageurl", imageUrl);
        sdkObj.Share.share(shareParams);
    }

    /**
     * Sets the poll interval (20 seconds gives 20000 ms) and gives every saved order a fresh
     * budget. Orders that already have a result (mStatus not -1) are queued again, so results not
     * yet acknowledged by finishPurchase are reported once more after a restart. Then it runs a
     * poll pass at once.
     */
    public void startPurchase(int intervalSeconds, int tryRequestCount) {
        mStarted = true;

        mRequestInterval = intervalSeconds * 1000;
        mTryRequestCount = tryRequestCount;

        mNotifyList.clear();

        synchronized (mOrderList) {
            Enumeration en = mOrderList.elements();

            if (null != en) {
                while (en.hasMoreElements()) {
                    PayInfo payinfo = (PayInfo) en.nextElement();

                    payinfo.mRequestCount = mTryRequestCount;

                    if (-1 != payinfo.mStatus) {
                        synchronized (mNotifyList) {
                            mNotifyList.add(payinfo);
                        }
                    }
                }
            }
        }

        requestOrderInfo();
    }

    public void startWork() {
        sdkObj.Push.startWork(mActivity);
    }

    public void stopPurchase() {
        mStarted = false;
    }

    /**
     * Must be called repeatedly by native code; native callbacks are only fired from here. The
     * login status goes out once per raised flag, then every queued pay status. Only the status is
     * passed, not the order id. While not started, queued results stay in the list.
     */
    public void update() {
        if (mNeedNotifyLoginStatus) {
            mNeedNotifyLoginStatus = false;
            nativeOnLoginFinish(loginStatus);
        }
        if (mStarted) {
            synchronized (mNotifyList) {
                for (int i = 0; i < mNotifyList.size(); ++i) {
                    nativeOnPayFinish(mNotifyList.elementAt(i).mStatus);
                }
                mNotifyList.clear();
            }
        }
    }

    /**
     * mStatus: -1 no result yet, then STATUS_FAILED or STATUS_SUCCESSFUL. mServerStatus: -1
     * initial, 0 waiting to be polled, and the server's code after a poll (1 paid, 2 failed, 3 and
     * unknown values go back to 0, 4 removes the order). mRequestCount: -1 unlimited, else passes
     * left.
     */
    private class PayInfo {
        public static final int STATUS_FAILED = 0;
        public static final int STATUS_SUCCESSFUL = 1;

        public int mStatus = -1;
        public int mServerStatus = -1;
        public String mOrderID = "";
        public String mProductId = "";
        public String mPrice = "";
        public String mUID = "";
        public String mCBURL = "";
        public String mChannelID = "";
        public String mUserData = "";
        public String mName = "";
        public String mDesc = "";
        public String mCount = "";
        public int mRequestCount = -1;

        @Override
        public String toString() {
            return "PayInfo [mStatus=" + mStatus + ", mServerStatus=" + mServerStatus + ", mOrderID=" + mOrderID + ", mProductId="
                    + mProductId + ", mPrice=" + mPrice + ", mUID=" + mUID + ", mCBURL=" + mCBURL + ", mChannelID=" + mChannelID
                    + ", mUserData=" + mUserData + ", mName=" + mName + ", mDesc=" + mDesc + ",mCount=" + mCount + ", mRequestCount="
                    + mRequestCount + "]";
        }

    }

    /**
     * Holds the last values given to setInfo; VipLevel is never assigned.
     */
    private class RoleInfo {
        public String M_id = "";
        public String ServerId = "";
        public String ServerName = "";
        public String RoleId = "";
        public String RoleName = "";
        public String RoleLevel = "";
        public String Balance = "";
        public String PartyName = "";
        public String VipLevel = "";
        public String RoleCTime = "";

        @Override
        public String toString() {
            return "Info [M_id=" + M_id + ", ServerId=" + ServerId + ", ServerName=" + ServerName + ", RoleId=" + RoleId + ", RoleName="
                    + RoleName + ", RoleLevel=" + RoleLevel + ", Balance=" + Balance + ", PartyName=" + PartyName + ", VipLevel="
                    + VipLevel + ", RoleCTime=" + RoleCTime + "]";
        }

    }

    /**
     * SDK results arrive here; status 1 means success in every callback that checks it.
     */
    HJRSDKKitPlateformCallBack hjrsdkKitPlateformCallBack = new HJRSDKKitPlateformCallBack() {

        @Override
        public void exitGameCallBack(int retStatus, String retMessage) {
            Log.d(TAG, "exitGameCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage);
            if (retStatus == 1) {
                // A successful exit from the SDK ends the whole process immediately.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        @Override
        public void getOrderResultCallBack(String orderId, int retStatus, String retMessage) {
            Log.d(TAG, "getOrderResultCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage);
        }

        @Override
        public void initCallBack(int retStatus, String retMessage) {
            Log.d(TAG, "initCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage);
            if (retStatus == 1) {
                Log.d(TAG, "===sdk初始化成功");
            } else {
                Log.d(TAG, "===sdk初始化失败");
            }
        }

        @Override
        public void loginCallBack(String loginUserId, String loginUserName, String loginAuthToken, String loginOpenId,
                                  boolean switchUserFlag, int retStatus, String retMessage) {
            Log.d(TAG, "loginCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage + ",loginUserId#" + loginUserId
                    + ",loginUserName#" + loginUserName + ",loginOpenId#" + loginOpenId
                    + ",switchUserFlag#" + switchUserFlag);
            // Both success cases set the same state; only loginStatus differs, 2 for an account
            // switch and 1 for a normal login. The token JSON is built from a fixed type string,
            // the game key, the open id and the SDK auth token.
            if (retStatus == 1) {
                if (switchUserFlag) {
                    Log.d(TAG, "===切换账号成功 ");
                    mIsLogined = true;
                    loginStatus = 2;
                    mNeedNotifyLoginStatus = true;
                    UserId = loginUserId;
                    OpenId = loginOpenId;
                    Token = getJsonStr("kuaifa", APP_GAMEKEY, OpenId, loginAuthToken);
                    Log.d(TAG, "OpenId===" + OpenId);
                } else {
                    Log.d(TAG, "===登录成功 ");
                    mIsLogined = true;
                    loginStatus = 1;
                    mNeedNotifyLoginStatus = true;
                    UserId = loginUserId;
                    OpenId = loginOpenId;
                    Token = getJsonStr("kuaifa", APP_GAMEKEY, OpenId, loginAuthToken);
                    Log.d(TAG, "OpenId===" + OpenId);
                }
            } else {
                // A failed account switch does not raise the notify flag, so native code is not
                // told; a failed normal login is reported with status 0.
                if (switchUserFlag) {
                    Log.d(TAG, "===切换帐号登录失败 ");
                    mIsLogined = false;
                    loginStatus = 0;
                } else {
                    Log.d(TAG, "===登录失败 ");
                    mIsLogined = false;
                    loginStatus = 0;
                    mNeedNotifyLoginStatus = true;
                }
            }

        }

        @Override
        public void logoutCallBack(int retStatus, String retMessage) {
            Log.d(TAG, "logoutCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage);
            // A completed logout is reported to native code with status 2, the same code as an
            // account switch.
            if (retStatus == 1) {
                Log.d(TAG, "===注销成功， 调用sdk的登录 ");
                mIsLogined = false;
                loginStatus = 2;
                mNeedNotifyLoginStatus = true;
            }
        }

        @Override
        public void payCallBack(String payKitOrderId, int retStatus, String retMessage) {
            Log.d(TAG, "payCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage + ",payKitOrderId#" + payKitOrderId);
            // SDK success does not settle the order: the status is set to 0 and a poll pass starts
            // at once, which finds the order because OnJSONRequestDone already put it in
            // mOrderList. The report then uses iPrice from the last payPurchase.
            if (retStatus == 1) {
                Log.d(TAG, "===支付成功");

                mCurPayInfo.mServerStatus = 0;
                requestOrderInfo();

                Log.d(TAG, "===reqPerpaidSuccess///End");
                // 	支付统计
                ParamsContainer mPaycontainer = new ParamsContainer();
                mPaycontainer.putInt("amount", iPrice);
                mPaycontainer.putString("ordernumber", payKitOrderId);
                mPaycontainer.putString("productdesc", mCurPayInfo.mDesc);
                sdkObj.Collections.onDatas(DataTypes.DATA_PAY, mPaycontainer);
                Log.d(TAG, "===支付统计///End");
            } else {
                Log.d(TAG, "===支付失败");

                // An SDK failure is reported as failed through update() without asking the server;
                // the ledger file is not rewritten here.
                mCurPayInfo.mServerStatus = 2;         //充值失败
                mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
                synchronized (mNotifyList) {
                    mNotifyList.add(mCurPayInfo);
                }
            }
        }

        @Override
        public void pushReceiveCallBack(int retStatus, String retMessage) {
            Log.d(TAG, "pushReceiveCallBack-->" + "retStatus#" + retStatus + ",retMessage#" + retMessage);
        }

    };

    /**
     * Whole-unit price from the last payPurchase call.
     */
    int iPrice = 0;
    /**
     * Handles the model "1" order-id request started by doRequestOrderId.
     */
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub req) {
            // The request is gone, so the stub is cleared before hiding the spinner.
            mRequestOrder = null;
            hideProgressDialog();
        }

        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub req) {
            // Responses for a stub that has since been replaced or cancelled are ignored.
            if (mRequestOrder == req) { // 最初的RequestOrder请求
                mRequestOrder = null;
                if (null != req.mJSONObject && req.mJSONObject.has("payId")) { // 成功的话应该返回{“payId”:”xxxx”}
                    try {
                        // A missing or non-string "payId" value is treated as a failed request.
                        mCurPayInfo.mOrderID = req.mJSONObject.getString("payId");// 充值订单号
                        Log.d(TAG, "mOrderID===" + mCurPayInfo.mOrderID);
                    } catch (Exception e) {// 否则当成错误请求
                        onError();
                        return;
                    }

                    // The order is recorded and saved before paying, so a crash during the SDK pay
                    // screen still leaves an id that polling can settle.
                    synchronized (mOrderList) {// 请求成功，保存入文件
                        mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);

                        save();
                    }

                    doPay();// 获得订单成功，调用快发的充值方法
                    hideProgressDialog();
                } else {
                    onError();
                }
            }
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub req, int code) {
            // mRequestOrder is cleared first, so the cancel() inside onError only keeps the order
            // if it already had an id.
            mRequestOrder = null;
            hideProgressDialog();
            onError();
        }

    };

    // 此处为服务器返回结果回调
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        // Whatever the outcome, each callback releases its orders from mRequestStatusList and
        // schedules the next pass, so the poll loop keeps going while orders are pending.
        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub req) {
            Vector<PayInfo> payinfos = (Vector<PayInfo>) req.mUserData;

            if (null != payinfos) {
                int size = payinfos.size();

                synchronized (mRequestStatusList) {
                    for (int i = 0; i < size; ++i) {
                        mRequestStatusList.remove(payinfos.elementAt(i).mOrderID);
                    }
                }
            }

            scheduleNextRequest(mRequestInterval);
        }

        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub req) {
            // Each element is expected as {"payId": ..., "status": n}; elements without both keys
            // or with unknown ids are skipped. A malformed element aborts the rest of the array
            // silently, but the ids are still released below.
            try {
                if (null != req.mJSONArray) {
                    JSONArray array = req.mJSONArray;

                    synchronized (mOrderList) {
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject jsonObj = array.getJSONObject(i);

                            if (jsonObj.has("payId") && jsonObj.has("status")) {
                                String orderID = jsonObj.getString("payId");

                                PayInfo payinfo = mOrderList.get(orderID);

                                if (null != payinfo) {
                                    payinfo.mServerStatus = jsonObj.getInt("status");

                                    Log.d(TAG, "payinfo.mServerStatus===" + payinfo.mServerStatus);
                                    switch (payinfo.mServerStatus) {
                                        case 1:
                                            // Paid and failed orders are queued for update(); they
                                            // stay in mOrderList until finishPurchase removes
                                            // them.
                                            payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
                                            synchronized (mNotifyList) {
                                                mNotifyList.add(payinfo);
                                            }
                                            break;
                                        case 2:
                                            payinfo.mStatus = PayInfo.STATUS_FAILED;
                                            synchronized (mNotifyList) {
                                                mNotifyList.add(payinfo);
                                            }
                                            break;
                                        case 3://支付异常,继续轮询
                                            // Status 3 and unknown codes put the order back to 0,
                                            // so the next pass polls it again while its budget
                                            // lasts.
                                            payinfo.mServerStatus = 0;
                                            break;
                                        case 4:
                                            // Removed from memory only; the file keeps the order
                                            // until the next save().
                                            mOrderList.remove(orderID);
                                            break;
                                        default:
                                            payinfo.mServerStatus = 0;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            Vector<PayInfo> payinfos = (Vector<PayInfo>) req.mUserData;

            if (null != payinfos) {
                int size = payinfos.size();

                synchronized (mRequestStatusList) {
                    for (int i = 0; i < size; ++i) {
                        mRequestStatusList.remove(payinfos.elementAt(i).mOrderID);
                    }
                }
            }

            scheduleNextRequest(mRequestInterval);// 每隔mRequestInterval毫秒请求一次
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub req, int code) {
            // A failed poll keeps all statuses unchanged and just tries again after
            // mRequestInterval.
            Vector<PayInfo> payinfos = (Vector<PayInfo>) req.mUserData;

            if (null != payinfos) {
                int size = payinfos.size();

                synchronized (mRequestStatusList) {
                    for (int i = 0; i < size; ++i) {
                        mRequestStatusList.remove(payinfos.elementAt(i).mOrderID);
                    }
                }
            }

            scheduleNextRequest(mRequestInterval);
        }

    };

}
