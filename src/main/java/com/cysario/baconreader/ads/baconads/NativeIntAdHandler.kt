/*
 * Decides which positions in a swipeable list of posts show a native ad, keeping ad slots 20
 * positions apart in mAdIndexList. The first loadNativeAd call seeds the list with earlier slots
 * and sets the next slot ahead. renderNativeAd and isAdShown push the next slot forward each time
 * an ad slot is reached, and getInsertAdIndex reports that slot two positions early. Each newly
 * added slot also collects the post URLs around it for ContentMapper when it is enabled.
 */
package com.cysario.baconreader.ads.baconads

import android.content.Context
import com.cysario.baconreader.reddit.Link

class NativeIntAdHandler(var context: Context) {

    private val DETAILPAGE_SWIPE_COUNT = 20
    private var mNativeAdSwipeCounter = DETAILPAGE_SWIPE_COUNT
    private var adInsertGap: Int = 2
    private val mAdIndexList = mutableListOf<Int>()
    private var itemList = listOf<Link>()
    private var adjacentUrlList = mutableListOf<String>()
    private var mInitialAdIndex: Int = -1
    private var mNextAdIndex: Int = -1

    companion object {
        val pageTitle = "Advertisement"
    }

    fun getInsertAdIndex(position: Int): Int {
        // Answers only when the caller is exactly adInsertGap before the next slot; for example, a
        // next slot of 65 gives 65 for position 63 and 0 for any other position.
        if (position == (mNextAdIndex - adInsertGap)) {
            val nativeAdItemIndex = mNextAdIndex
            if (mAdIndexList.contains(nativeAdItemIndex) and isAdAvailable()) {
                return nativeAdItemIndex
            }
        }
        return 0
    }

    fun loadNativeAd(position: Int, items: List<Link>) {
        if (mNativeAdSwipeCounter == 0) return
        if (itemList.isEmpty()) {
            itemList = items
        }
        var itemSize = items.size
        handleInitialAdIndex(position, itemSize)
    }

    private fun handleInitialAdIndex(position: Int, itemSize: Int) {
        // Runs only while no next slot exists, that is on the first call or after reset. For
        // example, position 45 with 100 items adds 25 as an earlier slot, then sets the next slot
        // to 65.
        if (mNextAdIndex == -1) {
            mInitialAdIndex = position
            prepareAdIndices(position)
            val initialAdIndex =
                if (position >= itemSize) position + adInsertGap else position
            setNexAdIndex(initialAdIndex)
        }
    }

    fun isAdShown(position: Int, link: Link): Boolean {
        if ((mAdIndexList.contains(position) and (link.name == pageTitle))) {
            setNexAdIndex(position)
            addSelectedInitialIndex()
            return true
        }
        return false
    }

    private fun setNexAdIndex(position: Int) {
        mNextAdIndex = (position + mNativeAdSwipeCounter)
        if (!mAdIndexList.contains((mNextAdIndex).toInt())) {
            mAdIndexList.add(mNextAdIndex)
            updateAdjacentPosts(mNextAdIndex)
        }
    }

    private fun prepareAdIndices(position: Int) {
        // Walks back in steps of 20 while the slot is at least 10; from 45 this adds 25 and stops
        // at 5.
        val previousAdIndex = position - mNativeAdSwipeCounter
        if (previousAdIndex >= (mNativeAdSwipeCounter / 2)) {
            mAdIndexList.add(previousAdIndex)
            prepareAdIndices(previousAdIndex)
        }
    }

    private fun addSelectedInitialIndex() {
        // The starting position becomes an ad slot only after an ad has been shown, and only if it
        // is at least 10.
        if (!mAdIndexList.contains(mInitialAdIndex) && mInitialAdIndex >= (mNativeAdSwipeCounter / 2)) {
            mAdIndexList.add(mInitialAdIndex)
        }
    }

    fun renderNativeAd(position: Int): NativeAdFragment? {
        var nativeAdFragment: NativeAdFragment? =
            null
        if ((mAdIndexList.contains(position) and isAdAvailable())) {
            setNexAdIndex(position)
            nativeAdFragment = NativeAdFragment.newInstance()
        }
        return nativeAdFragment
    }

    fun reset() {
        mNextAdIndex = -1
        mAdIndexList.clear()
    }

    fun updateAdjacentPosts(nextAdIndex: Int) {
        val itemSize = itemList.size
        if (itemList.isEmpty()) return
        val adJacentIndices = mutableListOf<Int>()
        val previousPositionTwo = nextAdIndex - 2
        val previousPositionOne = nextAdIndex - 1
        val nextPositionOne = nextAdIndex + 1
        // Near the end of the list the current and following indices are pulled back inside it;
        // with 100 items and slot 100 the indices are 98, 99, 98 and 97.
        val currentPosition = if(nextAdIndex >= itemSize) nextAdIndex - 2 else nextAdIndex
        val nextPositionTwo = if(nextPositionOne >= itemSize) nextAdIndex - 3 else nextPositionOne
        adJacentIndices.add(previousPositionTwo)
        adJacentIndices.add(previousPositionOne)
        adJacentIndices.add(currentPosition)
        adJacentIndices.add(nextPositionTwo)
        if (ContentMapper.isEnabled) {
            getAdjacentLinkUrls(adJacentIndices)
            ContentMapper.setFullscreenAdContentUrl(adjacentUrlList)
        }
    }

    fun getAdjacentLinkUrls(positons: MutableList<Int>): MutableList<String> {
        adjacentUrlList.clear()
        for (i in positons) {
            if(i < itemList.size) {
                var post = itemList[i]
                var link = ContentMapper.getPostUrl(post)
                adjacentUrlList.add(link)
            }
        }
        return adjacentUrlList
    }

    private fun isAdAvailable(): Boolean {
        return true
    }
}
