/*
 * Runs a multi-step flow for binding a game account to, or unbinding it from, a login account
 * inside a dialog-sized activity. onCreate sets the base image size from the orientation and asks
 * the server for the current bind info. Each server reply reaches RecvResponse, which parses the
 * JSON, copies fields into KZBindGameInstance and posts a message to mHandler. On the UI thread,
 * mHandler either picks the next screen through doRequestSucc or shows a toast. initChildUI swaps
 * one inflated view into mChildView, pushes its type on mUIStack so backUI can go back, and
 * resizes the window to the view's height; the listener callbacks from that view then start the
 * next request or call Close.
 */
package com.vellavik.bindgamesdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;
import com.vellavik.bindgamesdk.network.KZSDKRequestClient;
import com.vellavik.bindgamesdk.utils.DialogUtils;
import com.vellavik.bindgamesdk.utils.ErrorTip;
import com.vellavik.bindgamesdk.utils.KZSDKResourceReader;
import com.vellavik.bindgamesdk.utils.SystemUtils;
import com.vellavik.bindgamesdk.views.KZBindAgainbind;
import com.vellavik.bindgamesdk.views.KZBindExistInfo;
import com.vellavik.bindgamesdk.views.KZBindLogonView;
import com.vellavik.bindgamesdk.views.KZBindSucceedView;
import com.vellavik.bindgamesdk.views.KZBindSureView;
import com.vellavik.bindgamesdk.views.KZCannotBindView;
import com.vellavik.bindgamesdk.views.KZNoActivationView;
import com.vellavik.bindgamesdk.views.KZUnBindReminderView;
import com.vellavik.bindgamesdk.views.KZUnBindSucceedView;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KZBindGameDialog extends Activity implements KZSDKRequestClient.RequestDataCallback,
		KZBindLogonView.KZBindLogonViewListener,
		KZBindSureView.KZBindGameSureListener,
		KZBindSucceedView.OnBindSuccessListener,
		KZBindAgainbind.OnBackAgainBindListener,
		KZBindExistInfo.KZBindExistInfoListener,
		KZUnBindReminderView.KZUnBindBindListener,
		KZUnBindSucceedView.KZOnUnBindSuccessListener,
		KZCannotBindView.KZCannotBindListener,
		KZNoActivationView.KZNoActivationListener {
	/**
	 * Log tag used only for the raw server reply in RecvResponse.
	 */
	private String LOGSTR = "KZBindGameDialogLOG";

	/**
	 * Static, so it keeps its value for as long as the process lives: a second dialog starts from
	 * whatever the previous one left here, not from -1. Close reports it back.
	 */
	public static int KZ_BIND_GAME_STATUSID = -1;// 1代表已绑定，0代表未绑定，-1为初始状态

	/**
	 * 接收收绑定的请求
	 */
	public static final int KZ_BIND_GAME_RECEIVE_BIND_SUCCESS = 1;
	/**
	 * 接收未绑定的请求
	 */
	public static final int KZ_BIND_GAME_RECEIVE_UNBIND_SUCCESS = 0;

	/*
	 * 界面stack栈顶将存储cuurentuitype将用来 1.如果拿到网络数据将判断应该显示哪个界面 2.当用户点击后退按钮将判断应该显示哪个界面
	 * 2.当用户点击取消按钮将判断应该显示哪个界面
	 */
	private Stack<Integer> mUIStack;
	/**
	 * 主界面,就是内部不绑定状态
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_HOME = 1;

	/**
	 * 输入盛大账号，密码界面
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_SURE_BIND = 2;

	/**
	 * 绑定成功界面
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_BINDSUCCESS = 3;

	/**
	 * 复用界面
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_EXISTACCOUNT = 4;

	/**
	 * 显示游戏昵称和当前的区域信息
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_EXIST_INFO = 5;

	/**
	 * 提醒界面，询问用户是否确定解绑
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_REMINDER_UNBIND = 6;

	/**
	 * 解绑成功界面
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_UNBIND_SUCCESS = 7;

	/**
	 * 根据接口可知，这个盛大账号不可绑定
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_CANNOTBIND = 8;

	/**
	 * 根据接口，这个账号已通行证的形式激活了，不需要再绑定
	 */
	public final static int KZ_BIND_GAME_UI_TYPE_REMINDER_NOACTIVATION = 9;

	// 当前已显示的界面类型
	private int mPreUIType = 0;
	/**
	 * 当前的界面
	 */
	private int mUIType = KZ_BIND_GAME_UI_TYPE_HOME;

	/**
	 * Set only by initDialog; setActivityDisplayMetric reads it to choose which screen dimension
	 * bounds the window.
	 */
	private int mCurrentOrientation;// 当前方向

	/**
	 * 当前的view
	 */
	private View mV;
	/**
	 * Container in the main layout that holds exactly one screen at a time; initChildUI clears it
	 * before adding the next screen.
	 */
	private LinearLayout mChildView;
	/**
	 * At most one loading dialog exists at a time; a null value means none is showing.
	 */
	private Dialog mProgressDialog;
	/**
	 * Built with the activity, so handleMessage runs on the UI thread whatever thread calls
	 * RecvResponse. Every message first dismisses the progress dialog. A reply that cannot be
	 * read (HANDLER_MESSAGE_RES_FAILED) toasts as a network failure; any other what value does
	 * nothing beyond that.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			switch (msg.what) {
			// arg1 carries the request type and obj the server error code string, which
			// doRequestSucc uses to pick the screen.
			case HANDLER_MESSAGE_REQUEST_SUCC:// 成功请求
				doRequestSucc(msg.arg1, msg.obj);
				break;
			// obj here is the toast text that RecvResponse already looked up from ErrorTip.
			case HANDLER_MESSAGE_INPUT_FAILED:
				doRequestFailed(msg.arg1, msg.obj);
				break;
			case HANDLER_MESSAGE_RES_FAILED:
			case HANDLER_MESSAGE_NETWORK_FAILED:// 网络错误
				Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}

		}

	};
	private LayoutInflater mInflater;
	/**
	 * Wrapper for the screen now shown; each builder below replaces it, and initChildUI reads its
	 * getDisplayHeight to size the window.
	 */
	private KZBindBaseView mCurrentView;

	/**
	 * Returns the activity itself, which lets the anonymous Handler and the builders get a
	 * Context.
	 */
	private Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentView = null;
		mUIStack = new Stack<Integer>();
		// The activity is styled as a dialog, so a touch outside it must not finish the activity
		// without going through Close.
		setFinishOnTouchOutside(false);
		mInflater = LayoutInflater.from(this);
		// The base image size is static on KZBindBaseView and must be set before any view is
		// built. Landscape uses 960 wide by 640 high; portrait swaps the two. Any other
		// orientation leaves the previous values.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("infoscr", "landscape");
			// 当前为横屏， 在此处添加额外的处理代码
			KZBindBaseView.IMAGE_BASE_HEIGHT = 640;
			KZBindBaseView.IMAGE_BASE_WIDTH = 960;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("infoscr", "portrait");
			// 当前为竖屏， 在此处添加额外的处理代码
			KZBindBaseView.IMAGE_BASE_HEIGHT = 960;
			KZBindBaseView.IMAGE_BASE_WIDTH = 640;
		}
		/**
		 * 先获取是否可以绑定和解绑
		 */
		checkBIndAccount();

	}

	/**
	 * Builds the outer layout once and sizes the window to a square with a 10 px margin. Example:
	 * a 1920x1080 landscape screen gives 1070x1070. initChildUI then resizes the window to the
	 * first screen's height.
	 */
	private void initDialog(int orientation) {
		mCurrentOrientation = orientation;
		// 获取展示Dialog的view
		mV = mInflater.inflate(KZSDKResourceReader.getLayoutId(getContext(),
				"kz_dialog_mob_game"), null);
		mChildView = (LinearLayout) mV.findViewById(KZSDKResourceReader.getId(
				getContext(), "kzsdk_child_view"));

		// Only logs; the result is not used further here.
		if (mChildView == null) {
			Log.d("KZMobGameDialog", "childView is null");
		} else {
			Log.d("KZMobGameDialog", "childView exists");
		}
		setContentView(mV);
		Window dialogWindow = getWindow();

		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		DisplayMetrics d = SystemUtils.getScreenDisplayMetrics(getContext());
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			p.height = d.heightPixels - 10;
			p.width = p.height;
		} else {
			p.width = d.widthPixels - 10;
			p.height = p.width;
		}
		dialogWindow.setAttributes(p);

		// mUIType was set by doRequestSucc just before this call.
		initChildUI(mUIType);
	}

	/**
	 * 重新设置Dialog的宽度和高度
	 * 
	 * @param viewHeight
	 */
	private void setActivityDisplayMetric(int viewHeight) {
		// A height of 0 leaves the window size unchanged. In landscape the width is the full
		// heightPixels with no 10 px margin. Example: viewHeight 500 on a 1920x1080 landscape
		// screen gives 1080x500.
		if (viewHeight != 0) {
			Window dialogWindow = getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			DisplayMetrics d = SystemUtils.getScreenDisplayMetrics(getContext());
			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				p.height = viewHeight;
				p.width = d.heightPixels;
			} else {
				p.width = d.widthPixels - 10;
				p.height = viewHeight;
			}
			dialogWindow.setAttributes(p);
		}
	}

	/**
	 * Shows screen type id unless it is already showing. Each builder sets mCurrentView as a side
	 * effect. The type is pushed only when a view was built, so an unknown id leaves the stack and
	 * the display unchanged.
	 */
	private void initChildUI(int id) {
		if (id != mPreUIType) {
			if (mChildView != null) {
				mChildView.removeAllViews();
			}
			View child = null;
			switch (id) {
			case KZ_BIND_GAME_UI_TYPE_HOME:
				child = LoadHomeUI();
				break;
			case KZ_BIND_GAME_UI_TYPE_SURE_BIND:
				child = SureBindUI();
				break;
			case KZ_BIND_GAME_UI_TYPE_BINDSUCCESS:
				child = BindSuccess();
				break;
			case KZ_BIND_GAME_UI_TYPE_EXISTACCOUNT:
				child = existAccount();
				break;
			case KZ_BIND_GAME_UI_TYPE_EXIST_INFO:
				child = LoadExistInfo();
				break;
			case KZ_BIND_GAME_UI_TYPE_REMINDER_UNBIND:
				child = unBindReminder();
				break;// 解绑提醒(询问用户是否确定解绑)
			case KZ_BIND_GAME_UI_TYPE_UNBIND_SUCCESS:
				child = unBindScceed();
				break;
			case KZ_BIND_GAME_UI_TYPE_CANNOTBIND:
				child = CannotBind();
				break;
			case KZ_BIND_GAME_UI_TYPE_REMINDER_NOACTIVATION:
				child = OnNoAgainBindView();
				break;
			}
			if (child != null) {
				mPreUIType = id;
				Integer uitype = new Integer(mPreUIType);
				mUIStack.push(uitype);
				// mCurrentView already points at the screen just built, so the window takes that
				// screen's height.
				if (mCurrentView != null) {
					setActivityDisplayMetric(mCurrentView.getDisplayHeight());
				}
				// FILL_PARENT in both directions makes the screen fill the container, which was
				// sized in the step above.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				mChildView.addView(child, param); // 设置布局
			}
		}
	}

	/**
	 * Account entry screen. Its login and close callbacks arrive at OnLogonClick and
	 * OnLogonCloseClick.
	 */
	private View LoadHomeUI() {
		View child = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_bind_logon"), null);
		KZBindLogonView logonView = new KZBindLogonView(getContext(), child);
		logonView.setItemText();
		mCurrentView = logonView;
		logonView.setListener(this);
		return child;
	}
	/**
	 * Shows the already bound account. Its callbacks are OnBindInfoClose and OnBindInfoUnBind.
	 */
	private View LoadExistInfo() {
		View child = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_bind_exist_info"), null);
		KZBindExistInfo existInfoView = new KZBindExistInfo(getContext(), child);
		existInfoView.setBindSureListener(this);
		mCurrentView = existInfoView;
		return child;
	}

	/**
	 * 已经绑定账号，需要解绑
	 * 
	 * @return
	 */
	private View unBindReminder() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_unbind"), null);
		KZUnBindReminderView unBindView = new KZUnBindReminderView(
				getContext(), v);
		unBindView.setListener(this);
		mCurrentView = unBindView;
		return v;
	}

	/**
	 * 完成绑定操作
	 * 
	 * @return
	 */
	private View BindSuccess() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_bindsucceed"), null);
		KZBindSucceedView bindSuccess = new KZBindSucceedView(getContext(), v);
		bindSuccess.setListener(this);
		mCurrentView = bindSuccess;
		return v;
	}

	/**
	 * 绑定或者解绑失败
	 * 
	 * @return
	 */
	private View CannotBind() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_nobind"), null);
		KZCannotBindView cannotBindView = new KZCannotBindView(getContext(),
				v);
		cannotBindView.setListener(this);
		mCurrentView = cannotBindView;
		return v;
	}

	/**
	 * 账号已经激活账号，无需再绑定
	 * 
	 * @return
	 */
	private View OnNoAgainBindView() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_noactivation"), null);
		KZNoActivationView noActivationView = new KZNoActivationView(
				getContext(), v);
		noActivationView.setListener(this);
		mCurrentView = noActivationView;
		return v;
	}

	/**
	 * 解绑成功界面
	 * 
	 * @return
	 */
	private View unBindScceed() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_unbindsucceed"), null);
		KZUnBindSucceedView unBindSuccess = new KZUnBindSucceedView(
				getContext(), v);
		unBindSuccess.setListener(this);
		mCurrentView = unBindSuccess;
		return v;
	}

	/**
	 * 重复绑定提示界面
	 * 
	 * @return
	 */
	private View existAccount() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_reminder_againbind"), null);
		KZBindAgainbind againbind = new KZBindAgainbind(getContext(), v);
		againbind.setListener(this);
		mCurrentView = againbind;
		return v;
	}

	/**
	 * Confirmation screen after a successful check. Its callbacks are OnBindSureBind,
	 * OnBindSureBack and OnBindCancle.
	 */
	private View SureBindUI() {
		View v = mInflater.inflate(KZSDKResourceReader.getLayoutId(
				getContext(), "kz_view_bind_surebind"), null);
		KZBindSureView sureView = new KZBindSureView(getContext(), v);
		sureView.setBindSureListener(this);
		mCurrentView = sureView;
		return v;
	}

	@Override
	public void RecvResponse(int statusCode, int type, String data) {
		Log.i(LOGSTR, "response========" + data);
		// Any status other than success is treated as a network failure; arg1 is not set in that
		// case.
		if (statusCode == KZSDKRequestClient.REQUEST_ERROR_SUCC) {
			JSONTokener jsonParserJO = new JSONTokener(data);
			JSONObject jsonInfoJO = null;
			try {
				// The body must be a JSON object with an error field, otherwise the JSONException
				// branch posts RES_FAILED.
				jsonInfoJO = (JSONObject) jsonParserJO.nextValue();
				final String error = jsonInfoJO.getString("error");
				// 0, and for the check (1) and bound info (2) also these three codes, count as
				// success and are routed by doRequestSucc. All others become a toast text from
				// ErrorTip, so a refused bind or unbind is never shown as done.
				if (error.equals("0") || ((type == KZSDKRequestClient.REQUEST_TYPE_BIND_CHECK_INFO || type == KZSDKRequestClient.REQUEST_TYPE_BIND_GET_INFO) && (error.equals("200500")
						|| error.equals("200504") || error.equals("200410")))) {

					final Message message = Message.obtain(mHandler,
							HANDLER_MESSAGE_REQUEST_SUCC);
					message.arg1 = type;
					message.obj = error;
					switch (type) {
					case KZSDKRequestClient.REQUEST_TYPE_BIND_CHECK_INFO:// 盛大账号绑定前检查
						// Each field sits in its own try, so a reply without a nickName (for
						// example one carrying an error code) still moves the flow forward.
						try {
							String roleName = jsonInfoJO.getString("nickName");
							setNikeName(roleName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case KZSDKRequestClient.REQUEST_TYPE_BIND_GET_INFO:// 获取已绑定的用户信息		
						try {
							String roleName = jsonInfoJO.getString("nickName");
							setNikeName(roleName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							String account = jsonInfoJO.getString("account");
							setAccountName(account);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// The numeric area ID is stored as a display name. An ID outside the
							// known sets gives an empty name.
							String areaid = jsonInfoJO.getString("gameAreaID");
							String areaName = getAreaNameByNum(areaid);
							setAreaName(areaName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
					message.sendToTarget();
				} else {
					String errorTip = ErrorTip.getErroStringById(error);
					final Message message = Message.obtain(mHandler,
							HANDLER_MESSAGE_INPUT_FAILED,errorTip);
					message.arg1 = type;
					message.sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				final Message message = Message.obtain(mHandler,
						HANDLER_MESSAGE_RES_FAILED);
				message.arg1 = type;
				message.sendToTarget();
			}

		} else {
			final Message message = Message.obtain(mHandler,
					HANDLER_MESSAGE_NETWORK_FAILED);
			message.sendToTarget();
		}
	}

	/**
	 * Maps an area ID from either game type to its region label. Both the tank and warship north
	 * IDs give the same north label, and likewise for south. Any other ID returns the empty
	 * string.
	 */
	public String getAreaNameByNum(String serverNum) {
		String serName ="";
		if (serverNum.equals(KZBindGameInstance.TANKE_AREA_ID_NORTH)
				|| serverNum
						.equals(KZBindGameInstance.ZHANJIAN_AREA_ID_NORTH)) {
			serName = "联通北方区";
		} else if (serverNum
				.equals(KZBindGameInstance.TANKE_AREA_ID_SOUTH)
				|| serverNum
						.equals(KZBindGameInstance.ZHANJIAN_AREA_ID_SOUTH)) {
			serName = "电信南方区";
		}
		return serName;
	}

	/**
	 * 处理请求成功时返回
	 * 
	 * @param key
	 * @param data
	 */
	protected void doRequestSucc(int key, Object data) {
		// key is the request type from arg1; data is the code string that RecvResponse let
		// through.
		String error = null;
		switch (key) {
		case KZSDKRequestClient.REQUEST_TYPE_BIND_CHECK_INFO:// 绑定前检查
			error = (String) data;
			// On the check, 200410 goes to the no-activation screen. The other codes that get
			// through, 0, 200500 and 200504, all go on to the bind confirmation.
			if (error.equals("200410")) {
				initChildUI(KZ_BIND_GAME_UI_TYPE_REMINDER_NOACTIVATION);

				KZ_BIND_GAME_STATUSID = 0;
			} else {
				initChildUI(KZ_BIND_GAME_UI_TYPE_SURE_BIND);
			}

			break;
		// Only this branch builds the outer layout. A code of 200410 matches none of the branches
		// below, so mUIType keeps its prior value and the status stays unchanged.
		case KZSDKRequestClient.REQUEST_TYPE_BIND_GET_INFO:// 获取已绑定的用户信息
			error = (String) data;
			if (error.equals("200500")) {// 账号不存在
				mUIType = KZ_BIND_GAME_UI_TYPE_HOME;// 输入游戏账号
				KZ_BIND_GAME_STATUSID = 0;
			} else if (error.equals("200504")) {// 盛大账号不可绑定例子：账号未使用通行证方式激活
				mUIType = KZ_BIND_GAME_UI_TYPE_CANNOTBIND;
				KZ_BIND_GAME_STATUSID = 0;
			} else if (error.equals("0")) {// 账号已经绑定
				mUIType = KZ_BIND_GAME_UI_TYPE_EXIST_INFO;
				KZ_BIND_GAME_STATUSID = 1;
			}
			initDialog(getResources().getConfiguration().orientation);
			break;
		case KZSDKRequestClient.REQUEST_TYPE_BIND:// 绑定
			// The bind-success screen replaces the confirmation. Both the instance and the static
			// status are set to 1, so a later Close reports 1 again.
			mChildView.removeAllViews();
			initChildUI(KZ_BIND_GAME_UI_TYPE_BINDSUCCESS);
			setReceviveStatus(KZ_BIND_GAME_RECEIVE_BIND_SUCCESS);// 接收绑定成功
			KZ_BIND_GAME_STATUSID = KZ_BIND_GAME_RECEIVE_BIND_SUCCESS;
			break;
		case KZSDKRequestClient.REQUEST_TYPE_UNBIND:// 解绑
			// Unbind success sets the status to 0, which Close reports later.
			initChildUI(KZ_BIND_GAME_UI_TYPE_UNBIND_SUCCESS);
			setReceviveStatus(KZ_BIND_GAME_RECEIVE_UNBIND_SUCCESS);// 接收解绑成功
			KZ_BIND_GAME_STATUSID = KZ_BIND_GAME_RECEIVE_UNBIND_SUCCESS;
			break;

		default:
			break;
		}
	}

	/**
	 * 请求返回错误
	 * 
	 * @param key
	 * @param data
	 */
	protected void doRequestFailed(int key, Object data) {
		// data is the ErrorTip text. The switch has only a default, so every request type shows
		// the same long toast.
		String errorTip = (String) data;
		switch (key) {
		default:
			Toast.makeText(getContext(), errorTip, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Needs at least two entries. It pops the current screen and the one beneath it, and
	 * initChildUI pushes that one again. Example: [1,2] becomes [1], and HOME is shown again.
	 */
	private void backUI() {

		if (mUIStack.size() > 1) {
			mUIStack.pop();
			int uitype = mUIStack.pop();
			initChildUI(uitype);
		}
	}

	/**
	 * Every close callback ends here, so the host gets the last status (1, 0, or -1 if nothing
	 * changed) before the activity finishes.
	 */
	public void Close() {
		setReceviveStatus(KZ_BIND_GAME_STATUSID);
		finish();
	}

	@Override
	public void OnLogonClick(String account, String pwd, String areaId) {
		KZSDKRequestClient sdkRequestClient = new KZSDKRequestClient();
		showProgressDialog("正在获取游戏昵称...");
		setAccountName(account);
		setAccountPwd(pwd);
		sdkRequestClient.BindCheck(this, account, pwd);

	}

	@Override
	public void OnLogonCloseClick() {
		Close();
	}

	@Override
	public void OnBindSureBack() {
		backUI();
	}

	@Override
	public void OnBindSureBind() {
		KZSDKRequestClient sdkRequestClient = new KZSDKRequestClient();
		showProgressDialog("正在绑定...");
		String username = getAccountName();
		String userPwd = getAccountPwd();
		String areaName = getAreaeName();
		String gameAreaId = getGameAreaID();
		sdkRequestClient.bindInfo(this, username, userPwd, gameAreaId,
				getAreaId(), getSourceID(), getRoleID());
	}

	@Override
	public void OnBindCancle() {
		backUI();
	}

	/**
	 * Dismisses any earlier dialog first, so only one loading dialog exists and mHandler's single
	 * hide clears it.
	 */
	private void showProgressDialog(String progressMsg) {
		if (mProgressDialog != null) {
			hideProgressDialog();
		}
		mProgressDialog = DialogUtils.createLoadingDialog(this, progressMsg);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * These are the message codes that RecvResponse posts and mHandler switches on; a code with no
	 * case falls to the handler's default.
	 */
	public final static int HANDLER_MESSAGE_REQUEST_SUCC = 0;
	public final static int HANDLER_MESSAGE_NETWORK_FAILED = 1;
	public static final int HANDLER_MESSAGE_RES_FAILED = 2;
	public static final int HANDLER_MESSAGE_INPUT_FAILED = 3;
	public static final int HANDLER_MESSAGE_CODE_IMAGE = 4;

	@Override
	public void OnBindSucceedClose() {
		Close();
	}

	@Override
	public void OnBackAgainBind() {
		setAccountName("");
		setAccountPwd("");
		setGameAreaID("");
		setAreaName("");
		initChildUI(KZ_BIND_GAME_UI_TYPE_HOME);
	}

	@Override
	public void OnAgainBindClose() {
		Close();
	}

	@Override
	public void OnBindInfoClose() {
		Close();
	}

	@Override
	public void OnBindInfoUnBind() {
		initChildUI(KZ_BIND_GAME_UI_TYPE_REMINDER_UNBIND);
	}

	@Override
	public void OnUnBindSure() {
		KZSDKRequestClient sdkRequestClient = new KZSDKRequestClient();
		showProgressDialog("正在解除绑定...");
		sdkRequestClient.UnBind(this, getAreaId(), getSourceID(), getRoleID());
	}

	@Override
	public void OnUnBindSucceedClose() {
		Close();
	}

	@Override
	public void OnCannotBindClose() {
		Close();
	}

	/**
	 * These getters and setters read and write static state in KZBindGameInstance, shared with the
	 * host and with later dialog instances.
	 */
	private String getNikeName() {

		return KZBindGameInstance.getmNikeName();
	}

	private String getAreaeName() {
		return KZBindGameInstance.getmGameAreaName();
	}

	private String getGameAreaID() {
		return KZBindGameInstance.getmGameAreaID();
	}

	private String getRoleID() {
		return KZBindGameInstance.getRoleId();
	}

	private String getSourceID() {
		return KZBindGameInstance.getSourceId();
	}

	private String getAreaId() {
		return KZBindGameInstance.getAreadId();
	}

	private static String getAccountPwd() {
		return KZBindGameInstance.getmAccountPwd();
	}

	private String getAccountName() {
		return KZBindGameInstance.getmAccountName();
	}

	private void setAccountName(String account) {
		KZBindGameInstance.setmAccountName(account);
	}

	private void setAccountPwd(String pwd) {
		KZBindGameInstance.setmAccountPwd(pwd);
	}

	private void setGameAreaID(String gameAreaID) {
		KZBindGameInstance.setmGameAreaID(gameAreaID);
	}

	private void setAreaName(String name) {
		KZBindGameInstance.setmGameAreaName(name);
	}

	private void setNikeName(String name) {
		KZBindGameInstance.setmNikeName(name);
	}

	/**
	 * 提供获取数据接口
	 * 
	 * @param receiveStatus
	 */
	public void setReceviveStatus(int receiveStatus) {
		KZBindGameInstance.setReceiveStatus(receiveStatus);
	}

	private void  checkBIndAccount() {
		KZSDKRequestClient sdkRequestClient = new KZSDKRequestClient();
		sdkRequestClient.GetBindInfo(this, getAreaId(), getSourceID(),
				getRoleID());
	}

	/**
	 * Implemented by the host to receive KZ_BIND_GAME_RECEIVE_BIND_SUCCESS (1) or
	 * KZ_BIND_GAME_RECEIVE_UNBIND_SUCCESS (0).
	 */
	public interface KZBindGameInterface {
		public void OnReceiveStatus(int receiveStatus);
	}

	@Override
	public void OnKZNoActivationClose() {
		Close();
	}

}
