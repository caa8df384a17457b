package com.cysario.baconreader.consents

/**
 * Reply of the consent service: status 200 answers a status request (body carries the CCPA
 * collect flag), 201 confirms an update.
 */
data class ConsentResponse(
    val status: Int,
    val message: String?,
    val body: ConsentBody
) {
    data class ConsentBody(val ccpa_collect_data: Boolean)
}
