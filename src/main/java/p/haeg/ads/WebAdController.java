/*
 * Watches one ad WebView and reports on it. On page load it may send an impression, a random
 * sample and timing stats. It checks the URLs the page reports against DomainRuleMatcher rules; on
 * a match it records the URL, may send a block report, may blank the WebView and tells the block
 * listener. Facts about the ad collect in requestData, filled from JavaScript calls that run on
 * the main thread, while each network request is built in a background task. setAdData must run
 * before any page or URL callback, since they dereference requestData.
 */
package p.haeg.ads;

import p.haeg.ads.AdWebViewController.Callback2;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAdController {

    /**
     * Decided anew on each checkImpression; when true, the impression waits for a tag lookup and
     * sends its content. The impression request's callback sets it back to false.
     */
    public final AtomicBoolean sampled = new AtomicBoolean(false);
    /**
     * Passed to BlockMatch.resolveAction to choose the action for each matched URL.
     */
    public final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * URLs already acted on; processUrls skips them, so each URL is reported or blocked at most
     * once until resetState or release.
     */
    public final Set<String> blockedUrls = new HashSet<>();
    public final DomainRuleMatcher resultFactory;
    /**
     * Guards hideAdView so the callback and the blank-page swap happen at most once for this
     * controller.
     */
    public AtomicBoolean htmlInjected = new AtomicBoolean(false);
    public AdRequestData requestData;
    public AdAdapter adWrapper;
    public AdTemplateType adType;
    public AdVerificationReporter blockListener;
    public AHListener adListener;
    public AdQualityTimeout sdkConfig;
    public Callback2 callback;
    public WeakReference<Object> adRef;
    public final AdFormat adFormat;
    /**
     * UNKNOWN until processUrls collects a block reason, then BLOCKED.
     */
    public AdStateResult state;


    public WebAdController(Callback2 callback, AdVerificationReporter blockListener, AHListener adListener, AdQualityTimeout sdkConfig, Object adRef, AdFormat adFormat) {
        this.callback = callback;
        this.blockListener = blockListener;
        this.adListener = adListener;
        this.sdkConfig = sdkConfig;
        this.resultFactory = new DomainRuleMatcher();
        this.adRef = new WeakReference<>(adRef);
        this.adFormat = adFormat;
        this.state = AdStateResult.UNKNOWN;
    }

    /**
     * Binds a new requestData to the device id and the wrapper's SDK, and clears the state from
     * any previous ad.
     */
    public void setAdData(String idfv, AdAdapter adWrapper, AdTemplateType adType) {
        setAdWrapper(adWrapper);
        requestData = new AdRequestData(idfv, adWrapper.getSdk());
        state = AdStateResult.UNKNOWN;
        this.adType = adType;
    }


    /**
     * Derives requestData from the current one, then forgets earlier block decisions and matcher
     * data, so URLs are judged afresh.
     */
    public void resetState() {
        requestData = new AdRequestData(requestData);
        state = AdStateResult.UNKNOWN;
        blockedUrls.clear();
        resultFactory.clear();
    }

    public void startTracking() {
        requestData.initDefaultData();
    }

    /**
     * After this, requestData is null, so any later call that reads it throws. The send methods
     * return early because adWrapper is null.
     */
    public void release() {
        adRef.clear();
        blockListener = null;
        adListener = null;
        sdkConfig = null;
        adWrapper = null;
        active.set(false);
        blockedUrls.clear();
        callback = null;
        requestData = null;
        state = AdStateResult.UNKNOWN;
    }

    public void clearActive() {
        active.set(false);
    }

    /**
     * Makes sure a tag is known, then always queues the callable. A tag cached in the wrapper is
     * used first. If there is none and the view is alive, it asks the page through
     * window.getTag(). If the view is gone or there is no wrapper, the callable runs at once.
     */
    public final void checkTag(WeakReference<WebView> webView, SafeCallable callable) {
        String cachedTag = adWrapper != null ? adWrapper.getImpressionId() : "";
        if (!TextUtils.isEmpty(cachedTag)) {
            requestData.setTag(cachedTag);
            AppExecutor.getInstance().runOnBackground(callable);
        } else if (webView != null && webView.get() != null && adWrapper != null) {
            // WebView methods must be called on the main thread, so the script runs there.
            AppUtils.runOnMainOrPost(() -> {
                // evaluateJavascript delivers a JSON-encoded result; a script that returns null
                // yields the text "null", which makes the JSONObject parse throw.
                webView.get().evaluateJavascript("window.getTag();", new ValueCallbackWrapper<>(tag -> {
                    if (tag != null) {
                        try {
                            JSONObject obj = new JSONObject(tag);
                            String tagStr = obj.optString("tag");
                            // optString turns a JSON null into the text "null", so such values are
                            // skipped; a missing key gives "" and is stored as is.
                            if (!tagStr.equalsIgnoreCase("null")) {
                                requestData.setTag(tagStr);
                            }
                            String tagContent = obj.optString("ltag");
                            if (!tagContent.equalsIgnoreCase("null")) {
                                requestData.setTagContent(tagContent);
                            }
                        } catch (JSONException e) {
                        } finally {
                            // Runs even after a parse failure, so the callable is never dropped.
                            // The page URL is resolved first only when no global id is known.
                            if (!TextUtils.isEmpty(requestData.getGlobalId())) {
                                AppExecutor.getInstance().runOnBackground(callable);
                            } else {
                                resolveUrl(webView, callable);
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(requestData.getGlobalId())) {
                            resolveUrl(webView, callable);
                        } else {
                            AppExecutor.getInstance().runOnBackground(callable);
                        }
                    }
                }));
            });
        } else {
            AppExecutor.getInstance().runOnBackground(callable);
        }
    }

    public void checkImpression(WeakReference<WebView> webView) {
        if (webView == null || webView.get() == null) return;

        // The rate is kept as text; a non-numeric value makes Double.valueOf throw here.
        final Double sampleRate = Double.valueOf(SdkManager.INSTANCE.getBlockListHolder().getString("impSampleRate"));
        sampled.set(AppUtils.randomChance(sampleRate));
        if (!sampled.get()) {
            sendImpression(webView);
        } else {
            // A sampled impression is sent only after the tag lookup; if the view is collected
            // before checkTagIfSampled runs, no impression is sent.
            checkTagIfSampled(webView, new SafeCallable<Void>(() -> {
                sendImpression(webView);
                return null;
            }));
        }
    }

    /**
     * Builds a fresh AdRequestData from requestData and its uuid in a background task. Values read
     * later are then not taken from the shared object. The view and the wrapper are checked again
     * because the task may run after release.
     */
    public final void sendImpression(WeakReference<WebView> webView) {
        AppExecutor.getInstance().runOnBackground(new SafeCallable<Void>(() -> {
            if (webView != null && webView.get() != null && adWrapper != null) {
                try {
                    AdRequestData adRequestData = new AdRequestData(requestData, requestData.getUuid());
                    adRequestData.setTag(requestData.getTagValue());
                    adRequestData.setTagContent(requestData.getTagContent());
                    adRequestData.setHtml(requestData.getVastMarkup());
                    adRequestData.setGlobalId(requestData.getGlobalId());
                    adRequestData.setTagValue(adWrapper.getCreativeId(webView.get()));
                    adRequestData.setOriginalData(adWrapper.getContent());
                    adRequestData.setSizeInfo(adWrapper.getBannerSize());
                    adRequestData.setAdFormatCategory(adType);
                    adRequestData.setAdFormat(adFormat);
                    adRequestData.setPreviousAdFormat(adFormat);
                    adRequestData.setMediatorSdk(adWrapper.getAdSdk());
                    adRequestData.setBiddingId(adWrapper.getResponseId());
                    adRequestData.setAdSdk(adWrapper.getSdk());
                    // Content is included only when this impression was sampled. The callback
                    // clears sampled whether the request succeeded or failed.
                    ReportRequest impressionRequest = new ReportRequest(adRequestData.toJsonWithContent(sampled.get()), HttpDefaultSuccess.class, (success, error, value) -> {
                        sampled.set(false);
                    });
                    RequestManager.getInstance().requestAd(impressionRequest);
                } catch (JSONException ignore) {
                }
            }
            return null;
        }));
    }

    public final void sendSample(WeakReference<WebView> webView) {
        if (webView == null || webView.get() == null) return;
        // When the samplePercent chance succeeds, a report is sent with no match, not marked
        // blocked, and with testMode set.
        if (AppUtils.randomChance(Double.valueOf(SdkManager.INSTANCE.getBlockListHolder().getString("samplePercent")))) {
            sendBlockReport(webView, null, null, false, true);
        }
    }

    public final void sendTiming(WeakReference<WebView> webView) {
        if (webView == null || webView.get() == null) return;
        // Timing is gathered only when the statRate chance succeeds.
        if (!AppUtils.randomChance(Double.valueOf(SdkManager.INSTANCE.getBlockListHolder().getString("statRate"))))
            return;

        AppUtils.runOnMainOrPost(() -> {
            webView.get().evaluateJavascript("window.getTiming();", new ValueCallbackWrapper<>(tag -> {
                if (tag != null) {
                    try {
                        JSONObject result = new JSONObject(tag);
                        // "cr" defaults to 0.0 when absent; stats are sent only when the result
                        // parses as an object.
                        requestData.setResponseTime(result.optDouble("cr", 0.0));
                        requestData.setPayload(result.optJSONObject("pt"));
                        sendStats(webView);
                    } catch (JSONException ignore) {
                    }
                }
            }));
        });
    }

    /**
     * Interstitial and rewarded formats are only marked as started and are never blanked. Other
     * formats get the callback and the blank page on the first call only.
     */
    public final void hideAdView(WeakReference<WebView> webView) {
        if (adFormat == AdFormat.INTERSTITIAL || adFormat == AdFormat.REWARDED) {
            if (adWrapper != null) adWrapper.markStarted();
        } else if (htmlInjected.compareAndSet(false, true)) {
            // Marked before the swap, so later calls skip this branch.
            // callback is nulled by release, so this branch must not run afterwards.
            callback.run();
            AppUtils.runOnMainOrPost(() -> {
                if (webView != null && webView.get() != null) {
                    // An empty page that still defines AFMA_updateActiveView returning null.
                    String html = "<!doctype HTML><html><head><script>function AFMA_updateActiveView() { return null; }</script></head><body></body></html>";
                    webView.get().loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
                }
            });

            adWrapper.markStarted();
        }
    }

    /**
     * Storing the URL first lets the later tag and HTML lookups skip resolveUrl. Impression,
     * sample and timing each pass their own checks independently.
     */
    public void onPageLoaded(WeakReference<WebView> webView, String url) {
        requestData.setGlobalId(url);
        checkImpression(webView);
        sendSample(webView);
        sendTiming(webView);
    }

    /**
     * Fetches the page HTML first, so the report can carry the markup.
     */
    public final void sendBlockReport(WeakReference<WebView> webView, BlockMatch resultInfo, String adUrl, boolean isBlocked, boolean testMode) {
        if (webView == null || webView.get() == null) return;

        fetchHtml(webView, new SafeCallable<Void>(() -> {
            sendEvent(webView, resultInfo, adUrl, isBlocked, testMode);
            return null;
        }));
    }

    /**
     * Uses the page's location.href; an empty result falls back to WebView.getUrl(). The callable
     * is queued on both paths and also when the view is gone.
     */
    public final void resolveUrl(WeakReference<WebView> webView, SafeCallable callable) {
        if (webView != null && webView.get() != null) {
            AppUtils.runOnMainOrPost(() -> {
                webView.get().evaluateJavascript("window.location.href", new ValueCallbackWrapper<>(url1 -> {
                    if (!TextUtils.isEmpty(url1)) {
                        requestData.setGlobalId(url1);
                    } else {
                        requestData.setGlobalId(webView.get().getUrl());
                    }
                    AppExecutor.getInstance().runOnBackground(callable);
                }));
            });
        } else {
            AppExecutor.getInstance().runOnBackground(callable);
        }
    }


    public final void setAdWrapper(AdAdapter adWrapper) {
        this.adWrapper = adWrapper;
    }

    public AdStateResult getState() {
        return state;
    }

    /**
     * Same snapshot as sendImpression, plus the match info; isBlocked and testMode choose the
     * flags in the JSON body.
     */
    public final void sendEvent(WeakReference<WebView> webView, BlockMatch resultInfo, String adUrl, boolean isBlocked, boolean testMode) {
        AppExecutor.getInstance().runOnBackground(new SafeCallable<Void>(() -> {
            if (webView != null && webView.get() != null && adWrapper != null) {
                try {
                    AdRequestData adRequestData = new AdRequestData(requestData, requestData.getUuid());
                    adRequestData.setTag(requestData.getTagValue());
                    adRequestData.setTagContent(requestData.getTagContent());
                    adRequestData.setHtml(requestData.getVastMarkup());
                    adRequestData.setGlobalId(requestData.getGlobalId());
                    adRequestData.setAdResultInfo(resultInfo);
                    adRequestData.setTagValue(adWrapper.getCreativeId(webView.get()));
                    adRequestData.setOriginalData(adWrapper.getContent());
                    adRequestData.setSizeInfo(adWrapper.getBannerSize());
                    adRequestData.setAdFormatCategory(adType);
                    adRequestData.setAdFormat(adFormat);
                    adRequestData.setPreviousAdFormat(adFormat);
                    adRequestData.setMediatorSdk(adWrapper.getAdSdk());
                    adRequestData.setBiddingId(adWrapper.getResponseId());
                    adRequestData.setAdSdk(adWrapper.getSdk());
                    ReportRequest reportRequest = new ReportRequest(adRequestData.toJsonWithFlags(isBlocked, testMode), HttpDefaultSuccess.class, (success, error, value) -> {
                    });
                    RequestManager.getInstance().requestAd(reportRequest);
                } catch (JSONException ignore) {
                }
            }
            return null;
        }));
    }


    /**
     * Unlike sendImpression and sendEvent, this writes into the shared requestData itself rather
     * than a copy. The cost comes from the wrapper's price, which may be null.
     */
    public final void sendStats(WeakReference<WebView> webView) {
        AppExecutor.getInstance().runOnBackground(new SafeCallable<Void>(() -> {
            if (webView != null && webView.get() != null && adWrapper != null) {
                try {
                    requestData.setTagValue(adWrapper.getCreativeId(webView.get()));
                    requestData.setOriginalData(adWrapper.getContent());
                    requestData.setSizeInfo(adWrapper.getBannerSize());
                    requestData.release();
                    requestData.setCost(adWrapper.getPrice());
                    requestData.setMediatorSdk(adWrapper.getAdSdk());
                    requestData.setBiddingId(adWrapper.getResponseId());
                    requestData.setAdSdk(adWrapper.getSdk());
                    requestData.setAdFormatCategory(adType);
                    requestData.setAdFormat(adFormat);
                    requestData.setPreviousAdFormat(adFormat);
                    StatsRequest statsRequest = new StatsRequest(requestData.toBidJson(), HttpDefaultSuccess.class, (success, error, value) -> {
                    });
                    RequestManager.getInstance().requestAd(statsRequest);
                } catch (JSONException ignore) {

                }
            }
            return null;
        }));
    }

    /**
     * The callable runs only if this impression was sampled and the view is alive; otherwise it is
     * dropped.
     */
    public void checkTagIfSampled(WeakReference<WebView> webView, SafeCallable callable) {
        if (sampled.get() && webView != null && webView.get() != null)
            checkTag(webView, callable);
    }

    /**
     * Resolves the tag first, then queues the block event and hides the ad from the same
     * background task.
     */
    public void reportAndBlock(WeakReference<WebView> webView, BlockMatch resultInfo, String adUrl, boolean isBlocked, boolean testMode) {
        if (webView == null || webView.get() == null) return;
        checkTag(webView, new SafeCallable<Void>(() -> {
            sendEvent(webView, resultInfo, adUrl, isBlocked, testMode);
            hideAdView(webView);
            return null;
        }));
    }

    /**
     * Skips the page query when markup is already stored. If the page's result does not parse as
     * an object, the callable is not run and no report follows.
     */
    public final void fetchHtml(WeakReference<WebView> webView, SafeCallable callable) {
        if (TextUtils.isEmpty(requestData.getVastMarkup())) {
            if (webView != null && webView.get() != null && adWrapper != null) {
                AppUtils.runOnMainOrPost(() -> {
                    webView.get().evaluateJavascript("window.getHtml();", new ValueCallbackWrapper<>(html -> {
                        if (html != null) {
                            try {
                                JSONObject obj = new JSONObject(html);
                                String htmlStr = obj.optString("html");
                                if (!htmlStr.equalsIgnoreCase("null"))
                                    requestData.setHtml(htmlStr);

                                if (!TextUtils.isEmpty(requestData.getGlobalId())) {
                                    AppExecutor.getInstance().runOnBackground(callable);
                                } else {
                                    resolveUrl(webView, callable);
                                }
                            } catch (JSONException ignore) {
                            }
                        }
                    }));
                });
            } else {
                AppExecutor.getInstance().runOnBackground(callable);
            }
        } else {
            AppExecutor.getInstance().runOnBackground(callable);
        }
    }

    public void processUrlsJson(WeakReference<WebView> webView, String data) {
        // A result that begins with "null" means the script returned nothing, so it is ignored.
        if (webView != null && !data.startsWith("null")) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                processUrls(webView, jsonArray);
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Each entry is {"url", optional "type"}, and URLs already in blockedUrls are skipped.
     * REPORT_AND_SEND only reports and does not count toward the result. BLOCK_ONLY hides the ad.
     * BLOCK_AND_SEND reports, hides and records the reason. Example: [a→BLOCK_AND_SEND, a,
     * b→REPORT_AND_SEND] acts on a once, reports b, returns true and sets state to BLOCKED.
     */
    public boolean processUrls(WeakReference<WebView> webView, JSONArray jsonArray) throws JSONException {
        if (webView == null || webView.get() == null) return false;
        Set<AdBlockReason> blockReasons = new HashSet<>();
        boolean blockedAdd = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            final String url = jsonObject.optString("url");
            if (!blockedUrls.contains(url)) {
                // A missing type is passed as null, not "".
                final BlockMatch resultInfo = resultFactory.checkUrl(url, jsonObject.optString("type", null));
                switch (resultInfo.resolveAction(active.get())) {
                    case REPORT_AND_SEND:
                        blockedUrls.add(url);
                        sendBlockReport(webView, resultInfo, url, false, false);
                        continue;
                    case BLOCK_ONLY:
                        blockedUrls.add(url);
                        hideAdView(webView);
                        break;
                    case BLOCK_AND_SEND:
                        blockedUrls.add(url);
                        reportAndBlock(webView, resultInfo, url, true, false);
                        blockReasons.add(resultInfo.getBlockReason());
                        break;
                    default:
                        continue;
                }
                blockedAdd = true;
            }
        }
        // The listener is called once per batch with the distinct reasons, since the Set drops
        // duplicates.
        if (!blockReasons.isEmpty() && blockListener != null) {
            state = AdStateResult.BLOCKED;
            blockListener.reportBlocked(adRef.get(), adFormat, adWrapper.getSdk(), adWrapper.getCreativeId(webView.get()), adWrapper.getAdUnitId(), adListener, sdkConfig, blockReasons.toArray(new AdBlockReason[blockReasons.size()]));
        }
        return blockedAdd;
    }

    /**
     * Wraps plain URLs as entries with no type and runs them through processUrls. The parameter
     * hides the field of the same name, and processUrls still updates the field. A null or empty
     * set, or a collected view, returns false.
     */
    public boolean processBlockedUrls(WeakReference<WebView> webView, Set<String> blockedUrls) {
        boolean result = false;
        if (webView != null && webView.get() != null && blockedUrls != null && !blockedUrls.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (String item : blockedUrls) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", item);
                    jsonArray.put(jsonObject);
                }
                result = processUrls(webView, jsonArray);
            } catch (JSONException ignore) {
            }
        }
        return result;
    }
}
