/*
 * Decides when to show an in-app review prompt and handles the user's choice in it. Session time
 * is added to a persisted total, and once isTimeToShow finds at least limitTime and isAvailable
 * passes, showReview inflates a dialog whose list is backed by a ReviewAdapter given this object.
 * Each click handler calls the Review default first, then dismisses the stored dialog. The market
 * and email handlers then launch an outside activity, so activity must be set beforehand.
 */
package com.cysario.baconreader.review

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.R
import com.cysario.baconreader.ads.billing.PurchaseHandler
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.utils.Distribution
import com.cysario.baconreader.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReviewLegacyImpl : Review {
    private var dialog: AlertDialog? = null
    /**
     * 1000 * 60 * 60 = 3,600,000, one hour in milliseconds.
     */
    override val limitTime: Int = 1000 * 60 * 60
    override var timeSession: Long = 0
        set(value) {
            Preferences.setTimeSessionTotal(globalSessionTime + value)
            field = value
        }
    override var activity: Activity? = null
    override var startedAt: Long = 0
    override var isFirstLaunchAfterUpdate: Boolean = false

    private val showReviewDate: Long
        get() = Preferences.getShowReviewTs()

    override fun isShownToday(): Boolean {
            // Compares day-month-year strings, so any timestamp on the same calendar day in the
            // device's default time zone counts as today.
            val dt = SimpleDateFormat("dd_MM_yyyy", Locale.getDefault())
            return dt.format(Date(showReviewDate)) == dt.format(Date())
        }

    override var globalSessionTime: Long
        get() = Preferences.getTimeSessionTotal()
        set(value) = Preferences.setTimeSessionTotal(value)

    /**
     * All four checks must hold; the prompt is also skipped for the whole first launch after an
     * update.
     */
    override fun isAvailable(): Boolean
        = Distribution.isGoogle() && isReviewVisible() && !isShownToday() && !isFirstLaunchAfterUpdate

    override fun isReviewVisible(): Boolean = Preferences.getReviewVisible()

    override fun isTimeToShow(): Boolean = globalSessionTime >= limitTime

    override fun showReview() {
        // Reset before the activity checks, so the timer restarts even when no dialog can be
        // shown.
        globalSessionTime = 0
        val activity = activity ?: return
        // Showing a dialog on a finishing or destroyed activity fails because its window token is
        // no longer valid.
        if (activity.isFinishing || activity.isDestroyed) return

        val view: View = LayoutInflater.from(activity).inflate(R.layout.review, null)

        val listViewReview = view.findViewById<View>(R.id.listview) as ListView

        listViewReview.adapter = ReviewAdapter(this)

        dialog = AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setOnCancelListener {
                    clickCloseForever()
                    FlurryHelper.logEvent("Review_Back")
                }
                .setView(view).create()
        dialog?.show()
        // Recorded after showing, so isShownToday blocks a second prompt on the same day.
        Preferences.setShowReviewTs()
        FlurryHelper.logEvent("Review_Show")
    }

    override fun clickCloseForever() {
        super.clickCloseForever()
        dialog?.dismiss()
    }

    override fun clickLater() {
        super.clickLater()
        dialog?.dismiss()
    }

    override fun clickMarket() {
        super.clickMarket()
        dialog?.dismiss()
        // The dialog is dismissed even when no activity is attached; only the store launch is
        // skipped.
        val activity = activity ?: return

        val pkg: String = activity.applicationContext.packageName

        val uris = arrayOf("market://details?id=$pkg",
                "http://play.google.com/store/apps/details?id=$pkg")
        // Fall back to the web store page when no app handles market:// links
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uris[0])))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uris[1])))
        }
        FlurryHelper.logEvent("Review_LoveIt")
    }

    override fun clickEmail() {
        super.clickEmail()
        dialog?.dismiss()
        val activity = activity ?: return
        val sb = StringBuilder()
        // Leading blank lines leave room for the user's own message above the device details.
        sb.append("\n\n\n")
        if (PurchaseHandler.getInstance(activity).isPro()) {
            sb.append("PRO USER")
            sb.append("\n")
        }
        sb.append("Device: ").append(Build.MODEL)
                .append("\nAndroid Version: ").append(Build.VERSION.RELEASE)
                .append("\n").append(activity.getString(R.string.app_name)).append(" ").append(Utils.getVersionInfo(activity))
                .append("\n").append("Distribution: ").append(Utils.getDistribution()).append('\n')
        // The message/rfc822 type narrows the chooser to apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL,
                        arrayOf(activity.resources.getString(R.string.back_email)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.resources.getString(R.string.review_email_title))
                .putExtra(Intent.EXTRA_TEXT, sb.toString())
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
    }
}
