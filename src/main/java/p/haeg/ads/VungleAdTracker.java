/*
 * Finds and caches the Vungle Advertisement behind an ad object so its creative id, ad id,
 * download time and market id can be read. Each getter first searches the ad's object graph for
 * Advertisement instances, to a depth taken from the ad config, and keeps the first one whose
 * placement id equals this tracker's. Once one is cached, no further search runs until clear().
 * getPayload() returns the cached value without searching.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.vungle.warren.model.Advertisement;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class VungleAdTracker implements AdPayload<Object> {

	public Advertisement advertisement = null;
	public final AdConfigBase adHolder;
	public final AdSdk sdk;
	public final AdFormat format;
	public final String placementId;

	public VungleAdTracker(AdConfigBase adHolder, AdSdk sdk, AdFormat format, String placementId) {
		this.adHolder = adHolder;
		this.sdk = sdk;
		this.format = format;
		// A null placement id becomes an empty string, so the equals check never sees null and
		// then matches only advertisements whose own placement id is empty.
		this.placementId = placementId != null ? placementId : "";
	}

	public void findAdvertisement(WeakReference<Object> adRef) {
		if (advertisement == null && AppUtils.isClassPresent("com.vungle.warren.model.Advertisement")) {
			Iterator iterator = ActivityFinder.findAllWithDepth(Advertisement.class, adRef.get(), adHolder.getAdvConfig().getMd().intValue()).iterator();
			while (iterator.hasNext()) {
				Advertisement adv = (Advertisement) iterator.next();
				if (adv.getPlacementId() != null && adv.getPlacementId().equals(placementId)) {
					advertisement = adv;
					return;
				}
			}
		}
	}

	public String getCreativeId(Object adObject) {
		findAdvertisement(new WeakReference<>(adObject));
		return advertisement != null ? advertisement.getCreativeId() : null;
	}

	public String getAdId(Object adObject) {
		findAdvertisement(new WeakReference<>(adObject));
		return advertisement != null ? advertisement.getId() : null;
	}

	public Double getTtDownload(Object adObject) {
		findAdvertisement(new WeakReference<>(adObject));
		// Unlike the other getters, a miss gives 0.0 rather than null.
		return advertisement != null ? (double) advertisement.getTtDownload() : 0.0;
	}

	public void clear() {
		advertisement = null;
	}

	public void release() {
	}

	@Override
	public Object getPayload() {
		return advertisement;
	}

	public String getMarketId(Object adObject) {
		findAdvertisement(new WeakReference<>(adObject));
		return advertisement != null ? advertisement.getAdMarketId() : null;
	}
}
