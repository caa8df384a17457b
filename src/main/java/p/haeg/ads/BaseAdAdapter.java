/*
 * Base verification flow for one ad. handleAd lets the subclass set the adapter and then builds
 * the event tracker. attach or detach loads the ad into the adapter and calls verifyAd. verifyAd
 * extracts markup from the mediation id, reports it, and passes its text nodes to applyBlockRules.
 * applyBlockRules checks each URL against domain rules and sets state to BLOCKED or VERIFIED,
 * reporting the outcome to the host.
 */
package p.haeg.ads;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseAdAdapter implements AdLifecycle {

    /**
     * Null until initAdHolder runs from handleAd; verifyAd, destroy, start and pause all use it.
     */
    public AdEventTracker adHolder;
    public DomainRuleMatcher validatorRegistry;
    /**
     * Starts as UNKNOWN, becomes BLOCKED or VERIFIED in applyBlockRules, and is set back to
     * UNKNOWN by start.
     */
    public AdStateResult state;

    public AHListener listener;
    public AdVerificationReporter host;
    /**
     * Assigned by the subclass in attachAd; almost every method here reads it.
     */
    public ExtendedAdAdapter adapter;
    public AdInfo adInfo;
    public AdFormat adFormat;
    public AdQualityTimeout placement;

    public BaseAdAdapter(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout adPlacement, AdInfo adInfo, Object ad, AdFormat adFormat) {
        this.host = reporter;
        this.listener = listener;
        this.placement = adPlacement;
        this.adInfo = adInfo;
        this.adFormat = adFormat;
        this.validatorRegistry = new DomainRuleMatcher();
        this.state = AdStateResult.UNKNOWN;
    }

    public abstract void attachAd(Object ad, AdInfo adInfo);

    /**
     * Records the adapter's own format as the previous format but always marks the request as
     * NATIVE, and takes the bidding id from the adapter's response id.
     */
    public final AdRequestData createRequest(String id) {
        AdRequestData request = new AdRequestData(id, adapter.getAdSdk());
        request.setPreviousAdFormat(adFormat);
        request.setAdFormat(AdFormat.NATIVE);
        request.setBiddingId(adapter.getResponseId());
        return request;
    }

    public void handleAd(Object ad, AdInfo adInfo) {
        // attachAd must come first, because initAdHolder calls createRequest, which reads adapter.
        attachAd(ad, adInfo);
        initAdHolder(adInfo.getUnitId());
    }

    @Override
    public AdStateResult getState() {
        return state;
    }

    @Override
    public AdSdk getSdk() {
        return adapter.getAdSdk();
    }

    @Override
    public void destroy() {
        adHolder.stop();
    }

    public final void initAdHolder(String id) {
        adHolder = new AdEventTracker(createRequest(id), adapter);
    }

    @Override
    public void detach(Object ad) {
        // Unlike attach, detach passes the current activity to the adapter before loading the ad.
        adapter.setActivity(ReflectionUtils.getCurrentActivity());
        adapter.load(ad);
        verifyAd(ad, adapter.getMediationId());
    }

    public void verifyAd(Object ad, String mediationId) {
        try {
            // Without a mediation id there is no markup to scan, so the ad is reported as not
            // verified and is left to be validated on display.
            if (mediationId == null) {
                host.reportNotVerified(adInfo.getAd(), adFormat, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, adapter.getAdSdk(), placement);
                return;
            }
            String extractedVast = AdXmlUtils.extractAdXml(mediationId);
            JSONObject additionalInfo = new JSONObject();
            // The extracted markup is carried under "ge_vast_content" in every report this check
            // sends.
            additionalInfo.put("ge_vast_content", extractedVast);
            // The markup is reported once before any URL checks, so it is sent even when no rule
            // matches.
            adHolder.report(ad, additionalInfo);
            Set<String> urls = AdXmlUtils.parseTextNodes(extractedVast);
            applyBlockRules(ad, additionalInfo, urls);
        } catch (XmlPullParserException | IOException | JSONException ignored) {
            // The markup could not be read, so the ad is reported as not verified and is
            // validated on display instead.
            host.reportNotVerified(adInfo.getAd(), adFormat, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, adapter.getAdSdk(), placement);
        }
    }

    /**
     * Each URL is checked once. For example, if two URLs resolve to BLOCK_AND_SEND with the same
     * reason, both are reported in full but the reason set holds one entry.
     */
    public final void applyBlockRules(Object ad, JSONObject additionalInfo, Set<String> urls) {
        try {
            Set<AdBlockReason> blockRules = new HashSet<>();
            Set<String> checked = new HashSet<>();
            for (String url : urls) {
                BlockMatch blockMatch = validatorRegistry.checkUrlSafe(url);
                if (checked.contains(url)) continue;
                // BLOCK_AND_SEND reports with the block flag true and records the reason.
                // REPORT_AND_SEND reports with the flag false and does not block. Any other action
                // is ignored.
                switch (blockMatch.resolveAction(false)) {
                    case BLOCK_AND_SEND:
                        adHolder.reportFull(ad, additionalInfo, blockMatch, true, false);
                        blockRules.add(blockMatch.getBlockReason());
                        break;
                    case REPORT_AND_SEND:
                        adHolder.reportFull(ad, additionalInfo, blockMatch, false, false);
                        break;
                    default:
                        break;
                }
                checked.add(url);
            }
            // One block reason is enough to block: state becomes BLOCKED, the adapter is marked
            // started and every collected reason is passed to the host.
            if (!blockRules.isEmpty()) {
                state = AdStateResult.BLOCKED;
                adapter.markStarted();
                host.reportBlocked(adInfo.getAd(), adFormat, adapter.getAdSdk(), adapter.getCreativeId(ad), adapter.getAdUnitId(), listener, placement, blockRules.toArray(new AdBlockReason[blockRules.size()]));
            } else {
                state = AdStateResult.VERIFIED;
                // verifyAd always passes a non-null object, so from there a clean result is always
                // reported as verified.
                if (additionalInfo != null) {
                    host.reportVerified(ad, adFormat, adapter.getAdSdk(), placement);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void attach(Object ad) {
        adapter.load(ad);
        verifyAd(ad, adapter.getMediationId());
    }

    @Override
    public void onStop() {

    }

    @Override
    public void start() {
        // Resets the adapter and tracker, drops the rule matcher, listener and placement, and
        // returns state to UNKNOWN.
        adapter.reset();
        adHolder.clear();
        validatorRegistry = null;
        listener = null;
        placement = null;
        state = AdStateResult.UNKNOWN;
    }

    @Override
    public void pause() {
        adapter.pause();
        // Pauses the adapter, then has the tracker refresh its enabled flag.
        adHolder.refreshEnabled();
    }

}
