/*
 * Declares two ways to request an ad-quality check for a rendered ad, given its root view, ad
 * unit, SDK, type name, response and source ids, price and attributes. The two overloads differ
 * only in their last argument: one reports through an AdQualityListener, the other through an
 * AdQualityTimeout.
 */
package p.haeg.ads;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.engine.AdSdk;

import java.util.Map;

public interface AdQualityRequester extends AdInstance {
    void requestAdQuality(
            Object rootView,
            String adUnitId,
            com.mibefen.sdk.engine.AdSdk adSdk,
            String adTypeName,
            String responseId,
            String adSourceId,
            String price,
            Map<String, Object> adAttributes,
            AdQualityListener adQualityListener);

    void requestAdQuality(
            Object rootView,
            String adUnitId,
            AdSdk adSdk,
            String adTypeName,
            String responseId,
            String adSourceId,
            String price,
            Map<String, Object> adAttributes,
            AdQualityTimeout timeoutListener
    );
}
