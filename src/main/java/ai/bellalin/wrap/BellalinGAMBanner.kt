/*
 * Fetches a banner bid for an Ad Manager request, writes the result as keywords onto the
 * publisher's builder, and hands that builder back. The first fetchBid creates the fetcher and one
 * shared callback. Later calls reuse both and only replace the builder and listener that the
 * callback reads when a result arrives. destroy clears all of this, so the next fetchBid starts
 * fresh.
 */
package ai.bellalin.wrap

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BannerBidFetcher
import ai.bellalin.ads.TPBidFetch
import ai.bellalin.sdk.BellalinAdFetchListener
import ai.bellalin.sdk.BellalinBidFetchListener
import ai.bellalin.sdk.BellalinWrap
import ai.bellalin.wrap.gam.KeywordUtils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.json.JSONObject

class BellalinGAMBanner(private val adUnitId: String, private val adSize: AdSize) :
    TPBidFetch<AdManagerAdRequest.Builder> {

    private var mBannerBidFetcher: BannerBidFetcher? = null
    private var mBidFetchListener: BellalinBidFetchListener? = null
    private var mPubListener: BellalinAdFetchListener<AdManagerAdRequest.Builder>? = null
    private var mPubObj: AdManagerAdRequest.Builder? = null

    companion object {
        init {
            // Runs once, when the class is first used, and tags the SDK with the Ad Manager
            // library version.
            BellalinWrap.setPPMVersion("gam-" + MobileAds.getVersion())
        }
    }

    override fun fetchBid(
        pubObj: AdManagerAdRequest.Builder,
        bidFetchListener: BellalinAdFetchListener<AdManagerAdRequest.Builder>
    ) {
        mPubListener = bidFetchListener
        mPubObj = pubObj
        mBannerBidFetcher ?: run {
            mBannerBidFetcher = BannerBidFetcher(adUnitId, adSize)

            // Reads mPubObj and mPubListener, which are replaced on every call.
            mBidFetchListener = object : BellalinBidFetchListener {

                override fun onBidFetchCompleted(error: Error?, bidInfo: JSONObject?) {
                    // After destroy, mPubObj is null, so a result that arrives then is dropped
                    // without calling the listener.
                    val builder = mPubObj ?: return
                    KeywordUtils.setKeywords(bidInfo, builder)
                    mPubListener?.onComplete(builder, error)
                }
            }
        }

        mBannerBidFetcher?.fetchBid(mBidFetchListener!!)
    }

    fun destroy() {
        mBidFetchListener = null
        mPubListener = null
        mPubObj = null

        mBannerBidFetcher?.destroy()
        mBannerBidFetcher = null
    }
}
