/*
 * Caches one bid per configured slot. initAmazonAds reads the ads config once through
 * getAmazonConfig, registers each placement in slots and requests a bid for it. A successful
 * callback stores the bid with its time and keep-alive, and a failed one puts the placement in
 * failedSlots. getA9BidValue hands out a live bid, or returns null and requests again for a failed
 * or expired slot. removeA9BidValue takes a used bid and requests its replacement. All three maps
 * are keyed by placement id.
 */
package com.inmobi.blend.ads.amazon;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps one Amazon (A9) bid per configured slot. Every slot is bid for at init; a bid taken for a
 * request is replaced by a fresh one.
 */
@Singleton
public class A9CacheManager implements A9CacheManagerImpl {
    private static final String TAG = "A9CacheManager";
    /**
     * Ten minutes, used whenever the config gives no positive refresh rate.
     */
    private static final long DEFAULT_KEEP_ALIVE_MILLIS = 10 * 60 * 1000;

    private final InitFirebaseRemoteConfig configInitializer;
    private final BlendAdUtils prefUtils;
    private final EventLog eventLog;
    /**
     * Latest bid per slot id; each successful callback overwrites the slot's earlier bid.
     */
    private final Map<String, A9Bid<Map<String, List<String>>>> bids = new ConcurrentHashMap<>();
    private final Map<String, InFeedAdsModel> slots = new ConcurrentHashMap<>();
    /**
     * Slots whose last request failed; an entry is retried when getA9BidValue next asks for that
     * slot.
     */
    private final Map<String, InFeedAdsModel> failedSlots = new ConcurrentHashMap<>();
    private AdsConfigModel.AmazonAdsConfigBean amazonConfig;
    private boolean configRead;

    @Inject
    A9CacheManager(InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils, EventLog eventLog) {
        this.configInitializer = configInitializer;
        this.prefUtils = prefUtils;
        this.eventLog = eventLog;
    }

    @Override
    public void initAmazonAds(Context context, String appKey) {
        AdsConfigModel.AmazonAdsConfigBean config = getAmazonConfig();
        // Nothing is registered or requested when ads are off or the section is absent, disabled
        // or has no placements.
        if (config == null || !config.getAds_enabled() || config.getPlacements() == null || !prefUtils.isAdsEnable(context)) {
            return;
        }
        AdRegistration.getInstance(appKey, context);
        for (InFeedAdsModel placement : config.getPlacements().values()) {
            // A repeated placement id replaces the earlier entry in slots but is still bid for
            // again.
            slots.put(placement.getPlacement_id(), placement);
            requestBid(placement);
        }
    }

    /**
     * The "amazon_ads" section of the ads config, read once; null when absent.
     */
    @Override
    public synchronized AdsConfigModel.AmazonAdsConfigBean getAmazonConfig() {
        // configRead is set even when the section is absent, so a missing config is never parsed
        // twice.
        if (!configRead) {
            String json = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
            // Gson yields null for a null string, which leaves amazonConfig null.
            AdsConfigModel model = GsonUtils.getInstance().getGson().fromJson(json, AdsConfigModel.class);
            amazonConfig = model == null ? null : model.getAmazon_ads();
            configRead = true;
        }
        return amazonConfig;
    }

    @Override
    public void removeA9BidValue(A9Bid<Map<String, List<String>>> a9Bid) {
        // remove(key, value) succeeds only while the slot still maps to this exact bid, so a bid
        // already replaced or removed does not trigger a second request.
        if (a9Bid == null || !bids.remove(a9Bid.getSlotId(), a9Bid)) {
            return;
        }
        InFeedAdsModel placement = slots.get(a9Bid.getSlotId());
        if (placement != null) {
            requestBid(placement);
        }
    }

    /**
     * An expired bid is dropped and a new one requested; null is returned for it.
     */
    @Override
    public A9Bid getA9BidValue(String placementId) {
        A9Bid<Map<String, List<String>>> bid = bids.get(placementId);
        if (bid == null) {
            // ConcurrentHashMap rejects null keys, hence the check before remove. Removing the
            // entry means a failed slot is retried once per lookup and returns to failedSlots only
            // if that retry fails too.
            InFeedAdsModel failed = placementId == null ? null : failedSlots.remove(placementId);
            if (failed != null) {
                requestBid(failed);
            }
            return null;
        }
        // Example: a bid stored at 1000 with a 30000 ms keep-alive is handed out up to 30999. From
        // 31000 it is dropped and requested again.
        if (!bid.isAlive(System.currentTimeMillis())) {
            removeA9BidValue(bid);
            return null;
        }
        return bid;
    }

    private void requestBid(InFeedAdsModel placement) {
        String slotId = placement.getPlacement_id();
        // MREC placements ask for a 300x250 size and all others for 320x50; both sizes are tagged
        // with the slot id.
        boolean mrec = BlendAdManager.AmazonHeaderType.MREC.equals(placement.getAds_type());
        DTBAdRequest request = new DTBAdRequest();
        request.setSizes(mrec ? new DTBAdSize(300, 250, slotId) : new DTBAdSize(320, 50, slotId));
        HashMap<String, String> params = new HashMap<>();
        // The same params map goes with the request event and, on success, with the received
        // event.
        params.put("placement_name", slotId);
        eventLog.trackEvent(EventLog.EVENT_A9_BID_REQUESTED, params);
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Diagnostics.d(TAG, "A9 bid failed for " + slotId + ": " + adError.getMessage());
                // No retry happens here; the slot waits in failedSlots until getA9BidValue asks
                // for it.
                failedSlots.put(slotId, placement);
            }

            @Override
            public void onSuccess(DTBAdResponse response) {
                // The bid keeps the response's custom targeting parameters and the keep-alive in
                // force when the response arrives.
                bids.put(slotId, new A9Bid<>(response.getDefaultDisplayAdsRequestCustomParams(),
                        System.currentTimeMillis(), keepAliveMillis(), slotId));
                eventLog.trackEvent(EventLog.EVENT_A9_BID_RECEIVED, params);
                Diagnostics.d(TAG, "A9 bid cached for " + slotId);
            }
        });
    }

    private long keepAliveMillis() {
        // The refresh rate is in seconds, so 30 gives 30000 ms, while zero, a negative value or no
        // config gives the ten-minute default. The field is read directly and reflects the config
        // only after getAmazonConfig has run.
        int refreshRate = amazonConfig == null ? 0 : amazonConfig.getA9_refresh_rate();
        return refreshRate > 0 ? refreshRate * 1000L : DEFAULT_KEEP_ALIVE_MILLIS;
    }
}
