/*
 * Lays out RecyclerView children so each one fills only ratio of the list's inner size along the
 * scroll direction, letting the neighbouring child show at the edge. All three layout-params
 * factories pass their result through scaledLayoutParams. That method overwrites only the
 * main-axis dimension and reads the size and paddings current at the moment the params are made.
 */
package com.cysario.baconreader.tabpageindicator

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PeekingLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean,
        /**
         * Share of the RecyclerView's inner size (along the orientation) that each child takes.
         */
        private val ratio: Float = 0.9f) : LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * Horizontal and not reversed, with the default ratio of 0.9.
     */
    constructor(context: Context) : this(context, RecyclerView.HORIZONTAL, false)

    private val horizontalSpace: Int
        get() = width - paddingStart - paddingEnd

    private val verticalSpace: Int
        get() = height - paddingTop - paddingBottom

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val params = super.generateDefaultLayoutParams()
        return scaledLayoutParams(params)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(lp)
        return scaledLayoutParams(params)
    }

    override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(c, attrs)
        return scaledLayoutParams(params)
    }

    /**
     * Example: a width of 1000 with 20 padding on each side gives 960 * 0.9 = 864 px; toInt drops
     * any fraction, and the cross-axis size is left as generated.
     */
    private fun scaledLayoutParams(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        when (orientation) {
            VERTICAL ->
                // verticalSpace excludes the RecyclerView's top/bottom paddings.
                layoutParams.height = (verticalSpace * ratio).toInt()
            HORIZONTAL ->
                // horizontalSpace excludes the RecyclerView's start/end paddings.
                layoutParams.width = (horizontalSpace * ratio).toInt()
        }
        return layoutParams
    }
}
