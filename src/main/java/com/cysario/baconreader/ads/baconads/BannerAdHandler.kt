/*
 * Builds a sticky native banner ad in the given container when ads are allowed, and ties it to the
 * host's lifecycle. The view is made only in init, so if ads were off then, adView stays null and
 * later calls only change the container's visibility. resume fades the container in, pause fades
 * it out, and destroy hides it at once.
 */
package com.cysario.baconreader.ads.baconads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.inmobi.blend.ads.BlendAdManager
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView
import com.cysario.baconreader.DetailActivity

class BannerAdHandler(var context: Context, var container: ViewGroup, var adWidth: Int) {

    /**
     * To set the adType as smart for the banner Ad.
     */
    @BlendAdManager.AdType
    private val adType = "smart"

    private var adView: BlendNativeBannerAdView? = null
    private var adName = "home_sticky_banner"

    /**
     * Sets the ad size, creates the banner ad view and adds it to the container.
     */
    init{
        if (AdHelper.showAds(context)) {
            // A DetailActivity host gets the detail banner name; every other context keeps the
            // home name.
            if(context is DetailActivity) {
                adName = "detail_sticky_banner"
            }
            // The ad size is set from adWidth before the view is built.
            BlendAdManager.setAdSize(context, adWidth)
            adView = BlendNativeBannerAdView(context, adName, adType)
            container.addView(adView)
        }

    }
    /**
     * resumes the banner ad
     */
    fun resume() {
        // Ads are checked again here, so if showAds turns false after creation, the ad is not
        // resumed or shown.
        if (AdHelper.showAds(context)) {
            adView?.let { value ->
                value.resume()
                viewVisibleAnimator(container)
            }
        }
    }

    /**
     * pauses the banner ad view
     */
    fun pause() {
        // The container is faded out even when no ad view was made.
        viewGoneAnimator(container)
        adView?.let { value ->
            value.pause()
        }
    }

    fun destroy() {
        container.visibility = View.GONE
        adView?.let { value ->
            value.destroy()
        }
    }

    private fun viewGoneAnimator(view: View) {
        view.animate().alpha(0f).setDuration(100).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.INVISIBLE
            }
        })
        view.animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.GONE
            }
        })
    }

    private fun viewVisibleAnimator(view: View) {
        // Visibility becomes VISIBLE when the animation starts, so the 500 ms rise to full alpha
        // can be seen.
        view.animate().alpha(1f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.VISIBLE
            }
        })
    }
}
