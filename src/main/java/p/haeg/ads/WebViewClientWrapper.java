/*
 * Sits between a WebView and another client so navigation events reach an AdEventCallback while
 * the wrapped client keeps working. Callbacks given a URL string report it through onAdError,
 * those given a WebResourceRequest report its URL through onRedirect, and a gone render process
 * goes to onReward, then onAdClosed after a short delay. release() nulls both fields, and every
 * method checks them first, so after release all events fall back to the base WebViewClient.
 */
package p.haeg.ads;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Wraps a WebViewClient. Most callbacks run the base WebViewClient, then the delegate if set; those
 * that answer a request run only the delegate when one is set. Some report to navigationListener
 * first, before the delegate sees the event.
 */
public class WebViewClientWrapper extends WebViewClient {

    /**
     * May be null from the start; each callback checks it before use.
     */
    public WebViewClient delegate;
    public AdEventCallback navigationListener;

    public WebViewClientWrapper(WebViewClient delegate, AdEventCallback navigationListener) {
        this.delegate = delegate;
        this.navigationListener = navigationListener;
    }

    /**
     * After this, events behave as if neither a delegate nor a listener had been given.
     */
    public void release() {
        delegate = null;
        navigationListener = null;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Base first, then the delegate; no listener report for history updates.
        super.doUpdateVisitedHistory(view, url, isReload);
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
        if (delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Every loaded resource URL is reported before base and delegate run.
        if (navigationListener != null)
            navigationListener.onAdError(url);
        super.onLoadResource(view, url);
        if (delegate != null) {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (navigationListener != null)
            navigationListener.onAdError(url);
        super.onPageCommitVisible(view, url);
        if (delegate != null) {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (navigationListener != null)
            navigationListener.onAdError(url);
        super.onPageFinished(view, url);
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Page start, commit and finish all report their URL the same way, ahead of both clients.
        if (navigationListener != null)
            navigationListener.onAdError(url);
        super.onPageStarted(view, url, favicon);
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

        // Reports the host, not a full URL; a null request goes unreported but is still passed on.
        if (request != null && navigationListener != null) {
            navigationListener.onAdError(request.getHost());
        }
        // The base method cancels the request, so it runs only when there is no delegate to
        // answer.
        if (delegate != null) {
            delegate.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && navigationListener != null) {
            // Only this overload reports errors; the one taking an error code and failing URL
            // forwards without reporting.
            navigationListener.onRedirect(request.getUrl());
        }
        super.onReceivedError(view, request, error);
        if (delegate != null) {
            delegate.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // No listener report; the base cancels the auth request, so it runs only without a
        // delegate.
        if (delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors report the request URL, like onReceivedError.
        if (request != null && navigationListener != null) {
            navigationListener.onRedirect(request.getUrl());
        }
        super.onReceivedHttpError(view, request, errorResponse);
        if (delegate != null) {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
        if (delegate != null) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base cancels the load on SSL errors, so it runs only without a delegate.
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The WebView gets the delegate's answer when a delegate is set, else the base result. The
        // same answer goes to the callable passed to onReward.
        boolean parentResult = delegate != null ? delegate.onRenderProcessGone(view, detail)
                : super.onRenderProcessGone(view, detail);
        // Nothing is posted when no listener is set.
        if (navigationListener != null) {
            navigationListener.onReward(new SafeCallable(() -> {
                // Detaches the clients from the dead WebView shortly afterwards.
                AppUtils.postDelayed(() -> {
                    // The field is read again when the delayed task runs, so a release in between
                    // skips onAdClosed.
                    if (navigationListener != null)
                        navigationListener.onAdClosed();
                    // Clients are cleared only when a view was passed in.
                    if (view != null) {
                        view.setWebViewClient(null);
                        view.setWebChromeClient(null);
                    }
                }, 10L);
                return parentResult;
            })
            );
        }

        return parentResult;
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // No listener report for Safe Browsing hits; base then delegate receive the same callback
        // object.
        super.onSafeBrowsingHit(view, request, threatType, callback);
        if (delegate != null) {
            delegate.onSafeBrowsingHit(view, request, threatType, callback);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        if (delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Each intercepted request's URL is reported before either client sees it.
        if (request != null && navigationListener != null) {
            navigationListener.onRedirect(request.getUrl());
        }
        // With a delegate, its answer replaces the base's even when it is null, and null lets the
        // WebView load the resource itself.
        WebResourceResponse result = super.shouldInterceptRequest(view, request);
        if (delegate != null) {
            result = delegate.shouldInterceptRequest(view, request);
        }
        return result;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Same rule: a delegate's answer replaces the base's.
        boolean result = super.shouldOverrideKeyEvent(view, event);
        if (delegate != null) {
            result = delegate.shouldOverrideKeyEvent(view, event);
        }
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This String overload reports through onAdError; the WebResourceRequest overload below
        // uses onRedirect.
        if (navigationListener != null)
            navigationListener.onAdError(url);
        // With a delegate, its boolean decides: true stops the WebView from loading the URL even
        // though the base returned false.
        boolean result = super.shouldOverrideUrlLoading(view, url);
        if (delegate != null) {
            result = delegate.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null && navigationListener != null) {
            navigationListener.onRedirect(request.getUrl());
        }
        boolean result = super.shouldOverrideUrlLoading(view, request);
        if (delegate != null) {
            // Same replacement rule as the String overload above.
            result = delegate.shouldOverrideUrlLoading(view, request);
        }
        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older overload doesn't report to the listener.
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The String overload of shouldInterceptRequest reports through onAdError, unlike the
        // request overload.
        if (navigationListener != null)
            navigationListener.onAdError(url);
        WebResourceResponse result = super.shouldInterceptRequest(view, url);
        if (delegate != null) {
            result = delegate.shouldInterceptRequest(view, url);
        }
        return result;
    }

    /**
     * Returns null after release().
     */
    public WebViewClient getDelegate() {
        return delegate;
    }

}
