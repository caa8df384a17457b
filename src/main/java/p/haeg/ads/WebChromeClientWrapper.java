/*
 * Sits between a WebView and another WebChromeClient, passing each browser callback through to
 * that client and reporting two page strings on the side. For most callbacks the platform default
 * runs first and then the delegate is called, and where a value is returned the delegate's answer
 * replaces the default one. onReceivedTitle passes the page title and onJsBeforeUnload passes the
 * url to pageInfoListener.onAdError before the delegate hears them. release drops both references,
 * after which the wrapper behaves like a plain WebChromeClient.
 */
package p.haeg.ads;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Forwards every callback to the wrapped client and reports page strings to the listener.
 */
public class WebChromeClientWrapper extends WebChromeClient {

    /**
     * May be null, either from the constructor or after release; each forward checks it.
     */
    public WebChromeClient delegate;
    /**
     * Receives the page title and the unload url through onAdError; null after release.
     */
    public AdEventCallback pageInfoListener;

    public WebChromeClientWrapper(WebChromeClient delegate, AdEventCallback listener) {
        this.delegate = delegate;
        this.pageInfoListener = listener;
    }

    /**
     * Returns the wrapped client, or null after release.
     */
    public WebChromeClient getDelegate() {
        return delegate;
    }

    /**
     * Only nulls the fields; the wrapper stays attached to its WebView and from then on gives
     * WebChromeClient defaults and reports nothing.
     */
    public void release() {
        delegate = null;
        pageInfoListener = null;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Every override except onPermissionRequest calls super first, even when its result is
        // discarded. Whenever a delegate is set, the delegate's return value wins.
        Bitmap defaultPoster = super.getDefaultVideoPoster();
        if (delegate != null) {
            return delegate.getDefaultVideoPoster();
        }
        return defaultPoster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Same pattern as the poster: the super result is used only when there is no delegate.
        View loadingView = super.getVideoLoadingProgressView();
        if (delegate != null) {
            return delegate.getVideoLoadingProgressView();
        }
        return loadingView;
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // Both super and the delegate get the same callback object; nothing is combined.
        super.getVisitedHistory(callback);
        if (delegate != null) {
            delegate.getVisitedHistory(callback);
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        if (delegate != null) {
            delegate.onCloseWindow(window);
        }
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // The older three-argument console callback, forwarded separately from the ConsoleMessage
        // overload.
        super.onConsoleMessage(message, lineNumber, sourceID);
        if (delegate != null) {
            delegate.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The platform default returns false, so with no delegate no new window is created; with
        // one, the delegate's answer decides.
        boolean result = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        if (delegate != null) {
            return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        return result;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        if (delegate != null) {
            delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
        if (delegate != null) {
            delegate.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        if (delegate != null) {
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (delegate != null) {
            delegate.onHideCustomView();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The returned boolean tells the WebView whether the dialog is handled; the default false
        // lets the WebView show its own.
        boolean res = super.onJsAlert(view, url, message, result);
        if (delegate != null) {
            return delegate.onJsAlert(view, url, message, result);
        }
        return res;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // The url is reported even when there is no delegate, and before the delegate runs.
        boolean res = super.onJsBeforeUnload(view, url, message, result);
        if (pageInfoListener != null) {
            // The url, not the dialog message, is what goes to onAdError.
            pageInfoListener.onAdError(url);
        }
        if (delegate != null) {
            return delegate.onJsBeforeUnload(view, url, message, result);
        }
        return res;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        boolean res = super.onJsConfirm(view, url, message, result);
        if (delegate != null) {
            return delegate.onJsConfirm(view, url, message, result);
        }
        return res;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean res = super.onJsPrompt(view, url, message, defaultValue, result);
        if (delegate != null) {
            return delegate.onJsPrompt(view, url, message, defaultValue, result);
        }
        return res;
    }

    @Override
    public boolean onJsTimeout() {
        boolean res = super.onJsTimeout();
        if (delegate != null) {
            return delegate.onJsTimeout();
        }
        return res;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The only override that skips super when a delegate exists: the platform default denies
        // the request, which would settle it before the delegate could grant it.
        if (delegate != null) {
            delegate.onPermissionRequest(request);
        } else {
            super.onPermissionRequest(request);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
        if (delegate != null) {
            delegate.onPermissionRequestCanceled(request);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress values are forwarded unchanged, in the platform's 0 to 100 range.
        super.onProgressChanged(view, newProgress);
        if (delegate != null) {
            delegate.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // The same quotaUpdater is passed to both super and the delegate.
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        if (delegate != null) {
            delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        if (delegate != null) {
            delegate.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (pageInfoListener != null) {
            // The title is passed to onAdError as received, before the delegate sees it.
            pageInfoListener.onAdError(title);
        }
        if (delegate != null) {
            delegate.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        if (delegate != null) {
            delegate.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
        if (delegate != null) {
            delegate.onRequestFocus(view);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The same callback object goes to both super and the delegate.
        super.onShowCustomView(view, callback);
        if (delegate != null) {
            delegate.onShowCustomView(view, callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that filePathCallback will be invoked later; the
        // default false means it will not.
        boolean res = super.onShowFileChooser(view, filePathCallback, fileChooserParams);
        if (delegate != null) {
            return delegate.onShowFileChooser(view, filePathCallback, fileChooserParams);
        }
        return res;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The delegate's boolean decides whether the message counts as handled; without a delegate
        // the default result is used.
        boolean res = super.onConsoleMessage(consoleMessage);
        if (delegate != null) {
            return delegate.onConsoleMessage(consoleMessage);
        }
        return res;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The orientation variant, forwarded with the same arguments.
        super.onShowCustomView(view, requestedOrientation, callback);
        if (delegate != null) {
            delegate.onShowCustomView(view, requestedOrientation, callback);
        }

    }
}
