/*
 * Runs the shared flow for checking one ad: subclasses supply the ad source, the payload and its
 * JSON, while this class builds the event tracker, runs the domain rules over the JSON and reports
 * the ad as verified or blocked. startVerification has to run first, because it creates adSource
 * and verifier, which later methods read. detach and attach both load a payload into adSource and,
 * when one is found, call verifyAd, which reports the JSON and then applies the rule matches.
 * state is UNKNOWN at construction and after start(), then VERIFIED or BLOCKED once rules are
 * applied.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdVerificationBase implements AdLifecycle {

    public AdFormat format;
    public AdEventTracker verifier;
    public DomainRuleMatcher rules;
    public ExtendedAdAdapter adSource;
    public AdStateResult state;

    public AdQualityTimeout adCallback;
    public AHListener ahListener;
    public AdVerificationReporter listener;
    public AdInfo adConfig;

    public AdVerificationBase(
            AdVerificationReporter listener,
            AHListener ahListener,
            AdQualityTimeout callback,
            AdInfo adConfig,
            Object adObject,
            AdFormat format) {
        this.listener = listener;
        this.ahListener = ahListener;
        this.adCallback = callback;
        this.adConfig = adConfig;
        this.format = format;
        rules = new DomainRuleMatcher();
        state = AdStateResult.UNKNOWN;
    }

    public abstract Object resolveAdObject(Object adObject, String assetUrl);

    public abstract void initAdFromConfig(Object adObject, AdInfo adConfig);

    public abstract JSONObject extractAdJson(Object adObject);

    /**
     * Reads adSource, so initAdFromConfig must have run; the handler's own format becomes the
     * previous format while the request itself is always NATIVE, with the source's response id as
     * bidding id.
     */
    public final AdRequestData createRequest(String unitId) {
        AdRequestData data = new AdRequestData(unitId, adSource.getSdk());
        data.setPreviousAdFormat(format);
        data.setAdFormat(AdFormat.NATIVE);
        data.setBiddingId(adSource.getResponseId());
        return data;
    }

    public void startVerification(Object adObject, AdInfo adData) {
        // Order matters: initAdFromConfig sets adSource, which createRequest inside initVerifier
        // reads.
        initAdFromConfig(adObject, adData);
        initVerifier(adData.getUnitId());
    }

    @Override
    public AdStateResult getState() {
        return state;
    }

    @Override
    public AdSdk getSdk() {
        return adSource.getSdk();
    }

    public abstract Object getAdPayload(Object adObject);

    @Override
    public void destroy() {
        verifier.stop();
    }

    public final void initVerifier(String unitId) {
        verifier = new AdEventTracker(createRequest(unitId), adSource);
    }

    @Override
    public void detach(Object adObject) {
        // A null payload is still passed to load but skips verification.
        Object adPayload = getAdPayload(adObject);
        adSource.load(adPayload);
        if (adPayload != null) {
            verifyAd(adObject, adPayload);
        }
        // The current activity is handed to the source after any verification, whether or not a
        // payload was found.
        adSource.setActivity(ReflectionUtils.getCurrentActivity());
    }

    public final void verifyAd(Object window, Object adObject) {
        JSONObject json = extractAdJson(adObject);
        // The tracker gets the JSON before rules are applied, so it sees blocked ads too.
        verifier.report(window, json);
        applyVerificationResults(window, json);
    }

    // Blocks the ad if any matched rule asks for it, otherwise reports it as verified.
    public final void applyVerificationResults(Object webView, JSONObject json) {
        try {
            Set<BlockMatch> conditionResults = rules.collectMatches(json);
            if (conditionResults.isEmpty()) {
                state = AdStateResult.VERIFIED;
                listener.reportVerified(webView, format, adSource.getSdk(), adCallback);
            } else {
                // A set, so several matches with the same reason list it once in the blocked
                // report.
                Set<AdBlockReason> reasons = new HashSet<>();
                for (BlockMatch result : conditionResults) {
                    // Example: one REPORT_AND_SEND match and one BLOCK_AND_SEND match give two
                    // full reports and one reason, so the ad ends BLOCKED; actions other than
                    // these two add nothing.
                    BlockAction ruleAction = result.resolveAction(false);
                    switch (ruleAction) {
                        case BLOCK_AND_SEND:
                            reasons.add(result.getBlockReason());
                            verifier.reportFull(webView, json, result, true, false);
                            break;
                        case REPORT_AND_SEND:
                            verifier.reportFull(webView, json, result, false, false);
                            break;
                        default:
                            break;
                    }
                }
                // No block reason means the ad is reported as verified, and state is set to match.
                if (!reasons.isEmpty()) {
                    state = AdStateResult.BLOCKED;
                    // The source is marked before the listener hears of the block.
                    adSource.markStarted();
                    listener.reportBlocked(adConfig.getAd(), format, adSource.getSdk(), adSource.getCreativeId(webView), adSource.getAdUnitId(), ahListener, adCallback,
                            reasons.toArray(new AdBlockReason[reasons.size()]));
                } else {
                    state = AdStateResult.VERIFIED;
                    listener.reportVerified(webView, format, adSource.getSdk(), adCallback);
                }
            }
        } catch (JSONException ex) {
            // A JSONException here leaves state as it was and skips the listener.
            ex.printStackTrace();
        }
    }

    @Override
    public void pause() {
        verifier.refreshEnabled();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void start() {
        // Resets source and tracker, drops the rules and both callbacks, and returns state to
        // UNKNOWN.
        adSource.reset();
        verifier.clear();
        rules = null;
        ahListener = null;
        adCallback = null;
        state = AdStateResult.UNKNOWN;
    }


    @Override
    public void attach(Object adObject) {

        // No asset URL is given, so the subclass resolves the payload from adObject alone.
        Object adPayload = resolveAdObject(adObject, (String) null);
        adSource.load(adPayload);
        if (adPayload != null) {
            verifyAd(adObject, adPayload);
        }
    }
}
