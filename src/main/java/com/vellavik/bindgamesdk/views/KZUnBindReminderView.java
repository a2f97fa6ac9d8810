/*
 * Unbind confirmation screen with a caption, a back image and sure and cancel buttons.
 * initListener, run from the base constructor, finds the views and registers this object for all
 * three clicks; onClick matches resource ids and sends sure to OnUnBindSure and cancel or back to
 * OnBindCancle on the listener given to setListener. adjustViewsLayout sets a 330-unit height and
 * sizes the caption, image and both buttons.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellavik.bindgamesdk.activity.KZBindBaseView;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;

/**
 * Asks whether to unbind. The sure button reports OnUnBindSure; the cancel button and the back
 * image report OnBindCancle to KZUnBindBindListener.
 */
public class KZUnBindReminderView extends KZBindBaseView implements View.OnClickListener{
	
	/**
	 * These fields are filled during the super constructor, so none of them may get a field
	 * initializer, which would run afterwards and overwrite the found view.
	 */
	private ImageView	backImg;
	private RelativeLayout topLayout;
	private KZUnBindBindListener mListener;
	private Button sureBtn;
	private Button cancelBtn;

	public KZUnBindReminderView(Context context, View view) {
		super(context, view);
	}
	
	/**
	 * 适应布局
	 *
	 * @param mf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mf, float widthScale) {
		super.adjustViewsLayout(mf, widthScale);

		//背景
		mViewHeight = (int) (330 * mf);

		ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
		layoutParams.height = (int) (70 * mf);
		topLayout.setLayoutParams(layoutParams);
		
		layoutParams = backImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		backImg.setLayoutParams(layoutParams);
		
		// The two buttons share one row of the 560 width.
		layoutParams = sureBtn.getLayoutParams();
		// Two 270-unit buttons take 540 of the 560-unit row; e.g. widthScale 1.125 gives 303 px
		// each.
		layoutParams.width = (int) (270 * widthScale);
		layoutParams.height = (int) (70 * mf);
		sureBtn.setLayoutParams(layoutParams);
		
		layoutParams = cancelBtn.getLayoutParams();
		layoutParams.width = (int) (270 * widthScale);
		layoutParams.height = (int) (70 * mf);
		cancelBtn.setLayoutParams(layoutParams);
	}
	
	public interface KZUnBindBindListener{
		public void OnUnBindSure();
		public void OnBindCancle();
	}
	
	public void sureUnBind()
	{
		// Throws NullPointerException if setListener was never called; cancelClick has the same
		// requirement.
		mListener.OnUnBindSure();
	}
	
	public void cancelClick()
	{
		mListener.OnBindCancle();
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();

		backImg             = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_back_image"));
		topLayout		    = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_top_layout"));
		sureBtn             = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext,"kz_unbind_sure_button"));
		cancelBtn           = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext,"kz_unbind_cancel_button"));
		
		backImg.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	
	public void setListener(KZUnBindBindListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Button ids are looked up again on each click; any other view reaching this listener does
		// nothing.
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_sure_button"))
		{
			sureUnBind();
		}else if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_cancel_button")
				|| v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_account_back_image"))
		{
			cancelClick();
		}
	}

}
