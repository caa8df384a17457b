/*
 * Fetches an interstitial bid for an Ad Manager request, writes the result as keywords onto the
 * publisher's builder, and returns it through the publisher listener. The first fetchBid builds
 * the fetcher and a single callback, which reads mPubObj and mPubListener only when a result is
 * delivered. Later calls therefore only replace those two fields. destroy drops the fetcher and
 * the listeners but leaves mPubObj set.
 */
package ai.bellalin.wrap

import ai.bellalin.ads.InterstitialBidFetcher
import ai.bellalin.ads.TPBidFetch
import ai.bellalin.sdk.BellalinAdFetchListener
import ai.bellalin.sdk.BellalinBidFetchListener
import ai.bellalin.sdk.BellalinWrap
import ai.bellalin.wrap.gam.KeywordUtils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.json.JSONObject

/**
 * It is open so that rewarded requests can reuse this flow unchanged.
 */
open class BellalinGAMInterstitial(private val adUnitId: String) : TPBidFetch<AdManagerAdRequest.Builder> {

    private var mInterstitialBidFetcher: InterstitialBidFetcher? = null
    private var mBidFetchListener: BellalinBidFetchListener? = null
    private var mPubListener: BellalinAdFetchListener<AdManagerAdRequest.Builder>? = null
    /**
     * fetchBid assigns this field before it starts any fetch whose callback reads it.
     */
    private lateinit var mPubObj: AdManagerAdRequest.Builder

    companion object {
        init {
            BellalinWrap.setPPMVersion("gam-" + MobileAds.getVersion())
        }
    }

    override fun fetchBid(
        pubObj: AdManagerAdRequest.Builder,
        bidFetchListener: BellalinAdFetchListener<AdManagerAdRequest.Builder>
    ){
        mPubListener = bidFetchListener
        mPubObj = pubObj

        mInterstitialBidFetcher ?: run {
            mInterstitialBidFetcher = InterstitialBidFetcher(adUnitId)

            // Reads mPubObj and mPubListener, which are replaced on every call.
            mBidFetchListener = object : BellalinBidFetchListener {

                override fun onBidFetchCompleted(error: Error?, bidInfo: JSONObject?) {
                    val currentPubObj = mPubObj
                    KeywordUtils.setKeywords(bidInfo, currentPubObj)
                    mPubListener?.onComplete(currentPubObj, error)
                }
            }
        }

        mInterstitialBidFetcher?.fetchBid(mBidFetchListener!!)
    }

    fun destroy() {
        mBidFetchListener = null
        mPubListener = null

        mInterstitialBidFetcher?.destroy()
        mInterstitialBidFetcher = null
    }
}
