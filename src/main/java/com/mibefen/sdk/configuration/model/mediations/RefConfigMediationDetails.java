package com.mibefen.sdk.configuration.model.mediations;

/** A mediation SDK's settings from the SDK config (Gson): the extra search depth it adds. */
public class RefConfigMediationDetails {
    private Integer md;

    public Integer getMd() {
        return md;
    }
}
