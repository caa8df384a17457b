/*
 * Turns Google Mobile Ads native objects into flat JSON. A NativeAd becomes its text fields, icon
 * URI and image URIs, and a custom-format ad becomes one entry per asset name. Any other object
 * yields null. buildJsonWithConfig ignores the ad and returns the wrapper's payload when that
 * payload is JSON.
 */
package p.haeg.ads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdJsonConverter implements AdJsonBuilder {

    @Override
    public JSONObject buildJson(Object adObject) throws JSONException {
        if (adObject instanceof NativeAd)
            return nativeAdToJson((NativeAd) adObject);
        else if (adObject instanceof NativeCustomFormatAd) {
            return customFormatAdToJson((NativeCustomFormatAd) adObject);
        }
        return null;
    }

    public final JSONObject nativeAdToJson(NativeAd nativeAd) throws JSONException {
        JSONObject nativeAdJson = new JSONObject();
        // JSONObject.put with a null value removes the key, so absent fields are left out rather
        // than stored as null.
        nativeAdJson.put("icon", nativeAd.getIcon() != null ? nativeAd.getIcon().getUri() : null);
        nativeAdJson.put("advertiser", nativeAd.getAdvertiser());
        nativeAdJson.put("body", nativeAd.getBody());
        nativeAdJson.put("callToActionText", nativeAd.getCallToAction());
        nativeAdJson.put("headline", nativeAd.getHeadline());
        nativeAdJson.put("price", nativeAd.getPrice());
        nativeAdJson.put("starRating", nativeAd.getStarRating());
        nativeAdJson.put("store", nativeAd.getStore());
        List<NativeAd.Image> images = nativeAd.getImages();
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                // Images are keyed by list index, so two images add keys "0" and "1" beside the
                // named fields.
                nativeAdJson.put(String.valueOf(i), images.get(i).getUri());
            }
        }
        return nativeAdJson;
    }

    public final JSONObject customFormatAdToJson(NativeCustomFormatAd nativeCustomFormatAd) throws JSONException {
        JSONObject nativeAdJson = new JSONObject();
        List<String> images = nativeCustomFormatAd.getAvailableAssetNames();
        for (int i = 0; i < images.size(); i++) {
            // An asset named "logo" yields "logo_text" and, when it has an image, "logo_image"; a
            // null text leaves "logo_text" out.
            nativeAdJson.put(images.get(i) + "_text", nativeCustomFormatAd.getText(images.get(i)));
            NativeAd.Image image = nativeCustomFormatAd.getImage(images.get(i));
            if (image != null) {
                nativeAdJson.put(images.get(i) + "_image", image.getUri());
            }
        }
        return nativeAdJson;
    }

    @Override
    public JSONObject buildJsonWithConfig(Object adObject, AdPayload wrapper) {
        if (wrapper.getPayload() instanceof JSONObject) {
            return (JSONObject) wrapper.getPayload();
        }
        return null;
    }
}
