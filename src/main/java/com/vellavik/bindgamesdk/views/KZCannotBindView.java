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

/**
 * Shown when the account cannot be bound (not activated as a passport).
 * The close image and the button both report to KZCannotBindListener.
 */
public class KZCannotBindView extends KZBindBaseView implements View.OnClickListener{
	
	private ImageView	closeImg;
	private RelativeLayout topLayout;
	private KZCannotBindListener mListener;
	private Button cannotBindBtn;
	private TextView reminder_nobind_text;

	public KZCannotBindView(Context context, View view) {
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
		
		layoutParams = cannotBindBtn.getLayoutParams();
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		cannotBindBtn.setLayoutParams(layoutParams);
	}
	
	public interface KZCannotBindListener{
		public void OnCannotBindClose();
	}
	
	public void closeClick()
	{
		mListener.OnCannotBindClose();
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();

		closeImg            = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image"));
		topLayout		    = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_top_layout"));
		cannotBindBtn = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext,"kz_nobind_button"));
		reminder_nobind_text = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext,"reminder_nobind_text"));
		// Any game type other than tanke gets the zhanjian text.
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke)
			reminder_nobind_text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_reminder_nobind_mark"));
		else
			reminder_nobind_text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_reminder_nobind_mark"));

		closeImg.setOnClickListener(this);
		cannotBindBtn.setOnClickListener(this);
	}
	
	public void setListener(KZCannotBindListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image")
				|| v.getId() == KZSDKResourceReader.getId(mContext, "kz_nobind_button"))
		{
			closeClick();
		}
	}

}
