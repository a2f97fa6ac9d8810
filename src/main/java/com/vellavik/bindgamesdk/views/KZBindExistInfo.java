/*
 * Shows the account already bound to the game. initListener looks up the panel's views by resource
 * name and chooses the note text by game type. It then fills the account, nickname and area texts
 * from KZBindGameInstance and registers this object for clicks. adjustViewsLayout later sizes the
 * caption, icons, three info rows and unbind button from those fields, so it must follow
 * initListener. Clicks on the close image and the unbind button become OnBindInfoClose and
 * OnBindInfoUnBind calls on the listener given to setBindSureListener, which must be set before
 * the first click.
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

public class KZBindExistInfo extends KZBindBaseView implements View.OnClickListener{
	
	private RelativeLayout mCaption;
	private ImageView mCloseImg;
	private ImageView mBackImg;
	private LinearLayout mInputLayout;
	private LinearLayout mSureAccountLayout;
	private LinearLayout mNickNameLayout;
	private LinearLayout mGameAreaLayout;
	
	private TextView accountText;
	private TextView nickName;
	private TextView areaText;
	private TextView bind_exist_info_mark_text;
	
	private Button mSureSelectBtn;
	
	/**
	 * The only receiver for both actions; setBindSureListener replaces it.
	 */
	private KZBindExistInfoListener mListener;

	public KZBindExistInfo(Context context, View view) {
		super(context, view);
	}
	
	/**
	 * Host-side reactions to the unbind button and the close image.
	 */
	public interface KZBindExistInfoListener{
		
		public void OnBindInfoUnBind();	
		public void OnBindInfoClose();

	}
	
	/**
	 * 解除绑定
	 * 此方法供内部调用
	 */
	public void unBind()
	{
		// Forwards to the listener without changing anything on this view.
		mListener.OnBindInfoUnBind();
	}
	
	/**
	 * 关闭
	 * 此方法供内部调用
	 */
	public void closeClick()
	{
		mListener.OnBindInfoClose();
	}
	
	/**
	 * 注册事件的处理
	 */
	public void onClick(View v) {
		// Resource ids are resolved by name on each click. Only the close image and the unbind
		// button are registered, so these are the two ids that can match.
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_bind_close_image"))
		{
			closeClick();
		}else if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_info_unbind_button"))
		{
			unBind();
		}
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();
		
		// Every name must exist in mView's layout, or findViewById returns null and the later
		// setText and layout calls on that field fail.
		mCaption     	   = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_caption"));
		mCloseImg          = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_close_image"));
		mBackImg           = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_handgame_logon_back_image"));
		mInputLayout       = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_frame_image"));
		
		
		mSureAccountLayout  = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_account_layout"));
		mNickNameLayout     = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_nickname_layout"));
		mGameAreaLayout     = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_area_layout"));
		mSureSelectBtn         = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_unbind_button"));
		
		accountText         = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_account_text"));
		nickName             = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_nickname_text"));
		areaText             = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_info_area_text"));
		bind_exist_info_mark_text  = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "bind_exist_info_mark_text"));
		// The tanke game type gets the tanke note; any other type gets the zhanjian note.
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke){
			bind_exist_info_mark_text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_bind_info_mark"));
		}else
			bind_exist_info_mark_text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_bind_info_mark"));

		// Only these two views report clicks; the back image is sized but gets no click listener
		// here.
		mSureSelectBtn.setOnClickListener(this);
		mCloseImg.setOnClickListener(this);
		
		// The three texts are copied once, here, so later changes in KZBindGameInstance do not
		// appear until initListener runs again.
		accountText.setText(KZBindGameInstance.getmAccountName());
		
		nickName.setText(KZBindGameInstance.getmNikeName());
		areaText.setText(KZBindGameInstance.getGameAreaName());
	
	}
	
	/**
	 * 适应布局
	 *
	 * @param mf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mf, float widthScale) {
		// The base adjustment runs first; mViewHeight is assigned after it, so this panel's height
		// is the one kept.
		super.adjustViewsLayout(mf, widthScale);

		//背景
		mViewHeight = (int) (580 * mf);

		// Heights scale with mf and are truncated by the int cast: with mf = 2 the panel is 1160
		// high, the caption 140 and the 45-unit icons 90.
		ViewGroup.LayoutParams layoutParams = mCaption.getLayoutParams();
		layoutParams.height = (int) (70 * mf);
		mCaption.setLayoutParams(layoutParams);
		
		layoutParams = mBackImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		mBackImg.setLayoutParams(layoutParams);
		

		layoutParams = mCloseImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		mCloseImg.setLayoutParams(layoutParams);
		
		layoutParams = mInputLayout.getLayoutParams();
		// The 270-unit frame holds the three 89-unit rows below it, since 3 × 89 = 267; with mf =
		// 2 that is 540 against 534.
		layoutParams.height = (int) (270 * mf);
		mInputLayout.setLayoutParams(layoutParams);
		
		layoutParams = mSureAccountLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mSureAccountLayout.setLayoutParams(layoutParams);
		
		layoutParams = mNickNameLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mNickNameLayout.setLayoutParams(layoutParams);
		
		layoutParams = mGameAreaLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mGameAreaLayout.setLayoutParams(layoutParams);
		
		layoutParams = mSureSelectBtn.getLayoutParams();
		// The button width follows widthScale instead of mf; with widthScale = 0.9 it is 504 wide
		// and, with mf = 2, 140 high.
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		mSureSelectBtn.setLayoutParams(layoutParams);
		
		
	}
	
	/**
	 * Must be called before the first click, because unBind and closeClick call the listener
	 * directly.
	 */
	public void setBindSureListener(KZBindExistInfoListener listener) {
		this.mListener = listener;
	}
	

}
