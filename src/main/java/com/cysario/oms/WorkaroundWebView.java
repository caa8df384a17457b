package com.cysario.oms;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the OMS message dialog (R.id.web_view in oms_message_dialog), inflated from the
 * layout; the dialog uses only plain WebView members on it.
 */
public class WorkaroundWebView extends WebView {

	public WorkaroundWebView(Context context) {
		super(context);
	}

	public WorkaroundWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WorkaroundWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
