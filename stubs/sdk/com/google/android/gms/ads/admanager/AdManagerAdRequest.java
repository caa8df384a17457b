// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds to the base request a content URL, neighboring content URLs and one extras bundle for each
 * adapter class, where a later bundle for the same class replaces the earlier.
 */
public final class AdManagerAdRequest extends AdRequest {
    private final String contentUrl;
    private final List<String> neighboringContentUrls;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdManagerAdRequest(Builder builder) {
        super(builder);
        contentUrl = builder.contentUrl;
        neighboringContentUrls = builder.neighboringContentUrls;
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public String getContentUrl() { return contentUrl; }

    public List<String> getNeighboringContentUrls() { return neighboringContentUrls; }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public static final class Builder extends AdRequest.Builder {
        String contentUrl;
        List<String> neighboringContentUrls;
        final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        @Override
        public Builder addCustomTargeting(String key, String value) {
            super.addCustomTargeting(key, value);
            return this;
        }

        @Override
        public Builder addCustomTargeting(String key, List<String> values) {
            super.addCustomTargeting(key, values);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            neighboringContentUrls = urls;
            return this;
        }

        @Override
        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
