/*
 * Shows the links for one linkset key in a RecyclerView, mixing link rows or cards with in-feed ad
 * rows and ending in one status row for loading, empty or error. Loading is driven by binding:
 * when the loading row is bound it posts loadindData, which goes through onLoadMore to doLoadMore,
 * whose callback replaces linkItems with the manager's result, lets the ad handler insert ads and
 * notifies both the RecyclerView and the OnLoadListener. Changes made through the link helper come
 * back via linkHelperListener, which hides flipped controls, tells the activity if it implements
 * LinksAdapterListener and redraws. The owner forwards onResume, onPause and onDestroy so ads are
 * managed and the linkset released.
 */
package com.cysario.baconreader.adapters

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cysario.baconreader.CustomAdItem
import com.cysario.baconreader.R
import com.cysario.baconreader.ads.baconads.InfeedAdHandler
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.data.LinksetKey
import com.cysario.baconreader.data.LinksetManager
import com.cysario.baconreader.reddit.Link

class LinksAdapter
    (private var activity: Activity, linksetKey: LinksetKey?, private var cardMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Holds Link and CustomAdItem entries side by side; getItemViewType picks the row type from
    // each entry's runtime class, so any other object renders as an error row.
    private var linkItems: MutableList<Any> = ArrayList()
    private var linksetKey: LinksetKey
    private var hasMore = false
    private var initialized = false
    // Guards against starting a second load while one is outstanding; only loadSuccess or
    // loadError clear it.
    private var loading = false
    private var error: String? = null
    // A raw adapter position, so ad rows count when comparing it with bind positions.
    private var selected = 0

    var excludeFlag = false
    private var allowViewSubreddit = false
    protected var emptyDetails: String? = null
    private var linkHelper: LinkHelper
    // Both callbacks are shared by every bound holder, which lets hideAllControls and hasFlipped
    // act on all rows at once.
    private val controlsCallback = Flippable.FlipStateCallback(false)
    private val selftextCallback = Flippable.FlipStateCallback(true)

    private var onLoadListener: OnLoadListener? = null
    private var infeedAdHandler: InfeedAdHandler? = null

    var linkHelperListener: LinkHelper.LinkHelperListener = object : LinkHelper.LinkHelperListener() {
        override fun onItemChanged(link: Link) {
            BaseHolder.hideAllControls(controlsCallback)
            if (activity is LinksAdapterListener) {
                (activity as LinksAdapterListener).onLinkChanged(this@LinksAdapter, link)
            }
            notifyDataSetChanged()
        }

        override fun onItemRemoved(link: Link) {
            BaseHolder.hideAllControls(controlsCallback)
            val next: Link? = removeAndGetNext(link)
            // The requery runs only when a neighbouring link exists, so removing the last
            // remaining link skips it.
            if (next != null) {
                requery()
            }
            if (activity is LinksAdapterListener) {
                (activity as LinksAdapterListener).onLinkRemoved(this@LinksAdapter, link, next)
            }
            notifyDataSetChanged()
        }
    }

    interface OnLoadListener {
        fun onLoadComplete()
    }

    interface LinksAdapterListener {
        fun onLinkChanged(sender: LinksAdapter, link: Link)
        fun onLinkRemoved(sender: LinksAdapter, removed: Link, next: Link?)
    }

    init {
        if (linksetKey == null) throw IllegalArgumentException("linksetKey can not be null")
        // The constructor takes a nullable key but throws above on null, so the field is always
        // set.
        this.linksetKey = linksetKey
        linkHelper = DetailLinkHelper(activity)
        linkHelper!!.addListener(linkHelperListener)

        infeedAdHandler = InfeedAdHandler()
        // Sets hasMore to true, so the first layout shows the loading row, whose binding starts
        // the first load.
        resetStates()
    }

    override fun getItemCount(): Int {
        var count: Int = linkItems.size
        // Adds one status row at most. For example, 0 items after a load gives 1, 5 items with
        // hasMore gives 6, and 5 items with neither hasMore nor an error gives 5.
        if (initialized && count == 0) count += 1
        else if (hasMore) count += 1
        else if (error != null) count += 1
        return count
    }

    override fun getItemViewType(position: Int): Int {
        if (position < 0 || position >= linkItems.size) {
            // At the end of the list, a null error gives loading when more pages exist and empty
            // otherwise; a set error gives the error row.
            if (position == linkItems.size && error == null) {
                return if (hasMore) TYPE_LOADING else TYPE_EMPTY
            } else return TYPE_ERROR
        } else {
            if (linkItems[position] is Link) return if (cardMode) TYPE_CARD else TYPE_LINK
            else if (linkItems[position] is CustomAdItem) return TYPE_BANNER
            else return TYPE_ERROR
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Every attached or detached holder is handed to the ad handler.
        infeedAdHandler?.attachAd(activity, holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        infeedAdHandler?.dettachAd(activity, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var checkedHolder: LinkBaseHolder
        if (viewType == TYPE_CARD) {
            val view = LinkCardHolder.inflateView(activity, parent)
            checkedHolder = LinkCardHolder(activity, view, linkHelper!!, allowViewSubreddit, selftextCallback)
            checkedHolder.setExcludeFlag(excludeFlag)
            // The typed holder lives in the view tag and the RecyclerView only sees a DataHolder;
            // onBindViewHolder reads the tag back. excludeFlag and allowViewSubreddit are applied
            // only when a holder is created.
            view.tag = checkedHolder
            return DataHolder(view)

        } else if (viewType == TYPE_LINK) {
            val view = LinkHolder.inflateView(activity, parent)
            checkedHolder = LinkHolder(activity, view, linkHelper!!, allowViewSubreddit, selftextCallback, controlsCallback)
            checkedHolder.setExcludeFlag(excludeFlag)
            view.tag = checkedHolder
            return DataHolder(view)
        } else if (viewType == TYPE_BANNER) {
            return infeedAdHandler?.createAdView(activity, parent)!!
        } else {
            val view: View
            if (viewType == TYPE_LOADING) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false)
                return DataHolder(view)
            } else if (viewType == TYPE_EMPTY) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false)
                return DataHolder(view)
            } else if (viewType == TYPE_ERROR) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_error, parent, false)
                // tapping the error row clears it so loading can be retried
                view.setOnClickListener(View.OnClickListener {
                    error = null
                    notifyDataSetChanged()
                })
                return DataHolder(view)
            } else {
                // Unknown view types fall back to the empty layout.
                view = LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false)
                return DataHolder(view)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_CARD || viewType == TYPE_LINK) {
            val holder = viewHolder.itemView.tag as LinkBaseHolder
            holder.setSelected(selected == position)
            holder.updateView(getItem(position))
            val flippable = holder as Flippable
            // Registering on every bind keeps both callbacks aware of the holders currently in
            // use.
            selftextCallback.onHolderCreated(flippable)
            controlsCallback.onHolderCreated(flippable)
        } else if (viewType == TYPE_BANNER) {
            infeedAdHandler?.bindAdView(viewHolder, linkItems, position)
        } else if (viewType == TYPE_LOADING) {
            val handler = Handler()
            // Posting defers the load until after the bind pass, because the load ends in
            // notifyDataSetChanged, which RecyclerView rejects while it is computing a layout.
            handler.post { this@LinksAdapter.loadindData() }
        } else if (viewType == TYPE_EMPTY) {
            viewHolder.itemView.findViewById<TextView>(R.id.reason).text = emptyDetails
        } else if (viewType == TYPE_ERROR) viewHolder.itemView.findViewById<TextView>(R.id.errorText).text = error
        else
            viewHolder.itemView.findViewById<TextView>(R.id.reason).text = emptyDetails
    }

    // Public Operations
    fun loadindData() {
        // Repeated binds of the loading row start nothing while a load is pending, once the server
        // reports no more items, or while an error is shown.
        if (!loading && hasMore && error == null) {
            loading = true
            onLoadMore()
        }
    }

    fun setCardMode(cardMode: Boolean) {
        this.cardMode = cardMode
        // The ad handler rebuilds its ad items for the new layout before the redraw.
        infeedAdHandler?.refreshAds(activity, linkItems, cardMode)
        notifyDataSetChanged()
    }

    fun loadReplace() {
        LinksetManager.resetHideRead(activity)
        doLoadMore(LinksetManager.LOAD_REPLACE)
    }

    fun onLoadMore() {
        // The callback clears linkItems and adds every result item, so each plan ends with the
        // list equal to the manager's result.
        val loadPlan = if (linkItems.size == 0) LinksetManager.LOAD_INIT else LinksetManager.LOAD_AFTER
        doLoadMore(loadPlan)
    }

    fun removeAndGetNext(link: Link): Link? {
        // first lets find the 'old' item
        var i: Int
        i = linkItems.size - 1
        while (i >= 0) {
            // Matches on id rather than object identity and scans from the end, so the last entry
            // with that id is found.
            if (linkItems[i] is Link && (linkItems[i] as Link).id == link.id) break
            i--
        }
        if (i == -1) return null

        // find next available item
        var next: Link? = null

        // look after the removed item first, then before it
        var j = i + 1
        // Example: with [L1, Ad, L2, L3], removing L1 skips the ad and returns L2; removing L3
        // finds nothing after it and steps back to L2; with a single link the result is null.
        while (j < linkItems.size && linkItems[j] !is Link) j++
        if (j >= linkItems.size) {
            j = i - 1
            while (j >= 0 && linkItems[j] !is Link) j--
        }
        if (j >= 0 && j < linkItems.size) next = linkItems[j] as Link

        // The neighbour is read before removal so the indices are still valid; callers do the
        // notify.
        linkItems.removeAt(i)
        return next
    }

    fun doLoadMore(loadPlan: Int) {
        LinksetManager.loadLinkset(activity, activity, linksetKey, loadPlan, object : Tasks.OnCompleteListener<LinksetManager.LinksetResult>() {
            override fun onComplete(result: LinksetManager.LinksetResult?) {
                linkItems.clear()
                linkItems.addAll(result!!.items)
                // Only an empty linkset whose key matches this name, ignoring case, gets the
                // specific empty message.
                if ( linkItems.size == 0 && linksetKey.redditId.toString().equals("friends", true)) {
                    emptyDetails = activity.getString(R.string.you_have_no_friends)
                } else {
                    emptyDetails = null
                }

                if (linkItems.size > 0) {
                    val mostRecent = linkItems[0] as Link
                    // Computed before loadSuccess inserts ads, so index 0 is the first result
                    // link; the flag is true when its subreddit differs from the key's name,
                    // ignoring case.
                    allowViewSubreddit = !linksetKey.redditId.name.equals(mostRecent.subreddit, true)
                } else {
                    allowViewSubreddit = false
                }
                hasMore = result.more
                loadSuccess()
            }

            override fun onCancel(reason: String) {
                // Reasons containing 403 are replaced by a readable message; all others are shown
                // as given.
                val errorMsg: String = if (reason.contains("403")) "This subreddit is private" else reason
                loadError(errorMsg)
            }

        })
    }

    protected fun loadSuccess() {
        initialized = true
        loading = false
        // Ads are inserted into the freshly replaced list after each successful load.
        infeedAdHandler?.addAdViews(activity, linkItems, cardMode)
        notifyDataSetChanged()
        onLoadListener?.onLoadComplete()
    }

    protected fun loadError(msg: String?) {
        // A null message still becomes non-null, so the error row appears.
        error = msg ?: "error"
        initialized = true
        loading = false
        notifyDataSetChanged()
        onLoadListener?.onLoadComplete()
    }

    fun getItem(position: Int): Any? =
        if (position >= 0 && position < linkItems.size) linkItems[position] else null

    fun requery() {
        // Ad items are cached before the manager rewrites the list with filtered links, then put
        // back afterwards.
        infeedAdHandler?.cacheAdItems(linkItems)
        LinksetManager.fetchFilteredLinks(activity, linksetKey, linkItems)
        // re-add ad items to the display list
        infeedAdHandler?.popullateAdsIfAny(linkItems)
        notifyDataSetChanged()
    }

    fun reset() {
        LinksetManager.clearLinkset(linksetKey)
        LinksetManager.resetHideRead(activity)
        // initialized is left as it is, and the next bind of the loading row loads with LOAD_INIT
        // because the list is empty.
        resetStates()
    }

    // internal flag reset operations
    private fun resetStates() {
        linkItems.clear()
        hasMore = true
        error = null
        notifyDataSetChanged()
    }

    // Adapter Events
    fun onResume() {
        infeedAdHandler?.resumeAds()
    }

    fun onPause() {
        infeedAdHandler?.pauseAds()
    }

    fun onDestroy() {
        // Releases the linkset held for this activity, then destroys the ads.
        LinksetManager.releaseLinkset(activity)
        infeedAdHandler?.destroyAds()
    }

    // Link Events
    fun setSelection(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    fun setSelection(link: Link) {
        val index = getItemPosition(link)
        setSelection(index)
    }

    fun getItemPosition(link: Link): Int {
        // Uses Link equality; -1 when the link is absent, which matches no row.
        return linkItems.indexOf(link)
    }

    fun hasFlipped(): Boolean {
        return controlsCallback.hasFlipped()
    }

    fun hideAllControls() {
        BaseHolder.hideAllControls(controlsCallback)
        notifyDataSetChanged()
    }

    // Properties

    fun getSelection(): Int {
        return selected
    }

    // Static Subclasses
    class DataHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    private inner class DetailLinkHelper
        (activity: Activity) : LinkHelper(activity) {

        override fun onOpen(link: Link) {
            // Opening a link is treated as opening its comments, which also selects it, so the row
            // is highlighted.
            onComments(link)
        }

        override fun onComments(link: Link) {
            super.onComments(link)
            setSelection(link)
        }
    }

    fun setOnLoadListener(listener: OnLoadListener) {
        this.onLoadListener = listener
    }

    companion object {
        private const val TYPE_LOADING = 0
        private const val TYPE_EMPTY = 1
        private const val TYPE_ERROR = 2
        private const val TYPE_LINK = 3
        private const val TYPE_CARD = 4

        /**
         * The values must stay distinct because getItemViewType and onCreateViewHolder pick a
         * layout by comparing with them.
         */
        private const val TYPE_BANNER = 5
    }
}
