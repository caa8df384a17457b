package com.mibefen.sdk.configuration.model.adnetworks;

/**
 * How to find the ad's JSON inside the ad object: a JSON object with at least "me" fields that has
 * all of "keys"; "value" names the field read from it.
 */
public class RefJsonConfigAdNetworksDetails extends RefConfigAdNetworksDetails {
    private Integer me;
    private String[] keys;
    private String value;

    public Integer getMe() {
        return me;
    }

    public String[] getKeys() {
        return keys;
    }

    public String getValue() {
        return value;
    }
}
