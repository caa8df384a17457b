package com.mibefen.sdk.configuration.model.adnetworks;

/**
 * How to find a string inside the ad object: the field "key", at least "ml" characters long; "reg"
 * is the pattern applied to what was found.
 */
public class RefStringConfigAdNetworksDetails extends RefConfigAdNetworksDetails {
    private String key;
    private Integer ml;
    private String reg;
    /** The string last found in an ad with these settings. */
    private transient String cidRawData;

    public String getKey() {
        return key;
    }

    public Integer getMl() {
        return ml;
    }

    public String getReg() {
        return reg;
    }

    public void setCidRawData(String cidRawData) {
        this.cidRawData = cidRawData;
    }
}
