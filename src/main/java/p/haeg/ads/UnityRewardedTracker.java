/*
 * Finds a Unity rewarded ad's data and identifiers by reflective search, taking keys, depths and
 * regexes from the Unity rewarded config. loadFromReference scans the owner object for a payload
 * string, caches it, then extracts an id from it with a regex. fetchPlacement searches a given
 * object for a tag string and caches it after stripping a regex match. reset clears the payload
 * and id but keeps the placement.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnityRewardedTracker implements AdPayload<Object> {
	public final AdSdk sdk;
	public UnityRewardedConfig unityAd;
	public String cachedData = null;
	public String cachedPlacement = null;
	public String extractedId;

	public UnityRewardedTracker(AdSdk adSdk) {
		this.sdk = adSdk;
		initUnityAd();
	}

	public void loadFromReference(WeakReference<Object> ownerRef) {
		// The scan runs only while no payload is cached, and its result lands in cachedData from a
		// callback. Extraction below uses whatever is cached at that moment; a null payload gives
		// a null id, and a later call retries.
		if (this.cachedData == null) {
			UrlScanner.scanAsyncWithLimit(
					ownerRef.get(),
					this.unityAd.getWebViewConfig().getActualMd(sdk, AdFormat.REWARDED),
					set -> ObjectStringSearcher.searchAsync(
							set,
							this.unityAd.getCidConfig().getKey(),
							this.unityAd.getCidConfig().getMl(),
							this.unityAd.getCidConfig().getActualMd(sdk, AdFormat.REWARDED),
							searchedObject -> this.cachedData =
									searchedObject != null ? searchedObject.getObject() : null
					)
			);
		}

		if (this.extractedId == null) {
			this.extractedId = this.extractId(cachedData);
		}
	}

	public String getExtractedId() {
		return extractedId;
	}

	public void reset() {
		this.cachedData = null;
		this.extractedId = null;
	}

	public final void initUnityAd() {
		this.unityAd = (UnityRewardedConfig) AdapterManager
				.getInstance()
				.getAdapter(AdSdk.UNITY, AdFormat.REWARDED);
	}

	public void refreshUnityAd() {
		this.initUnityAd();
	}

	@Override
	public Object getPayload() {
		return cachedData;
	}

	public final String extractId(String findFromData) {
		if (findFromData == null) return null;

		Matcher matcher = Pattern.compile(this.unityAd.getCidConfig().getReg()).matcher(findFromData);
		if (matcher.find() && matcher.group(0) != null) {
			String destString = matcher.group(0);
			// The first match is split on '=', and the part after the first '=' is returned; for
			// example, a match of k=v gives v.
			String[] destStringArray = destString.split("=", -1);
			return destStringArray[1];
		} else
			return null;
	}

	public String fetchPlacement(Object unityBannerAd) {
		// A cached empty string counts as absent, so the search is repeated.
		if (!TextUtils.isEmpty(this.cachedPlacement)) {
			return cachedPlacement;
		}

		ReflectionResult<String> searched = ObjectStringSearcher.searchFirst(
				unityBannerAd,
				this.unityAd.getTagConfig().getKey(),
				this.unityAd.getTagConfig().getMl(),
				this.unityAd.getTagConfig().getActualMd(this.sdk, AdFormat.REWARDED)
		);

		if (searched == null) {
			return null;
		}

		// The first match of the tag regex is removed from the found string; for example, a regex
		// matching a leading prefix leaves the rest as the placement.
		this.cachedPlacement = searched.getObject().replaceFirst(this.unityAd.getTagConfig().getReg(), "");
		return this.cachedPlacement;
	}
}
