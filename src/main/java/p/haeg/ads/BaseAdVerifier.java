/*
 * Checks one ad of type T against domain rules and reports the outcome. getResult drives the flow:
 * buildResponse has the subclass prepare the ad, loads it into adDataProvider, and builds a JSON
 * description and a tracker for it. verifyAd then merges rule matches from two sources, reports
 * each match to the tracker, and calls the reporter with a blocked or verified outcome. adState is
 * shared by these calls and survives the release that getResult performs at the end.
 * responseParser and adDataProvider must be set before getResult runs, because buildResponse uses
 * both without null checks.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdVerifier<T> implements AdInstance {

    public final AdFormat adFormat;
    public T ad;
    public final AdVerificationReporter reporter;
    public AdJsonBuilder responseParser;
    public DomainRuleMatcher ruleEngine;
    public AHListener listener;
    public AdQualityTimeout verificationCallback;
    public AdEventTracker<T> resultHolder;
    public ExtendedAdAdapter adDataProvider;
    public AdStateResult adState;

    public BaseAdVerifier(T ad, AdFormat adFormat, AdVerificationReporter reporter, AHListener listener) {
        this.adFormat = adFormat;
        this.ad = ad;
        this.reporter = reporter;
        this.listener = listener;
        this.verificationCallback = verificationCallback;
        ruleEngine = new DomainRuleMatcher();
        adState = AdStateResult.UNKNOWN;
    }

    @Override
    public void release() {
        if (adDataProvider != null) {
            adDataProvider.reset();
        }
        if (resultHolder != null) {
            resultHolder.clear();
        }
        ad = null;
        ruleEngine = null;
        listener = null;
        if (verificationCallback != null) {
            verificationCallback.release();
            verificationCallback = null;
        }
        adState = AdStateResult.UNKNOWN;
    }

    @Override
    public AdResult getResult() {
        // The result starts as VERIFIED, so a JSONException thrown while building or verifying
        // returns a verified result instead of propagating.
        AdResult result = new AdResult(AdStateResult.VERIFIED);
        adState = AdStateResult.UNKNOWN;
        try {
            var json = buildResponse();
            result = verifyAd(json);
        } catch (JSONException e) {
        }
        // release() sets adState back to UNKNOWN, so the state reached during verification is
        // saved first and restored afterwards. This lets getState still report it once resources
        // are freed.
        var state = adState;
        release();
        adState = state;
        return result;
    }

    @Override
    public AdStateResult getState() {
        return adState;
    }

    @Override
    public void resume() {
        // resultHolder is created only in buildResponse, so this needs getResult or buildResponse
        // to have run first.
        resultHolder.stop();
    }

    public JSONObject buildResponse() {
        prepareAd(ad);
        // The ad is loaded before the JSON and tracker are built, because both read from
        // adDataProvider: its payload and, in configureResultHolder, its response id.
        adDataProvider.load(ad);
        var json = responseParser.buildJsonWithConfig(ad, adDataProvider.getAdPayload());
        resultHolder = new AdEventTracker<>(configureResultHolder(ad, json), adDataProvider);
        resultHolder.report(ad, json);
        return json;
    }

    public abstract void prepareAd(T ad);

    public abstract AdRequestData buildResultHolder(T ad, JSONObject extended);

    @Override
    public void destroyAdapter() {
        adDataProvider.pause();
        resultHolder.refreshEnabled();
    }

    @Override
    public void attach(Object object) {
    }

    public final Set<BlockMatch> collectReasons(T object, JSONObject extended) {
        // A null extended JSON and one that fails to flatten both give an empty set. In that case
        // only the matches from responseParser.buildJson count in verifyAd.
        if (extended == null) {
            return new HashSet<>();
        }
        try {
            var map = JsonUtils.flatten(extended);
            return ruleEngine.collectMatches(map);
        } catch (JSONException e) {
            return new HashSet<>();
        }
    }

    public final AdResult verifyAd(JSONObject jsonObject) throws JSONException {
        AdResult result = new AdResult(AdStateResult.VERIFIED);
        var json = responseParser.buildJson(ad);
        var setOne = ruleEngine.collectMatches(json);
        var setTwo = collectReasons(ad, jsonObject);
        // addAll changes the set returned by collectMatches, so that set must be modifiable.
        setOne.addAll(setTwo);
        if (setOne.isEmpty()) {
            adState = result.getAdStateResult();
            reporter.reportVerified(ad, AdFormat.NATIVE, adDataProvider.getSdk(), verificationCallback);
            return result;
        }
        Set<AdBlockReason> blockReasons = new HashSet<>();
        for (var match : setOne) {
            result.changeAdStateIfNeeded(match.getState());
            result.addReason(match.getBlockReason());
            // Every match can raise the result state and adds its reason to the result.
            // BLOCK_AND_SEND matches also go into blockReasons and reach the tracker flagged as
            // blocking. REPORT_AND_SEND matches reach the tracker unflagged, and any other action
            // only affects the result.
            switch (match.resolveAction(false)) {
                case BLOCK_AND_SEND -> {
                    blockReasons.add(match.getBlockReason());
                    resultHolder.reportFull(ad, jsonObject, match, true, false);
                }
                case REPORT_AND_SEND -> {
                    resultHolder.reportFull(ad, jsonObject, match, false, false);
                }
            }
        }

        if (!blockReasons.isEmpty()) {
            // The creative id is passed as the unit name, and the quality callback is passed as
            // null, so the reporter falls through to the listener.
            reporter.reportBlocked(ad, adFormat, adDataProvider.getSdk(), adDataProvider.getCreativeId(ad), adDataProvider.getAdUnitId(), listener, null, blockReasons.toArray(new AdBlockReason[blockReasons.size()]));
        } else {
            // This path is taken when matches exist but none demanded blocking. The ad is reported
            // verified, although result may carry a changed state and reasons.
            reporter.reportVerified(ad, AdFormat.NATIVE, adDataProvider.getSdk(), verificationCallback);
        }
        adState = result.getAdStateResult();
        return result;
    }

    public final AdRequestData configureResultHolder(T ad, JSONObject extendedJson) {
        var adData = buildResultHolder(ad, extendedJson);
        // The request data is tagged NATIVE, and the verifier's own format is kept as the previous
        // format.
        adData.setAdFormat(AdFormat.NATIVE);
        adData.setPreviousAdFormat(adFormat);
        adData.setBiddingId(adDataProvider.getResponseId());
        return adData;
    }


}
