package com.cysario.baconreader.ads.baconads

import android.content.Context
import com.cysario.baconreader.ads.billing.PurchaseHandler

/**
 * Helper class for ads.
 * Default infeed ad positions:
 * 1st ad at position 10.
 * 2nd ad at position 20.
 * Each subsequent ad delta= 10 : one more ad after each further 10 items
 */

object AdHelper {

    /**
     * Callers read adPositions by index: 0 is the first ad position, 1 the second, 2 the gap
     * between later ads.
     */
    private val INFEED_AD_POSITION_1 = 10 // position of the first infeed ad
    private val INFEED_AD_POSITION_2 = 20 // position of the second infeed ad
    private val INFEED_AD_DELTA = 10 // ad after EVERY 10 reddit items

    // null or empty values are ignored
    @JvmStatic
    var adPositions : MutableList<Int>? = mutableListOf(
        INFEED_AD_POSITION_1,
        INFEED_AD_POSITION_2,
        INFEED_AD_DELTA)
        set(value) {
            // Null or empty input keeps the previous list, so adPositions is never null or empty.
            if (!value.isNullOrEmpty())
                field = value
        }

    /**
     * method to get the flag to check if to show Ads or not
     * @return true if ads are allowed to be shown, else false
     */
    @JvmStatic
    fun showAds(context: Context): Boolean {
       // Ads are shown only to users who are not pro.
       return !PurchaseHandler.getInstance(context).isPro
    }
}
