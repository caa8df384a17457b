package com.mibefen.sdk.configuration.model.adnetworks;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import p.haeg.ads.AdapterManager;
import p.haeg.ads.MediationConfig;

/**
 * Shared part of the per-network lookup settings read from the SDK config (Gson): "md" is how deep
 * the engine searches an ad object's fields.
 */
public abstract class RefConfigAdNetworksDetails {
    protected Integer md;

    public Integer getMd() {
        return md;
    }

    /**
     * The search depth for an ad served through the given mediator: an ad wrapped by a mediation
     * SDK sits deeper, by that mediator's own "md" for the format.
     */
    public Integer getActualMd(AdSdk mediatorSdk, AdFormat adFormat) {
        int depth = md != null ? md : 0;
        if (mediatorSdk != null && adFormat != null) {
            MediationConfig mediation = AdapterManager.getInstance().getWrapper(mediatorSdk, adFormat);
            if (mediation != null && mediation.getMd() != null) {
                depth += mediation.getMd();
            }
        }
        return depth;
    }
}
