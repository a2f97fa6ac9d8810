/*
 * Sends account bind, bind-query, unbind and start-log requests to a server, each on its own
 * background thread. initRequestParams fills static device and game fields that every request
 * reads, so it should run first. Each public request method builds a name/value list and hands it
 * to HttpRequestThread. That thread appends shared fields, turns the list into one string with
 * SystemUtils.paramsToJson, and sends it as a single URL-encoded data parameter to
 * KZBindGameInstance.REQUEST_URL. It then reports the outcome through RequestDataCallback, while
 * WriteNetLog runs a timed series of start-log reports with no callback.
 */
package com.vellavik.bindgamesdk.network;

import android.content.Context;
import android.util.Log;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.SystemUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class KZSDKRequestClient{

    public static final String REQUEST_INTERFACE_URL_FORMAL = "https://api.example/android?";
    public static final String REQUEST_INTERFACE_URL_TEST = "https://apitest.example/android?";
    /**
     * Request types are passed back unchanged as the requestType argument of RecvResponse, so one
     * callback can tell replies apart; the start-log type is only sent with a null callback.
     */
    public static final int REQUEST_TYPE_BIND_CHECK_INFO = 1;
    public static final int REQUEST_TYPE_BIND_GET_INFO = 2;
    public static final int REQUEST_TYPE_BIND = 3;
    public static final int REQUEST_TYPE_UNBIND = 4;
    public static final int REQUEST_TYPE_UNBIND_SUCCESS = 5;
    public static final int REQUEST_TYPE_WRITE_LOG = 29;
    /**
     * Error codes for RecvResponse: success only for an HTTP 200 whose body passes
     * SystemUtils.checkIsJsonString, failed for any other status or a non-JSON body, network when
     * sending or reading throws an IOException.
     */
    public static final int REQUEST_ERROR_SUCC = 0;
    public static final int REQUEST_ERROR_FAILED = 1;
    public static final int REQUEST_ERROR_NETWORK = 2;
    /**
     * Shared static state read by every request thread; until initRequestParams runs, requests
     * carry these initializer values and the log fields below stay null.
     */
    public static String mDeviceId = "abcddeee";
    public static String mGameId  = "4400000";
    public static String mDeviceOS = "android";
    public static String mDeviceMac = "";
    public static String mDeviceMetric = "";
    public static String mDevResolution = "";
    /**
     * Set by WriteNetLog just before a log series starts and sent unchanged in every report of
     * that series.
     */
    private static String StartTime;
    private static String mGamelanguage;
    private static String mGameversion;
    private static String mGamename;
    private static String mLocation_identification;
    private static String mRegisterway;

    /**
     * Because these fields are static, a call affects every request built after it, from any
     * instance of this class.
     */
    public static void initRequestParams(Context context,String gameId_in,String locationIdentification,String productName,String gamelanguage,String gameversion,String registerway){
        mDeviceOS = "android";
        mGameId = gameId_in;
        mDevResolution = SystemUtils.getScreenDisplayMetrice(context);
        mLocation_identification = locationIdentification;
        mGamename = productName;
        mGamelanguage = gamelanguage;
        mGameversion = gameversion;
        mRegisterway = registerway;
        mDeviceMac = SystemUtils.getMacAddress(context);
        mDeviceId = SystemUtils.getDeviceId(context);
        mDeviceMetric = SystemUtils.getDeviceMetric(context);
        Log.d("KZSDKRequest", "OS:"+mDeviceOS+"  \n MAC:"+mDeviceMac+"  \nDeviceID:"+mDeviceId);
    }

    /**
     * Returns at once; the result arrives through callback on the new thread with request type
     * REQUEST_TYPE_BIND_CHECK_INFO (1).
     */
    public void BindCheck(KZSDKRequestClient.RequestDataCallback callback,String account,String password){
        List<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("account", account));
        request.add(new BasicNameValuePair("password",password));
        Thread bindCheckThread = new HttpRequestThread(request, KZSDKRequestClient.REQUEST_TYPE_BIND_CHECK_INFO, "WowsBindCheck",callback);
        bindCheckThread.start();
    }

    /**
     * Sent with request type REQUEST_TYPE_BIND, not REQUEST_TYPE_BIND_GET_INFO, so the callback
     * sees 3.
     */
    public void bindInfo(KZSDKRequestClient.RequestDataCallback callback,String account,String password,String gameAreaId,String areaID,String sourceID,String roleID){
        List<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("account", account));
        request.add(new BasicNameValuePair("password",password));
        request.add(new BasicNameValuePair("gameAreaID",gameAreaId));
        request.add(new BasicNameValuePair("areaID",areaID));
        request.add(new BasicNameValuePair("sourceID",sourceID));
        request.add(new BasicNameValuePair("roleID",roleID));
        Thread bindInfoThread = new HttpRequestThread(request, KZSDKRequestClient.REQUEST_TYPE_BIND, "WowsBind",callback);
        bindInfoThread.start();
    }

    /**
     * Queries by area, source and role only, with no credentials; the callback sees request type
     * 2.
     */
    public void GetBindInfo(KZSDKRequestClient.RequestDataCallback callback,String areaID,String sourceID,String roleID){
        List<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("areaID", areaID));
        request.add(new BasicNameValuePair("sourceID",sourceID));
        request.add(new BasicNameValuePair("roleID",roleID));
        Thread getBindInfoThread = new HttpRequestThread(request, KZSDKRequestClient.REQUEST_TYPE_BIND_GET_INFO, "WowsBoundInfo",callback);
        getBindInfoThread.start();
    }

    /**
     * Takes the same three identifiers as GetBindInfo; the reply arrives with REQUEST_TYPE_UNBIND
     * (4).
     */
    public void UnBind(KZSDKRequestClient.RequestDataCallback callback, String areaID, String sourceID, String roleID){
        List<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("areaID", areaID));
        request.add(new BasicNameValuePair("sourceID",sourceID));
        request.add(new BasicNameValuePair("roleID",roleID));
        Thread unbindThread = new HttpRequestThread(request, KZSDKRequestClient.REQUEST_TYPE_UNBIND, "WowsUnbind",callback);
        unbindThread.start();
    }

    /**
     * Returns immediately; the report series runs on a WriteLogThread for about 1417 seconds, the
     * sum of its sleep durations. Calling it again resets StartTime for any series still running.
     */
    public void WriteNetLog(){
        StartTime = SystemUtils.getLocalTime();
        WriteLogThread writeLogThread = new WriteLogThread();
        writeLogThread.start();
    }

    /**
     * Sends one report on its own request thread, then blocks the calling thread for duration ms,
     * so the startDuration sent is the wait that follows this report, not the time elapsed so far.
     */
    private void writeLog(int duration){
        List<NameValuePair> request = new ArrayList<NameValuePair>();
        request.add(new BasicNameValuePair("gameID", mGameId));
        request.add(new BasicNameValuePair("areaFlag", mLocation_identification));
        request.add(new BasicNameValuePair("productName",mGamename));
        request.add(new BasicNameValuePair("gameLan",mGamelanguage));
        request.add(new BasicNameValuePair("gameVs",mGameversion));
        request.add(new BasicNameValuePair("regChannel",mRegisterway));
        request.add(new BasicNameValuePair("regDev",SystemUtils.getMobileModel()));
        request.add(new BasicNameValuePair("devSN", mDeviceId));
        request.add(new BasicNameValuePair("devMac", mDeviceMac));
        request.add(new BasicNameValuePair("devResolution", mDevResolution));
        request.add(new BasicNameValuePair("devOS", mDeviceOS));
        request.add(new BasicNameValuePair("devOSVs", SystemUtils.getMobileOsVersion()));
        request.add(new BasicNameValuePair("startTime", StartTime));
        request.add(new BasicNameValuePair("openUDID", ""));
        request.add(new BasicNameValuePair("adUDID", ""));
        request.add(new BasicNameValuePair("appUDID", ""));
        request.add(new BasicNameValuePair("startDuration", String.valueOf(duration)));
        try {
            new HttpRequestThread(request, KZSDKRequestClient.REQUEST_TYPE_WRITE_LOG, "StartLog",null).start();
            // The sleep spaces the reports; an interrupt only cuts this one wait short, and the
            // caller goes on to the next report.
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports go out at about 0, 2, 7, 37, 97, 217 and 517 seconds after start, each tagged with
     * the pause that follows it; for example the third is sent at 7 s carrying 30000.
     */
    private class WriteLogThread extends Thread{

        @Override
        public void run() {
            writeLog(2000);
            writeLog(5000);
            writeLog(30000);
            writeLog(60000);
            writeLog(120000);
            writeLog(300000);
            writeLog(900000);
        }
    }

    /**
     * One request per thread: parameters, type, method name and callback are fixed at
     * construction, and the thread is started once.
     */
    private class HttpRequestThread extends Thread{
        private List<NameValuePair> mRequestParams;
        private int mRequestType;
        private String mRequestMethod;
        private KZSDKRequestClient.RequestDataCallback mCallback;
        /**
         * Chooses POST, which also repeats the data parameter in a form body, over GET; it starts
         * false.
         */
        private boolean mPost = false;

        /**
         * Appends stamp, deviceSN and gameID to the caller's own list, not a copy, so a list
         * handed in must not be reused for another request. The timestamp is taken here at
         * construction, not when the request is sent.
         */
        public HttpRequestThread(List<NameValuePair> request,int requestType,String requestMethod,KZSDKRequestClient.RequestDataCallback callback){
            mRequestParams = request;
            mRequestParams.add(new BasicNameValuePair("stamp", System.currentTimeMillis() + ""));
            mRequestParams.add(new BasicNameValuePair("deviceSN", mDeviceId));
            mRequestParams.add(new BasicNameValuePair("gameID", mGameId));
            mRequestMethod = requestMethod;
            mRequestType = requestType;
            mCallback = callback;
        }

        @Override
        public void run() {
            try {
                // The method name is added last, and then the whole list, shared fields included,
                // becomes one string.
                mRequestParams.add(new BasicNameValuePair("method", mRequestMethod));
                String jsonString = SystemUtils.paramsToJson(mRequestParams);
                // The payload may carry account credentials, so only the method is logged
                Log.d("InterfaceRequest", "Method:"+mRequestMethod);

                // The server receives a single data parameter; URLEncodedUtils escapes the JSON so
                // it fits in the query string after REQUEST_URL.
                List<NameValuePair> request = new ArrayList<NameValuePair>();
                request.add(new BasicNameValuePair("data", jsonString));
                HttpResponse response = null;
                String url = KZBindGameInstance.REQUEST_URL + URLEncodedUtils.format(request, "UTF-8");
                if(mPost){
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setEntity(new UrlEncodedFormEntity(request, "UTF-8"));
                    HttpClient client = new DefaultHttpClient();
                    response = client.execute(postRequest);
                }else{
                    Log.d("Request", "Get:"+KZBindGameInstance.REQUEST_URL);
                    HttpGet getRequest = new HttpGet(url);
                    // GET uses the client from ConnectionManager, while POST builds a plain
                    // DefaultHttpClient.
                    HttpClient nHttpClient = ConnectionManager.getNewHttpClient();
                    response = nHttpClient.execute(getRequest);
                }
                // Only status 200 reads the body; any other status reports REQUEST_ERROR_FAILED
                // with a null response string.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String responseRawData = EntityUtils.toString(response.getEntity());
                    Log.d("Request", "response:"+responseRawData.trim());
                    if(mCallback != null){
                        // A 200 reply still counts as failed unless SystemUtils.checkIsJsonString
                        // accepts it.
                        if(responseRawData != null && SystemUtils.checkIsJsonString(responseRawData)){
                            mCallback.RecvResponse(REQUEST_ERROR_SUCC, mRequestType, responseRawData);
                        }else{
                            mCallback.RecvResponse(REQUEST_ERROR_FAILED, mRequestType, null);
                        }
                    }
                }else{
                    if(mCallback != null)
                        mCallback.RecvResponse(REQUEST_ERROR_FAILED, mRequestType, null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if(mCallback != null)
                    mCallback.RecvResponse(REQUEST_ERROR_NETWORK, mRequestType, null);
            } catch (IOException e) {
                e.printStackTrace();
                if(mCallback != null)
                    mCallback.RecvResponse(REQUEST_ERROR_NETWORK, mRequestType, null);
            }
        }
    }

    /**
     * RecvResponse runs on the request's background thread, not the caller's, so UI work must be
     * posted back; responseString is non-null only with REQUEST_ERROR_SUCC.
     */
    public static interface RequestDataCallback{
        public void RecvResponse(int errorCode, int requestType, String responseString);
    }
}
