package com.inmobi.blend.ads.geoedge

interface GeoEdgeManager {
    companion object {
        /**
         * Shared log tag, so GeoEdge init results can be filtered in logcat.
         */
        const val GEOEDGE_LOG = "GEOEDGE_LOG"
    }

    /**
     * Initializes the GeoEdge SDK with the GeoEdge publisher ID.
     *
     * @param geoEdgeId The publisher-specific GeoEdge ID.
     *
     */

    fun init(geoEdgeId: String)
}
