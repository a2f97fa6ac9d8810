/*
 * Runs the login step of binding: the user enters an account and password and picks a server area.
 * initListener looks up the form's views by resource name, chooses the title and bottom texts by
 * game type and creates a KZBindSpinnerView inside the area row. adjustViewsLayout stores the
 * scale factor, sizes the form and passes the factor to that spinner, so it must follow
 * initListener. A bind-button click runs bindLogonClick. It lowercases the account, reads the area
 * id from KZBindGameInstance, and sends all three values to the listener only when both fields are
 * filled and an area is chosen; otherwise it shows a toast. setItemText refills the fields from
 * stored values.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavik.bindgamesdk.activity.KZBindBaseView;
import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;

/**
 * 
 * 名称：KZBindLogonView
 * <p>
 * 描述：绑定界面-登录
 */
public class KZBindLogonView extends KZBindBaseView implements View.OnClickListener, View.OnTouchListener {

	private RelativeLayout      mCaption;						// 上部caption视图
	private ImageView           accountImg;						// 账号输入图标
	private ImageView           mCloseImg;						// 关闭
	private ImageView           mBackImg;						// 返回
	private LinearLayout        mInputLayout;					// 底部输入视图
	private LinearLayout        mAccountLayout;					// 账号输入
	private EditText            mInputAccount;					// 账号输入框
	private RelativeLayout      mCodeLayout;					// 验证码输入
	private ImageView           mCodeIcon;						// 验证码输入图标
	private RelativeLayout      mPwdLayout;						// 密码输入
	private ImageView           mPwdIcon;						// 密码输入图标
	private EditText            mPwdEdit;						// 密码输入框
	private LinearLayout        mInputAreaLayout;				// 区域输入
	private ImageView           mAreaIcon;						// 区域输入图标
	private EditText            mAreaPwdEdit;					// 区域密码输入框
	private Button              mSubBtn;						// 登录按钮
	private View                mSepLayout;						// 分割线
	private TextView            mRegText;
	private TextView            bottomText;
	private KZBindSpinnerView spinnerView;							// 区域下拉列表
	/**
	 * Keeps the last factor given to adjustViewsLayout; the same value goes to spinnerView.
	 */
	private float               mf;
	private KZBindLogonViewListener mListener;						// 监听事件
	private TextView start_title_text;


	/**
	 * 构造器
	 * 
	 * @param context 上下文
	 * @param view 用户界面
	 */
	public KZBindLogonView(final Context context, final View view) {
		super(context, view);
	}



	/**
	 * 触摸事件监听
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 *      android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the view's normal touch and click
		// handling still runs.
		return false;
	}

	/**
	 * 注册事件的处理
	 */
	public void onClick(View v) {
		// Only the bind button and the close image are registered in initListener, so these two
		// ids are the only ones that arrive here.
		if (v.getId() == KZSDKResourceReader.getId(mContext, "kz_bind_button")) {
			bindLogonClick();
		} else if (v.getId() == KZSDKResourceReader.getId(mContext, "kz_bind_close_image")) {
			Close();
		}
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener 监听器
	 */
	public void setListener(KZBindLogonViewListener listener) {
		// Must be set before any click: bindLogonClick does nothing while it is null, but Close
		// and onCloseClick call it directly.
		this.mListener = listener;
	}

	/**
	 * 绑定界面监听器
	 * 
	 */
	public interface KZBindLogonViewListener {
		/**
		 * Receives the lowercased account, the password as typed and the selected area id.
		 */
		public void OnLogonClick(String mAccountname, String mAccountpwd, String mAreaID);

		public void OnLogonCloseClick();
	};

	/**
	 * 适应布局
	 * 
	 * @param mTempf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mTempf, float widthScale) {
		// This override does not call super.adjustViewsLayout; it only stores the factor and
		// applies its own sizes.
		mf = mTempf;
		// Sizes are design values times mf, truncated by the int cast: with mf = 1.25 the panel is
		// 725 high and each 45-unit icon is 56 (56.25 truncated).
		mViewHeight = (int) (580 * mf);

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

		// The 180-unit frame holds the account and password rows, which add up to 2 × 89 = 178.
		layoutParams = mInputLayout.getLayoutParams();
		layoutParams.height = (int) (180 * mf);
		mInputLayout.setLayoutParams(layoutParams);

		layoutParams = mAccountLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mAccountLayout.setLayoutParams(layoutParams);

		layoutParams = mPwdLayout.getLayoutParams();
		layoutParams.height = (int) (89 * mf);
		mPwdLayout.setLayoutParams(layoutParams);

		// Input icons are 75 wide and 72 high before scaling.
		layoutParams = accountImg.getLayoutParams();
		layoutParams.height = (int) (72 * mf);
		layoutParams.width = (int) (75 * mf);
		accountImg.setLayoutParams(layoutParams);
		
		layoutParams = mPwdIcon.getLayoutParams();
		layoutParams.height = (int) (72 * mf);
		layoutParams.width = (int) (75 * mf);
		mPwdIcon.setLayoutParams(layoutParams);

		layoutParams = mSubBtn.getLayoutParams();
		layoutParams.width = (int) (560 * widthScale);
		layoutParams.height = (int) (70 * mf);
		mSubBtn.setLayoutParams(layoutParams);

		// Only the bottom text's width is set; its height stays as the layout gives it.
		layoutParams = bottomText.getLayoutParams();
		layoutParams.width = (int) (560 * widthScale);
		bottomText.setLayoutParams(layoutParams);

		// The area row is 90 high, and the spinner added into it fills this height.
		layoutParams = mInputAreaLayout.getLayoutParams();
		layoutParams.height = (int) (90 * mf);
		mInputAreaLayout.setLayoutParams(layoutParams);

		// The spinner sizes itself from the same factor; it exists only after initListener has
		// created it.
		spinnerView.setMetric(mf);
	}

	/**
	 * 绑定登录
	 * 此方法为被内部调用
	 */
	public void bindLogonClick() {
		// With no listener the click is dropped with no toast.
		if (mListener != null) {
			String mUserName = mInputAccount.getEditableText().toString();
			// The account is lowercased, so "Player1" is sent as "player1"; the password is passed
			// unchanged.
			mUserName = mUserName.toLowerCase();	
			
			String mPassWord = mPwdEdit.getEditableText().toString();
			// The area id is read from KZBindGameInstance at click time, not from the spinner
			// view.
			String mAreaID   = KZBindGameInstance.getmGameAreaID();
			// Only lengths are checked, so a field holding just spaces still counts as filled.
			if (mUserName.length() > 0 && mPassWord.length() > 0) {
				// The order matters: "".equals is null-safe, and the null test must come before
				// mAreaID.equals. Null, "" and "-1" all count as no area chosen and lead to the
				// toast.
				if(!"".equals(mAreaID) && mAreaID != null && !mAreaID.equals("-1"))
					mListener.OnLogonClick(mUserName, mPassWord, mAreaID);
				else
					Toast.makeText(mContext, "请选择区服", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "绑定用户名和密码不能为空", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 关闭点击事件
	 * 此方法为被内部调用
	 */
	public void onCloseClick() {
		mListener.OnLogonCloseClick();
	}

	/**
	 * 关闭绑定界面
	 * 此方法为被内部调用
	 */
	public void Close()
	{
		// Close and onCloseClick send the same callback; onClick uses Close.
		mListener.OnLogonCloseClick();
	}
	
	/**
	 * 初始化监听器
	 */
	protected void initListener() {
		// Each name must exist in mView's layout, or findViewById returns null and later calls on
		// that field fail.
		mCaption        = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_caption"));
		accountImg          = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_account_img"));
		mCloseImg       = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_close_image"));
		mBackImg        = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_handgame_logon_back_image"));

		mInputLayout     = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_frame_image"));

		mAccountLayout   = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_account_layout"));
		mInputAccount     = (EditText)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_account_edit"));
		
		mPwdLayout      = (RelativeLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_pwd_layout"));
		mPwdIcon        = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_pwd_img"));
		mPwdEdit        = (EditText)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_input_pwd_edit"));

		mInputAreaLayout = (LinearLayout)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_frame_area_caption"));
		mAreaIcon       = (ImageView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_area_img"));
		mSubBtn            = (Button)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_button"));
		
		start_title_text			  = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "tanke_bind_start_title_text"));
		// The tanke game type gets the tanke title; every other type gets the zhanjian one. The
		// bottom text below uses the same test.
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke){
			start_title_text.setText(KZSDKResourceReader.getStringId(mContext, "tanke_bind_start_title"));
		}else
			start_title_text.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_bind_start_title"));
		
		bottomText			  = (TextView)mView.findViewById(KZSDKResourceReader.getId(mContext, "kz_bind_bottomtext"));
		if(KZBindGameInstance.getGameType() == KZBindGameInstance.tanke){
			bottomText.setText(KZSDKResourceReader.getStringId(mContext, "tanke_bind_botton_mark"));
		}else
			bottomText.setText(KZSDKResourceReader.getStringId(mContext, "zhanjian_bind_botton_mark"));

		// Only these two views report clicks; the back image is sized but not wired here.
		mSubBtn.setOnClickListener(this);
		mCloseImg.setOnClickListener(this);

		// The spinner is built in code rather than found in the layout. MATCH_PARENT on both axes
		// makes it take the area row's whole size.
		spinnerView = new KZBindSpinnerView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mInputAreaLayout.addView(spinnerView, layoutParams);
	}
	
	/**
	 * 设置绑定数据项
	 * 此方法为被内部调用
	 */
	public void setItemText() 
	{
		// Overwrites anything the user typed with the stored account and password, then lets the
		// spinner refresh its own selection text.
		mInputAccount.setText(KZBindGameInstance.getmAccountName());
		mPwdEdit.setText(KZBindGameInstance.getmAccountPwd());
		spinnerView.setItemText();
	}

}
