/*
 * Holds the JSON response found inside a native ad object, located with the search settings of the
 * adapter that AdapterManager returns for this SDK and format pair. load runs the search, the
 * getters read fields from the result, clear drops it and reinit fetches the adapter again.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FacebookNativeMetadata implements AdPayload<Object> {
    public JSONObject responseJson;
    public final AdSdk sdk;
    public final AdFormat format;
    public FacebookNativeConfig adapter;

    public FacebookNativeMetadata(AdSdk sdk, AdFormat format) {
        this.sdk = sdk;
        this.format = format;
        initAdapter();
    }

    public void load(WeakReference<Object> viewRef) {
        responseJson = JsonFieldSearcher.findJsonObject(viewRef.get(), adapter.getConfig().getMe(), adapter.getConfig().getKeys(), adapter.getConfig().getActualMd(sdk, format));
    }

    public String getContentType() {
        return responseJson != null ? responseJson.optString("ct", null) : null;
    }

    public String getRequestId() {
        // Unlike getContentType, a loaded response that lacks this key yields an empty string, not
        // null.
        return responseJson != null ? responseJson.optString("request_id") : null;
    }

    @Override
    public Object getPayload() {
        return responseJson;
    }

    public void clear() {
        responseJson = null;
    }

    public final void initAdapter() {
        adapter = (FacebookNativeConfig) AdapterManager.getInstance().getAdapter(AdSdk.FACEBOOK, AdFormat.NATIVE);
    }

    public void reinit() {
        initAdapter();
    }
}
