/*
 * Sends ad telemetry through RequestManager. Identifying values are copied from the
 * ExtendedAdAdapter (adInfo) into the AdRequestData builder (adapter). Then one of three requests
 * is queued: an init request, an unsupported-SDK crash report, or a full content report. The
 * enabled flag decides which path runs; it is set from AdapterManager's SDK support check at
 * construction and again on refreshEnabled. clear must be the last call, because every report
 * method uses both references.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEventTracker<T> {
    /**
     * True when the ad's SDK is supported. When false, reportLoad sends the unsupported report
     * instead and reportFull does nothing.
     */
    public boolean enabled;
    public AdRequestData adapter;
    public ExtendedAdAdapter adInfo;

    public AdEventTracker(AdRequestData queryAdapter, ExtendedAdAdapter adapter) {
        this.adapter = queryAdapter;
        this.adInfo = adapter;
        updateEnabled();
    }

    /**
     * Sends the load report first, then a sampled full report. A JSONException from either step is
     * swallowed, so a failure in the load step also skips the full report.
     */
    public void report(T referenceObject, JSONObject jsonObject) {
        try {
            reportLoad(referenceObject);
            reportIfEnabled(referenceObject, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    public void reportIfEnabled(T referenceObject, JSONObject jsonObject) throws JSONException {
        // randomChance with the sample percent decides whether this call reports at all. A null
        // jsonObject also skips the report.
        if (AppUtils.randomChance(getSamplePercent())) {
            if (jsonObject != null) {
                reportFull(referenceObject, jsonObject, null, false, true);
            }
        }
    }

    public void stop() {
        adapter.initDefaultData();
    }

    public void refreshEnabled() {
        updateEnabled();
    }

    public void clear() {
        adapter = null;
        adInfo = null;
    }

    public final void reportUnsupportedSdk() throws JSONException {
        if (!AppUtils.randomChance(getSamplePercent())) {
            return;
        }
        if (adInfo != null) {
            AdSdk sdk = adInfo.getSdk();
            // The query id carries a readable description of the network's name and version. It is
            // left unset when adInfo is null.
            adapter.setQueryId("The AdNetwork: '" + sdk.getDisplayName() + "' with Version: " + sdk.getVersion());
        }
        adapter.setAdType(ErrorType.UNSUPPORTED_SDK);
        CrashReportRequest unsupported = new CrashReportRequest(adapter.toJson(), HttpDefaultSuccess.class, (status, response, code) -> {
        });
        RequestManager.getInstance().requestAd(unsupported);
    }

    /**
     * The fields are copied before the enabled check so that the unsupported report carries them
     * as well.
     */
    public void reportLoad(T referenceObject) throws JSONException {
        adapter.setOriginalData(adInfo.getContent());
        adapter.setTagValue(adInfo.getCreativeId(referenceObject));
        adapter.setMediatorSdk(adInfo.getAdSdk());
        adapter.setBiddingId(adInfo.getResponseId());
        adapter.setAdSdk(adInfo.getSdk());
        adapter.setAdFormatCategory(adInfo.getTemplateType());
        if (!enabled) {
            reportUnsupportedSdk();
            return;
        }
        // The response callback is empty, so the outcome of the request is ignored.
        InitRequest initRequest = new InitRequest(adapter.toJsonWithContent(false), HttpDefaultSuccess.class, (status, response, code) -> {
        });
        RequestManager.getInstance().requestAd(initRequest);
    }

    public void updateEnabled() {
        enabled = AdapterManager.getInstance().isSdkSupported(adInfo.getSdk());
    }

    /**
     * Read from the block-list holder on every call, so a change there applies to the next report.
     */
    public final double getSamplePercent() {
        return SdkManager.INSTANCE.getBlockListHolder().getDouble("nativeSamplePercent");
    }

    /**
     * Unlike reportLoad, the creative id is read with a null reference, the tag is cleared and the
     * given JSON becomes the content. info replaces the stored result only when it is non-null.
     * The two flags are passed straight to toJsonWithFlags.
     */
    public void reportFull(T referenceObject, JSONObject jsonObject, BlockMatch info, boolean includeMarkupData, boolean isVideo) throws JSONException {
        if (!enabled) return;
        adapter.setOriginalData(adInfo.getContent());
        adapter.setMediatorSdk(adInfo.getAdSdk());
        adapter.setBiddingId(adInfo.getResponseId());
        adapter.setAdSdk(adInfo.getSdk());
        adapter.setTagValue(adInfo.getCreativeId(null));
        adapter.setAdFormatCategory(adInfo.getTemplateType());
        adapter.setTag(null);
        adapter.setContent(jsonObject);
        if (info != null) {
            adapter.setAdResultInfo(info);
        }
        ReportRequest reportRequest = new ReportRequest(adapter.toJsonWithFlags(includeMarkupData, isVideo), HttpDefaultSuccess.class, (status, response, code) -> {
        });
        RequestManager.getInstance().requestAd(reportRequest);
    }
}
