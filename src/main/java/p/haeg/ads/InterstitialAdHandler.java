/*
 * Verifies interstitial ads whose JSON comes from a markup parser; the constructor starts
 * verification at once, wrapping the parser in an ad source of type INTERSTITIAL_AD_JSON.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import org.json.JSONObject;

public class InterstitialAdHandler extends AdVerificationBase {

    public final AdMarkupParser markupParser;

    public InterstitialAdHandler(
            AdVerificationReporter listener,
            AHListener ahListener,
            AdQualityTimeout callback,
            AdInfo adConfig,
            AdMarkupParser markupParser, Object adObject) {
        super(listener, ahListener, callback, adConfig, adObject, AdFormat.INTERSTITIAL);
        this.markupParser = markupParser;
        // Runs last, after markupParser is set, because initAdFromConfig hands that parser to the
        // ad source.
        startVerification(adObject, adConfig);
    }

    @Override
    public Object getAdPayload(Object adObject) {
        return markupParser.getPayload();
    }

    @Override
    public void initAdFromConfig(Object adObject, AdInfo adConfig) {
        adSource = new ChartboostInterstitialAdData(adObject, adConfig, AdTemplateType.INTERSTITIAL_AD_JSON, markupParser);
    }

    @Override
    public JSONObject extractAdJson(Object adObject) {
        Object payload = adSource.getAdPayload().getPayload();
        // Null payload yields null JSON; any other payload is cast, so the source must hold a
        // JSONObject.
        if (payload == null) return null;
        return (JSONObject) payload;
    }

    @Override
    public Object resolveAdObject(Object adObject, String adMarkup) {
        // Returns null, and attach below does nothing, so only detach leads to verification here.
        return null;
    }

    @Override
    public void attach(Object adObject) {

    }
}
