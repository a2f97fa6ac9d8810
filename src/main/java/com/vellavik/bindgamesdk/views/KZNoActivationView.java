package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;

/**
 * Shown when the account is already activated as a passport and needs no binding.
 * The close image and the button both report to KZNoActivationListener.
 */
public class KZNoActivationView extends KZBindReminderView{
	
	private KZNoActivationListener mListener;

	public KZNoActivationView(Context context, View view) {
		super(context, view);
	}
	
	protected String buttonName() {
		return "kz_noactivation_button";
	}
	
	protected String reminderName() {
		return "noactivation";
	}
	
	public interface KZNoActivationListener{
		public void OnKZNoActivationClose();
	}
	
	public void closeClick()
	{
		mListener.OnKZNoActivationClose();
	}
	
	public void setListener(KZNoActivationListener listener) {
		this.mListener = listener;
	}

}
