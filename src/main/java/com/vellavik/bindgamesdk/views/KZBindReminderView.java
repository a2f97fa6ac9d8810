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
 * A reminder with a caption bar, a close image, one button and, for some, a text chosen by game
 * type. The close image and the button both call closeClick.
 */
public abstract class KZBindReminderView extends KZBindBaseView implements View.OnClickListener{
	
	private ImageView	closeImg;
	private RelativeLayout topLayout;
	private Button reminderBtn;

	public KZBindReminderView(Context context, View view) {
		super(context, view);
	}
	
	/** Id name of the button. */
	protected abstract String buttonName();
	
	/** Name of the reminder, for the text "reminder_NAME_text" and its strings "tanke_reminder_NAME_mark" / "zhanjian_reminder_NAME_mark"; null for no text. */
	protected abstract String reminderName();
	
	public abstract void closeClick();
	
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
		
		layoutParams = reminderBtn.getLayoutParams();
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		reminderBtn.setLayoutParams(layoutParams);
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		super.initListener();

		closeImg            = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_account_close_image"));
		topLayout		    = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_unbind_top_layout"));
		reminderBtn = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext, buttonName()));
		String name = reminderName();
		if(name != null){
			TextView text = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "reminder_" + name + "_text"));
			// Any game type other than tanke gets the zhanjian text.
			if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke)
				text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_reminder_" + name + "_mark"));
			else
				text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_reminder_" + name + "_mark"));
		}
		closeImg.setOnClickListener(this);
		reminderBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == closeImg || v == reminderBtn)
		{
			closeClick();
		}
	}

}
