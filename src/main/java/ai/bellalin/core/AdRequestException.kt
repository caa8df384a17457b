/*
 * Unchecked exception that AdFetcher.fetchAd throws, carrying the ad request status of the
 * failure.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus

class AdRequestException(val status: BellalinAdRequestStatus) : RuntimeException()
