/*
 * Runs the bind flow through the KZBindGameInstance SDK. The activity must implement
 * KZBindGameDialog.KZBindGameInterface, or the cast in initSDK throws ClassCastException. doBind
 * sets the game type and parameters, then opens the dialog. OnReceiveStatus hands each result to
 * bindFinish. The lifecycle hooks are empty.
 */
package com.zennobex.android.kzbind;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.vellavik.bindgamesdk.activity.KZBindGameDialog;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;

public class PlatformProxy extends PlatformBase {

	private String TAG = "Platform";
	/**
	 * initSDK assigns this while the superclass constructor is still running, before this class's
	 * field initializers. An initializer added here would overwrite it.
	 */
	private Activity activity;

	private void PrintLog(String string) {
		Log.v(TAG, string);
	}

	public void OnReceiveStatus(int status) {
		PrintLog("OnReceiveStatus->" + status);
		bindFinish(status);
	}
	
	@Override
	public void initSDK(Activity activity) {
		this.activity = activity;
		KZBindGameInstance.initKZMobGameInstance(activity);
		KZBindGameInstance.setKZBindGameInterface((KZBindGameDialog.KZBindGameInterface) activity);
		PrintLog("initSDK");
	}

	@Override
	public void doBind(String areaId, String sourceId, String roleId, int tag) {
		PrintLog("areaid->" + areaId + ",sourceid->" + sourceId + ", roleid->" + roleId);
		// A tag of 0 selects one game type; any other value, negatives included, selects the
		// other.
		if(tag == 0) {
			KZBindGameInstance.setGameTypeToZhanjian();
		} else {
			KZBindGameInstance.setGameTypeToTanke();
		}
		KZBindGameInstance.setUrlToFromal();
		KZBindGameInstance.initGameParams(areaId, sourceId, roleId);
		KZBindGameInstance.startDialog(activity);
	}

	public PlatformProxy(Activity activity) {
		super(activity);
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    
    
}
