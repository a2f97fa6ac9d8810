package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.view.View;

/**
 * Shown when the account cannot be bound (not activated as a passport).
 * The close image and the button both report to KZCannotBindListener.
 */
public class KZCannotBindView extends KZBindReminderView{
	
	private KZCannotBindListener mListener;

	public KZCannotBindView(Context context, View view) {
		super(context, view);
	}
	
	protected String buttonName() {
		return "kz_nobind_button";
	}
	
	protected String reminderName() {
		return "nobind";
	}
	
	public interface KZCannotBindListener{
		public void OnCannotBindClose();
	}
	
	public void closeClick()
	{
		mListener.OnCannotBindClose();
	}
	
	public void setListener(KZCannotBindListener listener) {
		this.mListener = listener;
	}

}
