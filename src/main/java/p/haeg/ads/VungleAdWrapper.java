/*
 * Finds the Vungle Advertisement behind a banner layout and reads ids from it. loadAdvertisement
 * searches the layout's object graph and caches the first Advertisement whose placement id
 * matches. Every getter calls it first. getCreativeId keeps its own cache; when no Advertisement
 * is found, it extracts the id with a config regex. reset clears both caches so the next call
 * searches again.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.vungle.warren.model.Advertisement;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VungleAdWrapper implements AdPayload<Object> {

    public final VungleBannerConfig config;
    public final AdSdk sdk;
    public final String placementId;

    public Advertisement advertisement = null;
    public String creativeId = null;


    public VungleAdWrapper(VungleBannerConfig config, AdSdk sdk, String placementId) {
        this.config = config;
        this.sdk = sdk;
        // A null placement id becomes an empty string, so the equals check in loadAdvertisement
        // always compares against a non-null value.
        this.placementId = placementId != null ? placementId : "";
    }

    public void loadAdvertisement(WeakReference<Object> adLayoutRef) {
        // Without the Vungle class nothing is searched, and the getters return their not-found
        // values.
        if (!AppUtils.isClassPresent("com.vungle.warren.model.Advertisement")) {
            return;
        }
        // Once an Advertisement is cached, no new search is done until reset; a miss is searched
        // again on the next call.
        if (advertisement == null) {
            Object adReference = adLayoutRef.get();
            Integer md = config.getAdvConfig().getActualMd(sdk, AdFormat.BANNER);
            // A ViewGroup with children is searched from its first child with the Vg depth. Any
            // other layout is searched from itself with the plain advertisement depth.
            if (adLayoutRef.get() instanceof ViewGroup && ((ViewGroup) adLayoutRef.get()).getChildCount() > 0) {
                adReference = ((ViewGroup) adLayoutRef.get()).getChildAt(0);
                md = config.getAdvVgConfig().getActualMd(sdk, AdFormat.BANNER);
            }
            Iterator<?> iterator = ActivityFinder.findAllWithDepth(Advertisement.class, adReference, md.intValue()).iterator();
            while (iterator.hasNext()) {
                Advertisement advertisement = (Advertisement) iterator.next();
                // Entries with a null placement id are skipped; the first exact match is kept.
                if (advertisement.getPlacementId() != null) {
                    if (advertisement.getPlacementId().equals(placementId)) {
                        this.advertisement = advertisement;
                        break;
                    }
                }
            }
        }

    }

    public String getAdMarketId(WeakReference<Object> adLayoutRef) {
        loadAdvertisement(adLayoutRef);
        return advertisement != null ? advertisement.getAdMarketId() : null;
    }

    public String getAdId(WeakReference<Object> adLayoutRef) {
        loadAdvertisement(adLayoutRef);
        return advertisement != null ? advertisement.getId() : null;
    }

    public Double getTtDownload(WeakReference<Object> adLayoutRef) {
        loadAdvertisement(adLayoutRef);
        // Returns 0.0 rather than null when no Advertisement is found.
        return advertisement != null ? Double.valueOf(advertisement.getTtDownload()) : 0.0d;
    }

    public String getAdUrl(WeakReference<Object> adLayoutRef) {
        loadAdvertisement(adLayoutRef);
        // The Advertisement is loaded as a side effect, but no URL is ever returned.
        return null;
    }

    public void release() {

    }

    public void reset() {
        advertisement = null;
        creativeId = null;
    }

    public String getCreativeId(Object adLayout) {
        // A cached non-empty id is returned as is; a null or empty one is looked up again.
        if (!TextUtils.isEmpty(creativeId)) {
            return creativeId;
        }
        loadAdvertisement(new WeakReference<>(adLayout));
        if (advertisement == null) {
            // Without an Advertisement, the config's own lookup is used and its result is run
            // through parseRegexValue.
            creativeId = parseRegexValue(config.findCidAd(adLayout, sdk, AdFormat.BANNER));
        } else {
            creativeId = advertisement.getCreativeId();
        }
        return creativeId;
    }

    /**
     * Takes the first regex match and returns the text after its first '='. For example, a match
     * "cid=ab12" splits into ["cid", "ab12"] and gives "ab12", while "a=b=c" gives "b". Returns
     * null for null input or when there is no match.
     */
    public final String parseRegexValue(String input) {
        if (input == null) {
            return null;
        }
        Pattern regex = Pattern.compile(config.getStringConfig().getReg());
        Matcher matcher = regex.matcher(input);

        if (matcher.find() && matcher.group(0) != null) {
            String[] split = matcher.group(0).split("=", -1);
            return split[1];
        }
        return null;
    }

    @Override
    public Object getPayload() {
        // The payload is the cached Advertisement, null until one has been found.
        return advertisement;
    }
}
