/*
 * Shows a URL in a full-screen, title-less dialog that hosts a WebView, with a close image, an
 * optional action button, a loading spinner and a container for full-screen custom views such as
 * video. onCreate inflates the layout and calls setUpWebView, which picks a WebViewClient and a
 * WebChromeClient by API level, applies the settings and starts loading. The user agent and image
 * setters are read only in setUpWebView, so they take effect only if called before onCreate runs.
 * The action-button setters act only after onCreate has run. Opening a link hands it to an
 * external viewer and closes the dialog; load errors and the back key also close it.
 */
package com.cysario.oms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class OmsMessageDialog extends Dialog {
	
	/**
	 * Both dimensions fill the parent; used for the whole content view and for each custom view
	 * added to the container.
	 */
	static final ViewGroup.LayoutParams FILL_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	
	private String mUrl;
	private String userAgent = null;
	private boolean loadImages = true;
	private boolean showSpinner = true;
	
	private ProgressDialog mSpinner;
	private RelativeLayout mContent;
	private RelativeLayout mCustomViewContainer;
	private LinearLayout mButtonWrapper;
	private View mButtonShadowView;
	private Button mActionButton;
	private ImageView mCrossImage;
	private WorkaroundWebView mWebView;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mWebChromeClient;

	
	/**
	 * Constructor for HTML message dialog.
	 * 
	 * @param context
	 * 
	 * @param url Url to load in the WebView.
	 */
	public OmsMessageDialog(Context context, String url) {
		// Only the URL is kept here; nothing loads until onCreate calls setUpWebView.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mUrl = url;
	}

	/**
	 * Overriden Dialog method.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before addContentView below, because window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The spinner is created for every dialog but is shown and dismissed only by the page
		// callbacks, and only while showSpinner is true.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		
		mContent = (RelativeLayout)getLayoutInflater().inflate(R.layout.oms_message_dialog, null);
		mCustomViewContainer = (RelativeLayout)mContent.findViewById(R.id.custom_view_container);
		mButtonWrapper = (LinearLayout)mContent.findViewById(R.id.action_button_wrapper);
		mButtonShadowView = mContent.findViewById(R.id.button_shadow_view);
		mActionButton = (Button)mContent.findViewById(R.id.action_button);
		mCrossImage = (ImageView)mContent.findViewById(R.id.close_button);
		mCrossImage.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				dismissDialog();			
			}
		});
		
		// setUpWebView looks the WebView up inside mContent, so it must run after inflation;
		// loading starts before the content is attached to the window.
		setUpWebView();
		addContentView(mContent, FILL_LAYOUT_PARAMS);
	}

	/**
	 * Overriden Dialog method.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A custom view still showing when the dialog stops is hidden through the chrome client on
		// API 7 and up, and the field is cleared either way.
		if (mCustomView != null) {
			if (mWebChromeClient != null && Build.VERSION.SDK_INT >= 7) {
				SDK7.onHideCustomView(mWebChromeClient);
			}
			mCustomView = null;
		}
		
		// WebView.onPause is called via reflection; failures are ignored
		try
		{
			// A null parameter array looks up the no-argument onPause. Any exception, such as a
			// missing method or a null mWebView, is swallowed.
			Class[] params = null;
			Method method = Class.forName("android.webkit.WebView").getMethod("onPause", params);
			method.invoke(mWebView);
		}catch (Exception e) {
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		// API 8 and up gets the subclass that adds the SSL warning prompt. Older levels get the
		// base client without it.
		WebViewClient webViewClient = null;
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			webViewClient = new FroyoFbWebViewClient();
		} else {
			webViewClient = new FbWebViewClient();
		}
		
		// Below API 7 a plain WebChromeClient is used, so custom-view requests are not handled
		// there.
		if (Build.VERSION.SDK_INT >= 7) {
			mWebChromeClient = new CustomChromeClient();
		} else {
			mWebChromeClient = new WebChromeClient();
		}
		
		mWebView = (WorkaroundWebView) mContent.findViewById(R.id.web_view);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(webViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);
		// loadImages and userAgent are read only here. Changing them after onCreate does not
		// affect this WebView.
		mWebView.getSettings().setLoadsImagesAutomatically(loadImages);
		
		if (userAgent != null) {
			mWebView.getSettings().setUserAgentString(userAgent);
		}
		
		if (Build.VERSION.SDK_INT >= 8) {
			SDK8.enablePluginState(mWebView);
		} else {
			mWebView.getSettings().setPluginsEnabled(true);
		}
		mWebView.loadUrl(mUrl);
	}
	
	
	/** Public methods ****************************************************************************/
	
	/** 
	 * Overrides default UserAgent string
	 */
	public void setUserAgent(String agent) {
		userAgent = agent;
	}
	
	public void setLoadImages(boolean _loadImages) {
		loadImages = _loadImages;
	}
	
	public void setShowSpinner(boolean _showSpinner) {
		showSpinner = _showSpinner;
	}
	
	/**
	 * Sets action button text.
	 */
	public void setActionButtonText(String text) {
		// mActionButton stays null until onCreate has run, so earlier calls are silently ignored.
		// The wrapper, the shadow and the button are revealed together.
		if (mActionButton != null) {
			mButtonWrapper.setVisibility(View.VISIBLE);
			mButtonShadowView.setVisibility(View.VISIBLE);
			mActionButton.setVisibility(View.VISIBLE);
			mActionButton.setText(text);
		}
	}
	
	/**
	 * Sets action button click listener.
	 */
	public void setActionButtonClickListener(View.OnClickListener clickListener) {
		// Also a no-op before onCreate, because the button has not been looked up yet.
		if (mActionButton != null) {
			mActionButton.setOnClickListener(clickListener);
		}
	}
	
	
	/** WebChromeClient class **********************************************************************/
	
	/**
	 * WebChromeClient class to inflate our custom view when needed.
	 */
    private class CustomChromeClient extends WebChromeClient {
    	    	
        /**
         * Only one custom view is shown at a time. A second request is refused at once by telling
         * its callback that the view is hidden.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            mCustomViewContainer.addView(view, FILL_LAYOUT_PARAMS);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        public void onHideCustomView() {
            if (mCustomView == null)
                return;
            
            // The field is cleared before the callback fires. A re-entrant call to
            // onHideCustomView then returns early.
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewContainer.setVisibility(View.GONE);
        }
    }
	
	
	/** WebViewClient classes **********************************************************************/

	/**
	 * WebViewClient class that handles WebView events.
	 */
	private class FbWebViewClient extends WebViewClient {		
		
		/**
		 * WebView method. Opens every link through an ACTION_VIEW intent and closes the dialog.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If starting the activity throws, for example because no app handles the URI, handled
			// stays false. The WebView then loads the URL itself and the dialog stays open.
			boolean handled = false;
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(intent);
				dismissDialog();
				handled = true;
			} catch (Exception e) {};
			return handled;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any page load error closes the whole dialog instead of showing an error page.
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissDialog();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// show() can throw if the owning window is gone; the exception is printed and loading
			// continues.
			if (showSpinner) {
				try {
					mSpinner.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (showSpinner) {
				try {
					mSpinner.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The WebView and the close image are made visible each time a page finishes loading.
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * FbWebViewClient extension that asks the user whether to continue on SSL errors.
	 * On cancel, the ssl_error.html asset is shown with the error text.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private class FroyoFbWebViewClient extends FbWebViewClient {
		
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			Utils.writeLog("FroyoFbWebViewClient, onReceivedSslError - proceeding...");
			String[] errors = new String[] {
				"The date of the certificate is invalid",
				"The certificate has expired",
				"The certificate authority is not trusted",
				"Hostname mismatch",
				"A generic error occurred"
			};
			
			// Any primary error not matched below keeps index 4, the generic message. For example,
			// SSL_UNTRUSTED maps to 2, "The certificate authority is not trusted".
			int errorId = 4;
			switch (error.getPrimaryError()) {
			case SslError.SSL_IDMISMATCH:
				errorId = 3;
				break;
			case SslError.SSL_UNTRUSTED:
				errorId = 2;
				break;
			case SslError.SSL_DATE_INVALID:
				errorId = 0;
				break;
			case SslError.SSL_EXPIRED:
				errorId = 1;
				break;
			}
			
			final String errorStr = errors[errorId];
			// One listener serves both buttons; the which argument distinguishes them.
			OnClickListener sslClickListener = new OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						handler.cancel();
						view.stopLoading();
						InputStream is = null;
						// This fallback markup is used when the asset cannot be read, so the error
						// text still appears.
						String html = "<center>___TEXT_HERE___</center>";
						
						try {
							is = view.getContext().getAssets().open("ssl_error.html");
							// The asset is sized by available() and read into a buffer in one
							// call, then decoded with the platform default charset.
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							html = new String(buffer);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// If the markup has no placeholder, it is loaded unchanged, without the
						// error text.
						html = html.replace("___TEXT_HERE___", errorStr);
						view.loadData(html, "text/html", "utf-8");
					} else {
						// The Continue button resumes loading the page.
						handler.proceed();
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("SSL Warning").setMessage(errorStr)
			.setPositiveButton("Continue", sslClickListener)
			.setNegativeButton(android.R.string.cancel, sslClickListener)
			.show();
		}		
	}

	
	/** Helper methods *****************************************************************************/
	
	private void dismissDialog() {
		// Exceptions from dismiss are swallowed, so WebView callbacks can call this even after the
		// window is gone.
		try {
			this.dismiss();
		} catch (Exception e) {}
	}

	/**
	 * Implement to support BACK button for <video> tag.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: it closes an open custom view first, and otherwise
		// closes the dialog. Other keys go to Dialog.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCustomView != null) {
				if (mWebChromeClient != null && Build.VERSION.SDK_INT >= 7) {
					SDK7.onHideCustomView(mWebChromeClient);
				}
				mCustomView = null;
			} else {
				dismissDialog();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
