/*
 * Shows a post's awards in two ways: a compact strip of up to three award icons plus a total-count
 * label inside a caller's layout, and a full-screen list opened with the awards passed as a
 * parcelable extra. displayAwards rebuilds the strip on each call after checking the hide
 * preferences, which differ between the front page and other screens, and styles the label through
 * setAwardsFont. launchAwardsActivity starts this activity for a non-empty list and logs an
 * analytics event, or shows a dialog for an empty one. onCreate reads the extra, builds the
 * adapter over awardList, then fills that list, so initView must run before getAwardList.
 */
package com.cysario.baconreader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cysario.baconreader.adapters.AwardsAdapter
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.reddit.RedditAward
import com.cysario.baconreader.utils.ThemeHelper
import com.cysario.baconreader.utils.Utils
import com.cysario.baconreader.ui.main.MainActivity

class AwardsActivity : ToolbarActivity() {
    private lateinit var recyclerViewAwards : RecyclerView
    private lateinit var awardsAdapter: AwardsAdapter
    /**
     * The adapter receives this same list instance, so it is filled in place rather than replaced.
     */
    private val awardList = mutableListOf<RedditAward>()

    companion object {
        val EXTRA_LINK_AWARDS = "EXTRA_LINK_AWARDS"

        fun displayAwards(act: Activity?, awardList : List<RedditAward>?, awardLayout : ViewGroup?, lineHeight : Int, markIsRead: Boolean){
            if(act == null) return
            // Only MainActivity counts as the front page; any other activity falls under the
            // detail-view hide preference and font rules.
            val isFromFrontPage = act is MainActivity

            if (Preferences.hideAwardIcons() && isFromFrontPage)
                return

            if (Preferences.hideAwardIconsOnDetailView() && !isFromFrontPage)
                return

            if(awardList != null && awardLayout != null) {
                // Clearing first lets a reused layout be rebound without icons and labels piling
                // up from earlier calls.
                if(awardLayout.childCount > 0) awardLayout.removeAllViews()

                // The cast makes ArrayList the required runtime type of awardList.
                val awards = awardList as ArrayList<RedditAward>
                if(awards.size > 0) {
                    // show at most the first three award icons
                    val displayAwards = arrayListOf<String>()
                    displayAwards.add(awards[0].iconUrl)
                    if(awards.size > 1)
                        displayAwards.add(awards[1].iconUrl)
                    if(awards.size > 2)
                        displayAwards.add(awards[2].iconUrl)

                    displayAwards.forEach { iconUrl ->
                        val imageView = ImageView(act)
                        // Icons are square and slightly smaller than the text line: lineHeight
                        // minus 3dp converted to pixels. The margins set here and on the label are
                        // raw pixels, since LayoutParams margins are in px.
                        val imageSize = lineHeight - Utils.dpToPx(3)
                        val iconLayoutParams = LinearLayout.LayoutParams(imageSize, imageSize).apply {
                            marginEnd = 5
                        }
                        imageView.layoutParams = iconLayoutParams
                        // Glide.with rejects a destroyed activity, so the load is skipped in that
                        // case, and the ImageView is still added but left empty.
                        if (!act.isDestroyed) {
                            Glide.with(act).load(iconUrl).apply (RequestOptions().dontAnimate()).into(imageView)
                        }
                        awardLayout.addView(imageView)
                    }

                    val textView = TextView(act)
                    val textLayoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = 2
                    }
                    textView.layoutParams = textLayoutParams
                    // When the counts sum to zero the label is an empty string, but the TextView
                    // is still added.
                    textView.text = getTotalAwardsLabel(awards)
                    setAwardsFont(act, textView, markIsRead)

                    awardLayout.addView(textView)
                }
            }
        }

        fun launchAwardsActivity(context : Context?, awardList : List<RedditAward>?){
            if(context != null && awardList != null) {
                // putParcelableArrayListExtra takes an ArrayList, which is why the list is cast
                // here.
                val awards = awardList as ArrayList<RedditAward>
                if(awards.size > 0) {
                    val awardsIntent = Intent(context, AwardsActivity::class.java)
                    awardsIntent.putParcelableArrayListExtra(
                        EXTRA_LINK_AWARDS,
                        awards
                    )
                    context.startActivity(awardsIntent)
                    // The analytics event is sent only on the non-empty path, after the activity
                    // has been started.
                    sendAwardViewFlurry(context)
                }
                else {
                    val dlg = AlertDialog.Builder(context)
                        .setMessage("Item has not been awarded")
                        .setPositiveButton("OK") { dialog, _ ->
                            dialog?.dismiss()
                        }
                    dlg.show()
                }
            }
        }

        private fun setAwardsFont(context: Context, awardText: TextView?, markIsRead : Boolean) {
            if (awardText != null) {
                // Every path uses the 12.2 size. Only colour and typeface vary, by theme,
                // front-page list mode and read state.
                ThemeHelper.applyFontSize(awardText, 12.2f)
                if (Preferences.isThemeLight()) {
                    // light theme: font and color depend on list or card view
                    if (context is MainActivity && !Preferences.getFrontCardMode()) {
                        ThemeHelper.applyRobotoRegular(awardText)
                        awardText.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor))
                    } else {
                        ThemeHelper.applyRobotoMedium(awardText)
                        awardText.setTextColor(ThemeHelper.getData(R.attr.secondaryTextColor))
                    }
                } else {
                    // dark theme: dimmed color for read items and the detail view
                    if ((markIsRead || context is DetailActivity)) {
                        awardText.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor))
                    } else {
                        awardText.setTextColor(ThemeHelper.getData(R.attr.secondaryTextColor))
                    }
                    if (context is MainActivity && !Preferences.getFrontCardMode()) {
                        // apply roboto regular for dark theme list view
                        ThemeHelper.applyRobotoRegular(awardText)
                    } else {
                        // apply roboto medium for all other scenario
                        ThemeHelper.applyRobotoMedium(awardText)
                    }
                }
            }
        }

        // Sums count over all entries rather than counting entries. The word becomes plural once
        // the running total passes 1. Counts 1 and 2 give "(3 awards)", a single count of 1 gives
        // "(1 award)", and a zero total gives an empty string.
        private fun getTotalAwardsLabel(awardList : List<RedditAward>) : String{
            var totalAwardNumber = 0
            var awardAtSign = "award"
            awardList.forEach { award ->
                totalAwardNumber += award.count
                if(awardAtSign != "awards" && totalAwardNumber > 1) awardAtSign = "awards"
            }
            return if (totalAwardNumber > 0) {
                "($totalAwardNumber $awardAtSign)"
            } else {
                ""
            }
        }

        // The event map uses the page type as its key and the view name as its value. For example,
        // DetailActivity with card mode on logs {"detail_slideshow": "Slideshow_View"}, and any
        // other context with card mode off logs {"list_card": "List_View"}.
        private fun sendAwardViewFlurry(context: Context) {
            var pageType: String
            var activeHeader: String
            // Log which view the awards were opened from
            if (context is DetailActivity) {
                activeHeader = if (Preferences.getCardMode()) {
                    "Slideshow_View"
                } else {
                    "Detail_View"
                }
                pageType = "detail_slideshow"
            } else {
                activeHeader = if (Preferences.getFrontCardMode()) {
                    "Card_View"
                } else {
                    "List_View"
                }
                pageType = "list_card"

            }
            val awardEvent = mapOf(
                pageType to activeHeader
            )
            FlurryHelper.logEvent("View_Awards", awardEvent)
        }

        // The caller chooses the page label. It is sent under the fixed key "page_type", unlike
        // the view event.
        fun sendAwardHideFlurry(page : String) {
            val awardEvent = mapOf(
                "page_type" to page
            )
            FlurryHelper.logEvent("Hide_Awards", awardEvent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards)
        createToolbar()
        setToolbarTitle("Awards")

        recyclerViewAwards = findViewById(R.id.recyclerView_awards)
        // This is null when the intent carries no awards extra; getAwardList then leaves the list
        // empty.
        val awardsArrayList = intent?.getParcelableArrayListExtra<RedditAward>(EXTRA_LINK_AWARDS)
        initView(this)
        getAwardList(awardsArrayList)
    }

    private fun initView(context: Context){
        // The adapter is built over the still-empty awardList, so the data added later becomes
        // visible through this shared reference.
        awardsAdapter = AwardsAdapter(context, awardList)
        val mLayoutManager : RecyclerView.LayoutManager = LinearLayoutManager(context)
        (mLayoutManager as LinearLayoutManager).orientation = RecyclerView.VERTICAL
        recyclerViewAwards.layoutManager = mLayoutManager
        recyclerViewAwards.adapter = awardsAdapter
    }

    private fun getAwardList(awrds : List<RedditAward>?) {
        if (awrds != null) {
            awardList.addAll(awrds)
            // A notify call is needed because the adapter was attached before the list was filled.
            awardsAdapter.notifyDataSetChanged()
        }
    }
}
