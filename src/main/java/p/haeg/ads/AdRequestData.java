/*
 * Collects the facts about one ad event (identity, SDK and format, block-list match, markup, size,
 * price) and turns them into JSON payloads for reporting. Each constructor stamps a UUID and pulls
 * shared defaults from SdkConfig and the SdkManager holders through initDefaultData. Callers then
 * fill the public fields or call the setters before serializing. toBaseJson is the shared core
 * that toJsonWithContent, toBidJson and toJsonInternal (and, through it, toJsonWithFlags) build
 * on, while toJson builds its own smaller shape. Each serializer reads the clock and global
 * configuration at call time, so two calls on the same instance can differ.
 */
package p.haeg.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only uuid, adUnitId and targetSdk are final; every other field can be assigned directly or
 * through a setter at any time before serialization. Because JSONObject.put removes the key when
 * given a null value, unset fields are simply absent from the output.
 */
public class AdRequestData {
    /**
     * Sent as "imp" by toBaseJson; each instance gets a fresh random value unless the constructor
     * taking a UUID is used.
     */
    public final UUID uuid;
    public final String adUnitId;
    /**
     * Comes from the constructor's SDK argument and is reported only as meta "target_sdk". adSdk
     * is a separate field, set later through setAdSdk, and it drives "man", "manv", "adv" and the
     * custom id.
     */
    public final AdSdk targetSdk;
    public String userAgent;
    public String packageName;
    public String appVersion;
    public String bVer;
    public String accountType;
    public String cdn;
    public String genCid;
    public String configJs;
    public Integer rdType;
    public String blVersion;
    public JSONObject payload;
    public Double responseTime;
    public String globalId;
    public String lineItem;
    public String tagValue;
    public Double cost;
    public String queryId;
    public String originalData;
    public AdSdk adSdk;
    public AdFormat adFormat;
    public AdFormat previousAdFormat;
    public AdSdk mediatorSdk;
    public AdTemplateType adFormatCategory;
    /**
     * Written into meta as Arrays.toString text, so {"a","b"} becomes the string "[a, b]", not a
     * JSON array.
     */
    public String[] ygIds;
    public ErrorType errorType;
    public String tag;
    public String tagContent;
    public String biddingId;
    public String reversedDomain;
    public String bcid;
    public String originalUrl;
    public String html;
    public JSONObject content;
    /**
     * isEbda is emitted as "isEBDA" both in meta and in the base object; isEbdaFlag goes only to
     * the base object as "is_ebda".
     */
    public boolean isEbda;
    public boolean isEbdaFlag;
    public boolean isAfc;
    public Integer width;
    public Integer height;
    public String dest;
    public String apiKey;

    /**
     * Both arguments may be null. A null adUnitId drops "adup" from meta and adds nothing to the
     * custom-id hash input, and a null SDK leaves out "target_sdk".
     */
    public AdRequestData(@Nullable String adUnitId,
                         @Nullable AdSdk adSdk) {
        this.uuid = UUID.randomUUID();
        this.adUnitId = adUnitId;
        this.targetSdk = adSdk;
        initDefaultData();
    }

    /**
     * Public and called by every constructor. Calling it again re-reads these values from the
     * holders at that moment and overwrites any value assigned directly in the meantime.
     */
    public void initDefaultData() {
        this.apiKey = SdkConfig.Companion.getApiKey();
        this.bVer = SdkManager.INSTANCE.getBlockListHolder().getString("b_ver");
        this.accountType = SdkManager.INSTANCE.getBlockListHolder().getString("accountType");
        this.cdn = SdkManager.INSTANCE.getBlockListHolder().getString("cdn");
        this.userAgent = SdkConfig.Companion.getUserAgent();
        this.packageName = SdkConfig.Companion.getPackageName();
        this.appVersion = SdkConfig.Companion.getAppVersion();
        this.genCid = SdkManager.INSTANCE.getSdkConfigHolder().getString("gen_cid");
        this.configJs = SdkManager.INSTANCE.getSdkConfigHolder().getString("config_js");
    }

    /**
     * Carries over only globalId, adUnitId and targetSdk. Everything else starts unset (null or
     * false), the defaults are re-read, and a new UUID is drawn.
     */
    public AdRequestData(@NonNull AdRequestData model) {
        this.uuid = UUID.randomUUID();
        this.globalId = model.globalId;
        this.adUnitId = model.adUnitId;
        this.targetSdk = model.targetSdk;
        initDefaultData();
    }

    /**
     * Same as the copy constructor above, but keeps the supplied UUID, so both instances report
     * the same "imp".
     */
    public AdRequestData(@NonNull AdRequestData model, UUID uuid) {
        this.uuid = uuid;
        this.globalId = model.globalId;
        this.adUnitId = model.adUnitId;
        this.targetSdk = model.targetSdk;
        initDefaultData();
    }

    public void setAdSdk(@NonNull AdSdk adSdk) {
        this.adSdk = adSdk;
    }

    public void setAdFormatCategory(@Nullable AdTemplateType adFormatCategory) {
        this.adFormatCategory = adFormatCategory;
    }

    public void setAdFormat(@Nullable AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public void setPreviousAdFormat(AdFormat previousAdFormat) {
        this.previousAdFormat = previousAdFormat;
    }

    public void setMediatorSdk(@Nullable AdSdk mediatorSdk) {
        this.mediatorSdk = mediatorSdk;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    @Nullable
    public String getTagValue() {
        return tag;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public void setBiddingId(String biddingId) {
        this.biddingId = biddingId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Stores into errorType, which toJson dereferences without a null check, so this must run
     * before toJson.
     */
    public void setAdType(@NonNull ErrorType type) {
        this.errorType = type;
    }

    public void setResponseTime(Double responseTime) {
        this.responseTime = responseTime;
    }


    /**
     * A null size returns early and leaves the previous width and height in place.
     */
    public void setSizeInfo(@Nullable BannerSize bannerSize) {
        if (bannerSize == null) {
            return;
        }
        this.width = bannerSize.getWidth();
        this.height = bannerSize.getHeight();
    }

    /**
     * A null match returns early, so the previous block-list fields survive and toJsonInternal
     * still sends them.
     */
    public void setAdResultInfo(@Nullable BlockMatch blockMatch) {
        if (blockMatch == null) {
            return;
        }
        this.reversedDomain = blockMatch.getReversedDomain();
        this.bcid = blockMatch.bcid;
        this.blVersion = blockMatch.version;
        this.rdType = blockMatch.rdType;
        this.originalUrl = blockMatch.originalUrl;
    }

    public void setHtml(@Nullable String html) {
        this.html = html;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTagContent(String tagContent) {
        this.tagContent = tagContent;
    }

    public String getTagContent() {
        return tagContent;
    }

    public void setContent(@Nullable JSONObject content) {
        this.content = content;
    }

    @Nullable
    public String getVastMarkup() {
        return html;
    }

    public void release() {
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (mediatorSdk != null) {
            json.put("mt", mediatorSdk.getId());
            // A version registered with AdapterManager for this SDK wins; the SDK's own getVersion
            // is used only when that lookup returns null.
            String version = AdapterManager.getInstance().getAdapterVersion(mediatorSdk);
            json.put("mv", version != null ? version : mediatorSdk.getVersion());
        }

        if (adSdk != null) {
            json.put("man", adSdk.getId());
            String version = AdapterManager.getInstance().getAdapterVersion(adSdk);
            json.put("manv", version != null ? version : adSdk.getVersion());
        }

        if (adFormat != null) {
            json.put("adf", adFormat.getId());
        }

        if (previousAdFormat != null) {
            json.put("padf", previousAdFormat.getId());
        }

        if (adFormatCategory != null) {
            json.put("adfc", adFormatCategory.getTypeId());
        }

        json.put("type", errorType.name().toLowerCase());
        json.put("ua", userAgent);
        json.put("ts", System.currentTimeMillis());
        json.put("c_ver", "2.7.1");
        json.put("key", apiKey);
        json.put("s_ver", "2.7.1");
        json.put("w_type", "android-sdk");
        json.put("meta", getMetaJson());

        return json;
    }

    @NonNull
    public JSONObject toJsonWithContent(boolean withContent) throws JSONException {

        JSONObject jsonObject = toBaseJson();

        if (withContent) {
            jsonObject.put("content", content);
            jsonObject.put("tag", tag);
            jsonObject.put("ltag", tagContent);
        }

        return jsonObject;
    }

    /**
     * Precedence: a non-empty tagValue is returned unchanged. Otherwise, with no adSdk set, the
     * result is "". Otherwise it is "AH" plus the MD5 of the concatenation of adSdk's string form,
     * adUnitId (or ""), genCid and packageName. A null genCid or packageName adds the text "null"
     * to that input. The result is sent as meta "cr" and base "cid".
     */
    public final String getCustomIdInternal() {
        if (!TextUtils.isEmpty(tagValue)) {
            return tagValue;
        }
        if (adSdk == null) {
            return "";
        }
        return "AH" + AppUtils.md5(adSdk + (adUnitId != null ? adUnitId : "") + genCid + packageName);
    }

    /**
     * Holds placement, size and SDK details plus the session UUID, package, app version and config
     * version. It repeats the mediator, SDK and format keys that the outer objects also carry.
     * Only the ad SDK adds "adv", its display name.
     */
    public final JSONObject getMetaJson() throws JSONException {

        JSONObject metaObject = new JSONObject();
        metaObject.put("adup", adUnitId);
        metaObject.put("w", width);
        metaObject.put("h", height);
        metaObject.put("ua", userAgent);
        metaObject.put("isEBDA", isEbda);
        metaObject.put("isAfc", isAfc);
        metaObject.put("cr", getCustomIdInternal());
        metaObject.put("dest", dest);
        if (targetSdk != null) {
            metaObject.put("target_sdk", targetSdk.getDisplayName());
        }
        if (ygIds != null) {
            metaObject.put("ygIds", Arrays.toString(ygIds));
        }
        if (mediatorSdk != null) {
            metaObject.put("mt", mediatorSdk.getId());
            String version = AdapterManager.getInstance().getAdapterVersion(mediatorSdk);
            metaObject.put("mv", version != null ? version : mediatorSdk.getVersion());
        }
        if (adSdk != null) {
            metaObject.put("man", adSdk.getId());
            String version = AdapterManager.getInstance().getAdapterVersion(adSdk);
            metaObject.put("manv", version != null ? version : adSdk.getVersion());
            metaObject.put("adv", adSdk.getDisplayName());
        }
        if (adFormat != null) {
            metaObject.put("adf", adFormat.getId());
        }
        if (previousAdFormat != null) {
            metaObject.put("padf", previousAdFormat.getId());
        }
        if (adFormatCategory != null) {
            metaObject.put("adfc", adFormatCategory.getTypeId());
        }
        metaObject.put("i", SdkConfig.Companion.getSessionUuid());
        metaObject.put("l", packageName);
        metaObject.put("p_ver", appVersion);
        metaObject.put("data", queryId);
        // These three keys appear only when the global configuration exists. An empty
        // monitored-network array is reported as the literal "[ALL]"; otherwise the array's
        // Arrays.toString text is used.
        if (MibeFen.getGeSdkConfiguration() != null) {
            metaObject.put(
                    "monitoredAdNetworks",
                    MibeFen.getGeSdkConfiguration().getMonitoredAdNetworks().length == 0
                            ? "[ALL]"
                            : Arrays.toString(MibeFen.getGeSdkConfiguration().getMonitoredAdNetworks()));
            metaObject.put("monitoredSpecificAdNetworks", MibeFen.getGeSdkConfiguration().getMonitoredSpecificAdNetworks());
            metaObject.put("debugMode", MibeFen.getGeSdkConfiguration().isDebugMode());
        }
        metaObject.put("config_ver", configJs);
        metaObject.put("biddingId", biddingId);
        return metaObject;
    }

    /**
     * Core payload shared by toJsonWithContent, toBidJson and toJsonInternal. "loc" carries
     * globalId, "qid" carries originalData and "li" carries lineItem.
     */
    public final JSONObject toBaseJson() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", apiKey);
        jsonObject.put("imp", uuid);
        jsonObject.put("w_type", "android-sdk");
        jsonObject.put("b_ver", bVer);
        jsonObject.put("s_ver", "2.7.1");
        jsonObject.put("at", accountType);
        jsonObject.put("site", packageName);
        jsonObject.put("loc", globalId);
        jsonObject.put("cdn", cdn);
        // "isc" is read from the block-list holder on every call, unlike b_ver, accountType and
        // cdn, which were captured when initDefaultData last ran.
        jsonObject.put("isc", SdkManager.INSTANCE.getBlockListHolder().getString("isc"));
        jsonObject.put("pimp", SdkConfig.Companion.getSessionUuid());
        jsonObject.put("meta", getMetaJson());
        jsonObject.put("ts", System.currentTimeMillis());
        jsonObject.put("qid", originalData);
        jsonObject.put("c_ver", "2.7.1");
        jsonObject.put("cid", getCustomIdInternal());
        jsonObject.put("li", lineItem);
        jsonObject.put("isEBDA", isEbda);
        jsonObject.put("is_ebda", isEbdaFlag);
        if (mediatorSdk != null) {
            jsonObject.put("mt", mediatorSdk.getId());
            String version = AdapterManager.getInstance().getAdapterVersion(mediatorSdk);
            jsonObject.put("mv", version != null ? version : mediatorSdk.getVersion());
        }
        if (adSdk != null) {
            jsonObject.put("man", adSdk.getId());
            String version = AdapterManager.getInstance().getAdapterVersion(adSdk);
            jsonObject.put("manv", version != null ? version : adSdk.getVersion());
        }
        if (adFormat != null) {
            jsonObject.put("adf", adFormat.getId());
        }

        if (previousAdFormat != null) {
            jsonObject.put("padf", previousAdFormat.getId());
        }

        if (adFormatCategory != null) {
            jsonObject.put("adfc", adFormatCategory.getTypeId());
        }
        return jsonObject;
    }

    @NonNull
    public JSONObject toBidJson() throws JSONException {
        // Starts from the base object, then replaces its "meta" with a new object holding only
        // "pt" (the payload) and, when a mediator is set, "mediator_version". That version is the
        // SDK's own getVersion, not the adapter lookup.
        JSONObject jsonObject = toBaseJson();
        jsonObject.put("exec", 0);
        // A null responseTime is sent as 0.0. "exec" is always 0.
        jsonObject.put("adResponseTime", responseTime != null ? responseTime : 0.0);
        // In this payload "cr" is the cost, whereas inside getMetaJson "cr" is the custom id.
        jsonObject.put("cr", cost);
        JSONObject meta = new JSONObject();
        meta.put("pt", payload);
        if (mediatorSdk != null) {
            meta.put("mediator_version", mediatorSdk.getVersion());
        }
        jsonObject.put("meta", meta);
        return jsonObject;
    }

    @NonNull
    public final JSONObject toJsonInternal(boolean isSample) throws JSONException {

        JSONObject jsonObject = toBaseJson();
        jsonObject.put("tag", tag);
        jsonObject.put("ltag", tagContent);
        // html is sent only when html and tag are both non-null and their combined length is under
        // 524288. For example, 500000 + 30000 = 530000 drops html, while "tag" and "ltag" are
        // still sent.
        if (html != null && tag != null && html.length() + tag.length() < 524288) {
            jsonObject.put("html", html);
        }
        // When content carries "ge_vast_content", only that value is sent, under "vast_content",
        // and the "content" key is left out. Otherwise the whole content object is sent, or
        // nothing if it is null.
        if (content != null && content.has("ge_vast_content")) {
            jsonObject.put("vast_content", content.get("ge_vast_content"));
        } else {
            jsonObject.put("content", content);
        }

        // For samples, "r" is the literal "sample" and the block-list keys are skipped; otherwise
        // "r" is the originalUrl stored by setAdResultInfo.
        if (isSample) {
            jsonObject.put("r", "sample");
        } else {
            jsonObject.put("bdmn", reversedDomain);
            jsonObject.put("bcid", bcid);
            jsonObject.put("blVer", blVersion);
            jsonObject.put("rdType", rdType);
            jsonObject.put("r", originalUrl);
        }
        jsonObject.put("is", isSample);
        return jsonObject;
    }

    @NonNull
    public JSONObject toJsonWithFlags(boolean flag, boolean isSample) throws JSONException {

        JSONObject jsonObject = toJsonInternal(isSample);
        jsonObject.put("b", flag);
        return jsonObject;
    }

}
