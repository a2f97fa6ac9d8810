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
 * Unbind success view.
 * The close image and the button both report to KZOnUnBindSuccessListener.
 */
public class KZUnBindSucceedView extends KZBindBaseView implements View.OnClickListener{
	
	private ImageView	closeImg;
	private RelativeLayout topLayout;
	private KZOnUnBindSuccessListener mListener;
	private Button unBindSucceedBtn;

	public KZUnBindSucceedView(Context context, View view) {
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
		
		layoutParams = closeImg.getLayoutParams();
		layoutParams.width = (int) (45 * mf);
		layoutParams.height = (int) (45 * mf);
		closeImg.setLayoutParams(layoutParams);
		
		layoutParams = unBindSucceedBtn.getLayoutParams();
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		unBindSucceedBtn.setLayoutParams(layoutParams);
	}
	
	public interface KZOnUnBindSuccessListener{
		public void OnUnBindSucceedClose();
	}
	
	public void closeClick()
	{
		mListener.OnUnBindSucceedClose();
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();

		closeImg            = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image"));
		topLayout		    = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_top_layout"));
		unBindSucceedBtn = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext,"kz_unbindsucceed_button"));
		closeImg.setOnClickListener(this);
		unBindSucceedBtn.setOnClickListener(this);
	}
	
	public void setListener(KZOnUnBindSuccessListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image")
				|| v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbindsucceed_button"))
		{
			closeClick();
		}
	}

}
