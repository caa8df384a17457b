/*
 * Holds the settings for one in-feed ad slot: ad type, placement id, mute flag, and refresh and
 * retry intervals. All five are set through the constructor and can be changed later through
 * setters.
 */
package com.inmobi.blend.ads.model;

import com.google.gson.annotations.SerializedName;

public class InFeedAdsModel {

    private String ads_type;
    private String placement_id;
    private boolean is_mute_enabled;
    private long refresh_interval;

    /**
     * The annotation fixes the JSON key to retry_interval even if the Gson field naming policy is
     * changed; the other fields rely on the default policy, which uses the field name as written.
     */
    @SerializedName("retry_interval")
    private long retry_interval;

    /**
     * Arguments follow field order; both intervals are longs, so passing refresh and retry the
     * wrong way round still compiles and silently swaps them.
     */
    public InFeedAdsModel(String ads_type, String placement_id, boolean is_mute_enabled, long refresh_interval, long retry_interval) {
        this.ads_type = ads_type;
        this.placement_id = placement_id;
        this.is_mute_enabled = is_mute_enabled;
        this.refresh_interval = refresh_interval;
        this.retry_interval = retry_interval;
    }

    public String getAds_type() {
        return ads_type;
    }

    public void setAds_type(String ads_type) {
        this.ads_type = ads_type;
    }

    public String getPlacement_id() {
        return placement_id;
    }

    public void setPlacement_id(String placement_id) {
        this.placement_id = placement_id;
    }

    public boolean isIs_mute_enabled() {
        return is_mute_enabled;
    }

    public void setIs_mute_enabled(boolean is_mute_enabled) {
        this.is_mute_enabled = is_mute_enabled;
    }

    /**
     * Lists every field except refresh_interval, so two models that differ only in refresh
     * interval print the same text.
     */
    @Override
    public String toString() {
        return "InFeedAdsModel{" +
                ", ads_type='" + ads_type + '\'' +
                ", placement_id='" + placement_id + '\'' +
                ", is_mute_enabled=" + is_mute_enabled + "\'" +
                ", retry_interval=" + retry_interval + "\'" +
                '}';
    }

    public long getRefresh_interval() {
        return refresh_interval;
    }

    public void setRefresh_interval(long refresh_interval) {
        this.refresh_interval = refresh_interval;
    }

    /**
     * These accessors use camel case, unlike the others, but read and write the same
     * retry_interval field.
     */
    public long getRetryInterval() {
        return retry_interval;
    }

    public void setRetryInterval(long retry_interval) {
        this.retry_interval = retry_interval;
    }
}
