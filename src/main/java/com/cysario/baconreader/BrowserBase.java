/*
 * Hosts a PSWebView inside a given container and decides, for each load, whether JavaScript is on,
 * whether mixed content is allowed and whether the custom user-agent string is set. startLoading
 * and refresh both go through load, which shows the progress bar and the view under the shared
 * lock. The inner WebViewClient routes each clicked link: in place, to the embedded browser or to
 * an external app. On finish it calls completeLoading, which matches the readability flag to the
 * loaded URL and tells the listener. onDestroy tears the view down and nulls its references, which
 * most later callbacks check for.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cysario.baconreader.utils.ClickUrlHandler;
import com.cysario.baconreader.utils.Readability;
import com.cysario.baconreader.utils.Utils;

public class BrowserBase {
	private static final String TAG = BrowserBase.class.getSimpleName();
	private PSWebView webView;
	private RelativeLayout browserContainer;
	private ProgressBar loadingProgress;
	/**
	 * Starts true, but startLoading overwrites it with isRedirectDenied on every call, so
	 * setCustomUserAgent only affects loads made before the next startLoading, such as refresh.
	 */
	private boolean customUserAgent = true;
	/**
	 * load and onDestroy both synchronize on this, so a load cannot run while the same view is
	 * being destroyed.
	 */
	final Object lock = new Object();
	/**
	 * When true, startLoading also turns on the custom user agent, and shouldOverrideUrlLoading
	 * loads every navigation in place.
	 */
	private boolean isRedirectDenied = false;
	private boolean readability;
	/**
	 * Baseline JavaScript setting that enableJavascript restores before its domain check.
	 */
	private boolean alwaysEnableJS;
	protected BrowserListener listener;

	public BrowserBase(Activity activity, RelativeLayout browserContainer, ProgressBar loadingProgress,
			boolean alwaysEnableJS) {
		this.browserContainer = browserContainer;
		this.loadingProgress = loadingProgress;
		this.alwaysEnableJS = alwaysEnableJS;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView = new PSWebView(activity);
		webView.setLayoutParams(params);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Below API 17 the view draws with a software layer instead of a hardware one.
		if (Build.VERSION.SDK_INT < 17) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setWebViewClient(new BrowserClient());
		webView.setWebChromeClient(new BrowserChromeClient());
		// Transparent until a load finishes; onPageFinished then makes the view white, and
		// completeLoading makes the container white 100 ms later.
		webView.setBackgroundColor(0x00000000);
		browserContainer.addView(webView);
	}

	public void setOnScrollChanged(PSWebView.OnScrollChangedListener listener) {
		if (this.webView != null) {
			this.webView.setOnScrollChanged(listener);
		}
	}
	
	public void setWebViewOnTouch(View.OnTouchListener listener) {
		webView.setOnTouchListener(listener);
	}

	public boolean getUseReadability() {
		return readability;
	}

	public void setUseReadability(boolean readability) {
		this.readability = readability;
		this.webView.setReadability(readability);
	}

	/**
	 * Resets JavaScript to alwaysEnableJS, then turns it on if the URL is on any listed domain.
	 * With alwaysEnableJS false, a page on a listed domain gets JavaScript and an unlisted web
	 * page does not.
	 */
	private void enableJavascript(String url) {
		webView.getSettings().setJavaScriptEnabled(alwaysEnableJS);
		String[] allowedDomains =
				{"imgur.com", "youtube.com", "vimeo.com", "liveleak.com", "youtu.be", "zalnomex.com", "vid.me", "vine.co",
						"twitter.com", "instagram.com", "streamable.com",
						"redditbooru.com", "redditgifts.com", "twitch.com", "twitch.tv", "reddit.com"};
		boolean allowed = false;
		int length = allowedDomains.length;

		 for(int i = 0; i <length; i++) {
		    if ( Utils.isUrlOnDomain(url, allowedDomains[i])){
		        allowed = true;
		        break;
            }
        }

        // Any URL for which Utils.isValidScheme returns false is allowed as well.
        allowed = allowed || !Utils.isValidScheme(url);

		if (allowed) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
	}
	
	public void denyRedirects(boolean isDenied) {
		this.isRedirectDenied = isDenied;
	}
	
	/**
	 * Starts loading the specified url.
	 * @param url
	 */
	public void startLoading(String url) {
		// Must run before load so the user-agent and JavaScript settings apply to this request.
		customUserAgent = isRedirectDenied;
		enableJavascript(url);
		load(url);
	}
	
	public void refresh() {
		// Goes through load again, so the mixed-content and user-agent rules are reapplied, but
		// the JavaScript setting is not recomputed.
		load(webView.getUrl());
	}
	
	public void loadHtml(String html) {
		// Bypasses load, so the progress bar, user agent and mixed-content mode are left
		// unchanged.
		webView.loadData(html, "text/html", "utf-8");
	}

	public void setCustomUserAgent(boolean isEnabled) {
		this.customUserAgent = isEnabled;
	}

	private void load(String url) {
		// Mixed content is allowed only for an iob.imgur.com load; any other load resets it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode("iob.imgur.com".equals(Uri.parse(url).getHost())
					? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		synchronized (lock) {
			if (loadingProgress != null) {
				loadingProgress.setVisibility(View.VISIBLE);
			}
			webView.setVisibility(View.VISIBLE);

			String host = Uri.parse(url).getHost();

			if (host != null) {
				// Matches by substring, so subdomains match too; one of the hosts only counts
				// below Lollipop. The user agent is never set back, so once set it stays for later
				// loads in this view.
				boolean useUserAgent =
						host.contains("minus.com") || host.contains("min.us") ||
						host.contains("netflix.com") ||
								(host.contains("imgur.com") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

				if (useUserAgent || customUserAgent) {
					webView.getSettings().setUserAgentString("BaconReader");
				}
			}

			if (webView != null) {
				webView.loadUrl(url);
			}
		}
	}

	public void onDestroy() {
		synchronized (lock) {
			if (webView != null) {
				// Loads a blank page before detaching, stopping, pausing and clearing, so the old
				// page stops running before destroy.
				webView.loadUrl("about:blank");
				if (browserContainer != null) {
					browserContainer.removeView(webView);
				}
				webView.stopLoading();
				webView.pause();
				webView.removeAllViews();
				webView.clearHistory();
				webView.clearAnimation();

				// clear the web cache at most once every five minutes
				if (Preferences.getWebCacheCleanup() < (System.currentTimeMillis() - 1000 * 60 * 5)) {
					webView.clearCache(true);
					Preferences.setWebCacheCleanup(System.currentTimeMillis());
				}

				webView.destroy();

				webView = null;
			}

			// With these null, the chrome client callbacks and the delayed runnable in
			// completeLoading do nothing.
			loadingProgress = null;
			browserContainer = null;
		}
	}

	public void onPause() {
		if (this.webView != null) {
			this.webView.pause();
		}
	}

	public void onResume() {
		if (this.webView != null) {
			this.webView.onResume();
		}
	}

	/**
	 * Derives readability from the current URL and calls the listener only when the value actually
	 * changes.
	 */
	private void completeLoading() {
		if (webView != null) {
			boolean readability = Readability.isReadabilityUrl(webView.getUrl());

			if (this.readability != readability) {
				this.readability = readability;
				this.webView.setReadability(readability);

				if (this.listener != null) {
					this.listener.onReadabilityChanged(this.readability);
				}
			}
		}

		if (browserContainer != null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
            	@Override
            	public void run()
            	{
            		// Checks again because onDestroy may null the container during the 100 ms
            		// delay.
            		if (browserContainer != null) {
            			browserContainer.setBackgroundColor(Color.WHITE);
            		}
            	}
            };
            handler.postDelayed(runnable, 100);
        }
	}

	private class BrowserClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			completeLoading();

			if (loadingProgress != null) {
				loadingProgress.setVisibility(View.INVISIBLE);
			}

			// Only a view that is currently shown is given the white background.
			if (webView != null && webView.isShown()) {
				webView.setBackgroundColor(Color.WHITE);
			}

			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// with redirects denied, every navigation is loaded in place and treated as finished
			if (isRedirectDenied) {
				view.loadUrl(url);
				browserContainer.setVisibility(View.VISIBLE);
				// Calling this directly hides the progress bar and runs completeLoading at once;
				// WebView still calls onPageFinished itself when the load ends.
				onPageFinished(webView, url);
				return true;
			}

			// Recomputed only while JavaScript is off, so a navigation from a page with JavaScript
			// enabled keeps it on.
			if (!webView.getSettings().getJavaScriptEnabled()) {
				enableJavascript(url);
			}

			// Returning false lets the WebView handle URLs with this scheme itself.
			if (url.startsWith("imgur://")) {
				return false;
			}

			// Valid schemes load in place; otherwise the embedded browser may take the URL, and
			// anything else is handed to an external app and cancelled here.
			if (Utils.isValidScheme(url)) {
				view.loadUrl(url);
				return true;
			} else if (ClickUrlHandler.canOpenInEmbeddedBrowser(url)) {
				return false;
			} else {
				ClickUrlHandler.tryOpenInExternalApplication(view.getContext(), url, null);
				return true;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// SSL errors are delegated to SslErrorHelper, whose callback finishes the load through
			// completeLoading.
			new SslErrorHelper(view, handler, error, new SslErrorHelper.SslErrorCallback() {
				@Override public void onLoadFinished() {
					completeLoading();
				}
			})
					.handle();
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);

			// An unsupported scheme opens a chooser; any exception from starting it is ignored, so
			// the browser keeps running.
			if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(request.getUrl());
				try {
					Intent chooser = Intent.createChooser(i, "Open link");
					webView.getContext().startActivity(chooser);
				} catch (Exception ex) {}
			}
		}
	}

	private class BrowserChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			if (loadingProgress != null) {
				loadingProgress.setProgress(newProgress);
				// The bar is hidden at exactly 100 and shown for every other value.
				loadingProgress.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
			}

			if (browserContainer != null) {
				browserContainer.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Bitmap getDefaultVideoPoster(){
			return BitmapFactory.decodeResource(webView.getContext().getResources(), R.drawable.ic_media_video_poster);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			if (listener != null) {
				listener.onReceivedIcon(icon);
			}
		}
	}

	/**
	 * Null-safe, unlike goBack, so callers should check this first.
	 */
	boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	void goBack() {
		webView.goBack();
	}

	/**
	 * Lets the host learn of readability changes and received page icons.
	 */
	protected interface BrowserListener {
		void onReadabilityChanged(boolean isReadability);
		void onReceivedIcon(Bitmap icon);
	}
}
