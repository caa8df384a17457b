package com.cysario.baconreader.ads.baconads

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.inmobi.blend.ads.BlendAdManager
import com.inmobi.blend.ads.model.AdItem
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView
import com.inmobi.blend.ads.ui.viewholder.AdsViewHolder
import com.cysario.baconreader.CustomAdItem
import com.cysario.baconreader.R
import com.cysario.baconreader.reddit.Link

/**
 * Positions are copied from AdHelper once, at construction. Later changes to AdHelper.adPositions
 * do not affect an existing handler.
 */
class InfeedAdHandler {
    /**
     * Entries 0 and 1 are zero-based list indexes, entry 2 is the gap. Defaults 10, 20, 10 become
     * 9, 19, 10.
     */
    private val infeedAdPositions: MutableList<Int> = mutableListOf()
    /**
     * Views created during the current fill, indexed by adIndex.
     */
    private val adViews = mutableListOf<BlendNativeBannerAdView>()
    /**
     * Views currently attached to a holder. pauseAds, resumeAds and destroyAds act only on these.
     */
    private val visibleAdViews = mutableListOf<BlendNativeBannerAdView>()
    private var adIndex: Int = 0
    private val adList = mutableListOf<Any>()

    init {
        getAdPositions()
    }

    /**
     * Attach the ad view to the viewholder
     * @param context the context to get shared preference
     * @param viewHolder to get the ad view
     */
    fun attachAd(context: Context, viewHolder: RecyclerView.ViewHolder) {
        if (AdHelper.showAds(context)) {
            if (viewHolder is AdsViewHolder) {
                val adView = viewHolder.adView
                if (adView != null) {
                    visibleAdViews.add(adView)
                    adView.resume()
                }
            }
        }
    }

    /**
     * Method to dettach (detach) the ad view from the viewholder.
     * This view refers to infeed ad.
     * @param context the context to get shared preference
     * @param viewHolder to get the ad view
     */
    fun dettachAd(context: Context, viewHolder: RecyclerView.ViewHolder) {
        if (AdHelper.showAds(context)) {
            if (viewHolder is AdsViewHolder) {
                val adView = viewHolder.adView
                if (adView != null) {
                    visibleAdViews.remove(adView)
                    adView.pause()
                }
            }
        }
    }

    /**************************************************** Infeed Ads Methods ************************************************************************/


    /**
     * Method to populate the Ad the list
     * This method adds Infeed ads to the list after the given positions
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     */
    fun popullateAdsIfAny(items: MutableList<Any>) {
        // Puts cached ads back after a rebuild. Each index is checked against the current size,
        // which grows with every insert. With 9, 19, 10 and three ads in 50 items, they land at 9,
        // 19 and 29.
        val position1 = infeedAdPositions[0]
        if (adList.isNotEmpty() && position1 < items.size) {
            val ad = adList[0]
            items.add(position1, ad)
            // Removes the first ad so the loop below starts with the second.
            adList.remove(ad)
        }

        var position = infeedAdPositions[1]
        adList.forEach {ad ->
            if(position < items.size)
                items.add(position, ad)
            // The position advances even when an ad was skipped, so every later ad falls past the
            // end too.
            position = position + (infeedAdPositions)[2]
        }

        // Ads that found no slot are dropped.
        adList.clear()
    }

    /**
     * Method to cache Ad items from the recyclerview list
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     */
    fun cacheAdItems(items: MutableList<Any>) {
        // Replaces any earlier cache. The cache keeps the order of items, so the first cached ad
        // goes to the first slot.
        adList.clear()
        items.forEach { item ->
            if (item is CustomAdItem) {
                adList.add(item)
            }
        }
    }

    /**
     * Method to create an ad view
     * @param context the context to get shared preference
     * @param parent parent of the recycleview to get inflater
     */
    fun createAdView(context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        // Inflate the appropriate layout for your ad in the list
        val adView = LayoutInflater.from(parent.context)
            .inflate(R.layout.blend_ad_container_listview, parent, false)
        return AdsViewHolder(adView)
    }

    /**
     * Method to bind an ad view
     * @param holder the viewholder containing the ad view
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     * @param position position to bind the ad view at
     */
    fun bindAdView(holder: RecyclerView.ViewHolder, items: MutableList<Any>, position: Int) {
        val ad = items[position]
        // A CustomAdItem must be bound through an AdsViewHolder, or the cast below throws
        // ClassCastException.
        if (ad is CustomAdItem) {
            val customAd: AdItem<*> = ad
            (holder as AdsViewHolder).bindView(customAd)
            // Neighboring URLs are gathered around this ad for the next infeed request.
            setContentUrls(items, position)
        }
    }

    /**
     * Method to reload the infeed ads
     * @param context the context to get shared preference
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     * @param cardMode if true then use card view (medium) ads, else list view (small) ads
     */
    fun refreshAds(
        context: Context,
        items: MutableList<Any>,
        cardMode: Boolean
    ) {
        // Keeps only Link items, dropping ads and anything else. The caller's list is changed in
        // place.
        val links: MutableList<Any> = arrayListOf()
        items.forEach {value ->
            if (value is Link) {
                links.add(value)
            }
        }

        items.clear()
        items.addAll(links)

        addAdViews(context, items, cardMode)
    }

    /**
     * Method to add ad views to the list
     * @param context the context to get shared preference
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     * @param cardMode if true then use card view (medium) ads, else list view (small) ads
     */
    fun addAdViews(context: Context, items: MutableList<Any>, cardMode: Boolean) {
        // Starts a fresh fill: the previous fill's views are destroyed, adIndex goes back to 0 and
        // the tracked view lists are emptied.
        (adViews + visibleAdViews).distinct().forEach { it.destroy() }
        reset()
        if (!AdHelper.showAds(context)) return

        // The first two slots get their own placement names. Every later slot shares the "_3"
        // name.
        if (cardMode) {
            setBannerAdViews(context, infeedAdPositions[0], items, "medium", "card_view_infeed_1")
            setBannerAdViews(context, infeedAdPositions[1], items, "medium", "card_view_infeed_2")
        } else {
            setBannerAdViews(context, infeedAdPositions[0], items, "small", "list_view_infeed_1")
            setBannerAdViews(context, infeedAdPositions[1], items, "small", "list_view_infeed_2")
        }
        addScrollAdViews(context, cardMode, items)
    }

    /**
     * Method add infeed ads as per the ad positions to setup.
     * @param context the context to get shared preference
     * @param cardMode if true then use card view (medium) ads, else list view (small) ads
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     */
    private fun addScrollAdViews(
        context: Context,
        cardMode: Boolean,
        items: MutableList<Any>
    ) {
        var adPosition = infeedAdPositions[1]
        val adDelta: Int = infeedAdPositions[2]
        var adType: String
        val bannerName: String

        if(cardMode) {
            adType = "medium"
            bannerName = "card_view_infeed_3"
        }
        else {
            adType = "small"
            bannerName = "list_view_infeed_3"
        }

        // Stops once the next slot would reach the end. Inserts grow items.size inside the
        // condition. Example: 50 links plus ads at 9 and 19 (size 52) gives later ads at 29, 39
        // and 49. Each index counts earlier ads, so nine links sit between ads.
        while (adPosition < (items.size - adDelta)) {
            adPosition += adDelta
            setBannerAdViews(context,adPosition,items,adType,bannerName)
        }
    }

    /**
     * Method to add infeed ads at the given position
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     * @param position position to add the ad view at
     * @param adType type of the ad
     */
    private fun setBannerAdViews(context: Context, position: Int, items: MutableList<Any>, @BlendAdManager.AdType adType: String, bannerName: String) {
        // A slot at or past the end is skipped, so no ad is appended after the last item.
        if (items.size <= position) {
            return
        }
        if (items[position] is AdsViewHolder) {
            return
        }

            val blendNativeBannerAdView = getBannerAdView(context, adType, bannerName)
            items.add(position, CustomAdItem(blendNativeBannerAdView))
    }

    private fun getBannerAdView(context: Context, @BlendAdManager.AdType adType: String, bannerName: String): BlendNativeBannerAdView {
        // Takes the view at adIndex if the list has one, otherwise creates and stores a new one.
        // adIndex advances on every call, so each slot gets its own view.
        var adView: BlendNativeBannerAdView? = (if ((adIndex < adViews.size)) adViews[adIndex] else null)
        if(adView == null) {
            adView = BlendNativeBannerAdView(context, bannerName,adType)
            adViews.add(adView)
        }
        adIndex++
        return adView
    }

    /**
     * Method to pause infeed ad views
     */
    fun pauseAds() {
        visibleAdViews.let {
            it.forEach {adView ->
                adView.pause()
            }
        }
    }

    /**
     * Method to resume infeed ad views
     */
    fun resumeAds() {
        visibleAdViews.let {
            it.forEach {adView ->
                adView.resume()
            }
        }
    }

    fun destroyAds() {
        // Every created or attached view is destroyed. reset then drops every reference.
        (adViews + visibleAdViews).distinct().let {
            it.forEach {adView ->
                adView.destroy()
            }
        }
        reset()
    }

    /**
     * To reset the adviews and ad values
     */
    private fun reset() {
        adIndex = 0;
        visibleAdViews.clear()
        adViews.clear()
    }

    private fun getAdPositions() {
        val positions = AdHelper.adPositions

        // Needs at least three entries; positions[2] throws IndexOutOfBoundsException on a shorter
        // list.
        if (positions != null && positions.isNotEmpty()) {
            infeedAdPositions.clear()
            infeedAdPositions.add(positions[0] - 1) // ad position 1
            infeedAdPositions.add(positions[1] - 1) // ad position 2
            infeedAdPositions.add(positions[2]) // ad delta
        }
    }

    /**
     * Method to set the listview infeed ads contents url on scrolling
     * @param items list containing both the reddit items and ads as they would appear to the recycleview
     * @param position position to set url
     */
    fun setContentUrls(items: MutableList<Any>, position: Int) {
        if (ContentMapper.isEnabled) {
            val contentUrls = mutableListOf<String>()
            // The scan starts two items before the ad and collects up to MAX_URL_COUNT (4) Link
            // URLs, skipping ads. For an ad at 9, links at 7, 8, 10 and 11 are used.
            var index = maxOf(position - 2, 0)

            while (contentUrls.size < ContentMapper.MAX_URL_COUNT && index < items.size) {
                val item = items[index]

                if (item is Link) {
                    contentUrls.add(ContentMapper.getPostUrl(item))
                }

                index++
            }

            // An empty result is still stored. It replaces the list shared with fullscreen ads.
            ContentMapper.setInfeedAdContentUrl(contentUrls)
        }

    }
}
