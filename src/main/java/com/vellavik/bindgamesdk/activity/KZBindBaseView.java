package com.vellavik.bindgamesdk.activity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.vellavik.bindgamesdk.utils.SystemUtils;

/**
 * 绑定界面各子视图的基类。构造时先由initListener查找控件、注册监听，再按屏幕与设计图基准尺寸的比例
 * 调用adjustViewsLayout缩放控件。mViewHeight为视图所需高度，KZBindGameDialog据此设置窗口高度。
 */
public abstract class KZBindBaseView {

	/** 设计图基准宽度，KZBindGameDialog按横竖屏设置 **/
	public static int IMAGE_BASE_WIDTH = 960;
	/** 设计图基准高度，KZBindGameDialog按横竖屏设置 **/
	public static int IMAGE_BASE_HEIGHT = 640;

	protected Context mContext;
	protected View mView;
	protected int mViewHeight;

	public KZBindBaseView(Context context, View view) {
		mContext = context;
		mView = view;
		initListener();

		// Heights follow the screen height; widths follow the screen width but never grow past the
		// height scale, so a 560-wide button fits the square dialog in landscape too.
		DisplayMetrics d = SystemUtils.getScreenDisplayMetrics(context);
		float mf = (float) d.heightPixels / IMAGE_BASE_HEIGHT;
		float widthScale = Math.min((float) d.widthPixels / IMAGE_BASE_WIDTH, mf);
		adjustViewsLayout(mf, widthScale);
	}

	/**
	 * 初始化监听器，子类在此查找控件
	 */
	protected void initListener() {
	}

	/**
	 * 适应布局，默认占满基准高度，子类覆盖mViewHeight
	 *
	 * @param mf
	 * @param widthScale
	 */
	protected void adjustViewsLayout(float mf, float widthScale) {
		mViewHeight = (int) (IMAGE_BASE_HEIGHT * mf);
	}

	/**
	 * 视图所需的窗口高度
	 */
	public int getDisplayHeight() {
		return mViewHeight;
	}
}
