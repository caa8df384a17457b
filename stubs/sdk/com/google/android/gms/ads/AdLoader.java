// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * A load asks the ad server for the ad unit's creative (ServedCreative, on a background thread) and
 * delivers on the main looper: a placeholder native ad carrying the served headline, advertiser,
 * click-through URL and image URL (or, with no native listener, a banner view), then onAdLoaded to
 * the loader's AdListener, which also hears onAdImpression once the ad is shown; no fill reaches
 * onAdFailedToLoad with ERROR_CODE_NO_FILL. A request
 * that carries a header bid (bellalin "mes_bid", A9 "amznslots") is won by the bidder's banner
 * line item, so a loader that also takes banner views gets the banner.
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        android.os.Bundle targeting = request.getCustomTargeting();
        boolean bid = !android.text.TextUtils.isEmpty(targeting.getString("mes_bid")) || targeting.containsKey("amznslots");
        if (builder.viewListener != null && (bid || builder.nativeListener == null)) {
            AdManagerAdView view = new AdManagerAdView(builder.context);
            view.setAdUnitId(builder.adUnitId);
            view.setAdSizes(builder.sizes);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    builder.viewListener.onAdManagerAdViewLoaded(view);
                    if (builder.adListener != null) builder.adListener.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    if (builder.adListener != null) builder.adListener.onAdFailedToLoad(error);
                }

                @Override
                public void onAdImpression() {
                    if (builder.adListener != null) builder.adListener.onAdImpression();
                }
            });
            view.loadAd(request);
            return;
        }
        ServedCreative.load(builder.adUnitId, null, request, new ServedCreative.Callback() {
            @Override
            public void onLoaded(ServedCreative creative) {
                if (builder.nativeListener != null) {
                    builder.nativeListener.onNativeAdLoaded(new NativeAd(creative.response,
                            new MediaContent(new ColorDrawable(Color.LTGRAY)), builder.adListener));
                }
                if (builder.adListener != null) builder.adListener.onAdLoaded();
            }

            @Override
            public void onFailed(LoadAdError error) {
                if (builder.adListener != null) builder.adListener.onAdFailedToLoad(error);
            }
        });
    }

    public static final class Builder {
        final Context context;
        final String adUnitId;
        NativeAd.OnNativeAdLoadedListener nativeListener;
        OnAdManagerAdViewLoadedListener viewListener;
        AdListener adListener;
        AdSize[] sizes;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... adSizes) {
            viewListener = listener;
            sizes = adSizes;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) { return this; }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
