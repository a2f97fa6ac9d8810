/*
 * Confirmation screen shown before binding. initListener, run from the base constructor, finds
 * each control by resource name, picks the hint text by game type and fills account, nickname and
 * area from the KZBindGameInstance statics, so those must be stored before the view is built;
 * later changes to them are not shown. Clicks on the back image or the bind button are matched by
 * resource id and forwarded to the KZBindGameSureListener. adjustViewsLayout then scales the
 * caption, frame, rows and button and sets a 580-unit height.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellavik.bindgamesdk.activity.KZBindBaseView;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;

/**
 * 确认绑定界面：显示输入的账号、查到的游戏昵称和选择的区服。返回图标和绑定按钮通知
 * KZBindGameSureListener。
 */
public class KZBindSureView extends KZBindBaseView implements View.OnClickListener{
	
	/**
	 * All view fields are set inside initListener while the super constructor runs; an initializer
	 * such as = null on any of them would run after super() and wipe the found view.
	 */
	private RelativeLayout mCaption;
	private ImageView mBackImg;
	private LinearLayout mInputLayout;
	private LinearLayout mAccountLayout;
	private LinearLayout mNickNameLayout;
	private LinearLayout mAreaLayout;
	
	private TextView accountText;
	private TextView nickName;
	private TextView areaText;
	private TextView bind_sure_mark_text;
	
	private Button mSureBindBtn;
	
	/**
	 * Set only through setBindSureListener after construction; a click before that throws
	 * NullPointerException in backClick or sureBind.
	 */
	private KZBindGameSureListener mListener;

	public KZBindSureView(Context context, View view) {
		super(context, view);
	}
	
	public interface KZBindGameSureListener{
		
		public void OnBindSureBack();
		public void OnBindSureBind();

	}
	
	/**
	 * 返回
	 * 此方法供内部调用
	 */
	public void backClick()
	{
		mListener.OnBindSureBack();
	}
	
	/**
	 * 确定绑定
	 * 此方法供内部调用
	 */
	public void sureBind()
	{
		mListener.OnBindSureBind();
	}
	
	/**
	 * 注册事件的处理
	 */
	public void onClick(View v) {
		// Ids are looked up by name on each click; only the back image and the bind button are
		// registered with this listener.
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_handgame_logon_back_image"))
		{
			backClick();
		}else if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_sure_bind_button"))
		{
			sureBind();
		}
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();
		
		mCaption     	   = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_caption"));
		mBackImg           = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_handgame_logon_back_image"));
		mInputLayout       = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_frame_image"));
		
		mAccountLayout      = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_account_layout"));
		mNickNameLayout     = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_nickname_layout"));
		mAreaLayout         = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_area_layout"));
		mSureBindBtn        = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_bind_button"));
		
		accountText         = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_account_text"));
		nickName            = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_nickname_text"));
		areaText            = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_sure_area_text"));
		bind_sure_mark_text = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "bind_sure_mark_text"));
		// Any game type other than tanke gets the zhanjian hint string.
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke){
			bind_sure_mark_text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_bind_sure_mark"));
		}else
			bind_sure_mark_text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_bind_sure_mark"));

		mSureBindBtn.setOnClickListener(this);
		mBackImg.setOnClickListener(this);
		
		// The nickname comes from the bind check reply; account and area were stored by the
		// logon view and its area list.
		accountText.setText(KZBindGameInstance.getmAccountName());
		nickName.setText(KZBindGameInstance.getmNikeName());
		areaText.setText(KZBindGameInstance.getmGameAreaName());
	}
	
	/**
	 * 适应布局
	 *
	 * @param mf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mf, float widthScale) {
		// The base call first sets a full base-height value; the line below replaces it, e.g. a
		// 720 px high screen gives mf 1.125 and 580 * 1.125 = 652 px.
		super.adjustViewsLayout(mf, widthScale);

		//背景
		mViewHeight = (int) (580 * mf);

		ViewGroup.LayoutParams layoutParams = mCaption.getLayoutParams();
		layoutParams.height = (int) (70 * mf);
		mCaption.setLayoutParams(layoutParams);
		
		layoutParams = mBackImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		mBackImg.setLayoutParams(layoutParams);
		
		layoutParams = mInputLayout.getLayoutParams();
		// The 270-unit frame holds three 89-unit rows (267 units), leaving 3 units to spare at any
		// scale before rounding.
		layoutParams.height = (int) (270 * mf);
		mInputLayout.setLayoutParams(layoutParams);
		
		layoutParams = mAccountLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mAccountLayout.setLayoutParams(layoutParams);
		
		layoutParams = mNickNameLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mNickNameLayout.setLayoutParams(layoutParams);
		
		layoutParams = mAreaLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mAreaLayout.setLayoutParams(layoutParams);
		
		layoutParams = mSureBindBtn.getLayoutParams();
		// widthScale is the screen-width scale capped by the height scale, so a 1280x720 landscape
		// screen gives 560 * min(1.333, 1.125) = 630 px.
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		mSureBindBtn.setLayoutParams(layoutParams);
	}
	
	public void setBindSureListener(KZBindGameSureListener listener) {
		this.mListener = listener;
	}

}
