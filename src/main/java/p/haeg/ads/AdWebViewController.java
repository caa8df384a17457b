/*
 * Watches an ad's view tree (for banners) or takes a WebView passed in, attaches to the WebView it
 * finds, waits until the page has content, then evaluates the script text held in baseUrl and
 * passes the JSON result to the bridge. After each result it keeps collecting entries, through a
 * WebMessage channel on API 23+ with Chrome 85+, or else by repeatedly evaluating
 * window.getEntries() with growing delays. Scheduled tasks share one executor, the futures list
 * and the enabled/paused flags, and they check the flags on the main thread before touching the
 * WebView. release, onReward or a bridge reset cancel those tasks. start must run first, since it
 * sets adHolder and loads the script.
 */
package p.haeg.ads;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates WebView attach/poll/message flows and lifecycle.
 */
public class AdWebViewController {

    /**
     * Scheduler for readiness checks, port requests and entry polls; once release or onReward
     * shuts it down, every schedule method returns without scheduling.
     */
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    /**
     * Holds each scheduled future so reset, release and onReward can cancel them all together.
     */
    public final List<Future<?>> futures = new ArrayList<>();

    /**
     * Gates attaching, injecting, polling and message handling; cleared by release, onReward and
     * onBridgeReset, and set again by reset.
     */
    public final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Set when the WebView is swapped or torn down; the next injectScript call only clears it and
     * injects nothing, and the pollers do nothing while it is set.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AdFormat adFormat;
    public AdAdapter adHolder;
    /**
     * Holds script text, not a URL: injectScript evaluates it in the WebView, and while it is null
     * every attach path refuses to start.
     */
    public String baseUrl;
    public WebView webView;
    public WebAdController bridge;

    /**
     * Local end of the message channel, whose callback receives entries; replyPort is the end
     * transferred to the page with the request.
     */
    public WebMessagePort messagePort;
    public WebMessagePort replyPort;
    public WebViewClientWrapper webViewClient;
    public WebChromeClientWrapper webChromeClient;

    /**
     * pollCount picks the entry-poll delay and retryCount picks the readiness-retry delay; reset
     * sets both back to zero.
     */
    public int pollCount = 0;
    public int retryCount = 0;
    public RecursiveHierarchyListener hierarchyListener;

    /**
     * The bridge gets onBridgeReset as its callback, so the bridge can tear down this controller's
     * clients and tasks.
     */
    public AdWebViewController(AdVerificationReporter displayCompat, AHListener listener, AdQualityTimeout timeout, Object adHolder, AdFormat adFormat) {
        this.adFormat = adFormat;
        this.bridge = new WebAdController(this::onBridgeReset, displayCompat, listener, timeout, adHolder, adFormat);
    }

    public final void loadBaseUrl() {
        baseUrl = SdkManager.INSTANCE.getExtraManager().getWrapperContent();
    }

    /**
     * reset(false) sets enabled to true and paused to false, so the two flag writes must come
     * after it to leave the controller disabled.
     */
    public void onBridgeReset() {
        clearClients(true);
        reset(false);
        enabled.set(false);
        paused.set(true);
    }

    /**
     * The flags are set first so that tasks already posted to the main thread see them and return.
     * The executor is then shut down so that later schedule calls become no-ops. After that the
     * hierarchy listener is removed and the page's own clients are restored.
     */
    public void release() {
        enabled.set(false);
        paused.set(true);
        for (int i = 0; i < futures.size(); i++) {
            if (futures.get(i) != null) futures.get(i).cancel(true);
        }
        futures.clear();
        executor.shutdownNow();

        if (adHolder != null && adHolder.getViewGroup() != null) {
            if (hierarchyListener != null) {
                hierarchyListener.clearDelegate();
                hierarchyListener = null;
            }
            adHolder.getViewGroup().setOnHierarchyChangeListener(null);
        }

        clearClients(true);

        if (bridge != null) bridge.release();
        bridge = null;
        adHolder = null;
    }

    /**
     * Requires adHolder to be set; the old wrapper's delegate is cleared so it stops forwarding
     * once it is replaced.
     */
    public final void attachHierarchyListener() {
        if (adHolder.getViewGroup() == null) return;

        if (hierarchyListener != null) {
            hierarchyListener.clearDelegate();
        }

        hierarchyListener = RecursiveHierarchyListener.wrap(hierarchyChangeListener);

        adHolder.getViewGroup().setOnHierarchyChangeListener(null);
        adHolder.getViewGroup().setOnHierarchyChangeListener(hierarchyListener);
    }

    /**
     * For each child added to the banner's group, a WebView inside it is looked up and attached.
     * On success the holder is loaded with it and the child is scanned asynchronously (limit
     * argument 10). Found URLs go to the bridge as blocked URLs.
     */
    public final ViewGroup.OnHierarchyChangeListener hierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            if (attachView(child)) {
                adHolder.load(webView);
                UrlScanner.scanAsyncWithLimit(
                        child,
                        10,
                        set -> {
                            // The bridge may have been released, by release or onAdClosed, before
                            // the async scan reports back.
                            if (bridge == null) return;
                            if (set.isEmpty()) return;

                            bridge.processBlockedUrls(
                                    new WeakReference<>(webView), set);
                        }
                );
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {}
    };

    /**
     * Chooses the message-channel path over polling, and decides whether closing goes through
     * window.closePort(); the Chrome major version is parsed from the configured user agent.
     */
    public final boolean isCompatible() {
        return Build.VERSION.SDK_INT >= 23 && WebViewUtils.parseChromeVersion(SdkConfig.Companion.getUserAgent()) >= 85;
    }

    /**
     * Receives redirects, errors, close and reward events from the wrapped WebView clients
     * installed by attachClients.
     */
    public final AdEventCallback listener = new AdEventCallback() {

        @Override
        public void onRedirect(Uri redirectUrl) {
            if (redirectUrl == null) return;
            if (!enabled.get()) return;
            if (webView == null || bridge == null) return;

            // A single-element set; the webView field is read when the posted task runs, so a swap
            // in between sends to the newer view.
            Set<String> blocked = new HashSet<>();
            blocked.add(redirectUrl.toString());
            AppUtils.runOnMainOrPost(() -> {
                sendEntriesTo(new WeakReference<>(webView), blocked);
            });
        }

        @Override
        public void onAdError(String url) {
            if (url == null) return;
            if (!enabled.get()) return;
            if (webView == null || bridge == null) return;

            Set<String> blocked = new HashSet<>();
            blocked.add(url);
            AppUtils.runOnMainOrPost(() -> {
                sendEntriesTo(new WeakReference<>(webView), blocked);
            });
        }

        // Puts back the page's original clients, then drops the bridge and holder; unlike release,
        // it leaves the flags and the executor unchanged.
        @Override
        public void onAdClosed() {
            if (webViewClient != null) {
                if (webView != null) webView.setWebViewClient(webViewClient.getDelegate());
                webViewClient.release();
                webViewClient = null;
            }
            if (webChromeClient != null) {
                if (webView != null) webView.setWebChromeClient(webChromeClient.getDelegate());
                webChromeClient.release();
                webChromeClient = null;
            }
            bridge.release();
            bridge = null;
            adHolder = null;
        }

        // Performs the same teardown as release up to removing the hierarchy listener. onClosed
        // then runs once the ports are closed, or at once when there are none.
        @Override
        public void onReward(SafeCallable onClosed) {
            enabled.set(false);
            paused.set(true);
            for (int i = 0; i < futures.size(); i++) {
                if (futures.get(i) != null) {
                    futures.get(i).cancel(true);
                }
            }
            futures.clear();
            executor.shutdownNow();
            if (adHolder != null && adHolder.getViewGroup() != null) {
                if (hierarchyListener != null) {
                    hierarchyListener.clearDelegate();
                    hierarchyListener = null;
                }
                adHolder.getViewGroup().setOnHierarchyChangeListener(null);
            }
            // The message-port path only runs when isCompatible is true, so in this branch there
            // are no ports to close before calling back.
            if (webView == null || !isCompatible()) {
                webView = null;
                if (onClosed != null) {
                    AppExecutor.getInstance().runOnMain(onClosed);
                }
            } else {
                closeWebView(onClosed);
            }
        }
    };

    /**
     * Uses equals, so passing the WebView already attached gives false.
     */
    public final boolean needsAttach(WebView candidate) {
        return enabled.get() && candidate != null && (webView == null || !webView.equals(candidate));
    }

    public boolean tryAttach(WebView candidate) {
        if (MibeFen.isInitialized() && enabled.get() && baseUrl != null) {
            return attachWebView(candidate);
        }
        return false;
    }

    /**
     * Runs after every injection result through handleMessage's finally block: on compatible
     * devices it requests one channel, otherwise it starts polling at once.
     */
    public final void restartPolling() {
        if (!MibeFen.isInitialized() || webView == null) return;

        if(isCompatible()) {
            requestMessagePort();
        } else {
            schedulePoll(0);
        }
    }

    /**
     * The work runs on the main thread; when posted from another thread it reads the fields as
     * they are at run time. Each wrapper's delegate is reinstalled before the wrapper is released.
     */
    public final void clearClients(boolean closePort) {
        AppUtils.runOnMainOrPost(() -> {
            if (webViewClient != null) {
                if (webView != null) {
                    webView.setWebViewClient(webViewClient.getDelegate());
                }
                webViewClient.release();
                webViewClient = null;
            }
            if (webChromeClient != null) {
                if (webView != null) {
                    webView.setWebChromeClient(webChromeClient.getDelegate());
                }
                webChromeClient.release();
                webChromeClient = null;
            }
            if (webView == null) {
                return;
            }
            // With closePort false, or without message ports, the controller only forgets the
            // WebView.
            if (closePort && isCompatible()) {
                closeWebView(null);
            } else {
                webView = null;
            }

        });
    }

    /**
     * The callback is removed before closing so that no message arrives mid-close; a close on an
     * already closed port may throw IllegalStateException, which is ignored.
     */
    public final void closePorts(SafeCallable onClosed) {
        if (messagePort != null) {
            messagePort.setWebMessageCallback(null);
            try {
                messagePort.close();
            } catch (IllegalStateException ignored) {
            }
            messagePort = null;
        }
        if (replyPort != null) {
            try {
                replyPort.close();
            } catch (IllegalStateException ignored) {
            }
            replyPort = null;
        }
        if (onClosed != null) {
            AppExecutor.getInstance().runOnMain(onClosed);
        }
    }

    /**
     * When onClosed is given, the page is first asked to close its side, and the ports and webView
     * are cleared in the evaluation callback.
     */
    public final void closeWebView(SafeCallable onClosed) {
        if (webView == null) {
            return;
        }
        // With no callback the ports close and webView is cleared right away, so the posted step
        // sees null and evaluates nothing.
        if (onClosed == null && Build.VERSION.SDK_INT >= 23) {
            closePorts(null);
            webView = null;
        }
        AppUtils.runOnMainOrPost(() -> {
            if (webView == null) return;
            webView.evaluateJavascript("window.closePort();", new ValueCallbackWrapper<>(result -> {
                AppExecutor.getInstance().runOnBackground(new SafeCallable(() -> {
                    if (Build.VERSION.SDK_INT >= 23) {
                        closePorts(onClosed);
                    }
                    webView = null;
                    return null;
                }));

            }));
        });
    }

    /**
     * Returns true only when a different view was taken. On a swap the old view's clients are
     * restored and paused is set, so the next readiness round skips one injection.
     */
    public final boolean changeWebView(WebView newWebView) {
        if (newWebView == null) return false;

        if (webView == null) {
            webView = newWebView;
        } else if (!webView.equals(newWebView)) {
            clearClients(false);
            paused.set(true);
            webView = newWebView;
        } else {
            return false;
        }
        return true;
    }

    /**
     * getWebViewClient and getWebChromeClient need API 26; a non-null wrapper means clients are
     * already installed, so each WebView is wrapped once.
     */
    public final void attachClients(WebView webView) {
        if (Build.VERSION.SDK_INT < 26 || webViewClient != null) return;

        webViewClient = new WebViewClientWrapper(webView.getWebViewClient(), listener);
        webView.setWebViewClient(webViewClient);
        webChromeClient = new WebChromeClientWrapper(webView.getWebChromeClient(), listener);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Example: retryCount 0 returns PERCENT_STEPS[0] and becomes 1. Once retryCount passes the
     * last index, the last entry is returned on every call.
     */
    public final int getRetryDelay() {
        int index = Math.min(retryCount, AdConstants.PERCENT_STEPS.length - 1);
        int delay = AdConstants.PERCENT_STEPS[index];
        retryCount++;
        return delay;
    }

    public final void injectScript() {
        if (paused.get()) {
            paused.set(false);
            return;
        }
        if (webView == null || !enabled.get()) return;

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // The evaluation result goes to handleMessage, which in turn restarts entry collection.
        webView.evaluateJavascript(baseUrl, new ValueCallbackWrapper<>(JsonStrings -> handleMessage(JsonStrings)));
    }

    public final boolean attachWebView(WebView candidate) {
        if (!changeWebView(candidate)) return false;
        pollDocumentReady(candidate, 0, getRetryDelay());
        return true;
    }

    /**
     * The webView parameter shadows the field, and every check here uses the parameter. Each
     * attempt re-checks the flags on the main thread before asking the page.
     */
    public final void pollDocumentReady(WebView webView, int poll, int delay) {
        if (webView == null) return;
        // Attempts numbered 0 to 20 run, so the page is checked at most 21 times per attach.
        if (poll > 20L) return;
        if (executor.isShutdown()) return;
        ScheduledFuture<?> future = executor.schedule(() -> {
            AppUtils.runOnMainOrPost(() -> {
                if (!enabled.get() || webView == null) return;
                if (paused.get()) {
                    // The skipped injection clears the pause, and the readiness check runs again.
                    injectScript();
                    pollDocumentReady(webView, poll + 1, getRetryDelay());
                    return;
                }

                // True when head or body has any child node; evaluateJavascript reports a boolean
                // result as the string true.
                String js = "(document.head && document.head.childNodes.length > 0 || document.body && document.body.childNodes.length > 0)";
                webView.evaluateJavascript(js, new ValueCallbackWrapper<>(result -> {
                    if (result != null && result.equalsIgnoreCase("true")) {
                        attachClients(webView);
                        injectScript();
                    } else {
                        pollDocumentReady(webView, poll + 1, getRetryDelay());
                    }
                }));
            });
        }, delay, TimeUnit.MILLISECONDS);
        futures.add(future);
    }

    /**
     * Creates a fresh channel on the main thread and replaces any old ports. It posts ge_request
     * carrying replyPort to the page and listens on messagePort. If channel creation fails, it
     * asks again through runWithTimeout with 100 ms.
     */
    public final void requestMessagePort() {
        if (executor.isShutdown()) return;
        ScheduledFuture<?> future = executor.schedule(() -> {
            AppUtils.runOnMainOrPost(() -> {
                if (webView == null || !enabled.get() || paused.get()) return;

                WebMessagePort[] ports = webView.createWebMessageChannel();
                if (ports != null && ports.length >= 2) {
                    closePorts(null);
                    messagePort = ports[0];
                    replyPort = ports[1];

                    WebMessage request = new WebMessage("ge_request", new WebMessagePort[]{replyPort});
                    webView.postWebMessage(request, Uri.EMPTY);
                    messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override
                        public void onMessage(WebMessagePort port, WebMessage message) {
                            try {
                                if (message == null) return;
                                // Empty JSON and the ge_response acknowledgement are skipped; any
                                // exception in forwarding is swallowed.
                                if (WebViewUtils.isEmptyJson(message.getData()) || message.getData().equalsIgnoreCase("ge_response")) return;
                                bridge.processUrlsJson(new WeakReference<>(webView), message.getData());
                            } catch (Exception ignore) {}
                        }
                    }, new SafeHandler(ThreadType.MAIN));
                } else {
                    AppExecutor.getInstance().runWithTimeout(new SafeCallable(() -> {
                        requestMessagePort();
                        return null;
                    }), 100, TimeUnit.MILLISECONDS);
                }
            });
        }, 0, TimeUnit.MILLISECONDS);
        futures.add(future);
    }

    /**
     * The result arrives JSON-encoded, and null arrives as the string null. The location is
     * reported before the entries are processed. The finally block runs even after the early
     * returns, so restartPolling is called on every result.
     */
    public final void handleMessage(String evaluated) {
        try {
            if (webView == null || !enabled.get() || paused.get() || bridge == null) return;

            String json = evaluated;
            if (json == null) return;
            if (json.equalsIgnoreCase("null")) return;

            JSONObject root = new JSONObject(json);
            String location = root.optString("location", "");
            bridge.onPageLoaded(new WeakReference<>(webView), location);

            JSONArray urls = root.optJSONArray("entries");
            if (urls != null) {
                bridge.processUrls(new WeakReference<>(webView), urls);
            }
        } catch (JSONException e) {
        } finally {
            restartPolling();
        }
    }

    /**
     * The index is pollCount / 20, capped at the last slot. Example: polls 0 to 19 use
     * RETRY_DELAYS_MS[0], polls 20 to 39 use [1], and so on.
     */
    public final long getNextDelay() {
        int index = Math.min(
                Double.valueOf(Math.floor(pollCount++ / 20L)).intValue(),
                AdConstants.RETRY_DELAYS_MS.length - 1
        );
        return AdConstants.RETRY_DELAYS_MS[index];
    }


    /**
     * Each result schedules the next poll whether or not it had entries. The loop ends only when
     * the task returns early, because the WebView is gone, the controller is disabled or paused,
     * or the executor is shut down.
     */
    public final void schedulePoll(long delay) {
        if (executor.isShutdown()) return;
        ScheduledFuture<?> future = executor.schedule(() -> {
            AppUtils.runOnMainOrPost(() -> {
                try {
                    if (webView == null || !enabled.get() || paused.get()) return;

                    webView.evaluateJavascript("window.getEntries();", new ValueCallbackWrapper<>(result -> {
                        if (!WebViewUtils.isEmptyJson(result) && enabled.get() && bridge != null) {
                            bridge.processUrlsJson(new WeakReference<>(webView), result);
                        }
                        schedulePoll(getNextDelay());
                    }));
                } catch (Exception ignore) {
                }
            });
        }, delay, TimeUnit.MILLISECONDS);
        futures.add(future);
    }

    public AdStateResult getState() {
        if (bridge == null) return AdStateResult.UNKNOWN;
        return bridge.getState();
    }

    /**
     * Cancels pending work but does not restart a shut-down executor, so after release nothing can
     * be scheduled again. A full reset also drops the script.
     */
    public final void reset(boolean fullReset) {
        if (fullReset) baseUrl = null;
        enabled.set(true);
        paused.set(false);
        for (int i = 0; i < futures.size(); i++) {
            futures.get(i).cancel(true);
        }
        futures.clear();
        pollCount = 0;
        retryCount = 0;
        if(bridge != null) bridge.clearActive();
    }

    /**
     * Needs adHolder and bridge to be non-null.
     */
    public final void notifyShown(Object candidate) {
        this.adHolder.load(candidate);
        bridge.resetState();
    }

    public interface Callback2 {
        void run();
    }

    /**
     * Only banners install the hierarchy listener and look for a WebView already inside the ad
     * view; other formats attach through onWebViewChanged, attachView or reload.
     */
    public void start(String blockingResponse, AdAdapter adInstance, AdTemplateType adViewType) {
        adHolder = adInstance;
        bridge.setAdData(blockingResponse, adInstance, adViewType);
        loadBaseUrl();
        if (AdFormat.BANNER == adFormat) {
            attachHierarchyListener();
            if (MibeFen.isInitialized() && enabled.get() && baseUrl != null && adInstance.getView() instanceof View) {
                WebView webView = WebViewUtils.findWebView((View) adInstance.getView());
                if (webView != null) {
                    notifyShown(webView);
                    attachWebView(webView);
                }
            }
        }
    }

    /**
     * When the current WebView is unchanged, changeWebView makes tryAttach return false. The
     * readiness polling for that same view is then started directly.
     */
    public void reload() {
        reset(true);
        loadBaseUrl();
        if (bridge != null) {
            bridge.startTracking();
        }
        if (!tryAttach(webView) && MibeFen.isInitialized() && baseUrl != null) {
            pollDocumentReady(webView, 0, getRetryDelay());
        }
    }


    public void onLoaded() {
    }

    /**
     * If no WebView is found inside adView, changeWebView receives null and the result is false.
     */
    public boolean attachView(View adView) {
        if (MibeFen.isInitialized() && adView != null && enabled.get() && baseUrl != null) {
            return attachWebView(WebViewUtils.findWebView(adView));
        } else {
            return false;
        }
    }

    public boolean sendEntries(Set<String> blocked) {
        if (bridge == null) return false;
        return bridge.processBlockedUrls(new WeakReference<>(webView), blocked);
    }

    public boolean sendEntriesTo(WeakReference<WebView> webRef, Set<String> blocked) {
        if (bridge == null) return false;
        return bridge.processBlockedUrls(webRef, blocked);
    }

    /**
     * reset(false) cancels the old view's pending work but keeps the loaded script, so tryAttach
     * can proceed.
     */
    public void onWebViewChanged(WebView result) {
        if (needsAttach(result)) {
            reset(false);
            notifyShown(result);
            tryAttach(result);
        }
    }
}
