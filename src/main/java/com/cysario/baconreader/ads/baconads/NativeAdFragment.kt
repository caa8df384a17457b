/*
 * Builds a full-size FrameLayout page and, only when AdHelper.showAds allows it, centers a
 * BlendNativeBannerAdView in it; the later lifecycle callbacks forward resume, pause and destroy
 * to that view and do nothing when it was never created.
 */
package com.cysario.baconreader.ads.baconads

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.inmobi.blend.ads.AdConstants
import com.inmobi.blend.ads.BlendAdManager
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView

/**
 * The full-screen native ad page that the detail pager shows between posts (placement
 * "detail_swipe_fullscreen"). The ad view follows the page's lifecycle. With ads off (pro) the
 * page stays empty.
 */
class NativeAdFragment : Fragment() {

    @BlendAdManager.AdType
    private val adType = BlendAdManager.AdType.FULL_SCREEN

    /**
     * Set only in onCreateView and cleared in onDestroyView, so it is null whenever no ad view
     * belongs to the current page view.
     */
    private var adView: BlendNativeBannerAdView? = null

    companion object {
        @JvmStatic
        fun newInstance(): NativeAdFragment = NativeAdFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = FrameLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (AdHelper.showAds(context)) {
            val view = BlendNativeBannerAdView(context, AdConstants.DETAIL_SWIPE_FS, adType)
            layout.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            adView = view
        }
        return layout
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /**
     * Destroyed and cleared before super, so a later onCreateView of the same fragment builds a
     * new ad view instead of reusing a destroyed one.
     */
    override fun onDestroyView() {
        adView?.destroy()
        adView = null
        super.onDestroyView()
    }
}
