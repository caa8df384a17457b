package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Extracts creative data from a Mintegral CampaignEx, either passed directly or found inside the
 * ad object.
 */
public class MintegralCampaignAd implements AdPayload<Object> {

    public final AdSdk adSdk;
    public final AdFormat adFormat;
    public final JsonConfigHolder adapter;
    public CampaignEx campaign;
    public JSONObject campaignJson;
    public String placementId;
    public String requestId;
    public String adHtml;
    public String creativeId;

    public MintegralCampaignAd(JsonConfigHolder adapter, AdSdk adSdk, AdFormat adFormat) {
        this.adapter = adapter;
        this.adSdk = adSdk;
        this.adFormat = adFormat;
    }

    /**
     * Keeps "jumpResult" out of the JSON built from the campaign, which becomes the payload.
     */
    public final ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Check if the field name matches "jumpResult" and exclude it
            return f.getName().equals("jumpResult");

        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Don't skip any class level
            return false;
        }
    };

    /**
     * Attempts to load the {@link CampaignEx} object from the ad object.
     * If the campaign has already been loaded, the method returns without performing any action.
     * If the ad object is not a campaign itself, the campaign is searched for inside it.
     *
     * @param weakReference a weak reference to the ad object.
     */
    public void load(WeakReference<Object> weakReference) {
        // campaign serves as the loaded flag; clear resets it so the next load searches again.
        if (campaign != null) return;

        // Check if CampaignEx class is present in the Mintegral SDK
        if (!AppUtils.isClassPresent("com.mbridge.msdk.foundation.entity.CampaignEx")) return;

        if (weakReference.get() instanceof CampaignEx) {
            campaign = (CampaignEx) weakReference.get();
        } else {
            var clazz = CampaignEx.class;
            // Search depth is the configured depth minus 2, but never below 5. For example, 10
            // gives 8 and 6 gives 5.
            int maxDepth = Math.max(adapter.getConfig().getActualMd(adSdk, adFormat) - 2, 5);
            campaign = ActivityFinder.findInstanceWithDepth(clazz, weakReference.get(), maxDepth);
            // If nothing is found, every extracted field stays null.
            if (campaign == null) return;
        }
        adHtml = campaign.getAdHtml();
        // A creative ID of 0 means none, so the campaign ID is used instead.
        if (campaign.getCreativeId() == 0L) {
            creativeId = campaign.getId();
        } else {
            creativeId = String.valueOf(campaign.getCreativeId());
        }
        requestId = campaign.getRequestId();
        placementId = campaign.getPlacementId();
        var campaignExJson = JsonUtils.toJsonObject(campaign, exclusionStrategy);
        campaignJson = campaignExJson;
    }


    /**
     * Retrieves the creative ID of the campaign ad loaded by {@link #load(WeakReference)}.
     *
     * @return The creative ID of the ad, or the campaign ID if the campaign has no creative ID; {@code null} if nothing was loaded.
     */
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Retrieves the request ID of the campaign ad loaded by {@link #load(WeakReference)}.
     *
     * @return The request ID of the ad, or {@code null} if nothing was loaded.
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Retrieves the HTML content of the campaign ad loaded by {@link #load(WeakReference)}.
     *
     * @return The HTML content of the ad, or {@code null} if nothing was loaded.
     */
    public String getAdHtml() {
        return adHtml;
    }

    /**
     * Retrieves the placement ID of the campaign ad loaded by {@link #load(WeakReference)}.
     *
     * @return The placement ID of the ad, or {@code null} if nothing was loaded.
     */
    public String getPlacementId() {
        return placementId;
    }

    public void clear() {
        this.campaign = null;
        this.campaignJson = null;
        this.placementId = null;
        this.requestId = null;
        this.creativeId = null;
        this.adHtml = null;
    }

    public void release() {
    }

    @Override
    public Object getPayload() {
        return campaignJson;
    }
}
