/*
 * Runs a Reddit OAuth login inside a WebView and finishes with RESULT_OK once a token has been
 * created. onCreate clears cookies and loads the authorize URL. OAuthWebViewClient then watches
 * navigation, and when it sees the redirect URL it passes it to processReturnUrl. That method
 * either reports the callback's error as a toast or shows a progress dialog and calls
 * RedditOAuth.createToken. The token result comes back as a message to a main-looper Handler. If
 * the activity has paused, the message is held in mPendingMessage and sent from onResumeFragments.
 */
package com.cysario.baconreader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.RedditOAuth;

import org.json.JSONObject;

public class OAuthActivity extends ToolbarActivity {
	public static final String EXTRA_USERNAME = "username";

	/**
	 * Message codes for mPendingTaskHandler; the cancel message carries the reason string in obj.
	 */
	private final int MSG_TYPE_TOKEN_CREATION_COMPLETED = 100;
	private final int MSG_TYPE_TOKEN_CREATION_CANCELED = 101;

	private WebView webView;
	private RelativeLayout spinner;
	private ProgressBar progressBar;
	/**
	 * True if the user attempted to register and we're waiting for them to log in, which will redirect
	 * us to the OAuth.
	 */
	private boolean passedRegisterUrl;
	/**
	 * Set on the first redirect processed, so any later redirect URLs are ignored. It stays true
	 * for the life of the activity, even after an error callback.
	 */
	private boolean processedReturnUrl;

	/**
	 * Null when the intent has no EXTRA_USERNAME; it is used only to prefill the login field.
	 */
	private String username;

	private Handler mPendingTaskHandler = null;
	/**
	 * A result message built while state was saved, waiting for onResumeFragments to send it.
	 */
	private Message mPendingMessage = null;
	/**
	 * True between onPause and the next onResumeFragments; token results are not delivered while
	 * it is set.
	 */
	private boolean mIsStateAlreadySaved = false;
	private ProgressDialogFragment mLoggingProgress = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oauth_activity);

		Intent intent = getIntent();
		username = intent.getStringExtra(EXTRA_USERNAME);

		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every stored cookie, so the authorize page starts without any earlier session
		// cookies.
		cookieManager.removeAllCookie();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		spinner = (RelativeLayout) findViewById(R.id.spinner);
		webView = (WebView) findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setUseWideViewPort(true);

		webView.setWebViewClient(new OAuthWebViewClient());
		webView.setWebChromeClient(new OAuthWebChromeClient());
		webView.loadUrl(RedditOAuth.getAuthorizeUrl());

		// Bound to the main looper, so dismissing the dialog, finishing and toasting run on the UI
		// thread, whatever thread the createToken callbacks arrive on.
		mPendingTaskHandler = new Handler(getMainLooper(), message -> {
			switch (message.what) {
				case MSG_TYPE_TOKEN_CREATION_COMPLETED: {
					if(mLoggingProgress != null) {
						mLoggingProgress.dismiss();
					}
					setResult(RESULT_OK);
					finish();
					break;
				}
				// Unlike completion, a cancel leaves the activity open with the WebView on screen.
				case MSG_TYPE_TOKEN_CREATION_CANCELED: {
					if( mLoggingProgress != null) {
						mLoggingProgress.dismiss();
					}
					String reason = (String) message.obj;
					Toast.makeText(OAuthActivity.this, reason, Toast.LENGTH_LONG).show();

					break;
				}
			}
			return true;
		});
	}

	private void processReturnUrl(String returnUrl) {
		// Returns early while paused, so a redirect seen then is dropped and processedReturnUrl
		// stays false.
		if (mIsStateAlreadySaved || processedReturnUrl)
			return;

		processedReturnUrl = true;
		// we're getting our OAuth callback
		Uri uri = Uri.parse(returnUrl);

		// The callback reports failure in an error query parameter. For example, a denied request
		// yields error=access_denied, which shows "Login canceled".
		String error = uri.getQueryParameter("error");
		if(error != null) {
			if(error.equals("access_denied"))
				Toast.makeText(this, "Login canceled", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
			return;
		}

		mLoggingProgress = ProgressDialogFragment.instance("Logging in", false);
		mLoggingProgress.show(getSupportFragmentManager(),"PROGRESSDIALOG");

		RedditOAuth.createToken(this, returnUrl, new Tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(Void result) {
				if (!isFinishing() && mPendingTaskHandler != null) {
					// The message is always built first. It is sent right away only when state is
					// not saved; otherwise it stays in mPendingMessage.
					mPendingMessage = mPendingTaskHandler.obtainMessage(MSG_TYPE_TOKEN_CREATION_COMPLETED);

					if (!mIsStateAlreadySaved) {
						mPendingTaskHandler.sendMessage(mPendingMessage);
						mPendingMessage = null;
					}
				}
			}

			@Override
			public void onCancel(String reason) {
				if (!isFinishing() && mPendingTaskHandler != null) {
					mPendingMessage = mPendingTaskHandler.obtainMessage(MSG_TYPE_TOKEN_CREATION_CANCELED, reason);

					if (!mIsStateAlreadySaved) {
						mPendingTaskHandler.sendMessage(mPendingMessage);
						mPendingMessage = null;
					}
				}
			}
		});
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Fragment state is restored at this point, so a held result can dismiss the dialog and
		// finish the activity.
		mIsStateAlreadySaved = false;

		if((mPendingTaskHandler != null) && (mPendingMessage != null)) {
			mPendingTaskHandler.sendMessage(mPendingMessage);
			mPendingMessage = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsStateAlreadySaved = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryHelper.startFlurrySession(this);
		BackgroundManager.onActivityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryHelper.stopFlurrySession(this);
		BackgroundManager.onActivityStopped(this);
	}

	private class OAuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// This URL is swallowed: returning true without loading keeps the WebView on the
			// current page.
			if (url.equals("http://vendor.example/app.compact"))
				return true;
			
			if (url.equals("https://ssl.reddit.com/register.compact")) {
				// they went to register from the authorize page
				passedRegisterUrl = true;
			}
			
			// The site root after a register step means registration ended, so the authorize page
			// is loaded again instead of the root.
			if (url.equals("https://ssl.reddit.com/.compact") && passedRegisterUrl) {
				// we got redirected after registration
				// reload the authorize page
				passedRegisterUrl = false;
				view.loadUrl(RedditOAuth.getAuthorizeUrl());
				return true;
			}

			// The redirect is consumed here and never loaded. Every other URL is loaded explicitly
			// into this same WebView.
			if (RedditOAuth.isRedirectUrl(url)) {
				processReturnUrl(url);
				return true;
			} else {
				view.loadUrl(url);
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// On API levels below ICE_CREAM_SANDWICH the redirect is also caught as the page
			// starts; processedReturnUrl keeps it to one run.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
					RedditOAuth.isRedirectUrl(url)) {
				processReturnUrl(url);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (username != null && (url.startsWith("https://ssl.reddit.com/login.compact") || url.startsWith("https://www.reddit.com/login.compact"))) {
				// the login page is loaded. add hint to username input
				// the username is quoted as a JavaScript string literal so it cannot break out of it
				String quotedUsername = JSONObject.quote(username);
				String js = "javascript:(function() { " +
						"var input = document.getElementById(\"user_login\"); " +
						"if (input) input.value = " + quotedUsername + "; " +
						"})()";
				view.loadUrl(js);
			}
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(OAuthActivity.this, description, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
				v.requestFocus();
			}
			return false;
		}
	};
	private class OAuthWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// newProgress runs from 0 to 100. At 100 the bar and spinner are hidden and the
			// WebView shown; any lower value shows the bar again.
			progressBar.setProgress(newProgress);
			if(newProgress == 100) {
				progressBar.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
