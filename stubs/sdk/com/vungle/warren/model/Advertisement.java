// Stand-in for the Vungle SDK 6 (not served by any registry): only the members this project calls.
package com.vungle.warren.model;

public class Advertisement {
    private final String id;
    private final String placementId;

    Advertisement(String id, String placementId) {
        this.id = id;
        this.placementId = placementId;
    }

    public String getId() { return id; }

    public String getPlacementId() { return placementId; }

    public String getCreativeId() { return id; }

    public String getAdMarketId() { return null; }

    public long getTtDownload() { return 0L; }
}
