/*
 * Finds the live Inneractive ad spot for a given spot id by searching the SDK's spot manager
 * through reflection helpers, then reads the ad's HTML, ids, content type and video URL from the
 * spot's response map. loadSpot is the entry point. It does nothing if a spot is already held or
 * the SDK classes are absent. Otherwise it takes the first spot that isSpotAvailable accepts and
 * runs parseResponse before parseVideoMarkup. reset clears most cached fields so that a later
 * loadSpot searches again. getPayload exposes the response map.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

//this class handles multiple Inneractive formats.
public class FyberFullscreenAd implements AdPayload<Object> {

    /**
     * Maps the numeric type code from the response: 8 gives VIDEO, 4 gives MRAID, and any unlisted
     * code such as 5 gives UNKNOWN.
     */
    public enum AdContentType {
        MRAID(4),
        VIDEO(8),
        UNKNOWN(0);

        public final int value;

        AdContentType(int value) {
            this.value = value;
        }

        public static AdContentType fromValue(int value) {
            for (AdContentType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public final FyberAdConfig config;
    public final AdSdk sdk;
    public final AdFormat format;

    public String adId;
    public String htmlPayload;
    public String creativeId;

    public final String spotId;

    public boolean isVideo;
    /**
     * Set to MRAID at the start of each spot scan and changed only when the response carries a
     * parsable type code; reset leaves it untouched.
     */
    public AdContentType adType;
    public String videoUrl;

    /**
     * The Map that contains the content-id key inside the spot's content; getPayload returns it.
     */
    public Map<String, String> responseMap;
    public InneractiveAdSpot spot;

    public FyberFullscreenAd(final FyberAdConfig config, AdSdk sdk, AdFormat format, String spotId) {
        this.config = config;
        this.sdk = sdk;
        this.format = format;
        this.spotId = spotId;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void loadSpot(final WeakReference<Object> refAd) {
        // A spot once found is kept, so reset must run before a new search can happen.
        if (spot != null) {
            return;
        }
        if (!AppUtils.isClassPresent("com.fyber.inneractive.sdk.external.InneractiveAdSpotManager") ||
            !AppUtils.isClassPresent("com.fyber.inneractive.sdk.external.InneractiveAdSpot") ||
            !AppUtils.isClassPresent("com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController")
        ) {
            return;
        }

        // Treats the values of the first Map found inside the spot manager as candidate spots.
        final Map adSpotReferenceMap = ActivityFinder.findInstance(Map.class, InneractiveAdSpotManager.get());
        if (adSpotReferenceMap == null) {
            return;
        }

        // Cleared before the scan so flags from an earlier spot don't carry over.
        isVideo = false;
        adType = AdContentType.MRAID; // default
        for (Object entry : adSpotReferenceMap.entrySet()) {
            Object value = ((Map.Entry) entry).getValue();
            // The first value passing isSpotAvailable wins, and later entries are not examined.
            if (isSpotAvailable((InneractiveAdSpot) value)) {
                spot = (InneractiveAdSpot) value;

                Object spotContent = spot.getAdContent();
                if (spot.getAdContent() == null) {
                    spotContent = spot; // without ad content the spot itself is parsed
                } else {
                    if (spot.getAdContent().isVideoAd()) {
                        isVideo = true;
                    }
                }

                // Order matters: parseResponse sets adType and may set isVideo, and
                // parseVideoMarkup branches on both.
                parseResponse(spotContent);
                parseVideoMarkup(spotContent);

                return; // Found an available spot, exit the loop
            }
        }
    }

    public final boolean isSpotAvailable(InneractiveAdSpot requestedSpot) {
        // Fullscreen formats need a controller, found within the configured search depth, that
        // reports itself available and contains the spot id. Other formats only need the id
        // somewhere in the spot itself.
        if (format == AdFormat.INTERSTITIAL || format == AdFormat.REWARDED) {
            InneractiveFullscreenUnitController controller = ActivityFinder.findInstanceWithDepth(InneractiveFullscreenUnitController.class, requestedSpot, config.getFs().getActualMd(sdk, format));
            if (controller != null && controller.isAvailable()) {
                Object id = ObjectStringSearcher.searchFirstOrNull(controller, spotId, config.getUnitId().getActualMd(sdk, format));
                if (id != null) {
                    return true;
                }
            }
            return false;
        }
        return ObjectStringSearcher.searchFirstOrNull(requestedSpot, spotId, config.getUnitId().getActualMd(sdk, format)) != null;
    }


    public String getHtmlPayload() {
        return htmlPayload;
    }

    public String getAdId() {
        return adId;
    }

    public InneractiveAdSpot getSpot() {
        return spot;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideoAd() {
        // Both must hold; e.g. isVideo true with adType MRAID (4) does not count as a video ad.
        return isVideo && adType == AdContentType.VIDEO;
    }

    public void reset() {
        spot = null;
        responseMap = null;
        htmlPayload = null;
        adId = null;
        creativeId = null;
        videoUrl = null;
        isVideo = false;
    }

    public void onAdClosed() {
    }

    public final void parseVideoMarkup(Object obj) {
        // Tries the VAST tag first and then the alternative tag. Whichever result is found is
        // parsed as XML, and its first text node becomes videoUrl, replacing the raw value set
        // from the first search. A parse failure leaves videoUrl null.
        if (isVideo && adType == AdContentType.VIDEO) {
            ReflectionResult<String> result = ObjectStringSearcher.searchFirst(obj, config.getTagVast().getKey(), config.getTagVast().getMl(), config.getTagVast().getActualMd(sdk, format));
            if (result != null) {
                videoUrl = result.getObject();
            } else {
                result = ObjectStringSearcher.searchFirst(obj, config.getTagVastEs().getKey(), config.getTagVastEs().getMl(), config.getTagVastEs().getActualMd(sdk, format));
            }
            if (result != null) {
                try {
                    videoUrl = AdXmlUtils.parseTextNodes(result.getObject()).iterator().next();
                } catch (XmlPullParserException | IOException e) {
                    videoUrl = null;
                    e.printStackTrace();
                }
            }
        } else {
            // Non-video ads take the HTML tag's value, searched at depth 1, as creativeId.
            ReflectionResult<String> result = ObjectStringSearcher.searchFirst(obj, config.getTagHtml().getKey(), config.getTagHtml().getMl(), 1);
            if (result != null) {
                creativeId = result.getObject();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getPayload() {
        return responseMap;
    }

    public final void parseResponse(Object adObj) {
        final String resultStr = this.config.getCid().getKey();

        // Searches at depth 1 for the content-id key. Nothing is read if the key's parent is not a
        // Map.
        ReflectionResult result = ObjectStringSearcher.searchFirstOrNull(adObj, resultStr, 1);
        if (result != null && result.getParent() instanceof Map) {
            responseMap = (Map) result.getParent();

            // Each key is tried as configured, then lowercased; e.g. a key "AdType" falls back to
            // "adtype".
            htmlPayload = responseMap.get(this.config.getCid().getKey());
            if (htmlPayload == null) {
                htmlPayload = responseMap.get(this.config.getCid().getKey().toLowerCase());
            }
            adId = responseMap.get(this.config.getResId().getKey());
            if (adId == null) {
                adId = responseMap.get(this.config.getResId().getKey().toLowerCase());
            }
            String adTypeStr = responseMap.get(this.config.getAdType().getKey());
            if (adTypeStr == null) {
                adTypeStr = responseMap.get(this.config.getAdType().getKey().toLowerCase());
            }
            if (adTypeStr != null) {
                // A non-numeric code is swallowed, so adType keeps its earlier value.
                try {
                    adType = AdContentType.fromValue(Integer.parseInt(adTypeStr));
                } catch (Exception ignored) {
                }
            }
            // An isVideo already set from the ad content wins. Otherwise a unit type containing
            // "video" in any case, e.g. "Rewarded_Video", marks the ad as video.
            if (!isVideo) {
                String unitType = responseMap.get(this.config.getUnitType().getKey());
                if (unitType == null) {
                    unitType = responseMap.get(this.config.getUnitType().getKey().toLowerCase());
                }
                isVideo = !TextUtils.isEmpty(unitType) && unitType.toLowerCase().contains("video");
            }
        }
    }

}
