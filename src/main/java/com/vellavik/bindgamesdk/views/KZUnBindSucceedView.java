/*
 * Unbind success reminder with no text of its own (reminderName is null); the close image and the
 * button both run closeClick, which calls the KZOnUnBindSuccessListener given to setListener.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;

/**
 * Unbind success view.
 * The close image and the button both report to KZOnUnBindSuccessListener.
 */
public class KZUnBindSucceedView extends KZBindReminderView{
	
	private KZOnUnBindSuccessListener mListener;

	public KZUnBindSucceedView(Context context, View view) {
		super(context, view);
	}
	
	protected String buttonName() {
		return "kz_unbindsucceed_button";
	}
	
	protected String reminderName() {
		return null;
	}
	
	public interface KZOnUnBindSuccessListener{
		public void OnUnBindSucceedClose();
	}
	
	public void closeClick()
	{
		// With no listener set yet, a click here throws NullPointerException.
		mListener.OnUnBindSucceedClose();
	}
	
	public void setListener(KZOnUnBindSuccessListener listener) {
		this.mListener = listener;
	}

}
