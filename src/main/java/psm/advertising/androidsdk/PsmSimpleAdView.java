package psm.advertising.androidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is silenced because setupWebView enables JavaScript on every WebView it configures, and the
 * MRAID bridge, the injected script and all javascript: URLs sent by execJavaScriptInternal depend
 * on it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PsmSimpleAdView extends FrameLayout {

	//
	// PRIVATE CONSTANTS
	//
	private static final String TAG = "PsmSimpleAdView";

	//
	// PRIVATE VARIABLES
	//
	private WebView _webview, _webviewTwoPart;

	/**
	 * URL loaded into the second WebView of a two-part expand; written to the saved instance state
	 * while expanded so that a recreated view can ask the page to expand to it again.
	 */
	private String _twoPartUrl;
	/**
	 * Markup waiting to be loaded by presume. It is set when a download finishes while paused, or
	 * when ppause interrupts a page whose impression has not yet been reported; presume loads it
	 * and clears it.
	 */
	private String _unshownContent;
	/**
	 * Markup currently loaded, after any body wrapping by setAdContentInternal. refreshAd clears
	 * it, and onSaveInstanceState stores it so onRestoreInstanceState can reload it.
	 */
	private String _content;

	/**
	 * Container that shows the ad outside its inline slot: a resize or expand container created
	 * here, or an interstitial container set through setAdContainer. processCloseCommand and
	 * closeResizePartial clear it after closing.
	 */
	private IPsmInterstitialAd _adContainer;

	private Activity _parent;

	/**
	 * Bundle from onRestoreInstanceState, read once by onPageFinished to send the default state
	 * and re-expand an ad that was expanded, then set back to null.
	 */
	private Bundle _savedState;

	/**
	 * Asset texts read lazily by getMRAIDCode and kept for later injections into the same view.
	 */
	private String mraidBridgeJs, mraidJs;

	/**
	 * Chooses the placement type reported to the page ('interstitial' or 'inline') and makes
	 * custom-close and orientation changes go straight to _adContainer.
	 */
	private boolean isInterstitial = false;

	/**
	 * Whether or not a custom close button is being used.
	 */
	private boolean _useCustomClose = false;

	/**
	 * Whether the impression (page load) event has been reported to the
	 * listener.
	 */
	private boolean _didReportImpression = false;

	/**
	 * When paused, received ads are kept for later since the webview is hidden.
	 */
	private volatile boolean _isPaused = false;

	/**
	 * Set once the user touches the view; JS dialogs are only allowed after a
	 * touch.
	 */
	private volatile boolean _userDidTouch = false;

	/**
	 * when the MRAID expand function has been called
	 */
	private boolean _expanded = false;

	/**
	 * if this ad implements the MRAID js interface
	 */
	private boolean _didInjectMRAID = false;
	/**
	 * Set by onPageFinished once the page has requested mraid.js; while false, execJavascript only
	 * queues calls in _MRAIDCommands.
	 */
	private boolean _MRAIDLoaded = false;
	/**
	 * Pending javascript: URLs in call order. The next execJavascript call after loading sends
	 * them before its own script; setAdContentInternal discards them when new content loads.
	 */
	private ArrayList<String> _MRAIDCommands = new ArrayList<String>();

	private PsmWebViewClient _webViewClient;

	/**
	 * Click throttle; set by shouldOverrideUrlLoading and cleared by a runnable posted two seconds
	 * later.
	 */
	private boolean _loadingClick = false;

	/**
	 * Set only after WebView.destroy returns normally; assertNotDestroyed checks it before any
	 * later WebView work.
	 */
	private boolean _isDestroyed = false;

	/**
	 * True only while the WebView is being detached or reattached; the flag is raised and lowered
	 * on the same thread, so only code that runs during the removeView or addView call sees it
	 * true.
	 */
	private boolean _adPlacementChangeInProgress = false;

	/**
	 * True between a RESIZE command and closeResizePartial; decides whether a later RESIZE updates
	 * the existing container or creates one.
	 */
	private boolean _resized = false;;

	/**
	 * Passed to the downloader and sent with every listener event and click-handler call.
	 */
	private PsmAdParameters params;

	private PsmAdEventsListener psmAdEventsListener;

	private PsmAdClickHandler psmAdClickHandler;

	/**
	 * Orientation settings from the last ORIENTATION command, defaulting to allowed and "none"; a
	 * one-part expand applies them to the container it creates.
	 */
	private boolean _OrientationProp_AllowOrientation = true;

	private String _OrientationProp_ForceOrientation = "none";


	/**
	 * Fallback id counter for devices before API 17, shared by all instances; atomic so concurrent
	 * inits never get the same id.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Scheme prefix that marks a navigation as a bridge command instead of a click.
	 */
	private static final String PSMProtocol = "psm://";

	// ==========================================================================
	// CONSTRUCTION AND INITIALIZATION
	// ==========================================================================

	public PsmSimpleAdView(Context context) {
		this(context, null);
	}

	public PsmSimpleAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PsmSimpleAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Runs after the superclass constructor, so every constructor path gets the inflated
		// WebView, the id and state saving.
		init(context);

	}

	/**
	 * The fetch in flight; non-null only between refreshAd and its result callback, which lets
	 * stop and destroy cancel it.
	 */
	PsmAdDownloader.DownloadTask downloadTask = null;




	/**
	 * Hands the WebView to the caller after taking it out of this view; the layout requests let
	 * this view redraw without it.
	 */
	WebView detachAndGetWebview() {
		_adPlacementChangeInProgress = true;
		removeView(_webview);
		invalidate();
		requestLayout();
		_adPlacementChangeInProgress = false;
		return _webview;
	}

	private void init(Context context) {
		// In the layout editor no WebView is created, so every WebView field stays null there.
		if (isInEditMode()) {
			return;
		}

		setFocusable(true);

		_webViewClient = new PsmWebViewClient();
		// Inflates the layout into this view; the WebView found next comes from that layout.
		inflate(getContext(), R.layout.psm_adview, this);

		_webview = (WebView) findViewById(R.id.psm_webview);

		setupWebView(_webview);

		// At construction the layout params are usually still null; the setLayoutParams override
		// applies the same rule when params arrive later.
		if (getLayoutParams() != null
				&& (getLayoutParams().height == LayoutParams.WRAP_CONTENT || getLayoutParams().width == LayoutParams.WRAP_CONTENT)) {
			PsmLog.d(TAG, "overriding layout params");
			getLayoutParams().width = LayoutParams.MATCH_PARENT;
			getLayoutParams().height = LayoutParams.MATCH_PARENT;
		}
		// Android only saves and restores a view's state when it has an id, so a view without one
		// gets a generated id here; otherwise onSaveInstanceState would never be used.
		if(getId()==0) {
			int id;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				id = View.generateViewId();
			} else {
				// Compare-and-set loop: if another thread changes the counter between get and set,
				// the loop retries. Example: at 0x00FFFFFF the next value wraps to 1, keeping
				// generated ids out of the range used by resource ids.
				for (;;) {
					id = sNextGeneratedId.get();
					int newValue = id + 1;
					if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
					if (sNextGeneratedId.compareAndSet(id, newValue)) {
						break;
					}
				}
			}
			setId(id);
		}

		// Together with the non-zero id, makes onSaveInstanceState and onRestoreInstanceState run
		// across activity recreation.
		setSaveEnabled(true);

	}

	/**
	 * Re-arms the impression so the next onPageFinished reports event 100 again; called for each
	 * ad result.
	 */
	void setNeedsReportImpression() {
		_didReportImpression = false;
	}

	/**
	 * Applied to both the main WebView and the two-part WebView so both behave the same and share
	 * the client.
	 */
	private void setupWebView(WebView view) {
		view.setFocusable(true);

		// set the default back color
		view.setBackgroundColor(0x00000000);

		// initialize all custom native properties of our webview
		view.getSettings().setDomStorageEnabled(true);
		// Zoom is turned off and scrollbars hidden so the creative stays at the size the ad slot
		// gives it.
		view.getSettings().setSupportZoom(false);
		view.getSettings().setDisplayZoomControls(false);
		view.getSettings().setLoadWithOverviewMode(true);
		// Needed by the injected MRAID script and by every javascript: URL this class loads.
		view.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets creatives start media without a tap; the setting only exists from API 17.
			view.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		view.setScrollContainer(false);

		// JavaScript alert and confirm dialogs go through handleShowDialog, which blocks them
		// until the user has touched the view.
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
				PsmLog.d(TAG, "onJsAlert: " + message + " " + url);

				return handleShowDialog(result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
				PsmLog.d(TAG, "onJsConfirm: " + message + " " + url);
				return handleShowDialog(result);
			}

			// Returning true after result.cancel() tells the WebView the dialog was handled, so
			// nothing is shown and a confirm returns false to the page; returning false lets the
			// WebView show its default dialog.
			private boolean handleShowDialog(JsResult result) {
				boolean didShowDialog;
				if (_userDidTouch) {
					// let the webview show the dialog after a user touch
					didShowDialog = false;
				} else {
					result.cancel();
					didShowDialog = true;
				}
				return didShowDialog;
			}
		});

		view.setWebViewClient(_webViewClient);

	}

	/**
	 * @return the internal webview.
	 */
	public WebView getWebView() {
		return _webview;
	}

	// ==========================================================================
	// FIXES FOR SURVIVING ACTIVITY DESTRUCTION
	// ==========================================================================

	// when being detroyed and recreated by the OS, attempt to
	// save any pertinent data to ensure recreation happens seamlessly.
	@Override
	protected Parcelable onSaveInstanceState() {
		// Stores parentState, the WebView state, the content and, for MRAID ads, the expanded
		// flag, the two-part URL and custom close, all in one bundle.
		PsmLog.d(TAG, "onSaveInstanceState");
		Parcelable parentState = super.onSaveInstanceState();
		Bundle state = new Bundle();

		state.putParcelable("parentState", parentState);

		// The WebView writes its own keys into the same bundle that carries this view's keys.
		_webview.saveState(state);
		if (_content != null)
			state.putString("content", _content);

		// Only MRAID ads store expanded and customClose; on restore a missing customClose reads as
		// 0, giving false.
		if (isMRAID()) {

			if (isExpanded()) {
				state.putInt("expanded", 1);
				if (_twoPartUrl != null)
					state.putString("twopart", _twoPartUrl);
			}

			PsmLog.d(TAG, "customClose " + _useCustomClose);
			state.putInt("customClose", _useCustomClose ? 1 : 0);
		}

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Restores the WebView first, then passes the nested parent state to the superclass.
		PsmLog.d(TAG, "onRestoreInstanceState");
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			Parcelable parent = bundle.getParcelable("parentState");
			_webview.restoreState(bundle);

			super.onRestoreInstanceState(parent);

			PsmLog.d(TAG, "setting save state");
			// Kept until the reloaded page finishes, when onPageFinished uses it to send state and
			// re-expand.
			_savedState = bundle;
			_useCustomClose = bundle.getInt("customClose") == 1 ? true : false;

			// fix the state from before the orientation change
			if (bundle.get("content") != null) {
				// Reloading the saved markup is what later triggers onPageFinished and the replay
				// of the saved MRAID state.
				setAdContent(bundle.getString("content"));
			}

		} else {
			PsmLog.e(TAG, "no bundle found on restore state");
			super.onRestoreInstanceState(state);
		}

	}

	// =========================================================================
	// LAYOUT VARIABLES
	// =========================================================================

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		// If either dimension is WRAP_CONTENT both become MATCH_PARENT; for example width 320px
		// with height WRAP_CONTENT ends up MATCH_PARENT by MATCH_PARENT, so the fixed width is
		// dropped too.
		PsmLog.d(TAG, "setLayoutParams height=" + params.height + " width=" + params.width);

		if (params.height == LayoutParams.WRAP_CONTENT || params.width == LayoutParams.WRAP_CONTENT) {
			PsmLog.d(TAG, "overriding layout params");
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;
		}

		super.setLayoutParams(params);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Sizes arrive in pixels and are turned into dp by dividing by density and truncating; at
		// density 2.0 a width of 641px becomes 320. Only the inline size is reported, because
		// resize and expand report their own sizes.
		super.onSizeChanged(w, h, oldw, oldh);

		// update mraid position on layout change
		float density = getContext().getResources().getDisplayMetrics().density;
		w = (int) (w / density);
		h = (int) (h / density);
		oldw = (int) (oldw / density);
		oldh = (int) (oldh / density);
		PsmLog.d(TAG, String.format("onSizeChanged w:%s h%s oldw:%s oldh:%s", w, h, oldw, oldh));
		if (!isResized() && !isExpanded() && isMRAID()) {
			setCurrentSize(_webview, (int) (getLeft() / density), (int) (getTop() / density), w, h);
		}
	}

	// =========================================================================
	// TOUCH EVENTS
	// =========================================================================
	/**
	 * Records that the user has touched the view before dispatching the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Set before dispatch so a dialog raised by this very touch is already allowed; refreshAd
		// resets it for each new ad.
		_userDidTouch = true;
		return super.dispatchTouchEvent(ev);
	}

	// =========================================================================
	// HELPER FUNCTIONS
	// =========================================================================

	public boolean isAdPlacementChangeInProgress() {
		return _adPlacementChangeInProgress;
	}

	private boolean isInterstitial() {
		return isInterstitial;
	}

	private boolean isExpanded() {
		return _expanded;
	}

	private boolean isResized() {
		return _resized;
	}

	private boolean isMRAID() {
		return _didInjectMRAID;
	}

	/**
	 * Used when the container is created outside this view, as for interstitials; custom close and
	 * orientation updates are forwarded to it.
	 */
	public void setAdContainer(IPsmInterstitialAd container) {
		_adContainer = container;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {

		// Only sent once the page has requested mraid.js; before onPageFinished the call is queued
		// by execJavascript.
		if (isMRAID()) {
			PsmLog.d(TAG, "Changeding visibility");
			execJavascript(
					"mraid.setViewable(" + getVisibilityString(visibility)
							+ ");", _webview);
		}
	}

	private String getVisibilityString(int visibility) {
		return (visibility == View.VISIBLE) ? "true" : "false";
	}

	// =========================================================================
	// COMMAND PROCESSING
	// =========================================================================

	private SimpleArrayMap<String, String> createParamList(String val) {
		// Builds a map of decoded query parameters. With a repeated name only the first value is
		// kept, so ?a=1&a=2 gives a=1. If parsing throws, the map built so far (maybe empty) is
		// returned.
		SimpleArrayMap<String, String> ret = new SimpleArrayMap<String, String>();
		try {
				Uri uri = Uri.parse(val);
				Set<String> names = uri.getQueryParameterNames();
				for (String name : names) {
					ret.put(name, uri.getQueryParameter(name));
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Stops all loading and playing operations.
	 */
	public void pause() {
		// The flag is set on the calling thread right away, so a download finishing before the
		// posted work runs already sees the view as paused.
		PsmLog.d(TAG, "pause");
		_isPaused = true;

		// WebView methods must run on the main thread, so calls from elsewhere are posted to the
		// WebView.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			ppause();
		} else {
			_webview.post(new Runnable() {
				@Override
				public void run() {
					ppause();
				}
			});
		}
	}

	/**
	 * Private (p) pause method.
	 */
	private void ppause() {
		// The destroyed check is outside the try, so calling after destroy throws instead of being
		// logged.
		assertNotDestroyed();
		try {
			_webview.onPause();

			// Content loaded with no impression yet means the page was still rendering; it is kept
			// so presume reloads it. _content already contains a body tag, so reloading does not
			// wrap it again.
			if (_content != null) {
				if (!_didReportImpression) {
					PsmLog.d(TAG,
							"paused webview while it was still initially rendering. Setting content as unshown content so it will reload when resumed.");
					_unshownContent = _content;
				}
			}
		} catch (Exception ex) {
			PsmLog.e(TAG, "pause fail", ex);
		}
	}

	/**
	 * Stops the rendering of the advertisement as rendering this ad may have
	 * been canceled.
	 */
	public void stop() {
		// Cancelling an in-flight download also reports event 300 to the listener; with no
		// download in flight only the WebView is halted and any container closed.
		PsmLog.d(TAG, "stop");

		if (downloadTask != null) {
			downloadTask.cancel();

			downloadTask = null;

			if (psmAdEventsListener != null) {
				PsmLog.d(TAG, "telling listener that ad returned with failur...");

				psmAdEventsListener.onPsmAdEvent(300, params);
			}

		}

		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			pstop();
		} else {
			_webview.post(new Runnable() {
				@Override
				public void run() {
					pstop();
				}
			});
		}

		if (_adContainer != null) {
			_adContainer.close();
		}
	}

	/**
	 * Private (p) stop method.
	 */
	private void pstop() {
		// stop webview rendering..
		assertNotDestroyed();
		try {
			// onPause halts scripts and media while stopLoading ends any page load in progress.
			_webview.onPause();
			_webview.stopLoading();
		} catch (Exception ex) {
			PsmLog.e(TAG, "stop fail", ex);
		}
	}

	/**
	 * Restarts the PsmSimpleAdView. pause and resume can be used, for example,
	 * to halt the ad when the activity is in the background.
	 */
	public void resume() {
		PsmLog.d(TAG, "resume");
		// Cleared before the posted work, so a download finishing meanwhile is shown at once
		// instead of being saved.
		_isPaused = false;

		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			presume();
		} else {
			_webview.post(new Runnable() {
				@Override
				public void run() {
					presume();
				}
			});
		}
	}

	/**
	 * Private (p) resume method.
	 */
	private void presume() {
		assertNotDestroyed();
		try {
			// Saved content wins over the current page; it is cleared after loading so a second
			// resume does not reload it.
			_webview.onResume();

			if (_unshownContent != null) {
				PsmLog.d(TAG, "showing unshown content from pause");
				setAdContentInternal(_unshownContent);
				_unshownContent = null;
			} else {
				if (_content != null) {
					PsmLog.d(TAG, "resuming, had have previous content.");
				} else {
					PsmLog.d(TAG, "on resume had no content to resume.");
				}
			}
		} catch (Exception ex) {
			PsmLog.e(TAG, "resume fail", ex);
		}
	}

	/**
	 * Completely destroys the ad view and its resources. No further methods
	 * should be called on the view.
	 */
	public void destroy() {
		PsmLog.d(TAG, "destroy");

		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			pdestroy();
		} else {
			_webview.post(new Runnable() {
				@Override
				public void run() {
					pdestroy();
				}
			});
		}
	}

	/**
	 * Private (p) destroy method.
	 */
	private void pdestroy() {
		// Repeat calls do nothing once the WebView has been destroyed.
		if (_isDestroyed)
			return;

		// Cancels the fetch so its callback cannot load content into a destroyed WebView.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}

		// Cache and drawing-cache failures are caught one by one so WebView.destroy still runs; if
		// destroy itself throws, _isDestroyed stays false and a later call tries again.
		try {
			try {
				_webview.clearCache(true);
			} catch (Exception ex) {
				PsmLog.e(TAG, "clearCache threw an exception but its cool.");
			}
			try {
				_webview.destroyDrawingCache();
			} catch (Exception ex) {
				PsmLog.e(TAG, "destroyDrawingCache threw an exception but its cool.");
			}
			_webview.destroy();
			_isDestroyed = true;
		}
		// suppress any exceptions. eg the destroy already called case.
		catch (Exception ex) {
			PsmLog.e(TAG, "destroy fail", ex);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// =========================================================================
	// MRAID ENGINE FUNCTIONALITY
	// =========================================================================
	/**
	 * Called when the HTML advertisement sends a MRAID command to the device.
	 *
	 * @param view
	 *            The webview which generated the MRAID command.
	 * @param command
	 *            The command being executed.
	 * @param args
	 *            The arguments the command was executed with.
	 * @return true if the command was able to be processed.
	 */
	private Boolean processCommand(WebView view, String command,
                                   SimpleArrayMap<String, String> args) {
		// Names are matched without regard to case; an unknown name returns false and is not
		// acknowledged, while every known one gets nativeCallComplete with the name as received.
		if (command.equalsIgnoreCase("TEST")) {
			String testpage = "<body style='background-color: transparent; margin:0px;'>Place Ad Here!</body>";
			setAdContent(testpage);
		} else if (command.equalsIgnoreCase("EXPAND")) {
			processExpandCommand(args);
		} else if (command.equalsIgnoreCase("HIDE")) {
			// HIDE reports the hidden state and then fetches a new ad in place of the current one.
			setState("hidden", view);
			refreshAd();
		} else if (command.equalsIgnoreCase("CLOSE")) {
			processCloseCommand();
		} else if (command.equalsIgnoreCase("LOG")) {
			processLogCommand(args);
		} else if (command.equalsIgnoreCase("RESIZE")) {
			processResizeCommand(view, args);
		} else if (command.equalsIgnoreCase("EXPAND_PROPS")) {
			processExpandPropsCommand(args);
		} else if (command.equalsIgnoreCase("ORIENTATION")) { // orientation
			// properties
			processOrientationCommand(args);
		} else if (command.equalsIgnoreCase("PLAYVIDEO")) {
			processPlayVideoCommand(args);
		} else if (command.equalsIgnoreCase("PLAYNATIVEVIDEO")) { // playNativeVideo
			processNativePlayVideoCommand(args);
		} else if (command.equalsIgnoreCase("STOREPICTURE")) { // storePicture
			// Shows a confirmation dialog; nothing is downloaded unless the user agrees.
			String imageUrl = args.get("url");
			storePicture(imageUrl);
		} else if (command.equalsIgnoreCase("CREATECALENDAREVENT")) {
			processCreateCalendarEventCommand(args);
		} else if (command.equalsIgnoreCase("OPEN")) {
			processOpen(args.get("url"));
		} else {
			return false;
		}

		sendNativeCallComplete(command, view);

		return true;
	}

	/**
	 * Cancelling or dismissing the dialog does nothing; only OK enqueues the download and reports
	 * event 900.
	 */
	private void storePicture(final String imageUrl) {
		// Ask the user if they would like to save an image.

		AlertDialog.Builder alertDialogDownloadImage = new AlertDialog.Builder(getContext());
		alertDialogDownloadImage.setTitle(R.string.save_image)
				.setMessage(R.string.ask_download)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadFile(imageUrl);
								if (psmAdEventsListener != null) {
									psmAdEventsListener.onPsmAdEvent(900, params);
								}

							}
						}).setCancelable(true).show();
	}

	/**
	 * Queues the file with the system DownloadManager, which keeps running after the ad goes away.
	 */
	private void downloadFile(String url) {
		// get download service and enqueue file
		DownloadManager mgr = (DownloadManager) getContext().getSystemService(
				Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		// The file name is the URL's last path segment, so a path ending in /img/ad.png saves
		// ad.png in the public Pictures folder; a fixed name is used when there is no segment.
		String filename = downloadUri.getLastPathSegment() == null ? "image.jp"
				: downloadUri.getLastPathSegment();

		// Mobile or Wi-Fi but not roaming, with a notification that stays once the download
		// completes.
		int flags = DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI;
		request.setAllowedNetworkTypes(flags)
				.setAllowedOverRoaming(false)
				.setTitle(filename)
				.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_PICTURES, filename)
				.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		mgr.enqueue(request);
	}

	/**
	 * Writes to the log only when at least one of method or info is present.
	 */
	public void processLogCommand(SimpleArrayMap<String, String> args) // nativeLog/日志
	{
		String method = args.get("method");
		String info = args.get("info");

		if (method != null || info != null) {
			PsmLog.d(TAG, "MRAID Log Event - Method: " + method + " Message: "
					+ info);
		}
	}

	/**
	 * Routed by prefix: a URL starting with sms goes to the SMS composer, one starting with tel to
	 * the dialer and any other to a browser. Any exception, including a null URL or no matching
	 * activity, is printed and dropped.
	 */
	private void processOpen(String url) {
		try {
			PsmLog.d(TAG, "Open Command");

			if (url.startsWith("sms")) {
				processSendSMSCommand(url);
			} else if (url.startsWith("tel")) {
				processCallTelCommand(url);
			} else {
				processOpenBrowser(url);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hands the URL to the video player activity and reports event 930 once it has been started.
	 */
	private void processPlayVideoCommand(SimpleArrayMap<String, String> args) // playVideo/播放视频
	{
		PsmLog.d(TAG, "Play HTML5 Video Command");

		PsmMraidVideoPlayerActivity.handlePlayVideo(getContext(), args.get("url"));
		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(930, params);
		}
	}

	/**
	 * Clearing component and selector makes the intent resolve only by action, category and data,
	 * not to a specific component.
	 */
	private void processOpenBrowser(String url) // Browser/打开浏览器
	{
		PsmLog.d(TAG, "Open Browser Command");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
		getContext().startActivity(intent);

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(910, params);
		}
	}

	/**
	 * Checks that some activity can play the video before starting it, so startActivity cannot
	 * throw for lack of a handler; no event is reported here.
	 */
	private void processNativePlayVideoCommand(
			SimpleArrayMap<String, String> args) // nativePlayVideo/播放原始视频
	{
		PsmLog.d(TAG, "Play Native Video Command");
		String url = args.get("url");

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), "video/*");

		PackageManager packageManager = getContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
		Boolean isIntentSafe = list.size() > 0;

		if (isIntentSafe) {
			getContext().startActivity(i);
		} else {
			PsmLog.d(TAG, "No Intent available to handle action");
		}
	}

	private void processSendSMSCommand(String url) // sendSMS/发送短信
	{
		PsmLog.d(TAG, "Send SMS Command");
		// ACTION_SENDTO opens the composer with the recipient from the URL; it does not send the
		// message.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		getContext().startActivity(intent);

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(800, params);
		}
	}

	private void processCallTelCommand(String url) // callTel/拨打电话
	{
		PsmLog.d(TAG, "Call Telephone Command");
		// ACTION_DIAL only fills in the dialer; the user still places the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		getContext().startActivity(intent);

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(940, params);
		}
	}

	private void processCreateCalendarEventCommand(
			SimpleArrayMap<String, String> args) // createCalendarEvent/创建日历事件
	{
		if (Build.VERSION.SDK_INT < 14
				&& getContext().checkCallingOrSelfPermission(
						"android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
			PsmLog.d(TAG, "Error! This device does not support calendar");
		} else {

			String description = "Untitled";
			String eventLocation = "unknown";
			String summary = "Untitled";
			long startTime = 0;
			long endTime = 0;

			PsmLog.d(TAG, "Execute Create Calendar Event Command");
			try {
				String eventJSON = args.get("eventDetailsJSON");
				// Strips every backslash and unwraps a quoted object, so the text
				// "{\"start\":...}" in quotes becomes {"start":...} before JSON parsing.
				eventJSON = eventJSON.replace("\\", "");
				eventJSON = eventJSON.replace("\"{", "{");
				eventJSON = eventJSON.replace("}\"", "}");

				JSONObject jObject = new JSONObject(eventJSON);
				description = jObject.optString("description", "Untitled");
				eventLocation = jObject.optString("location", "unknown");
				summary = jObject.optString("summary", "Untitled");

				// Tried in order per date; the first format that parses wins.
				String formats[] = { "yyyy-MM-dd'T'HH:mmZ",
						"yyyy-MM-dd'T'HH:mm:ssZ" };

				// start is required: if it is missing getString throws JSONException and the
				// method returns without opening the calendar. end is optional.
				String starts[] = { jObject.getString("start"),
						jObject.optString("end") };
				for (int i = 0; i < starts.length; i++) {
					if (!TextUtils.isEmpty(starts[i])) {
						// Deals with colon in GMT timezone Java cannot parse.
						// e.g. 2013-06-14T15:35-08:00
						starts[i] = starts[i].replaceAll(
								"([+-]\\d\\d):(\\d\\d)$", "$1$2");

						for (String format : formats) {
							try {
								SimpleDateFormat parserSDF = new SimpleDateFormat(
										format);
								if (i == 0) {
									startTime = parserSDF.parse(starts[i])
											.getTime();
								} else {
									endTime = parserSDF.parse(starts[i])
											.getTime();
								}
								// Stops after the first format that parses; if none parses the
								// time stays 0.
								break;
							} catch (ParseException pe) {
								// fall through, format didn't work.
							}
						}
					}
				}
			} catch (JSONException je) {
				PsmLog.e(TAG, "Error parsing JSON: " + je.getLocalizedMessage());
				return;
			}
			Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
					.setType("vnd.android.cursor.item/event");
			calendarIntent.putExtra(CalendarContract.Events.TITLE, description);
			calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION,
					summary);
			calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
					eventLocation);
			// A time that could not be parsed stays 0 and is left out of the intent, so the
			// calendar app uses its own default.
			if (startTime > 0) {
				calendarIntent.putExtra(
						CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
			}
			if (endTime > 0) {
				calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
						endTime);
			}
			getContext().startActivity(calendarIntent);

			if (psmAdEventsListener != null) {
				psmAdEventsListener.onPsmAdEvent(920,
						params);
			}

		}
	}

	/**
	 * Only logs; callers send any listener event themselves.
	 */
	void onError(String error, Throwable e) {
		if (e != null) {
			PsmLog.e(TAG, error, e);
		} else {
			PsmLog.e(TAG, error);
		}
	}

	/**
	 * Processes the EXPAND_PROPERTIES MRAID command received from the HTML
	 * advertisement via the native javascript interface.
	 *
	 * @param args
	 */
	private void processExpandPropsCommand(SimpleArrayMap<String, String> args) {

		// Each property is logged before the custom-close value is taken.
		PsmLog.d(TAG, "Updating mraid expand properties");
		for (int i = 0; i < args.size(); i++) {
			PsmLog.d(TAG, args.keyAt(i) + " = " + args.valueAt(i));
		}

		String useCustomCloseStr = args.get("useCustom");
		// Only the text "true", in any case, counts as true; "1" or "yes" give false.
		boolean appliedCustomClose = getBoolean(useCustomCloseStr);
		PsmLog.d(TAG, "setting useCustom = " + appliedCustomClose);
		_useCustomClose = appliedCustomClose;
		// For interstitials the container updates at once; otherwise the value is kept for saved
		// state and for the expand properties injected with mraid.js.
		if (isInterstitial()) {
			if (_adContainer == null) {
				PsmLog.d(TAG,
						"ERROR! (processExpandPropsCommand) _adContainer is unexpectedly NULL");
			} else {
				_adContainer.setCustomClose(appliedCustomClose);
			}
		}
	}

	/**
	 * Processes the orientation properties back from JS Results
	 *
	 * @param args
	 */
	private void processOrientationCommand(SimpleArrayMap<String, String> args) {
		PsmLog.d(TAG, "update mraid orientation properties");
		String allowOrientationStr = args.get("allowOrientationChange");
		String forceOrientation = args.get("forceOrientation");
		boolean allowOrientation = getBoolean(allowOrientationStr);

		// Stored even when nothing can apply it yet, so a later one-part expand uses these values.
		_OrientationProp_AllowOrientation = allowOrientation;
		_OrientationProp_ForceOrientation = forceOrientation;

		// Applied at once only when a container is showing the ad full screen; inline ads just
		// keep the values.
		if (isExpanded() || isInterstitial()) {
			if (_adContainer == null) {
				PsmLog.e(TAG,
						"ERROR! (processOrientationCommand) _adContainer is unexpectedly NULL");
			} else {
				_adContainer.setOrientationProperties(allowOrientation,
						forceOrientation);
			}
		} else {
			PsmLog.e(TAG,
					"orientation request outside of expand or interstitial - doing nothing...");
		}
	}

	/**
	 * Executes the RESIZE MRAID command received from the HTML advertisement
	 * via the native javascript interface.
	 *
	 * @param resizeProps
	 *            SimpleArrayMap<String,String> of the properties to modify.
	 */
	private void processResizeCommand(WebView view,
                                      SimpleArrayMap<String, String> resizeProps) {
		PsmLog.d(TAG, "Executing mraid.resize command \n"
				+ resizeProps.toString());

		// Full screen height in pixels, used to keep the resized ad from running off the bottom.
		int contentHeightPx = DisplayProperties.getHeightPixels(getContext());
		int[] currPos = new int[2];

		view.getLocationInWindow(currPos);

		// setting dp to px
		int scaleRatio = (int) (getResources().getDisplayMetrics().density + 0.5F);
		String customClose = resizeProps.get("customClosePosition");

		int desiredWidth = scaleRatio * Integer.parseInt(resizeProps.get("width"));
		int desiredHeight = scaleRatio * Integer.parseInt(resizeProps.get("height"));
		// Offsets are relative to the WebView's place in the window; offsetX 10 at window x 0
		// becomes 20px at ratio 2.
		int offsetX = Integer.parseInt(resizeProps.get("offsetX")) * scaleRatio + currPos[0];
		int offsetY = Integer.parseInt(resizeProps.get("offsetY")) * scaleRatio + currPos[1];

		// Moves the ad up so its bottom meets the screen bottom: screen 1920, offsetY 1500, height
		// 500 gives offsetY 1420.
		if ((offsetY + desiredHeight) > contentHeightPx) {
			offsetY = (contentHeightPx)
					- (desiredHeight);
		}

		// A second resize updates the existing container instead of creating another.
		if (isResized()) {
			if (_adContainer == null) {
				PsmLog.d(TAG,
						"ERROR! (processResizeCommand) _adContainer is unexpectedly NULL");
				return;
			} else {
				_adContainer.setResizeProperties(offsetX, offsetY,
						desiredWidth, desiredHeight, customClose);
			}

		} else {
			// The first resize creates the container and installs dismissHandler, so dismissing it
			// runs processCloseCommand.
			_resized = true;
			PsmResizeAdView inter = PsmResizeAdView.resizeAd(getContext(), this, offsetX, offsetY,
					desiredWidth, desiredHeight, customClose, false, true);
			_adContainer = inter;
			inter.setOnDismissListener(dismissHandler);

		}

		// The size and state are reported to the page that asked, then event 600 is sent.
		setCurrentSize(view, offsetX, offsetY, desiredWidth, desiredHeight);
		setState("resized", view);

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(600, params);
		}

	}

	/**
	 * Processes the EXPAND MRAID command received from the HTML
	 * advertisement via the native javascript interface.
	 *
	 * @param args
	 *            SimpleArrayMap<String,String> of the properties to modify.
	 */
	private void processExpandCommand(SimpleArrayMap<String, String> args) {
		PsmLog.d(TAG, "Executing mraid.expand command");
		String url = args.get("url");

		// A resized ad is closed first. A one-part expand skips reattaching since the WebView
		// moves to the new container at once; a two-part expand reattaches it because the inline
		// ad stays in place.
		if (isResized()) {
			PsmLog.d(TAG, "closing the resized ad before expanding.");
			if (url == null) {
				closeResizePartial();
			} else {
				closeResize();
			}
		}

		boolean useCustomClose = getBoolean(args.get("useCustom"));

		// Set before the container is built, so processCloseCommand takes the expand branch on any
		// later dismissal.
		_expanded = true;

		PsmResizeAdView resizeAdView = null;

		if (url == null) {
			PsmLog.d(TAG, "expanding as one-part expand.");
			// The container starts below the status bar and fills the rest of the screen, with the
			// close control top-right.
			resizeAdView = PsmResizeAdView.resizeAd(getContext(), this, 0,
					DisplayProperties.getStatusBarSizePixels(getContext()),
					DisplayProperties.getWidthPixels(getContext()),
					DisplayProperties
							.getHeightWithoutStatusBarPixels(getContext()),
					"top-right", useCustomClose, false);
			resizeAdView.setOnDismissListener(dismissHandler);
			// send state changed on same webview to transition state.
			setState("expanded", _webview);

			// Reported in dp, for example 360 by 592 on a 1080 by 1920 screen at density 3 with a
			// 72px status bar.
			setCurrentSize(_webview, 0, 0,
					(int) DisplayProperties.getWidthDp(getContext()),
					(int) DisplayProperties
							.getHeightWithoutStatusBarDp(getContext()));

			// Applies the orientation settings from any earlier ORIENTATION command.
			resizeAdView.setOrientationProperties(_OrientationProp_AllowOrientation,
					_OrientationProp_ForceOrientation);

			_adContainer = resizeAdView;

		} else {
			PsmLog.d(TAG, "expanding as two-part expand.");

			// configure the internal webview
			_webviewTwoPart = new WebView(getContext());
			setupWebView(_webviewTwoPart);
			_webviewTwoPart.setLayoutParams(new ViewGroup.LayoutParams(
					_webview.getLayoutParams()));

			_webviewTwoPart.loadUrl(url);
			PsmLog.d(TAG, "loading 2 part expand url " + url);

			_twoPartUrl = url;
			final PsmTwoPartExpandAdview adview = PsmTwoPartExpandAdview.expandAd(
					getContext(), this,
					DisplayProperties.getWidthPixels(getContext()),
					DisplayProperties.getHeightWithoutStatusBarPixels(getContext()),
					_webviewTwoPart, "top-right", useCustomClose);
			// The back key closes the expand dialog; returning true for every key means no key
			// reaches the dialog's default handling.
			adview.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						adview.closeDialog();
					}
					return true;
				}
			});
			_adContainer = adview;
			adview.setOnDismissListener(dismissHandler);
		}
		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(700, params);
		}

	}

	/**
	 * Any dismissal of a resize or expand container, whether by back key or close control, sends
	 * the ad back to its default state.
	 */
	public DialogInterface.OnDismissListener dismissHandler = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			PsmLog.d(TAG, "onDismiss callback process close");
			processCloseCommand();
		}
	};

	/**
	 * Closes the advertisement.
	 */
	protected void processCloseCommand() {
		// Expanded is checked before resized; with neither, the view is handled as an interstitial
		// and only reattaches the WebView.
		if (isExpanded()) {
			closeExpand();
		} else if (isResized()) {
			closeResize();
		} else {
			closeInterstitial();
		}

		// Cleared on every path so later orientation or custom-close updates are not sent to a
		// closed container.
		_adContainer = null;

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(400, params);
		}

		// The inline frame's pixels are turned into dp by dividing by density: at density 3 a 1080
		// by 150 frame at top 300 reports offset 0,100 and size 360 by 50.
		float pixelDensity = getContext().getResources().getDisplayMetrics().density;
		int offsetX = (int) (getLeft() / pixelDensity);
		int offsetY = (int) (getTop() / pixelDensity);
		int width = (int) (getWidth() / pixelDensity);
		int height = (int) (getHeight() / pixelDensity);

		setState("default", _webview);
		setCurrentSize(_webview, offsetX, offsetY, width, height);

	}

	/**
	 * Sets the MRAID current size property.
	 *
	 * @param view
	 *            The webview under which to inject the fix.
	 * @param offsetX
	 *            The x offset of this webview.
	 * @param offsetY
	 *            The y offset of this webview.
	 * @param width
	 *            The width of this webview.
	 * @param height
	 *            The height of this webview.
	 */
	private void setCurrentSize(WebView view, int offsetX, int offsetY,
                                int width, int height) {
		// set current size
		StringBuilder builder = new StringBuilder();
		// Produces, for example,
		// mraid.setCurrentPosition({offsetX:0,offsetY:0,width:360,height:50}); and reports event
		// 500 each time.
		builder.append("mraid.setCurrentPosition({")
				.append("offsetX:")
				.append(offsetX)
				.append(",offsetY:")
				.append(offsetY)
				.append(",width:")
				.append(width)
				.append(",height:")
				.append(height)
				.append("});");

		PsmLog.d(TAG, "executing command to set size " + builder.toString());

		execJavascript(builder.toString(), view);

		if (psmAdEventsListener != null) {
			psmAdEventsListener.onPsmAdEvent(500, params);
		}

	}

	/**
	 * Removes the interal webview from its parent.
	 */
	private void removeWebViewFromParent() {
		// Does nothing when the WebView has no parent.
		if (_webview.getParent() != null) {
			ViewGroup parent = (ViewGroup) _webview.getParent();
			parent.removeView(_webview);
		}
	}

	/**
	 * Reattaches the interal webview to this PsmSimpleAdView.
	 */
	private void reattachWebView() {
		// Takes the WebView out of whichever container holds it and adds it back here at full
		// size.
		PsmLog.d(TAG, "reattach webview on thread " + Thread.currentThread().getName());
		_adPlacementChangeInProgress = true;
		removeWebViewFromParent();
		addView(_webview);
		ViewGroup.LayoutParams params = _webview.getLayoutParams();
		params.height = LayoutParams.MATCH_PARENT;
		params.width = LayoutParams.MATCH_PARENT;

		_webview.setLayoutParams(params);
		_webview.requestLayout();

		invalidate();
		// The log call also goes through execJavascript, so it flushes any queued MRAID calls once
		// the page is loaded.
		execJavascript("mraid.log('reattach webview', 'reattachWebView')", _webview);
		_adPlacementChangeInProgress = false;
	}

	/**
	 * Stops the resized ad, but does not reattach the webview.
	 */
	private void closeResizePartial() {
		// Leaves the WebView without a parent so the next container can take it; clears _resized
		// so later commands no longer treat the ad as resized.
		PsmLog.d(TAG, "close resize partial");
		removeWebViewFromParent();
		if (_adContainer != null) {
			_adContainer.close();
			_adContainer = null;
		}
		_resized = false;
	}

	/**
	 * Stops the resized ad.
	 */
	private void closeResize() {
		PsmLog.d(TAG, "closing resized ad.");
		// Full close: partial close, then the WebView goes back into this view.
		this.closeResizePartial();
		this.reattachWebView();
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Only reattaches; processCloseCommand clears the interstitial container afterwards.
	 */
	private void closeInterstitial() {
		PsmLog.d(TAG, "closing interstitial ad.");
		this.reattachWebView();
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Stops the expanded ad.
	 */
	private void closeExpand() {
		PsmLog.d(TAG, "closing expanded ad.");

		// Cleared before closing the container, so if closing re-enters processCloseCommand
		// through dismissHandler it no longer takes the expand branch.
		_expanded = false;

		// In a two-part expand the main WebView never left this view, so only the container closes
		// and the second WebView is dropped.
		if (_webviewTwoPart != null) {
			_adContainer.close();
			_webviewTwoPart = null;
			_twoPartUrl = null;
		} else {
			_adContainer.close();
			reattachWebView();
		}

	}

	private void setState(String state, WebView webView) {
		PsmLog.d(TAG, "setting the MRAID state to " + state);
		// Builds, for example, mraid.setState('hidden'); and sends it through the queue.
		execJavascript("mraid.setState('" + state + "');", webView);
	}

	/**
	 * Requests a new ad from the server and displays it, or keeps it for
	 * later while paused.
	 */
	public void refreshAd() {

		// Throws if the view was destroyed, before any state is reset.
		assertNotDestroyed();

		_content = null;
		_unshownContent = null;

		// A new ad may not show JavaScript dialogs until the user touches it again.
		_userDidTouch = false;

		downloadTask = new PsmAdDownloader.DownloadTask(PsmProperties.getServerUrl(getContext()),
				params) {
			@Override
			public void onResult(String result, Exception exception) {

				// Cleared first so stop and destroy no longer try to cancel a finished task.
				downloadTask = null;

				// Result and exception are checked one after the other, so a call carrying both
				// shows the content and also reports the failure.
				if (result != null) {

					setNeedsReportImpression();

					if (psmAdEventsListener != null) {
						psmAdEventsListener.onPsmAdEvent(200, PsmSimpleAdView.this.params);
					}

					// While paused the markup is kept; presume loads it later.
					if (_isPaused) {
						PsmLog.d(TAG, "ad received, save for later");

						_unshownContent = result;
					} else {
						PsmLog.d(TAG, "ad received, show");

						setAdContent(result);
					}

				}

				if (exception != null) {
					PsmLog.d(TAG, "ad received, error");

					// On failure the page is told it is in the default state, then the error is
					// logged and event 300 sent.
					setState("default", _webview);
					PsmSimpleAdView.this.onError("Error on Url load", exception);

					if (psmAdEventsListener != null) {
						psmAdEventsListener.onPsmAdEvent(300,
								PsmSimpleAdView.this.params);
					}
				}

			}

		};

		PsmAdDownloader.addTask(getContext(), downloadTask);
	}

	/**
	 * Loads the provided HTML ad content into the ad view.
	 *
	 * @param content
	 *            The HTML content of the ad provided by the ad server.
	 */
	public void setAdContent(final String content) {
		PsmLog.d(TAG, "setAdContent");

		// Checked on the calling thread, so a destroyed view throws to the caller instead of on
		// the main thread.
		assertNotDestroyed();

		// Loading must happen on the main thread; other threads post the work there.
		if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setAdContentInternal(content);
				}
			});
		} else {
			setAdContentInternal(content);
		}
	}

	private void setAdContentInternal(String content) {
		if (content != null && content.length() > 0) {
			// Logs the markup in 4000-character pieces, so 9000 characters log as 4000, 4000 and
			// 1000, keeping each log line short.
			List<String> strings = new ArrayList<String>();
			int index = 0;
			while (index < content.length()) {
				strings.add(content.substring(index,
						Math.min(index + 4000, content.length())));
				index += 4000;
			}
			for (String string : strings) {
				PsmLog.d(TAG, string);
			}

			StringBuilder builder = new StringBuilder();

			// Markup without a body tag, in any case, is wrapped in a zero-margin page; full
			// documents load as given.
			if (!content.toLowerCase().contains("<body")) {
				PsmLog.d(TAG, "having to add the body");
				builder.append(
						"<html><body style='margin:0;padding:0;align:center;'>")
						.append(content).append("</body></html>");
			} else {
				builder.append(content);
			}

			// A new page starts over: MRAID is off until it requests mraid.js, and calls queued
			// for the old page are dropped.
			_didInjectMRAID = false;
			_MRAIDLoaded = false;
			_MRAIDCommands.clear();

			_content = builder.toString();
			// Loads with a localhost base URL so relative URLs in the markup have a base.
			_webview.loadDataWithBaseURL("http://localhost/", _content,
					"text/html", "UTF-8", null);
		} else {
			// Empty or null content blanks the view and is reported as event 300.
			_webview.loadUrl("about:blank");
			PsmLog.d(TAG, "setting to about:blank");

			if (psmAdEventsListener != null) {
				psmAdEventsListener.onPsmAdEvent(300, params);
			}
		}

	}

	/**
	 * Sets whether this PsmSimpleAdView contains an interstitial ad.
	 *
	 * @param value
	 *            boolean value regarding whether this is an interstitial.
	 */
	public void setIsInterstitial(boolean value) {
		// Read by getMRAIDCode for the placement type and by the expand-properties and orientation
		// handlers.
		isInterstitial = value;
	}

	public void setParams(PsmAdParameters value) {
		params = value;
	}

	public PsmAdParameters getParams() {
		return params;
	}

	public void setPsmAdEventsListener(PsmAdEventsListener value) {
		psmAdEventsListener = value;
	}

	public void setPsmAdClickHandler(PsmAdClickHandler value) {
		// When set, it sees every navigation that is not a bridge command and may handle it in
		// place of the built-in click activity.
		psmAdClickHandler = value;
	}

	// ==========================================================================
	// INTERNAL JS BRIDGE TO COMPENSATE FOR ANDROID LIMITATIONS
	// ==========================================================================
	/**
	 * @return A string of JavaScript which injects the MRAID code into the
	 *         webview.
	 */
	private String getMRAIDCode() {

		// The assets are read once. If reading fails the error is only printed, and building the
		// script below then throws, which interceptMRAID catches and answers with null.
		if (mraidJs == null) {

			try {
				InputStream mraidStream = getContext().getAssets().open("mraid.js");
				try {
					mraidJs = convertStreamToString(mraidStream);
				} finally {
					mraidStream.close();
				}
				InputStream bridgeStream = getContext().getAssets().open("psm_mraid_bridge.js");
				try {
					mraidBridgeJs = convertStreamToString(bridgeStream);
				} finally {
					bridgeStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Bridge script first, then mraid.js, then the calls that set the page's initial MRAID
		// values.
		StringBuilder javascript = new StringBuilder(mraidBridgeJs);
		javascript.append(mraidJs);

		// set viewable

		javascript.append("mraid.setViewable("
				+ getVisibilityString(getVisibility()) + ");");

		// set placement type

		javascript.append("mraid.setPlacementType('"
				+ (isInterstitial ? "interstitial" : "inline") + "');");

		javascript.append("psm_mraid_bridge.setPlatform('android');");

		// Divides pixels by density rounded to a whole number: at density 1.5 the ratio is 2, so a
		// 720px wide screen is reported as 360 rather than 480.
		int scaleRatio = (int) (getResources().getDisplayMetrics().density + 0.5F);
		int offsetX = getLeft() / scaleRatio;
		int offsetY = getTop() / scaleRatio;
		int width = getWidth() / scaleRatio;
		int height = getHeight() / scaleRatio;
		int screenHeight = DisplayProperties.getHeightPixels(getContext()) / scaleRatio;
		int contentHeight = DisplayProperties.getHeightWithoutStatusBarPixels(getContext()) / scaleRatio;

		int screenWidth = DisplayProperties.getWidthPixels(getContext()) / scaleRatio;

		// The maximum size is the full screen width and the height below the status bar, the same
		// size used by a one-part expand.
		int maxWidth = screenWidth;

		javascript.append("mraid.setExpandProperties({");
		javascript.append("width:").append(Integer.toString(maxWidth));
		javascript.append(", height:").append(Integer.toString(contentHeight));
		javascript.append(", useCustomClose:").append(_useCustomClose);
		javascript.append("});");

		// Default and current position start the same, both from the inline frame at injection
		// time.
		javascript.append("mraid.setDefaultPosition({");
		javascript.append("offsetX:").append(Integer.toString(offsetX));
		javascript.append(", offsetY:").append(Integer.toString(offsetY));
		javascript.append(", width:").append(Integer.toString(width));
		javascript.append(", height:").append(Integer.toString(height));
		javascript.append("});");

		javascript.append("mraid.setCurrentPosition({");
		javascript.append("offsetX:").append(Integer.toString(offsetX));
		javascript.append(", offsetY:").append(Integer.toString(offsetY));
		javascript.append(", width:").append(Integer.toString(width));
		javascript.append(", height:").append(Integer.toString(height));
		javascript.append("});");

		javascript.append("mraid.setMaxSize({width:");
		javascript.append(Integer.toString(maxWidth));
		javascript.append(", height:").append(Integer.toString(contentHeight));
		javascript.append("});");

		javascript.append("mraid.setScreenSize({width:");
		javascript.append(Integer.toString(screenWidth));
		javascript.append(", height:").append(Integer.toString(screenHeight));
		javascript.append("});");

		// report supported features

		javascript.append("mraid.setSupports(mraid.FEATURES.SMS, ")
				.append(PsmMraidFeatureValidator.isSmsSupported(getContext()))
				.append(");");

		javascript.append("mraid.setSupports(mraid.FEATURES.CALENDAR, ")
				.append(PsmMraidFeatureValidator.isCalendarSupported(getContext()))
				.append(");");

		javascript.append("mraid.setSupports(mraid.FEATURES.INLINEVIDEO, ")
				.append(PsmMraidFeatureValidator
						.isInlineVideoSupported(getContext())).append(");");

		javascript.append("mraid.setSupports(mraid.FEATURES.STOREPICTURE, ")
				.append(PsmMraidFeatureValidator.isStorePictureSupported(getContext()))
				.append(");");

		javascript.append("mraid.setSupports(mraid.FEATURES.TEL, ")
				.append(PsmMraidFeatureValidator.isTelSupported(getContext()))
				.append(");");

		return javascript.toString();
	}

	/**
	 * Attempts to parse the URL for commands. If there is a command in the URL,
	 * then this is a helper URL and is processed as such. If the command is
	 * missing, it may be a click which should be loaded into a different
	 * webview.
	 *
	 * @param view
	 *            The Webview where the request to handle the url is coming
	 *            from.
	 * @param URL
	 *            The url to attempt to handle like a helper url.
	 * @return true if the url is a helper url.
	 */
	private boolean processURL(final WebView view, final String URL) {
		boolean ret = false;

		if (URL.startsWith(PSMProtocol)) {

			if (!Looper.getMainLooper().getThread()
					.equals(Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						processHelp(view, URL);
					}
				});
			} else {
				processHelp(view, URL);
			}
			ret = true;
		}
		return ret;
	}

	private void processHelp(WebView view, String URL) {
		Uri request = Uri.parse(URL);
		int startIndex = PSMProtocol.length();
		int endIndex = URL.indexOf("?");

		if (endIndex == -1) {
			endIndex = URL.length();
		}

		String val = request.toString().substring(startIndex, endIndex);
		// Parameters come from the full URL's query; a command with no query gets an empty map.
		SimpleArrayMap<String, String> list = createParamList(URL);
		processCommand(view, val, list);
	}

	private void execJavascript(String js, WebView webView) {
		// Once loaded, queued calls go first in their original order, then the new one. A call
		// made before load waits until the next execJavascript call, such as the INIT sent by
		// onPageFinished.
		if (_MRAIDLoaded) {

			if (_MRAIDCommands.size() != 0) {
				for (String command : _MRAIDCommands) {
					execJavaScriptInternal(webView, command);
				}
				_MRAIDCommands.clear();
			}

			execJavaScriptInternal(webView, "javascript:" + js);
		} else {
			_MRAIDCommands.add("javascript:" + js);
		}
	}

	private void execJavaScriptInternal(final WebView view, final String js) {
		// Posting through this view runs loadUrl on the main thread in post order; a failure
		// because the WebView has shut down is logged.
		this.post(new Runnable() {
			@Override
			public void run() {
				try {
					view.loadUrl(js);
				} catch (Exception ex) {
					PsmLog.e(TAG,
							"tried to process javascript after view shut down.",
							ex);
				}
			}
		});
	}

	private void sendNativeCallComplete(String command, WebView webView) {
		// Tells the page that the named command finished; INIT is sent the same way from
		// onPageFinished.
		execJavascript(
				"psm_mraid_bridge.nativeCallComplete('" + command + "');",
				webView);
	}

	// ==========================================================================
	// HELPER FUNCTIONS
	// ==========================================================================
	public static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only the start of input, so the single token is the whole
		// stream; an empty stream gives "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private boolean getBoolean(String value) {
		// "TRUE" gives true; any other text, such as "1", gives false.
		return value.equalsIgnoreCase("true");
	}

	private void assertNotDestroyed() {
		// Guards every method that touches the WebView after destroy.
		if (_isDestroyed) {
			throw new IllegalStateException(
					"Can't manipulate webview after calling destroy on it.");
		}
	}

	private String loadTextFile(String name) {

		InputStream is = getContext().getClassLoader().getResourceAsStream(
				name);

		String temp = "";
		if (is != null) {
			temp = convertStreamToString(is);
			try {
				is.close();
			} catch (IOException ex) {
				// ignore. suppress.
			}
		}

		return temp;

	}

	private class PsmWebViewClient extends WebViewClient {
		/**
		 * Script run after every page finishes to zero the body's margin and padding.
		 */
		final String fixDoc = "function fixDoc(){"
				+ "console.log('fixing doc');"
				+ "document.body.style.margin='0';"
				+ "document.body.style.padding='0';"
				+ "};fixDoc();";

		private PsmWebViewClient() {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!processURL(view, url)) {
				PsmLog.d(TAG, "shouldOverride? " + url);

				if (psmAdClickHandler != null) {
					if (psmAdClickHandler.onPsmAdClick(params, url)) {
						return true;
					}
				}

				// Taps 500ms apart open one activity; the click handler is asked before this
				// check, so it still sees the second navigation.
				if (_loadingClick) {
					PsmLog.d(TAG,
							"Aborting click because a click has already been processed");
					return true;
				}

				PsmLog.d(TAG, "Stopping subsequent clicks for 2 sec.");
				_loadingClick = true;
				// Posted through this view's handler; the flag clears two seconds later.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						PsmLog.d(TAG, "Clicks available again.");
						_loadingClick = false;
					}
				}, 2000);

				Intent i = new Intent(view.getContext(), PsmClickAdActivity.class);
				i.putExtra("url", url);
				view.getContext().startActivity(i);
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                          String url) {
			WebResourceResponse response = null;
			PsmLog.d(TAG, "shouldIntercept? " + url);
			if (url.endsWith("mraid.js")) {
				view.post(new Runnable() {
					@Override
					public void run() {
						PsmLog.d(TAG, "intercepting request for mraid.js on url "
								+ view.getUrl() + "\n original "
								+ view.getOriginalUrl());
					}
				});
				response = interceptMRAID();
			}
			return response;
		}

		private WebResourceResponse interceptMRAID() {
			try {
				// Serving the script sets _didInjectMRAID, so isMRAID becomes true for this
				// content and onPageFinished starts the MRAID setup.
				String jsData = getMRAIDCode();
				InputStream isJs = new ByteArrayInputStream(
						jsData.getBytes("ISO-8859-1"));
				if (isJs != null) {
					_didInjectMRAID = true;

					PsmLog.d(TAG, "Intercepting request for mraid.js");
					return new WebResourceResponse("text/javascript", "UTF-8",
							isJs);
				}
			} catch (Exception e) {
				PsmLog.d(TAG, "Exception: " + e.toString());
			}

			// On any failure the page's own mraid.js request goes ahead and MRAID stays off.
			return null;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
			// Only logs; no listener event is sent for page load errors.
			onError("Error loading page. " + Integer.toString(errorCode) + ":"
					+ description, null);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PsmLog.d(TAG, "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			PsmLog.d(TAG, "onPageFinished " + url);
			if (psmAdEventsListener != null) {
				// The impression is sent once per ad; setNeedsReportImpression re-arms it for the
				// next result.
				if (!_didReportImpression) {

					psmAdEventsListener.onPsmAdEvent(100,
							params);

					_didReportImpression = true;
				}
			}

			// reset the body margins and padding of the loaded page
			execJavaScriptInternal(view, "javascript:" + fixDoc);

			if (isMRAID()) {
				PsmLog.d(TAG, "isMraid sending init");
				// Marked loaded before INIT, so INIT and all queued calls go out right away.
				_MRAIDLoaded = true;
				sendNativeCallComplete("INIT", view);

				// While a two-part expand is open, the page that finished gets expanded state, the
				// screen size in dp and viewable true.
				if (isExpanded() && _webviewTwoPart != null) {
					PsmLog.d(TAG, "TwoPartExpand commands");

					setState("expanded", view);

					setCurrentSize(
							view,
							0,
							0,
							(int) DisplayProperties.getWidthDp(getContext()),
							(int) DisplayProperties
									.getHeightWithoutStatusBarDp(getContext()));

					execJavascript("mraid.setViewable(true);", view);
				} else {

					// After recreation the page gets the default state and, if it was expanded, is
					// asked to expand again to the saved two-part URL or in place.
					if (_savedState != null) {
						PsmLog.d(TAG, "restoring saved state");
						setState("default", view);
						if (_savedState.getInt("expanded") == 1) {
							String twoPartUrl = _savedState
									.getString("twopart");
							if (twoPartUrl != null) {
								PsmLog.d(TAG, "setting expanded with url "
										+ twoPartUrl);
								String command = "mraid.expand('" + twoPartUrl
										+ "');";
								execJavascript(command, view);
							} else {
								PsmLog.d(TAG, "setting expanded");
								execJavascript("mraid.expand();", view);
							}
						}

					} else {
						PsmLog.d(TAG, "no saved state");
						setState("default", view);
					}
				}

				// Cleared only for MRAID pages, so the replay happens at most once per restore.
				_savedState = null;
			}
		}

	}

}
