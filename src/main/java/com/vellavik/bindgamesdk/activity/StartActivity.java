/*
 * Sample host screen: it sets KZBindGameInstance to the tank game type and the test server,
 * registers itself for status callbacks, and opens the bind dialog with the area, source and role
 * IDs typed into three fields. It toasts bind (1) and unbind (0) results.
 */
package com.vellavik.bindgamesdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;

public class StartActivity extends Activity implements KZBindGameDialog.KZBindGameInterface {
	
	private EditText  start_areaid, start_sourceid,start_roleid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(KZSDKResourceReader.getLayoutId(this, "kz_activity_start_game"));
		KZBindGameInstance.initKZMobGameInstance(this);//初始化
		KZBindGameInstance.setKZBindGameInterface(this);
		// The game type decides which area IDs KZBindGameDialog.getAreaNameByNum can match for
		// this session.
		KZBindGameInstance.setGameTypeToTanke();//设置游戏类型
		KZBindGameInstance.setUrlToTest();//设置测试地址
		start_areaid = (EditText)findViewById(KZSDKResourceReader.getId(this, "start_areaid"));
		start_sourceid = (EditText)findViewById(KZSDKResourceReader.getId(this, "start_sourceid"));
		start_roleid = (EditText)findViewById(KZSDKResourceReader.getId(this, "start_roleid"));

		Button start=(Button)findViewById(KZSDKResourceReader.getId(this, "button1"));
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so edits made after onCreate take effect;
				// empty fields are passed as empty strings.
				KZBindGameInstance.initGameParams(start_areaid.getEditableText().toString(), start_sourceid.getEditableText().toString(), start_roleid.getEditableText().toString());//初始化游戏参数,主要用户存储
				KZBindGameInstance.startDialog(StartActivity.this);
				
			}
		});
	}
	@Override
	public void OnReceiveStatus(int receiveStatus) {
		// Any value other than 1 or 0, such as the initial -1, shows nothing.
		if (receiveStatus == KZBindGameDialog.KZ_BIND_GAME_RECEIVE_BIND_SUCCESS) {
			Toast.makeText(StartActivity.this, "statusId" + receiveStatus,
					Toast.LENGTH_SHORT).show();
			// 绑定盛大账号成功，想要存储 盛大账号密码 自己存储
		} else if (receiveStatus == KZBindGameDialog.KZ_BIND_GAME_RECEIVE_UNBIND_SUCCESS) {
			Toast.makeText(StartActivity.this, "statusId" + receiveStatus,
					Toast.LENGTH_SHORT).show();
		}

	}
}
