/*
 * Names the twelve ad lifecycle events, in the same order as the IDs in Constants.eventIDs.
 */
package com.elririo.sdk

enum class GAMEVENTS {
    onAdClicked,
    onAdClosed,
    onAdFailedToLoad,
    onAdImpression,
    onAdLeftApplication,
    onAdLoaded,
    onAdOpened,
    onFirstQuartile,
    onMidPoint,
    onThirdQuartile,
    onStarted,
    onSkipped
}
