/*
 * A horizontally scrolling strip of text tabs built from a ViewPager's adapter titles. The
 * indicator registers itself as the pager's page-change listener. Tab clicks and onPageSelected
 * both lead to setCurrentItem, which records selectedIndex, syncs the pager, dims the other tabs
 * and centres the chosen one. setCurrentItem then invalidates the view so dispatchDraw paints the
 * underline. Tabs are rebuilt only in notifyDataSetChanged, so it has to be called again whenever
 * the adapter's pages change.
 */
package com.cysario.baconreader.tabpageindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cysario.baconreader.utils.ThemeHelper
import com.cysario.baconreader.utils.Utils

/**
 * Row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * shows its page; the current tab is underlined and scrolled into view. Page changes are passed
 * on to the listener set with setOnPageChangeListener.
 */
class TabPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs), ViewPager.OnPageChangeListener {

    private val tabLayout = LinearLayout(context)
    private val indicatorPaint = Paint().apply { color = Color.WHITE }
    /**
     * Underline height, 3dp converted to pixels.
     */
    private val indicatorHeight = Utils.dpToPx(3)
    private var viewPager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null
    /**
     * Index that dispatchDraw underlines; if no tab has this index, nothing is drawn.
     */
    private var selectedIndex = 0

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        tabLayout.orientation = LinearLayout.HORIZONTAL
        addView(tabLayout, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(pager: ViewPager) {
        // Passing the same pager again does nothing; otherwise the old pager stops calling this
        // indicator.
        if (viewPager === pager) return
        viewPager?.removeOnPageChangeListener(this)
        // Throws IllegalStateException before any state changes if the pager has no adapter yet.
        checkNotNull(pager.adapter) { "ViewPager does not have adapter instance." }
        viewPager = pager
        pager.addOnPageChangeListener(this)
        notifyDataSetChanged()
    }

    fun setViewPager(pager: ViewPager, initialPosition: Int) {
        setViewPager(pager)
        setCurrentItem(initialPosition)
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        this.listener = listener
    }

    /**
     * Rebuilds the tabs from the adapter's titles.
     */
    fun notifyDataSetChanged() {
        val adapter = viewPager?.adapter ?: return
        tabLayout.removeAllViews()
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            // A null title gives an empty tab.
            tab.text = (adapter.getPageTitle(i) ?: "").toString().uppercase()
            tab.gravity = Gravity.CENTER
            tab.setTextColor(Color.WHITE)
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tab.setPadding(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0)
            ThemeHelper.applyRobotoMedium(tab)
            // Setting the pager's item fires onPageSelected, which then updates the tabs through
            // setCurrentItem.
            tab.setOnClickListener { viewPager?.currentItem = i }
            tabLayout.addView(tab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Reapplies the pager's current page to the freshly built tabs.
        setCurrentItem(viewPager?.currentItem ?: 0)
    }

    fun setCurrentItem(item: Int) {
        val pager = viewPager ?: return
        selectedIndex = item
        // The equality check ends the loop in which setting currentItem triggers onPageSelected,
        // which calls back here.
        if (pager.currentItem != item) pager.currentItem = item
        for (i in 0 until tabLayout.childCount) {
            val tab = tabLayout.getChildAt(i)
            tab.isSelected = i == item
            tab.alpha = if (i == item) 1f else 0.7f
        }
        // Posted so the scroll runs on the view's message queue after the calls now pending on it.
        // Example: a tab at left 300 with width 100 in a 400-pixel strip scrolls to 300 - (400 -
        // 100) / 2 = 150, which centres it.
        tabLayout.getChildAt(item)?.let { tab ->
            post { smoothScrollTo(tab.left - (width - tab.width) / 2, 0) }
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The underline is drawn after the children so it lies on top, along the bottom
        // indicatorHeight pixels under the selected tab.
        super.dispatchDraw(canvas)
        val tab = tabLayout.getChildAt(selectedIndex) ?: return
        canvas.drawRect(tab.left.toFloat(), (height - indicatorHeight).toFloat(),
            tab.right.toFloat(), height.toFloat(), indicatorPaint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Scroll progress is forwarded unchanged; the underline only moves on selection.
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        setCurrentItem(position)
        listener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
