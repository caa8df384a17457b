/*
 * Turns an Audience Network native ad into a flat JSONObject of its texts and image URLs.
 * buildJson dispatches on type: a NativeAd gets the common fields plus creativeType, any other
 * NativeAdBase gets only the common fields, and anything else yields null. buildJsonWithConfig
 * ignores the ad and returns the AdPayload's payload when it is already a JSONObject, otherwise
 * null.
 */
package p.haeg.ads;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNativeSerializer implements AdJsonBuilder {

    @Override
    public JSONObject buildJson(Object adObject) throws JSONException {
        // NativeAd is checked before NativeAdBase because a NativeAd also passes the broader check
        // and would otherwise lose its creativeType.
        if (adObject instanceof NativeAd) {
            return serializeNativeAd((NativeAd) adObject);
        } else if (adObject instanceof NativeAdBase) {
            return serializeBase((NativeAdBase) adObject);
        }
        return null;
    }

    public final JSONObject serializeNativeAd(NativeAd nativeAd) throws JSONException {
        JSONObject json = serializeBase(nativeAd);
        json.put("creativeType", nativeAd.getAdCreativeType());
        return json;
    }

    public final JSONObject serializeBase(NativeAdBase ad) throws JSONException {
        JSONObject json = new JSONObject();
        // Image fields hold only the image URL, or null when there is no image. With org.json,
        // putting a null value removes the key, so absent values leave no key at all.
        json.put("icon", ad.getAdIcon() != null ? ad.getAdIcon().getUrl() : null);
        json.put("advertiser", ad.getAdvertiserName());
        json.put("body", ad.getAdBodyText());
        json.put("untrimmedBodyText", ad.getAdUntrimmedBodyText());
        json.put("callToActionText", ad.getAdCallToAction());
        json.put("headline", ad.getAdHeadline());
        json.put("starRating", ad.getAdStarRating());
        json.put("choicesIcon", ad.getAdChoicesIcon() != null ? ad.getAdChoicesIcon().getUrl() : null);
        json.put("choicesImageUrl", ad.getAdChoicesImageUrl());
        json.put("choicesLinkUrl", ad.getAdChoicesLinkUrl());
        json.put("choicesText", ad.getAdChoicesText());
        json.put("coverImage", ad.getAdCoverImage() != null ? ad.getAdCoverImage().getUrl() : null);
        json.put("linkDescription", ad.getAdLinkDescription());
        json.put("socialContext", ad.getAdSocialContext());
        json.put("translation", ad.getAdTranslation());
        json.put("promotedTranslation", ad.getPromotedTranslation());
        json.put("sponsoredTranslation", ad.getSponsoredTranslation());
        return json;
    }

    @Override
    public JSONObject buildJsonWithConfig(Object ad, AdPayload config) {
        return config.getPayload() instanceof JSONObject ? (JSONObject) config.getPayload() : null;
    }
}
