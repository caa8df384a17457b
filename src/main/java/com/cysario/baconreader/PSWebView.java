/*
 * WebView that treats the readability form and the plain form of a page as the same history entry.
 * loadUrl switches a URL between the two forms according to the readability flag. Back navigation
 * skips earlier entries whose plain form equals the current page's. It also reports scrolls to a
 * listener, split between reaching the top and scrolling elsewhere. pause() calls WebView's
 * onResume and then onPause through reflection.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.cysario.baconreader.utils.Readability;
import com.cysario.baconreader.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PSWebView extends WebView {
	private static final String TAG = "PSWebView";

	public static interface OnScrollChangedListener {
		void onScroll();
		void onTop();
	}
	
	/**
	 * Read only by loadUrl; changing it does not reload the current page.
	 */
	private boolean readability = false;
	private OnScrollChangedListener onScrollChanged;
	
	public PSWebView(Context context) {
		super(context);
	}
	
	public PSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PSWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}
	
	public boolean isReadability() {
		return readability;
	}

	public void setReadability(boolean readability) {
		this.readability = readability;
	}
	
	@Override
	public boolean canGoBack() {
		return getBackSteps() != 0;
	}
	
	@Override
	public void goBack() {
		int backSteps = getBackSteps();
		// Zero means no differing earlier entry, so the call falls back to the plain WebView back
		// step.
		if (backSteps == 0)
			super.goBack();
		else
			goBackOrForward(backSteps);
	}
	
	/**
	 * Determines the number of steps back to take.
	 * @return A negative value to go back, 0 indicates that readability should be ignored and instead
	 * pass on the behavior to WebView. If 0 is returned then canGoBack() should return false.
	 */
	private int getBackSteps() {
		// The false argument asks for the plain form. When that is null the readability history
		// logic is skipped and 0 is returned.
		String currentUrl = Readability.convertUrl(getUrl(), false);
		
		if (currentUrl == null)
			return 0;
		
		WebBackForwardList list = copyBackForwardList();
		int currentIndex = list.getCurrentIndex();
		// Walks back until an entry's plain form differs. For example, with history [A, B,
		// readability B] and current index 2, index 1 matches and index 0 differs, giving 0 - 2 =
		// -2.
		for (int i = currentIndex - 1; i >= 0; i--) {
			String url = list.getItemAtIndex(i).getUrl();
			url = Readability.convertUrl(url, false);
			if (!currentUrl.equals(url))
				return i - currentIndex;
		}
	
		return 0;
	}
	
	@Override
	public void loadUrl(String url) {
		// Four cases. A plain URL that should be readability is converted to it, and a readability
		// URL that should not be is converted back. If the URL is already in the right form, it
		// loads unchanged.
		boolean urlIsReadability = Readability.isReadabilityUrl(url);
		boolean shouldBeReadability = false;
		if (readability && Readability.handlesUrl(url))
			shouldBeReadability = true;
		
		if (!urlIsReadability && shouldBeReadability)
			super.loadUrl(Readability.convertUrl(url, true));
		else if (urlIsReadability && !shouldBeReadability)
			super.loadUrl(Readability.convertUrl(url, false));
		else
			super.loadUrl(url);
	}
	
	public void pause() {
		try {

			// onResume is invoked before onPause. Any reflection failure, including one thrown by
			// the invoked method, is logged and swallowed.
			Method resumeMethod = Class.forName("android.webkit.WebView").getMethod("onResume");
			resumeMethod.invoke(this);
			Method pauseMethod = Class.forName("android.webkit.WebView").getMethod("onPause");
			pauseMethod.invoke(this);
			
		} catch (ClassNotFoundException e) {
			Utils.logWarning(TAG, e);
		} catch (NoSuchMethodException e) {
			Utils.logWarning(TAG, e);
		} catch (InvocationTargetException e) {
			Utils.logWarning(TAG, e);
		} catch (IllegalAccessException e) {
			Utils.logWarning(TAG, e);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChanged != null) {
			// t is the new vertical scroll offset; exactly 0 counts as the top, and any other
			// value as a scroll.
			if (t == 0)
				onScrollChanged.onTop();
			else
				onScrollChanged.onScroll();
		}
	}
	
	public void setOnScrollChanged(OnScrollChangedListener onScrollChanged) {
		this.onScrollChanged = onScrollChanged;
	}
}
