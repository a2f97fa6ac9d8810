/*
 * Loads bytes for native callers, each named by an int handle, from local files, packaged assets,
 * a disk cache or HTTP; it also stores code segments and unpacks downloaded zip packages into the
 * cache. loadFile/loadFileWithPost queue a FileStub, and each update() call drains the queues
 * through loadFile(FileStub). That call either answers at once via
 * nativeOnFileDone/nativeOnFileError or starts an HTTP request, grouping URLs under a registered
 * mask into a BatchStub that sendBatches sends as one POST. HTTP callbacks end in onFileLoad,
 * which falls back to the cached copy on failure or 304 and saves fresh responses into numbered
 * slot folders.
 */
package com.zennobex.android.jgxcore;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One instance per JNIApp. The constructor fixes mCacheDir and its subfolders, and every cache,
 * code segment and temp path is built under it, so the constructor must have run before any load
 * or clear call.
 */
public class JNIFileLoader {
private final String TAG = "FileLoader";
	
	/**
	 * Static switch for the Log.i traces of cache hits, HTTP loads and downloader errors; failed
	 * loads are logged regardless.
	 */
	public static Boolean mDebug = false;
	
	public final int PRIORITY_MAX = 1000;
	public final int PRIORITY_PAGE = 800;
	public final int PRIORITY_DWR = 500;
	public final int PRIORITY_RES = 200;
	public final int PRIORITY_MIN = 0;
	
	public String mDKTPath = null;
	/**
	 * Extra input to TextKit.getURLCacheName for cache file names, so changing it through
	 * setmAppCache or closemAppCache changes which cache files later lookups and saves hit;
	 * clearSystemCache and the code segment methods pass null instead.
	 */
	public String mAppCache = null;
	public TimeZone mTimeZone = null;
	/**
	 * Shared by getDateString, which overwrites its time on every call, so dates come out in the
	 * device's default time zone.
	 */
	public Calendar mCalendar = null;
	/**
	 * Requests queued with a non-zero iType; update() drains these after mSyncList.
	 */
	private Vector<FileStub> mAsyncList = new Vector<FileStub>();
	/**
	 * Requests queued with iType 0; update() serves these first.
	 */
	private Vector<FileStub> mSyncList = new Vector<FileStub>();
	
	/**
	 * HTTP stubs started for a FileStub or BatchStub, kept so reset() can cancel them; each
	 * listener callback removes its own stub.
	 */
	private Vector<JNIHttpStub> vHttpList = new Vector<JNIHttpStub>();
	/**
	 * Batches being filled during the current update(); sendBatches fires each one and empties the
	 * list.
	 */
	public Vector<BatchStub> vBatchList = new Vector<BatchStub>();
	
	public JNIApp mMainApp = null;
	
    public File mCacheDir = null;
    public File mCookieDir = null;
    public File mTempDir = null;
    public File mCodeSegDir = null;

    /**
     * Callbacks into native code keyed by the caller's iCObject handle; file and asset loads pass
     * a null content type, while cache and HTTP results pass the stored or response type.
     */
    private native void nativeOnFileDone(int iCObject, byte[] dData, String sContentType);
    private native void nativeOnFileError(int iCObject);
    
    /**
     * One load request, also acting as the HTTP listener for its own request so responses come
     * straight back into onFileLoad with this stub.
     */
    public class FileStub implements JNIHttpListener {
        public String sURL = null;
        public long iSHACode = 0;
        public byte[] aPostData = null;
        public byte[] aData = null;
        /**
         * Bit set of NO_CACHECHECK, NO_CACHESAVE and NO_UPDATECHECK; OnHttpDone may add NO_CACHE
         * when the server forbids caching.
         */
        public int iFlag = 0;
        public int iVersion = 0;
        public JNIHttpStub oHttpStub = null;
        public String sContentType = "";
        public int iPriority = 0;
        /**
         * Store time of the cached copy found by loadFile, or 0 when none was found; passed with
         * the HTTP request and, in a batch, written into the request body as a date string.
         */
        public long cacheTime = 0;
        public int iCObject = 0;
        public String sLoadURL = null;
        /**
         * Set by cancel(); onFileLoad then returns without any native callback, which also covers
         * batched stubs that have no HTTP stub of their own to cancel.
         */
        public boolean bCancel = false;
        
        /**
         * A cancelled request only leaves vHttpList; no native callback is made.
         */
        public int OnHttpCancel(JNIHttpStub iHttpStub) {
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            return 0;
        }
        
        /**
         * Turns Cache-Control into a max-age in seconds, -1 when absent or unparsable, then hands
         * the response to onFileLoad with the response date as cache time and the max-age as
         * iMaxAge. For "public, max-age=3600, must-revalidate" the text after "max-age=" is cut at
         * the first comma, giving 3600. A missing header leaves -1 and the flags untouched, so a
         * dated response is still saved and later counts as never stale in loadFile.
         */
        public int OnHttpDone(JNIHttpStub iHttpStub) {
            String sCacheControl = iHttpStub.getRespondHeader("Cache-Control");
            String sContentType = iHttpStub.getRespondHeader("Content-Type");
            int iCacheTime = -1;
            if (sCacheControl != null) {
                if (-1 == sCacheControl.indexOf("max-age=0") && -1 == sCacheControl.indexOf("no-cache")) {
                    int iStart = -1;
                    try {
                        iStart = sCacheControl.indexOf("max-age=");
                        if (iStart >= 0) {
                            String sCacheTime = sCacheControl.substring(iStart + "max-age=".length()).trim();
                            int iEnd = sCacheTime.indexOf(',');
                            if (iEnd >= 0) {
                                sCacheTime = sCacheTime.substring(0, iEnd);
                            }
                            iCacheTime = Integer.parseInt(sCacheTime);
                        }
                    } 
                    catch (Exception e1) {}
                }
                else {
                    // Either marker makes onFileLoad skip saving this response; the max-age stays
                    // -1.
                    iFlag |= NO_CACHE;
                }
            }
            
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            
            JNIFileLoader.this.onFileLoad(this, iHttpStub.getRespondContent(), iHttpStub.getDate(), iHttpStub.getStatusCode(), iCacheTime, sContentType);
            return 0;
        }
        
        /**
         * Reports status 0 with no data, which onFileLoad treats as a failure and answers from the
         * cached copy if one exists.
         */
        public int OnHttpError(JNIHttpStub iHttpStub) {
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            
            JNIFileLoader.this.onFileLoad(this, null, 0, 0, 0, "");
            return 0;
        }
        
        /**
         * A non-empty post body switches the request to POST with that body; otherwise the request
         * keeps its default method.
         */
        public int OnHttpOpen(JNIHttpStub iHttpStub) {
            if (aPostData != null && aPostData.length > 0) {
                iHttpStub.setMethod("POST");
                iHttpStub.setRequestContent(aPostData);
            }
            return 0;
        }
        
        public int getPriority () {
        	return iPriority;
        }
        
        /**
         * Also updates an HTTP request already started; loadFile(String...) calls this before any
         * request exists, so there it only records the value.
         */
        public void setPriority (int priority) {
			iPriority = priority;
			if (oHttpStub != null) {
				oHttpStub.setPriority(priority);
			}        	
        }
    }
    
    /**
     * In-memory form of one cache file, fields in the order saveCacheFile writes them: iTime is
     * when the content was stored or last revalidated, iMaxAge its lifetime in seconds (negative
     * means never stale), iLastUsed when it was last stored or served as a fallback.
     */
    public class CacheStub {
        public String sURL = null;
        public String sContentType = null;
        public long iLastUsed = 0;
        public long iTime = 0;
        public int iMaxAge = -1;
        public byte[] fileData = null;
    }
    
    /**
     * Parallel lists: the mask at index i maps to the batch endpoint at index i, and setHttpBatch
     * adds or removes both together to keep them aligned.
     */
    private Vector<String> vBatchURLMasks = new Vector<String>();
    private Vector<String> vBatchURLs = new Vector<String>();


    
    /**
     * Collects FileStubs whose URL starts with one mask and fetches them in one POST to sURL. The
     * body is an int count followed, per stub, by its URL and the date of its cached copy; the
     * reply holds, per stub in the same order, an int status, a UTF-8 content type, an int
     * max-age, an int size and that many data bytes.
     */
    public class BatchStub implements JNIHttpListener {
        public String sURL = null;
        public String sURLMask = null;
        public Vector<FileStub> iStubList = new Vector<FileStub>();
        public JNIHttpStub oHttpStub = null;
        
        public int OnHttpCancel(JNIHttpStub iHttpStub) {
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            return 0;
        }
        
        /**
         * Reads one reply entry per queued stub, in queue order, passing each to onFileLoad with
         * the current time as cache time; a non-200 reply sends every stub down the failure path.
         * For three stubs whose second entry cannot be read, the first is delivered and the second
         * and third fall back to their cached copies or report an error.
         */
        public int OnHttpDone(JNIHttpStub iHttpStub) {
            int sStatus = iHttpStub.getStatusCode();
            int iCount = iStubList.size();
            if (sStatus == HttpURLConnection.HTTP_OK) {
                InputBuf iter = new InputBuf();
                byte[] aContent = iHttpStub.getRespondContent();
                int iContentSize = (aContent != null) ? aContent.length : 0;
                iter.SetBuf(aContent);
                
                for (int iIter = 0; iIter < iCount; iIter++) {
                    try {
                        int iCode = iter.ReadInt();
                        String sType = iter.ReadUTF8();
                        int iMaxAge = iter.ReadInt();
                        FileStub fsStub = iStubList.elementAt(iIter);
                        long iCurTime = System.currentTimeMillis();
                        int lSize = iter.ReadInt();
                        // An entry claiming more bytes than the whole reply holds is handled like
                        // a read error.
                        if (lSize > iContentSize) {
                            throw new IOException("invalid batch entry size: " + lSize);
                        }
                        byte[] dData = null;
                        // A size of 0 or less leaves dData null, which onFileLoad handles as a
                        // failed load.
                        if (lSize > 0) {
                            dData = new byte[lSize];
                            iter.ReadData(dData);
                        }
                        JNIFileLoader.this.onFileLoad(fsStub, dData, iCurTime, iCode, iMaxAge, sType);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // the reply can't be read past a bad entry: it and those after it fail
                        for (; iIter < iCount; iIter++) {
                            JNIFileLoader.this.onFileLoad(iStubList.elementAt(iIter), null, 0, 0, 0, "");
                        }
                    }
                }
                
                iter.close();
            }
            else {
                for (int it = 0; it < iCount; it++) {
                    FileStub fsStub = iStubList.elementAt(it);
                    JNIFileLoader.this.onFileLoad(fsStub, null, 0, 0, 0, "");
                }
            }
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            return 0;
        }
        
        /**
         * Transport failure: every stub in the batch goes down the fallback path in onFileLoad.
         */
        public int OnHttpError(JNIHttpStub iHttpStub) {
            int iCount = iStubList.size();
            for (int iIter = 0; iIter < iCount; iIter++) {
                FileStub fsStub = iStubList.elementAt(iIter);
                JNIFileLoader.this.onFileLoad(fsStub, null, 0, 0, 0, "");
            }
            JNIFileLoader.this.vHttpList.removeElement(iHttpStub);
            return 0;
        }
        
        /**
         * Writes the batch request body; a stub without a cached copy has cacheTime 0, so its date
         * string is the epoch shown in the default time zone.
         */
        public int OnHttpOpen(JNIHttpStub iHttpStub) {
            OutputBuf oOut = new OutputBuf();
            int iCount = iStubList.size();
            try {
                oOut.WriteInt(iCount);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            
            for (int iIter = 0; iIter < iCount; iIter++) {
                try {
                    FileStub fsStub = iStubList.elementAt(iIter);
                    oOut.WriteUTF8(fsStub.sURL);
                    Date cacheDate = new Date(fsStub.cacheTime);
                    oOut.WriteUTF8(JNIFileLoader.this.getDateString(cacheDate));
                }
                catch (Exception e) {

                }
            }
            iHttpStub.setRequestContent(oOut.ToByteArray());
            
            oOut.close();
            
            return 0;
        }
        
        /**
         * With no stubs nothing is sent; with one stub the batch wrapper is skipped and that stub
         * is requested directly at its own resolved URL and cache time; with two or more a POST
         * goes to sURL at priority 200 plus the count, so five stubs give 205.
         */
        public void endBatch() {
            int iCount = iStubList.size();
            if (iCount == 0) {
                sURL = null;
                sURLMask = null;
            }
            else if (iCount == 1) {
                FileStub fsStub = iStubList.elementAt(0);
                fsStub.oHttpStub = mMainApp.mHttpHub.request(fsStub.sLoadURL, fsStub, fsStub.cacheTime, true, fsStub.iPriority);
                JNIFileLoader.this.vHttpList.addElement(fsStub.oHttpStub);
                sURL = null;
                sURLMask = null;
            }
            else {
                oHttpStub = mMainApp.mHttpHub.request(sURL, this, 0, true, 200 + iCount);
                oHttpStub.setMethod("POST");
                JNIFileLoader.this.vHttpList.addElement(oHttpStub);
            }
        }
    }

    /**
     * Accepts names that start with prefix and whose remainder ends with endfix; a null prefix
     * skips the first test and a null endfix accepts any remainder. With prefix "ab" and endfix
     * ".js", "abx.js" leaves "x.js" and passes, while "ab.js" leaves only ".js", which is not
     * longer than endfix, so it fails.
     */
    private class starFileFilter implements FilenameFilter {
        public String prefix = "";
        public String endfix = null;

        public boolean accept(File dir, String filename) {
            boolean result = false;
            String fex = null;
            if (prefix != null) {
                if (!filename.startsWith(prefix)) {
                    result = false;
                    return result;
                }
                filename = filename.substring(prefix.length());
            }
            if (endfix != null) {
                int idx = filename.length();
                if (idx > endfix.length()) {
                    fex = filename.substring(idx - endfix.length(), idx);
                }
            }
            if (endfix != null && endfix.equals(fex) || endfix == null) {
                result = true;
            }
            return result;
        }
    }
    
    /**
     * Request flags: NO_CACHECHECK skips the cache lookup in loadFile, NO_CACHESAVE stops
     * onFileLoad storing the response, NO_UPDATECHECK serves any cached copy regardless of age,
     * and NO_CACHE (value 3) combines the first two.
     */
    public final int NO_CACHECHECK = 1;
    public final int NO_CACHESAVE = 2;
    public final int NO_UPDATECHECK = 4;
    public final int NO_CACHE = NO_CACHECHECK|NO_CACHESAVE;
    
    private final starFileFilter myFilter = new starFileFilter();

  
    
    /**
     * Picks external app storage when it is mounted and write permission is granted, proving it
     * writable by writing and deleting a 2-byte test.dat; otherwise, or on any exception
     * (including a null from getExternalFilesDir, which fails at exists()), it uses internal app
     * storage. It then creates the cookie, temp and codeseg folders and the slot folders 00 to 31.
     */
    public JNIFileLoader(JNIApp MainApp) {
        mMainApp = MainApp;
        //Create Data Folder
        try {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && 
            		PackageManager.PERMISSION_GRANTED == mMainApp.mMainActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	mCacheDir = mMainApp.mMainActivity.getExternalFilesDir(null);
            	if(!mCacheDir.exists()) {
            		mCacheDir.mkdirs();
            	}
            	//test writable
            	File f = new File(mCacheDir, "test.dat");
                if(f.exists()) {
                	f.delete();
                }
                byte[] data = new byte[2];
                FileOutputStream fout = new FileOutputStream(f);
                fout.write(data);
                fout.flush();
                fout.close();
            	if(f.exists()) {
            		f.delete();
            	}
            }
            else {
            	mCacheDir = mMainApp.mMainActivity.getFilesDir();
            }
        } catch (Exception e) {
        	e.printStackTrace();
            mCacheDir = mMainApp.mMainActivity.getFilesDir();
        }
        if(!mCacheDir.exists())	mCacheDir.mkdirs();
        mCookieDir = new File(mCacheDir, "cookie");
        if(!mCookieDir.exists()) mCookieDir.mkdirs();
        mTempDir = new File(mCacheDir, "temp");
        if(!mTempDir.exists()) mTempDir.mkdirs();
        mCodeSegDir = new File(mCacheDir, "codeseg");
        if(!mCodeSegDir.exists()) mCodeSegDir.mkdirs();
        
        mTimeZone = TimeZone.getDefault();
        mCalendar = Calendar.getInstance();
        
        //Create Data Folder
        for (int i = 0; i < 32; i++) {
            // Slot folders must exist up front because saveCacheFile and saveDataAsCache open
            // "NN/name" paths without creating parent folders.
            File f = new File(mCacheDir, String.format("%02d", i));
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }
    
    /**
     * Drops queued requests and pending batches and cancels every in-flight HTTP request, leaving
     * the cache on disk untouched.
     */
    public void reset() {
        mAsyncList.removeAllElements();
        mSyncList.removeAllElements();
        for (int i = 0; i < vHttpList.size(); i++) {
            vHttpList.elementAt(i).cancel();
        }
        vHttpList.removeAllElements();
        vBatchList.removeAllElements();
    }
    
    /**
     * Returns the first batch for this mask holding at most 10 stubs, else opens a new one, so a
     * batch can reach 11: 25 requests under one mask become batches of 11, 11 and 3. The mask is
     * compared by reference, which matches because batchFile passes the very String stored in
     * vBatchURLMasks.
     */
    public BatchStub getBatch(String sURLMask, String sURL) {
        int iCount = vBatchList.size();
        
        for (int iIter = 0; iIter < iCount; iIter++) {
            BatchStub bsStub = vBatchList.elementAt(iIter);
            if (bsStub.sURLMask == sURLMask && bsStub.iStubList.size() <= 10) {
                return bsStub;
            }
        }
        BatchStub bsStub = new BatchStub();
        bsStub.sURLMask = sURLMask;
        bsStub.sURL = sURL;
        vBatchList.addElement(bsStub);
        return bsStub;
    }
    
    /**
     * Formats as "EEE MMM dd HH:mm:ss yyyy" in the default time zone with no zone suffix; day,
     * hour, minute and second below 10 get a leading zero, so 7 becomes "07", and the year is
     * appended as is.
     */
    public String getDateString(Date currentDate) {
        String sResult = "";
        mCalendar.setTime(currentDate);
        
        switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY: {
            sResult = sResult + "Sun";
            break;
        }
        case Calendar.MONDAY: {
            sResult = sResult + "Mon";
            break;
        }
        case Calendar.TUESDAY: {
            sResult = sResult + "Tue";
            break;
        }
        case Calendar.WEDNESDAY: {
            sResult = sResult + "Wed";
            break;
        }
        case Calendar.THURSDAY: {
            sResult = sResult + "Thu";
            break;
        }
        case Calendar.FRIDAY: {
            sResult = sResult + "Fri";
            break;
        }
        case Calendar.SATURDAY: {
            sResult = sResult + "Sat";
            break;
        }
        }
        
        sResult = sResult + " ";
        switch (mCalendar.get(Calendar.MONTH)) {
        case Calendar.JANUARY: {
            sResult = sResult + "Jan";
            break;
        }
        case Calendar.FEBRUARY: {
            sResult = sResult + "Feb";
            break;
        }
        case Calendar.MARCH: {
            sResult = sResult + "Mar";
            break;
        }
        case Calendar.APRIL: {
            sResult = sResult + "Apr";
            break;
        }
        case Calendar.MAY: {
            sResult = sResult + "May";
            break;
        }
        case Calendar.JUNE: {
            sResult = sResult + "Jun";
            break;
        }
        case Calendar.JULY: {
            sResult = sResult + "Jul";
            break;
        }
        case Calendar.AUGUST: {
            sResult = sResult + "Aug";
            break;
        }
        case Calendar.SEPTEMBER: {
            sResult = sResult + "Sep";
            break;
        }
        case Calendar.OCTOBER: {
            sResult = sResult + "Oct";
            break;
        }
        case Calendar.NOVEMBER: {
            sResult = sResult + "Nov";
            break;
        }
        case Calendar.DECEMBER: {
            sResult = sResult + "Dec";
            break;
        }
        }
        
        sResult = sResult + " ";
        int iValue = mCalendar.get(Calendar.DAY_OF_MONTH);
        if (iValue < 10) {
            sResult = sResult + "0";
        }
        sResult = sResult + iValue;
        sResult = sResult + " ";
        iValue = mCalendar.get(Calendar.HOUR_OF_DAY);
        if (iValue < 10) {
            sResult = sResult + "0";
        }
        sResult = sResult + iValue;
        sResult = sResult + ":";
        iValue = mCalendar.get(Calendar.MINUTE);
        if (iValue < 10) {
            sResult = sResult + "0";
        }
        sResult = sResult + iValue;
        sResult = sResult + ":";
        iValue = mCalendar.get(Calendar.SECOND);
        if (iValue < 10) {
            sResult = sResult + "0";
        }
        sResult = sResult + iValue;
        sResult = sResult + " ";
        iValue = mCalendar.get(Calendar.YEAR);
        return sResult + iValue;
    }
    
    /**
     * Only builds and queues a stub; nothing is loaded until update() runs. The returned stub is
     * the handle cancel() expects; a non-zero iType queues it as async, 0 as sync.
     */
    public Object loadFile(String sURL, int iFlag, int iVersion, int iType, int priority, int callobject) {
        FileStub fsStub = new FileStub();
        fsStub.sURL = sURL;
        fsStub.iFlag = iFlag;
        fsStub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL, mAppCache));
        fsStub.iVersion = iVersion;
        fsStub.iCObject = callobject;
        fsStub.setPriority(priority);
        if (iType != 0) {
            mAsyncList.addElement(fsStub);
        }
        else {
            mSyncList.addElement(fsStub);
        }
        return fsStub;
    }
    
    /**
     * Same as loadFile(String...) but keeps aData as a POST body, which FileStub.OnHttpOpen sends
     * when the stub is requested directly.
     */
    public Object loadFileWithPost(String sURL, int iFlag, int iVersion, int iType, int priority, int callobject, byte[] aData) {
        FileStub fsStub = new FileStub();
        fsStub.sURL = sURL;
        fsStub.iFlag = iFlag;
        fsStub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(sURL, mAppCache));
        fsStub.iVersion = iVersion;
        fsStub.iCObject = callobject;
        fsStub.aPostData = aData;
        fsStub.setPriority(priority);
        if (iType != 0) {
            mAsyncList.addElement(fsStub);
        }
        else {
            mSyncList.addElement(fsStub);
        }
        return fsStub;
    }
    
    /**
     * Returns 2 when the request was answered on the spot (local file, asset or fresh cache hit,
     * whether success or error) and 0 when it was handed to HTTP or a batch; update() counts only
     * the 2s. The cache is keyed by the original fsStub.sURL, while HTTP and batching use the
     * rewritten sURL.
     */
    public int loadFile(FileStub fsStub) {
    	Date currentDate = new Date();
        String sURL = fsStub.sURL;
        if (fsStub.sURL.startsWith("dkt://")) {
            if (mDKTPath != null) {
                sURL = mDKTPath + sURL.substring(6);
            }
            else {
                sURL = "res://" + sURL.substring(6);
            }
        }
        // camera and audio capture URLs always go through the cache/http path
        if (!sURL.startsWith("cam://") && !sURL.startsWith("capture://audio")) {
            if (sURL.startsWith("file://")) {
                String sFile = sURL.substring(7);
                int iIdx = sFile.indexOf("?");
                if (iIdx >= 0) {
                	sFile = sFile.substring(0, iIdx);
                }
                iIdx = sFile.indexOf(";");
                if (iIdx >= 0) {
                	sFile = sFile.substring(0, iIdx);
                }
                iIdx = sFile.indexOf("#");
                if (iIdx >= 0) {
                	sFile = sFile.substring(0, iIdx);
                }
                // The extension is recorded on the stub, but the native callback receives null as
                // content type.
                fsStub.sContentType = TextKit.getFileExt(sFile);
                File fLocal = new File(sFile);
                if (fLocal.exists() && fLocal.canRead()) {
                    fsStub.aData = new byte[(int)fLocal.length()];
                    try {
                        FileInputStream fin = new FileInputStream(fLocal);
                        fin.read(fsStub.aData);
                        fin.close();
                        nativeOnFileDone(fsStub.iCObject, fsStub.aData, null);
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    	nativeOnFileError(fsStub.iCObject);
                    }
                }
				else {
					Log.i(TAG, String.format("load error, %s", sURL));
					nativeOnFileError(fsStub.iCObject);
				}
                return 2;
			} else if (sURL.startsWith("res://")) {
				String sFile = sURL.substring(6);
				int iIdx = sFile.indexOf("?");
				if (iIdx >= 0) {
					sFile = sFile.substring(0, iIdx);
				}
				iIdx = sFile.indexOf(";");
				if (iIdx >= 0) {
					sFile = sFile.substring(0, iIdx);
				}
				iIdx = sFile.indexOf("#");
				if (iIdx >= 0) {
					sFile = sFile.substring(0, iIdx);
				}
				fsStub.sContentType = TextKit.getFileExt(sFile);
				InputStream fLocal = null;
				try {
					// Assets are looked up under "res/"; a missing asset leaves fLocal null and is
					// reported as an error instead of throwing.
					fLocal = mMainApp.mAssetManager.open("res/" + sFile);
				} catch (IOException e) {
				}
				if (null != fLocal) {
					try {
						// Asset length is not known beforehand, so the stream is copied in
						// 256-byte chunks until read returns -1.
						final int kLoadBufSize = 256;
						byte[] aData = new byte[kLoadBufSize];
						ByteArrayOutputStream fout = new ByteArrayOutputStream();
						int lRead = 0;
						do {
							lRead = fLocal.read(aData);

							if (lRead > 0)
								fout.write(aData, 0, lRead);

						} while (lRead >= 0);
						fsStub.aData = fout.toByteArray();
						fout.close();
						fLocal.close();
						fLocal = null;
						nativeOnFileDone(fsStub.iCObject, fsStub.aData, null);
					} catch (IOException e) {
						Log.i(TAG, String.format("load error, %s", sURL));
						nativeOnFileError(fsStub.iCObject);
					} finally {
						if (null != fLocal) {
							try {
								fLocal.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					Log.i(TAG, String.format("load error, %s", sURL));
					nativeOnFileError(fsStub.iCObject);
				}
				return 2;
			}
        }
        long lCache = 0;
        // A cached copy is served at once when NO_UPDATECHECK is set, its max-age is negative, or
        // it is still within max-age: stored at time T with max-age 60, it is served until T +
        // 60000 ms. Otherwise its store time is passed on as lCache with the HTTP request.
        if ((fsStub.iFlag & NO_CACHECHECK) == 0) {
            CacheStub csStub = getCacheFile(fsStub.sURL);
            if (csStub != null) {
            	// Multiplying by 1000L keeps this in long: a max-age of 3000000 seconds gives
            	// 3000000000 ms, which would overflow int.
            	long cacheage = csStub.iMaxAge * 1000L;
                if ((fsStub.iFlag & NO_UPDATECHECK) != 0 
                		|| csStub.iMaxAge < 0 
                		|| csStub.iTime + cacheage > currentDate.getTime()) {
                    if (csStub.sContentType != null && !"".equals(csStub.sContentType)) {
                        fsStub.sContentType = csStub.sContentType;
                    }
                    else {
                        fsStub.sContentType = TextKit.getFileExt(fsStub.sURL);
                    }
                    if (mDebug)	Log.i(TAG, String.format("load file via cache : %s", sURL));
                    nativeOnFileDone(fsStub.iCObject, csStub.fileData, fsStub.sContentType);
                    return 2;
                }
                lCache = csStub.iTime;
            }
        }
        // lCache stays 0 when the cache check is skipped or no copy exists.
        fsStub.cacheTime = lCache;
        // Batching is tried first; only URLs under no registered mask get their own request here.
        if (batchFile(fsStub, sURL)) {
            return 0;
        }
        if (mDebug)	Log.i(TAG, String.format("load file via http : %s", sURL));
        fsStub.oHttpStub = mMainApp.mHttpHub.request(sURL, fsStub, lCache, true, fsStub.iPriority);
        vHttpList.addElement(fsStub.oHttpStub);
        return 0;
    }
   
   
    /**
     * Delivers a finished request. No data, 304, status 0 or any status of 400 and up falls back
     * to the cached copy, refreshing its use time and rewriting its file; with no cached copy the
     * native side gets an error. Otherwise the data is delivered first and then stored if the
     * flags and cache time allow.
     */
    public void onFileLoad(FileStub fsStub, byte[] aData, long iCacheTime, int iCode, int iMaxAge, String sContentType) {
        // Cancelled stubs get no callback at all, whether the result came from a direct request or
        // a batch.
        if (fsStub.bCancel) {
            return;
        }
        if (aData == null || iCode == HttpURLConnection.HTTP_NOT_MODIFIED ||  iCode >= 400 || iCode == 0) {
            CacheStub csStub = getCacheFile(fsStub.sURL);
            if (csStub != null) {
                csStub.iLastUsed = System.currentTimeMillis();
                // For 304, iMaxAge comes from the new response, so a 304 without a max-age stores
                // -1, making the copy never stale in loadFile.
                if (iCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    csStub.iMaxAge = iMaxAge;
                    csStub.iTime = csStub.iLastUsed;
                }
                aData = csStub.fileData;
                saveCacheFile(csStub);
                if (csStub.sContentType != null && !"".equals(csStub.sContentType)) {
                    fsStub.sContentType = csStub.sContentType;
                }
                else {
                    fsStub.sContentType = TextKit.getFileExt(fsStub.sURL);
                }
                nativeOnFileDone(fsStub.iCObject, aData, fsStub.sContentType);
            }
			else {
				Log.i(TAG, String.format("load error, %s", fsStub.sURL));
				nativeOnFileError(fsStub.iCObject);
			}
        }
		else {
			fsStub.sContentType = sContentType;
			nativeOnFileDone(fsStub.iCObject, aData, sContentType);
			// writeUTF cannot write null, so a missing type is stored as an empty string; loadFile
			// and the fallback then derive the type from the URL extension.
			if (sContentType == null)
				sContentType = "";
			int iFlag = fsStub.iFlag;
			// Requires both NO_CACHECHECK and NO_CACHESAVE clear, so a request flagged only
			// NO_CACHECHECK is not stored either. iCacheTime is the response date for direct
			// requests and the current time for batch entries.
			if ((iFlag & NO_CACHESAVE) == 0 && (iFlag & NO_CACHE) == 0
					&& iCacheTime > 0) {
				CacheStub csStub = new CacheStub();
				csStub.sURL = fsStub.sURL;
				csStub.iLastUsed = System.currentTimeMillis();
				csStub.iTime = System.currentTimeMillis();
				csStub.iMaxAge = iMaxAge;
				csStub.sContentType = sContentType;
				csStub.fileData = aData;
				saveCacheFile(csStub);
			}
        }
    }
    
    /**
     * The first registered mask, in registration order, that prefixes the resolved URL decides the
     * batch, and no later mask is tried. getBatch never returns null, so a match means the stub
     * was batched.
     */
    public boolean batchFile(FileStub fsStub, String sURL) {
        int iCount = vBatchURLMasks.size();
        for (int i = 0; i < iCount; i++) {
            String sMask = vBatchURLMasks.elementAt(i);
            if (sURL.startsWith(sMask)) {
                String sBatchURL = vBatchURLs.elementAt(i);
                BatchStub bsBatch = getBatch(sMask, sBatchURL);
                if (bsBatch != null) {
                    fsStub.sLoadURL = sURL;
                    bsBatch.iStubList.addElement(fsStub);
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * oTask must be a stub returned by loadFile or null. Queued stubs are simply dequeued; started
     * ones are flagged and their HTTP request cancelled, while stubs in a multi-stub batch rely on
     * the flag alone since the request belongs to the batch.
     */
    public void cancel(Object oTask) {
        FileStub fsStub = (FileStub) oTask;
        mSyncList.removeElement(oTask);
        mAsyncList.removeElement(oTask);
        if (fsStub != null) {
            fsStub.bCancel = true;
        }
        if (fsStub != null && fsStub.oHttpStub != null) {
            fsStub.oHttpStub.cancel();
        }
    }
    
    /**
     * Handles sync requests until 16 were answered on the spot, HTTP-bound ones not counted, then
     * async requests, then sends every batch filled during this call. In the async loop each
     * dequeue counts once and an on-the-spot answer counts again, so one call handles 16
     * HTTP-bound async requests or 8 answered locally.
     */
    public int update() {
    	int loadcount = 0;
		FileStub fsStub;
        while (loadcount < 16 && !mSyncList.isEmpty()) {
            fsStub = mSyncList.elementAt(0);
            mSyncList.removeElementAt(0);
            if (2 == loadFile(fsStub))
				loadcount++;
        }
        loadcount = 0;
        while (loadcount < 16 && !mAsyncList.isEmpty()) {
            loadcount++;
            fsStub = mAsyncList.elementAt(0);
            mAsyncList.removeElementAt(0);
            if (2 == loadFile(fsStub))
				loadcount++;
        }
        
        //send Batch
        sendBatches();
        //flush cache
        flushAllCache(1);
        
        return 0;
    }
    
    public void freeCache() throws java.lang.Exception {
    }
    
    /**
     * An existing mask gets its endpoint replaced by a non-empty sBatchURL, or is removed together
     * with its endpoint by a null or empty one; an unknown mask is appended with the given
     * endpoint.
     */
    public void setHttpBatch(String sURLMask, String sBatchURL) {
        int iIter = 0;
        for (int iCount = vBatchURLMasks.size(); iIter < iCount; iIter++) {
            if (vBatchURLMasks.elementAt(iIter).equals(sURLMask)) {
                if (sBatchURL != null && sBatchURL.length() > 0) {
                    vBatchURLs.setElementAt(sBatchURL, iIter);
                }
                else {
                    vBatchURLMasks.removeElementAt(iIter);
                    vBatchURLs.removeElementAt(iIter);
                }
                return;
            }
        }
        vBatchURLMasks.addElement(sURLMask);
        vBatchURLs.addElement(sBatchURL);
    }
    
    /**
     * Every batch filled so far is fired once through endBatch and then dropped, so the next
     * update() starts fresh batches while the started requests stay in vHttpList.
     */
    public void sendBatches() {
        int iCount = vBatchList.size();
        for (int iIter = 0; iIter < iCount; iIter++) {
            BatchStub bsStub = vBatchList.elementAt(iIter);
            bsStub.endBatch();
        }
        vBatchList.removeAllElements();
    }
    
    /**
     * Affects the cache file names of every later lookup and save; files written under another
     * value are no longer found.
     */
    public void setmAppCache(String sAppCache) {
        mAppCache = sAppCache;
    }
    
    public void closemAppCache() {
        mAppCache = null;
    }
    
    public void flushAllCache(int iMode) {
    }
    
    
    /**
     * Overwrites the file at "NN/name", NN being the two-digit slot for the URL, with URL, content
     * type, last-use time, store time and max-age, then the raw bytes up to end of file;
     * getCacheFile reads back in the same order. Errors are swallowed after closing the stream.
     */
    public void saveCacheFile(CacheStub cache) {
        DataOutputStream out = null;
        try {
            String name = TextKit.getURLCacheName(cache.sURL, mAppCache);
            String file = String.format("%02d/%s", TextKit.getCacheSlotNum(cache.sURL), name);
            File  f = new File(mCacheDir, file);
            if (f != null) {
                out = new DataOutputStream(new FileOutputStream(f));
                out.writeUTF(cache.sURL);
                out.writeUTF(cache.sContentType);
                out.writeLong(cache.iLastUsed);
                out.writeLong(cache.iTime);
                out.writeInt(cache.iMaxAge);
                out.write(cache.fileData);
            } 
            out.close();
        }
        catch (Exception e) {
        	if (out != null) {
        		try {
        			out.close();
        		}   
        		catch (Exception e1) {
        			
        		}
        	}
        }
    }
    
    /**
     * Returns null for a missing or unreadable file or any read error, which callers treat as a
     * cache miss. The payload is everything after the header, sized by available() on the file
     * stream.
     */
    public CacheStub getCacheFile(String sURL) {
        if (null == mCacheDir) {
			return null;
		}
        
        CacheStub cache = null;
        DataInputStream in = null;
        try {
            String name = TextKit.getURLCacheName(sURL, mAppCache);
            String file = String.format("%02d/%s", TextKit.getCacheSlotNum(sURL), name);
            
            File  f = new File(mCacheDir, file);
            if (!f.canRead()) {
                return null;
            }
            in = new DataInputStream(new FileInputStream(f));
            cache = new CacheStub();
            cache.sURL = in.readUTF();
            cache.sContentType = in.readUTF();
            cache.iLastUsed = in.readLong();
            cache.iTime = in.readLong();
            cache.iMaxAge = in.readInt();
            cache.fileData = new byte[in.available()];
            in.read(cache.fileData);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e1) {
                }
            }
            return null;
        }
        return cache;
    }
    
    /**
     * Deletes only entries directly under mCacheDir; File.delete fails on non-empty folders, so
     * slot, cookie, temp and codeseg folders holding files stay as they are.
     */
    public void clearCache() {
        File[] aList = mCacheDir.listFiles();
        int iSize = 0;
        if (aList != null) {
            iSize = aList.length;
            for (int iIter = 0; iIter < iSize; iIter++) {
                try {
                    aList[iIter].delete();
                }
                catch (Exception e) {}
            }
        }
    }
    
	/**
	 * Deletes files in one folder under mCacheDir whose names start with prefix and end with
	 * endfix; an empty string drops that test, so two empty strings delete every file in the
	 * folder.
	 */
	private void clearCache(String dirname, String prefix, String endfix) {
		File curdirectory = new File(mCacheDir, dirname);
		File[] aList = curdirectory.listFiles();
		int iSize = 0;
		if (aList != null) {
			iSize = aList.length;
			for (int iIter = 0; iIter < iSize; iIter++) {
				try {
					String filename = aList[iIter].getName();
					boolean match = true;
					if (prefix.length() > 0) {
						if (!filename.startsWith(prefix)) {
							match = false;
						}
					}
					if (endfix.length() > 0) {
						if (!filename.endsWith(endfix)) {
							match = false;
						}
					}
					if (match) {
						aList[iIter].delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes the cache entry for a URL named without mAppCache, or every matching entry when the
	 * name holds '*': for a name like "ab*cd", files starting "ab" and ending "cd" are deleted
	 * from all 32 slots. It then wipes the code segment folder.
	 */
	public void clearSystemCache(String sURL) {
		if (this.mDKTPath != null && sURL.startsWith("dkt_")
				&& sURL.length() > mDKTPath.length() + 4)
			sURL = "dkt://" + sURL.substring(mDKTPath.length() + 4);
		String name = TextKit.getURLCacheName(sURL, null);
		int iIndex = name.indexOf('*');
		if (-1 == iIndex) {
			String file = String.format("%02d/%s", TextKit.getCacheSlotNum(sURL), name);
			File f = new File(mCacheDir, file);
			if (f.exists())
				f.delete();
		} else {
			String prefix = name.substring(0, iIndex);
			String endfix = name.substring(iIndex + 1);
			for (int i = 0; i < 32; i++)
				clearCache(String.format("%02d", i), prefix, endfix);
		}

		clearCodeSegCache();
	}

	/**
	 * Same as clearSystemCache but builds the cache name with mAppCache, matching how loads under
	 * the current mAppCache name their files.
	 */
	public void clearAppCache(String sURL) {
		if (this.mDKTPath != null && sURL.startsWith("dkt_")
				&& sURL.length() > mDKTPath.length() + 4)
			sURL = "dkt://" + sURL.substring(mDKTPath.length() + 4);
		String name = TextKit.getURLCacheName(sURL, mAppCache);
		int iIndex = name.indexOf('*');
		if (-1 == iIndex) {
			String file = String.format("%02d/%s", TextKit.getCacheSlotNum(sURL), name);
			File f = new File(mCacheDir, file);
			if (f.exists())
				f.delete();
		} else {
			String prefix = name.substring(0, iIndex);
			String endfix = name.substring(iIndex + 1);
			for (int i = 0; i < 32; i++)
				clearCache(String.format("%02d", i), prefix, endfix);
		}

		clearCodeSegCache();
	}
	
	/**
	 * Writes a cache entry in the saveCacheFile layout with both times set to now, max-age -1 so
	 * loadFile treats it as never stale, and the content type taken from the URL extension.
	 */
	public void saveDataAsCache(byte[] data, String sURL) {
		DataOutputStream out = null;
		long now = System.currentTimeMillis();
		try {
			String name = TextKit.getURLCacheName(sURL, mAppCache);
			String file = String.format("%02d/%s",
					TextKit.getCacheSlotNum(sURL), name);
			File f = new File(mCacheDir, file);
			out = new DataOutputStream(new FileOutputStream(f));
			out.writeUTF(sURL);
			out.writeUTF(TextKit.getFileExt(sURL));
			out.writeLong(now);
			out.writeLong(now);
			out.writeInt(-1);
			out.write(data);
		} catch (Exception e) {
			if (mDebug)
				Log.i(TAG, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {

				}
			}
		}
	}
    
    /**
     * Stores a code segment once: an existing file for the URL is kept untouched, and a failed
     * write deletes the partial file. File names ignore mAppCache.
     */
    public void saveCodeSeg(String sURL, byte[] data) {
    	boolean faildel = false;
    	FileOutputStream out = null;
        try {
            String name = TextKit.getURLCacheName(sURL, null);
            File f = new File(mCodeSegDir, name);
            if (f.exists()) {
				return;
			}
            f.createNewFile();
            out = new FileOutputStream(f);
            out.write(data);
            return;
        }
        catch (Exception e) {
        	faildel = true;
            e.printStackTrace();
        } finally {
        	if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        if (faildel) {
			try {
				// 删除可能残留下来的损坏的文件
				String name = TextKit.getURLCacheName(sURL, null);
				File f = new File(mCodeSegDir, name);
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Reads back the whole file saved by saveCodeSeg, or returns null when there is none or
     * reading fails.
     */
    public byte[] loadCodeSeg(String sURL) {
    	FileInputStream in = null;
        try {
            String name = TextKit.getURLCacheName(sURL, null);
            File f = new File(mCodeSegDir, name);
            if (!f.exists()) {
				return null;
			}
            in = new FileInputStream(f);
            byte[] data = new byte[in.available()];
            in.read(data);
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (in != null) {
        		try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
        
        return null;
    }
    
    /**
     * Deletes the files directly in the code segment folder; clearSystemCache and clearAppCache
     * call it after every clear.
     */
    public void clearCodeSegCache() {
        try {
        	File[] clist = mCodeSegDir.listFiles();
            if (clist != null) {
            	for (File cf : clist) {
					cf.delete();
				}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void clearTemp() {
        try {
        	File[] clist = mTempDir.listFiles();
            if (clist != null) {
            	for (File cf : clist) {
					cf.delete();
				}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Blocks the calling thread until download and extraction finish, returning 0 done, -1
     * cancelled, -2 error, or -3 for a response status of 300 or above other than 416. The dialog
     * is driven through runOnUiThread, so it only shows and reacts while the caller is not the UI
     * thread.
     */
    public int downloadPackage(String url, String basepath, String dlgTitle, String dlgExtract, String dlgCancel)
    {
    	PackageDownloader dlDialog = new PackageDownloader();
    	return dlDialog.download(url, basepath, dlgTitle, dlgExtract, dlgCancel);
    }
    
    /**
     * Runs one package download on a worker thread behind a progress dialog whose button cancels
     * it; downloadPackage makes a new instance per call.
     */
    class PackageDownloader implements Runnable, DialogInterface.OnClickListener {
    	
    	private final int EStatus_Done = 0;
    	private final int EStatus_Cancel = -1;
    	private final int EStatus_Error = -2;
    	private final int EStatus_NotFound = -3;
    	
    	/**
    	 * Size of the copy buffer for both download and extraction, and the unit of the megabyte
    	 * progress display.
    	 */
    	private final int kOneM = 1024*1024;

    	private String mURL = "";
    	private String mTextDownload = "";
    	private String mTextExtract = "";
    	private String mTextCancel = "";
    	private String mBasePath = "";
    	private ProgressDialog mProgress = null;

    	/**
    	 * Set by the dialog's button on the UI thread and polled by the worker, hence volatile.
    	 */
    	private volatile boolean mCancel = false;
    	/**
    	 * Written by the worker or cancel() and read by download() once the worker has signalled
    	 * mLocker.
    	 */
    	private int mStatusCode = EStatus_Done;

    	/**
    	 * Creates and shows the dialog on the UI thread, with this downloader as the listener of
    	 * its cancel button.
    	 */
    	protected void showProgress(final String text, final String textformat, final int value, final int maxvalue) 
    	{
    		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				try
    				{
    					mProgress = new ProgressDialog(mMainApp.mMainActivity);
    					mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    					mProgress.setProgress(value);
    					mProgress.setMax(maxvalue);
    					mProgress.setMessage(text);		
    					mProgress.setCancelable(true);
    					mProgress.setProgressNumberFormat(textformat);
    					mProgress.setButton(mTextCancel, PackageDownloader.this);
    					mProgress.show();
    				}
    				catch(Exception e) 
    				{
    					e.printStackTrace();
    				}            
    			}
    		});
    	}
    	
    	/**
    	 * Posts the change to the UI thread; before the dialog exists it does nothing.
    	 */
    	protected void updateProgress(final String text, final String textformat,  final int value, final int maxvalue) {
    		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				if(mProgress != null) {
    					mProgress.setMessage(text);
    					mProgress.setProgress(value);
    					mProgress.setMax(maxvalue);
    					mProgress.setProgressNumberFormat(textformat);
    				}
    			}
    		});
    	}
    	
    	protected void dimissProgressDialog() 
    	{
    		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				try {
    					if (mProgress != null)
    						mProgress.cancel();
    				} catch (Exception e) {
    				}
    			}
    		});
    	}
    	
    	/**
    	 * Unwinds run() into its catch block; because mCancel is set there, the status stays -1
    	 * and the downloaded file is kept.
    	 */
    	private void checkCancel() throws Exception
    	{
    		if(mCancel)
    		{
    			throw(new Exception("User cancel!"));
    		}
    	}
    	
 		public Object mLocker = new Object();
    	
    	/**
    	 * The worker is started while mLocker is held, so its closing notifyAll, which needs the
    	 * same lock, cannot run before wait() has released it; otherwise the signal could be
    	 * missed and the caller would wait forever. An interrupt returns whatever status is set at
    	 * that moment.
    	 */
    	public int download(String url, String basepath, String dlgTitle, String dlgExtract, String dlgCancel) 
    	{
    		mURL = url;
    		mBasePath = basepath;
    		mTextDownload = dlgTitle;
    		mTextExtract = dlgExtract;
    		mTextCancel = dlgCancel;

    		mStatusCode = EStatus_Done;
    		Thread downloadThread = new Thread(this);
    		
    		synchronized(mLocker) {
    			downloadThread.start();
    			try {
					mLocker.wait();
				} catch (InterruptedException e) {
				}
    		}
    		
    		return mStatusCode;
    	}
    	
    	public void cancel() {
    		mStatusCode = EStatus_Cancel;
    		mCancel = true;
    	}
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancel();
		}
		
		/**
		 * Downloads the package into a file in mCacheDir, resuming from that file's current size,
		 * then extracts every zip entry into the cache via saveDataAsCache. At the end it
		 * dismisses the dialog and wakes download().
		 */
		public void run()
		{
			HttpURLConnection conn = null;
			RandomAccessFile downloadStream = null;
			ZipFile zipfile = null;
			File f = null;
			int resumeSize = 0;
			boolean bResume = false;
			byte[] buf = new byte[kOneM];
			try 
    		{
    			showProgress(mTextDownload, "%1dM/%2dM", 0, 1);
    			String uriAPI = mURL;
    			String host = "";
    			int iEnd = uriAPI.indexOf('/', 7);
    			if (iEnd < 0)
    				iEnd = uriAPI.length();
    			host = uriAPI.substring(7, iEnd);
    			String proxystring = null;
    			//proxy
    			WifiManager wifiManager = (WifiManager)mMainApp.mMainActivity.getSystemService(Context.WIFI_SERVICE);
    			WifiInfo wConnectionInfo = null;
    			if(wifiManager != null && wifiManager.isWifiEnabled()) {
    				wConnectionInfo = wifiManager.getConnectionInfo();
    			}
    			// Without a Wi-Fi connection and with a system proxy configured, the request goes
    			// to the proxy with the original path, appending the port unless it is 80, and the
    			// real host is sent in X-Online-Host.
    			if (wConnectionInfo == null && Proxy.getDefaultPort() > 0) {
    				proxystring = Proxy.getDefaultHost();
    				if (80 != Proxy.getDefaultPort())
    					proxystring = proxystring + ":" + Proxy.getDefaultPort();
    			}
    			if (proxystring != null && proxystring.length() > 0) {
    				uriAPI = "http://" + proxystring + uriAPI.substring(iEnd);
    			}
    			
    			URL url = new URL(uriAPI);
    			
    			conn = (HttpURLConnection) url.openConnection();
    			conn.setDoInput(true); 
    			conn.setUseCaches(false);
    			if (proxystring != null) {
    				conn.setRequestProperty("X-Online-Host", host);
    				conn.setRequestProperty("Accept", "*/*");
    			}
    			conn.setRequestProperty("Content-type", "application/octet-stream");
    			conn.setRequestProperty("Cache-Control", "no-cache");
    			conn.setRequestProperty("Pragma", "no-cache");
    			
    			bResume = false;
    			resumeSize = 0;
    			// The partial file is named after the URL with '/', ':', '\', '#' and '?' turned
    			// into '_', so the same URL resumes into the same file.
    			f = new File(mCacheDir, mURL.replace('/', '_').replace(":","_").replace("\\", "_").replace("#", "_").replace("?", "_"));
    			if (f.exists()) {
    				// resume a partial download from where it stopped
    				FileInputStream in = null;
    				try {
    					in = new FileInputStream(f);
    					// The size of an existing file becomes the resume point: 3145728 bytes on
    					// disk sends "bytes=3145728-". If the file cannot be opened it is deleted
    					// and the download starts over.
    					resumeSize = in.available();
    					String sBytes = String.format("bytes=%d-", resumeSize);
    					conn.setRequestProperty("Range", sBytes);
    				}
    				catch (Exception e) {
    					bResume = false;
    					resumeSize = 0;
    					f.delete();
    				}
    				finally {
    					if (in != null) {
    						try {
    							in.close();
    						}
    						catch (Exception e) {
    						}
    					}
    				}
    			}

    			// For a 206 reply the content length covers only the rest, so adding resumeSize
    			// gives the full size used as the progress maximum.
    			int iContentLength = conn.getContentLength() + resumeSize;
    			int status = conn.getResponseCode();

    			// 416 means the requested range starts at or past the end, which is taken as a
    			// complete file that only needs extracting.
    			if (status == 416) {
    				bResume = true;
    			} else if (status < 300) {
    				// A 200 means the whole file came back despite the Range header, so the old
    				// part is discarded and writing starts at 0; a 206 appends at resumeSize.
    				if (HttpURLConnection.HTTP_OK == status) {
    					f.delete();
    					resumeSize = 0;
    				}
    				InputStream in = conn.getInputStream();
    				downloadStream = new RandomAccessFile(f, "rw");
    				downloadStream.seek(resumeSize);

    				int iCount = 0;
    				// Progress is shown in whole megabytes: 5767168 of 12582912 bytes shows 5/12.
    				updateProgress(mTextDownload, "%1dM/%2dM", (iCount+resumeSize)/kOneM, iContentLength/kOneM);
    				while (true) {
    					int count = in.read(buf);
    					if (count == -1)
    						break;
    					downloadStream.write(buf, 0, count);
    					iCount += count;
    					updateProgress(mTextDownload, "%1dM/%2dM", (iCount+resumeSize)/kOneM, iContentLength/kOneM);
    					checkCancel();
    				}
    				in.close();
    				bResume = true;
    			} else {
    				mStatusCode = EStatus_NotFound;
    			}
    			
    			if(bResume) //extract
    			{
    				// extract it and write to file
    				checkCancel();
    				// Extraction runs only once the whole file is on disk, after a 416 or a
    				// finished transfer.
    				zipfile = new ZipFile(f);
    				int fileCount = zipfile.size();
    				int unzipCount = 0;
    				updateProgress(mTextExtract, "%1d/%2d", unzipCount, fileCount);
    				Enumeration e = zipfile.entries();
    				if (e == null)
    					throw new Exception("zip file was Crashed!");
    				while (e.hasMoreElements()) {
    					checkCancel();
    					ZipEntry zipentry = (ZipEntry) e.nextElement();
    					// Directory entries only advance the counter; each file entry is read
    					// fully into memory and stored under mBasePath plus its entry name.
    					if (!zipentry.isDirectory()) {
    						ByteArrayOutputStream filebuf = new ByteArrayOutputStream();
    						InputStream zip = zipfile.getInputStream(zipentry);
    						while (true) {
    							int count = zip.read(buf);
    							if (count == -1)
    								break;
    							filebuf.write(buf, 0, count);
    							checkCancel();
    						}
    						zip.close();
    						saveDataAsCache(filebuf.toByteArray(), mBasePath
    								+ zipentry.getName());
    					}

    					updateProgress(mTextExtract, "%1d/%2d", ++unzipCount, fileCount);
    				}
    			}
    		} catch (Exception ioe) {
    			if (mDebug)
					Log.i(TAG, ioe.getMessage());
    			// On an error other than cancel, a file that had fully downloaded is deleted,
    			// because a kept copy would answer the next attempt with 416 and be extracted
    			// again; a failure during the transfer keeps the partial file for resume.
    			if (!mCancel) {
    				if (bResume)
    					f.delete();
    				mStatusCode = EStatus_Error;
    			}
    		}
    		finally {
    			//clean
    			if (null != downloadStream) {
    				try {
    					downloadStream.close();
    				}
    				catch (Exception e) {
    				}
    			}
    			if (null != zipfile) {
    				try {
    					zipfile.close();
    				}
    				catch (Exception e) {
    				}
    			}
    			if (null != conn) {
    				conn.disconnect();
    			}
    		}
    		// Reached after success, error or cancel alike, so the dialog is closed and the caller
    		// in download() is released.
    		dimissProgressDialog();
    		synchronized(mLocker) {
    			mLocker.notifyAll();
    		}
		}
    }
}
