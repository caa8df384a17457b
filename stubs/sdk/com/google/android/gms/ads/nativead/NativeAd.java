// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A placeholder native ad: text assets and a main image, no icon, no store data. One the ad server
 * served also carries its advertiser and image URL, and keeps the served response (with the
 * click-through URL) as the SDK keeps an ad's response; it reports its impression when first shown.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final MediaContent mediaContent;
    /** The ad server's response for this ad (null for a plain placeholder). */
    private JSONObject response;
    private String advertiser;
    private List<Image> images = Collections.emptyList();
    private AdListener loaderListener;
    private boolean impressionReported;

    public NativeAd(String headline, String body, String callToAction, MediaContent mediaContent) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.mediaContent = mediaContent;
    }

    /**
     * An ad the ad server served: its assets come from the served response, which the ad keeps; its
     * loader's listener hears the impression.
     */
    public NativeAd(JSONObject response, MediaContent mediaContent, AdListener loaderListener) {
        this(response.optString("headline", null), null, null, mediaContent);
        this.response = response;
        this.loaderListener = loaderListener;
        advertiser = response.optString("advertiser", null);
        String imageUrl = response.optString("imageUrl", null);
        if (imageUrl != null) {
            Uri uri = Uri.parse(imageUrl);
            images = Collections.singletonList(new Image() {
                @Override
                public Drawable getDrawable() { return mediaContent == null ? null : mediaContent.getMainImage(); }

                @Override
                public Uri getUri() { return uri; }
            });
        }
    }

    public String getHeadline() { return headline; }

    public String getBody() { return body; }

    public String getCallToAction() { return callToAction; }

    public String getAdvertiser() { return advertiser; }

    public String getPrice() { return null; }

    public String getStore() { return null; }

    public Double getStarRating() { return null; }

    public Image getIcon() { return null; }

    public List<Image> getImages() { return images; }

    public MediaContent getMediaContent() { return mediaContent; }

    public ResponseInfo getResponseInfo() { return ResponseInfo.PLACEHOLDER; }

    public void destroy() {}

    /** Reports the impression once, when a NativeAdView first shows this ad. */
    void shown() {
        if (impressionReported) return;
        impressionReported = true;
        if (loaderListener != null) loaderListener.onAdImpression();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
