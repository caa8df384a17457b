/*
 * Adapts a Chartboost interstitial, taking its data from an AdMarkupParser that is fed an
 * Activity. load parses from the given object when it is an Activity, otherwise from the holder's
 * own activity, and does nothing when neither is available. The getters read markup, markup text,
 * landing page and creative id from the parser, with a non-empty creative id from AdInfo taking
 * priority. The ad unit id is always null and the price is always 0.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class ChartboostInterstitialAdData extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final AdMarkupParser chartboostAd;
    public final AdInfo adUnitConfig;
    public final AdTemplateType adRequest;

    public ChartboostInterstitialAdData(Object content, AdInfo config, AdTemplateType callback, AdMarkupParser ad) {
        setViewRef(new WeakReference<>(content));
        chartboostAd = ad;
        adUnitConfig = config;
        adRequest = callback;
    }

    @Override
    public void load(Object content) {
        // Content that is not an Activity falls back to getActivity, which may be null, in which
        // case nothing is parsed.
        if (content instanceof Activity) {
            chartboostAd.parseResponse(new WeakReference<>(content));
        } else {
            if (getActivity() != null) {
                chartboostAd.parseResponse(new WeakReference<>(getActivity()));
            }
        }
    }

    @Override
    public String getCreativeId(Object ad) {

        // A null or empty config value from AdInfo defers to the parser's creative id.
        if (!TextUtils.isEmpty(adUnitConfig.getConfigIfSameSdk(getAdSdk(), getSdk()))) {
            return adUnitConfig.getConfigIfSameSdk(getAdSdk(), getSdk());
        } else {
            return chartboostAd.getCreativeId();
        }
    }

    @Override
    public AdPayload getAdPayload() {
        return chartboostAd;
    }

    @Override
    public String getAdUnitId() {
        return null;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return adRequest;
    }

    @Override
    public String getContent() {
        return chartboostAd.getMarkup();
    }

    @Override
    public String getImpressionId() {
        // The impression id is the parser's markup text.
        return chartboostAd.getMarkupText();
    }

    @Override
    public Double getPrice() {
        // Price is reported as 0 rather than null.
        return 0D;
    }

    @Override
    public String getResponseId() {
        return adUnitConfig.getResponseId();
    }

    @Override
    public String getMediationId() {
        // The mediation id is the parser's landing page field.
        return chartboostAd.landingPage;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnitConfig.getSdk();
    }

    @Override
    public void pause() {
        // pause releases the parser, while reset only resets it.
        chartboostAd.release();
    }

    @Override
    public void reset() {
        super.reset();
        chartboostAd.reset();
        adUnitConfig.clearData();
    }
}
