/*
 * Success reminder with no extra text (reminderName returns null); its close image and button both
 * run closeClick, which reports to the listener given to setListener.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;

/**
 * Bind success view.
 * The close image and the button both report to OnBindSuccessListener.
 */
public class KZBindSucceedView extends KZBindReminderView{
	
	private OnBindSuccessListener mListener;

	public KZBindSucceedView(Context context, View view) {
		super(context, view);
	}
	
	protected String buttonName() {
		return "kz_bindsucceed_button";
	}
	
	protected String reminderName() {
		return null;
	}
	
	public interface OnBindSuccessListener{
		public void OnBindSucceedClose();
	}
	
	public void closeClick()
	{
		// setListener must be called before the first click; with no listener this call throws
		// NullPointerException.
		mListener.OnBindSucceedClose();
	}
	
	public void setListener(OnBindSuccessListener listener) {
		this.mListener = listener;
	}

}
