/*
 * Drives a small panel that offers to bind again. initListener looks up its views by resource
 * name, picks the reminder text by game type and registers this object for clicks.
 * adjustViewsLayout then sizes the header, icons and button from those same fields, so it must run
 * after initListener. A click on the close image reaches OnAgainBindClose and a click on the
 * button reaches OnBackAgainBind, both through mListener, which has to be set before either click.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellavik.bindgamesdk.activity.KZBindBaseView;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;

public class KZBindAgainbind extends KZBindBaseView implements View.OnClickListener{
	
	private ImageView	backImg;
	private ImageView	closeImg;
	private RelativeLayout topLayout;
	/**
	 * Single receiver for both callbacks; setListener and setOnBindSuccessListener both write it,
	 * so the last call wins.
	 */
	private OnBackAgainBindListener mListener;
	private Button againbind;
	private TextView reminder_againbind_text;

	public KZBindAgainbind(Context context, View view) {
		super(context, view);
	}
	
	/**
	 * 适应布局
	 *
	 * @param mf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mf, float widthScale) {
		// The base adjustment runs first; mViewHeight is assigned after it, so this panel's height
		// is the value left in place.
		super.adjustViewsLayout(mf, widthScale);

		//背景
		mViewHeight = (int) (330 * mf);

		// Every size is a design value times mf, cut down by the int cast: with mf = 1.5 the panel
		// is 495 high and each 45-unit icon is 67 (67.5 truncated).
		ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
		layoutParams.height = (int) (70 * mf);
		topLayout.setLayoutParams(layoutParams);
		
		layoutParams = backImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		backImg.setLayoutParams(layoutParams);
		
		
		layoutParams = closeImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		closeImg.setLayoutParams(layoutParams);
		
		layoutParams = againbind.getLayoutParams();
		// Only the button width follows widthScale; with widthScale = 0.9 it is 504 wide, while
		// its height still follows mf.
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		againbind.setLayoutParams(layoutParams);
		
	}
	
	public interface OnBackAgainBindListener{
		public void OnBackAgainBind();
		public void OnAgainBindClose();
	}
	
	/**
	 * Forwards the button press from onClick straight to the listener.
	 */
	public void backAgainBind()
	{
		mListener.OnBackAgainBind();
	}
	
	public void closeClick()
	{
		mListener.OnAgainBindClose();
	}

	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();

		// Each name must exist in the layout held by mView; findViewById returns null otherwise,
		// and the later calls on that field fail.
		backImg             = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_back_image"));
		closeImg            = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image"));
		topLayout		    = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_top_layout"));
		againbind           = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext,"kz_againbind_button"));
		reminder_againbind_text = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext,"reminder_againbind_text"));
		// Only the tanke game type gets the tanke reminder; every other type gets the zhanjian
		// text.
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke)
			reminder_againbind_text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_reminder_noactivation_mark"));
		else
			reminder_againbind_text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_reminder_noactivation_mark"));
		
		// Only the close image and the button are wired here, so they are the only views onClick
		// can see.
		closeImg.setOnClickListener(this);
		againbind.setOnClickListener(this);
		
	}
	
	public void setListener(OnBackAgainBindListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on every click and compared with the clicked view's id; a view
		// matching neither is ignored.
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image"))
		{
			 closeClick();
		}else if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_againbind_button"))
		{
			backAgainBind();
		}
		
	}
	/**
	 * Writes the same field as setListener.
	 */
	public void setOnBindSuccessListener(OnBackAgainBindListener listener) {
		this.mListener = listener;
	}
	

}
