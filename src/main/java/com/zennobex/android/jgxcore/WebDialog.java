/*
 * Builds a dialog that fills the window with a JavaScript-enabled WebView and centres the loading
 * text over it in a FrameLayout. The WebViewClient hides that text when the page finishes, and the
 * URL loads last, after every view exists.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A full-screen dialog with a WebView on url. The loading text shows until the page is finished.
 */
public class WebDialog extends Dialog
{
	public WebView mWebView;
	public TextView mLoadingText;
	
	public WebDialog(Activity activity, String url, String loading)
	{
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout layout = new FrameLayout(activity);
		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// mLoadingText is assigned below this client, but the callback only runs after
				// loadUrl, by which time the field is set.
				mLoadingText.setVisibility(View.GONE);
			}
		});
		layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLoadingText = new TextView(activity);
		mLoadingText.setText(loading);
		layout.addView(mLoadingText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		// The window itself is set to match its parent, so the whole dialog fills the screen and
		// not just its content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.loadUrl(url);
	}
}
