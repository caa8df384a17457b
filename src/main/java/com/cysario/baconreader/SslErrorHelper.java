/*
 * Handles a WebView SSL error either silently or through a dialog. When the stored preference
 * disables the dialog, the load just proceeds. Otherwise a dialog shows an error-specific message
 * with proceed and stop buttons and a checkbox that turns the dialog off for later errors. Stop,
 * or cancelling the dialog, cancels the handler, stops loading and tells the callback the load
 * finished. Both choices dismiss the dialog.
 */
package com.cysario.baconreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class SslErrorHelper implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private Context context;
	private final SslErrorHandler sslErrorHandler;
	private final SslError sslError;
	private final WebView webView;
	private AlertDialog dialog;
	private final SslErrorCallback sslErrorCallback;
	/**
	 * Read once at construction, so ticking the checkbox affects later helpers, not this one; the
	 * log in handle prints both values, which can differ.
	 */
	private boolean showDialog = Preferences.showSslErrors();

	public SslErrorHelper(WebView webView, final SslErrorHandler handler, SslError error, final SslErrorCallback callback) {
		this.context = webView.getContext();
		this.sslErrorHandler = handler;
		this.sslError = error;
		this.webView = webView;
		this.sslErrorCallback = callback;
	}
	
	public void handle() {
		Diagnostics.i("handle w/showDialog = " + showDialog + ", w/pref = " + Preferences.showSslErrors());
		if (!showDialog) {
			sslErrorHandler.proceed();
			return;
		}
		
		View v = getView();
		AlertDialog.Builder builder = Utils.getAlertBuilder(context);
		builder.setView(v);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				stop();
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	
	private View getView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_ssl_error, null);
		TextView titleView = (TextView) v.findViewById(R.id.titleView);
		TextView sslErrorView = (TextView) v.findViewById(R.id.sslErrorView);
		CheckBox dontShowView = (CheckBox) v.findViewById(R.id.dontShowView);
		
		String title = titleView.getText().toString();
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(title);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleView.setText(spannable);
		sslErrorView.setText(getError());
		
		v.findViewById(R.id.proceedView).setOnClickListener(this);
		v.findViewById(R.id.stopView).setOnClickListener(this);
		
		dontShowView.setOnCheckedChangeListener(this);
		return v;
	}
	
	/**
	 * Maps the primary error to a message resource; any other code, such as not-yet-valid, gets
	 * the default message.
	 */
	private int getError() {
		switch (sslError.getPrimaryError()) {
		case SslError.SSL_EXPIRED: return R.string.ssl_error_ssl_expired;
		case SslError.SSL_IDMISMATCH: return R.string.ssl_error_idmismatch;
		case SslError.SSL_DATE_INVALID: return R.string.ssl_error_date_invalid;
		case SslError.SSL_UNTRUSTED: return R.string.ssl_error_untrusted;
		default: return R.string.ssl_error_default;
		}
	}
	
	private void stop() {
		sslErrorHandler.cancel();
		this.webView.stopLoading();
		// Reports the load as finished because the page will not finish on its own after cancel
		// and stopLoading.
		sslErrorCallback.onLoadFinished();
		onComplete();
	}
	
	private void proceed() {
		sslErrorHandler.proceed();
		onComplete();
	}
	
	/**
	 * Loads the ssl_error.html asset with its placeholder replaced by the error message. If
	 * reading fails, a bare centered placeholder template is used instead, so the message still
	 * appears.
	 */
	private void showSslWebError() {
		if (this.webView == null) return;
		String errorText = this.webView.getContext().getString(getError());
		String data = "<center>___TEXT_HERE___</center>";
		
		InputStream fin = null;
		try {
			fin = this.webView.getContext().getAssets().open("ssl_error.html");
		    // Sizes the buffer from available() and reads once. The bytes are decoded with the
		    // platform default charset, while loadData declares utf-8.
		    byte[] buffer = new byte[fin.available()];
		    fin.read(buffer);
		    data = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
			    if (fin != null) fin.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		data = data.replace("___TEXT_HERE___", errorText);
		this.webView.loadData(data, "text/html", "utf-8");
	}
	
	/**
	 * Safe to call when no dialog was built, which is the case when the preference skips it.
	 */
	private void onComplete() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// A checked box means don't show again, so the stored show-errors preference is its
		// inverse.
		Preferences.showSslErrors(!checked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.proceedView:
			proceed();
			break;
		case R.id.stopView:
			stop();
			break;
		}
	}
	
	public interface SslErrorCallback {
		void onLoadFinished();
	}
	

}
