/*
 * Holds a JSON payload found inside a rewarded ad object, located with search settings from the
 * rewarded config that AdapterManager returns for AdSdk.FACEBOOK. loadAdapter runs at construction
 * and again on refreshAdapter.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RewardedAdTracker implements AdPayload<Object> {

    public final AdSdk adSdk;
    public JSONObject data;
    public FacebookRewardedConfig adapter;

    public RewardedAdTracker(AdSdk adSdk) {
        this.adSdk = adSdk;
        loadAdapter();
    }

    public void loadData(WeakReference<Object> adReference) {
        // Replaces data with whatever the search finds in the referenced ad. The search uses the
        // config's me value, keys, and the md settings for this SDK and the rewarded format.
        this.data = JsonFieldSearcher.findJsonObject(
                adReference.get(),
                adapter.getJsonDetails().getMe(),
                adapter.getJsonDetails().getKeys(),
                adapter.getJsonDetails().getActualMd(adSdk, AdFormat.REWARDED)
        );
    }

    @Override
    public Object getPayload() {
        return data;
    }

    public String getCreativeType() {
        return data != null ? data.optString("ct", null) : null;
    }

    public String getRequestId() {
        return data != null ? data.optString("request_id") : null;
    }

    public void clearData() {
        this.data = null;
    }

    public final void loadAdapter() {
        adapter = (FacebookRewardedConfig) AdapterManager.getInstance().getAdapter(AdSdk.FACEBOOK, AdFormat.REWARDED);
    }

    public void refreshAdapter() {
        loadAdapter();
    }

}
