/*
 * Defines how time spent in each activity is tracked and when the review prompt appears, with
 * default pause and resume logic built on the abstract checks. resume stores the activity and
 * start time, lets onResume claim the event, then calls showReview only when isAvailable and
 * isTimeToShow both hold. pause records the elapsed session time and drops the activity reference.
 * The answer handlers persist the review-visible preference, and all but the market answer log an
 * analytics event. The shared instance is a ReviewLegacyImpl.
 */
package com.cysario.baconreader.review

import android.app.Activity
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.analytics.FlurryHelper
import timber.log.Timber

/**
 * Tracks the time spent in the app and decides when the review prompt is shown.
 */
interface Review {
    fun isAvailable(): Boolean

    fun showReview()
    fun isShownToday(): Boolean
    var timeSession: Long
    var startedAt: Long

    var activity: Activity?

    fun isTimeToShow(): Boolean

    fun isReviewVisible(): Boolean

    fun onResume(): Boolean {
        return false
    }

    fun onPause(): Boolean {
        return false
    }

    /**
     * With showDebug false, only the text is logged. With true, a full state dump is appended, and
     * building it calls isAvailable, isTimeToShow and the other checks.
     */
    fun log(text: String, showDebug: Boolean = false) {
        val sb = StringBuilder()
        sb.append(" Session lasts ").append(timeSession.toInt() / 1000)
            .append(" seconds activity=").append(activity?.javaClass?.simpleName)
            .append(", globalSessionTime=").append(globalSessionTime)
            .append(", isAvailable=").append(isAvailable())
            .append(", isReviewVisible=").append(isReviewVisible())
            .append(", limitTime=").append(limitTime)
            .append(", isTimeToShow=").append(isTimeToShow())
            .append(", startedAt=").append(startedAt)
            .append(", isShownToday=").append(isShownToday())
            .append(", isFirstLaunchAfterUpdate=").append(isFirstLaunchAfterUpdate)
        Timber.i(text + if (!showDebug) "" else sb)
    }

    var globalSessionTime: Long

    val limitTime: Int

    var isFirstLaunchAfterUpdate: Boolean

    companion object {

        @JvmStatic
        val instance: ReviewLegacyImpl = ReviewLegacyImpl()
    }

    fun pause() {
        // This measures only the last visit, in milliseconds. For example, resumed at 10000 and
        // paused at 70000 gives 60000, which log prints as 60 seconds.
        timeSession = System.currentTimeMillis() - startedAt
        log("pause", false)
        val handled = onPause()
        // Released here and set again by the next resume().
        activity = null
        if (handled) return
        if (!isAvailable()) return
    }

    fun resume(activity: Activity) {
        this.activity = activity
        startedAt = System.currentTimeMillis()
        log("resume", true)
        // A true result means the implementation handled the resume itself, so the default prompt
        // check is skipped.
        if (onResume()) return
        if (!isAvailable() || !isTimeToShow()) return

        if (!isAvailable()) return
        showReview()
    }

    fun clickCloseForever() {
        Preferences.setReviewVisible(false)
        FlurryHelper.logEvent("Review_NoThanks")
    }

    fun clickEmail() {
        Preferences.setReviewVisible(false)
        FlurryHelper.logEvent("Review_NeedWork")
    }

    fun clickLater() {
        // Maybe later keeps the prompt eligible, while the other three answers switch it off.
        Preferences.setReviewVisible(true)
        FlurryHelper.logEvent("Review_MaybeLater")
    }

    fun clickMarket() {
        // Unlike the other answers, no analytics event is logged here.
        Preferences.setReviewVisible(false)
    }
}
