package com.mibefen.sdk.configuration;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the publisher hands to MibeFen.initialize: the API key (it names the publisher's blocking
 * configuration on the config server) and which networks and ad units are watched. An empty SDK
 * list watches every network.
 */
public class AHSdkConfiguration {
    private final String apiKey;
    private final AdSdk[] sdkList;
    private final Map<AdSdk, Map<AdFormat, List<String>>> adUnitsBySdk;
    private final DebugConfig debugConfig;

    private AHSdkConfiguration(Builder builder) {
        this.apiKey = builder.apiKey;
        this.sdkList = builder.sdkList;
        this.adUnitsBySdk = builder.adUnitsBySdk;
        this.debugConfig = builder.debugConfig;
    }

    public String getApiKey() {
        return apiKey;
    }

    public AdSdk[] getSdkList() {
        return sdkList;
    }

    public Map<AdSdk, Map<AdFormat, List<String>>> getAdUnitsBySdk() {
        return adUnitsBySdk;
    }

    /** The networks watched; empty means all of them. */
    public AdSdk[] getMonitoredAdNetworks() {
        return sdkList;
    }

    /** Whether ad units are watched only under the networks they are listed for. */
    public boolean getMonitoredSpecificAdNetworks() {
        return !adUnitsBySdk.isEmpty();
    }

    public boolean isDebugMode() {
        return debugConfig.isDebug();
    }

    public DebugConfig getDebugConfig() {
        return debugConfig;
    }

    /** The debug settings (short accessor used by the engine). */
    public DebugConfig b() {
        return debugConfig;
    }

    /** Debug mode: blockAll (or an empty domain list) makes every checked URL count as blocked. */
    public static class DebugConfig {
        private final boolean debug;
        private final boolean blockAll;
        private final List<String> blockDomains;

        public DebugConfig(boolean debug, boolean blockAll, List<String> blockDomains) {
            this.debug = debug;
            this.blockAll = blockAll;
            this.blockDomains = blockDomains == null ? Collections.emptyList() : blockDomains;
        }

        public boolean isDebug() {
            return debug;
        }

        public boolean isBlockAll() {
            return blockAll;
        }

        public List<String> getBlockDomains() {
            return blockDomains;
        }
    }

    public static class Builder {
        private final String apiKey;
        private AdSdk[] sdkList = new AdSdk[0];
        private final Map<AdSdk, Map<AdFormat, List<String>>> adUnitsBySdk = new HashMap<>();
        private DebugConfig debugConfig = new DebugConfig(false, false, new ArrayList<>());

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public AHSdkConfiguration build() {
            return new AHSdkConfiguration(this);
        }
    }
}
