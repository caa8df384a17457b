/*
 * Shows a user's profile as a set of paged listings, with an overview page first and then one page
 * for each listing type; the liked, disliked, hidden, saved and mod-queue pages appear only when
 * the profile belongs to the signed-in user. initPages reads the user and type extras from the
 * intent, works out isCurrent, and fills titles and pages in matching order. isCurrent also
 * decides whether the compose menu is offered. A sort row opens a popup; choosing an entry stores
 * its lowercase label in currentSortedText, shows it in the sort title and refreshes every page.
 * Selecting a link opens DetailActivity with that link.
 */
package com.cysario.baconreader

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.collection.LongSparseArray
import androidx.core.view.iterator

import com.cysario.baconreader.adapters.LinkHelper
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.data.SessionManager
import com.cysario.baconreader.reddit.Link
import com.cysario.baconreader.utils.log
import com.cysario.baconreader.utils.logBundleSize
import com.cysario.baconreader.utils.ThemeHelper
import com.cysario.baconreader.utils.Utils

import java.util.Locale

class ProfileActivity : PageActivity(), LinkHelper.OnLinkSelectedListener {
    private var username: String? = null
    private var type: String? = null
    /**
     * True when the given username matches the session's username ignoring case, or when no
     * username is given but a session exists.
     */
    private var isCurrent = false
    private var sorts = LongSparseArray<String>()
    private var sortPopup: PopupMenu? = null
    private var sortTitle: TextView? = null
    /**
     * Kept in lowercase. It is shown capitalized in sortTitle and matched against popup item
     * titles ignoring case, so "new" shows as "New" and checks a "New" item.
     */
    var currentSortedText: String = "new"
    override fun onCreate(savedInstanceState: Bundle?) {
        // Drop the saved fragment state so the pages are rebuilt from scratch
        if (savedInstanceState != null && savedInstanceState.containsKey("android:support:fragments")) {
            savedInstanceState.remove("android:support:fragments")
        }
        super.onCreate(savedInstanceState)
        cachePendingSaveMedia = HashMap()
        val sortLayout = findViewById<View>(R.id.sortLayout)
        sortLayout.visibility = View.VISIBLE
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The top margin of 45dp leaves room for the sort row above the pager. The other three
        // sides reuse the pager's current edge coordinates as margins.
        params.setMargins(
            pager.left,
            Utils.dpToPx(45),
            pager.right,
            pager.bottom
        )
        pager.layoutParams = params
        sortLayout.setOnClickListener(sortClick)
        // The popup opens at the sortPopupAnchor view, is filled from the sort_history menu and is
        // aligned to the end.
        sortPopup = PopupMenu(this, findViewById(R.id.sortPopupAnchor))
            .apply { inflate(R.menu.sort_history) }
        sortPopup!!.gravity = Gravity.END
        sortPopup!!.setOnMenuItemClickListener(sortPopupClick)
        sortTitle = this@ProfileActivity.findViewById(R.id.sortTitle)
        ThemeHelper.applyRobotoRegular(sortTitle)
        sortTitle?.setText(currentSortedText.capitalize())
    }

    private val sortClick = View.OnClickListener {
        sortPopup?.menu?.apply {
            // Only the item whose title matches currentSortedText is checked here; the checked
            // state of the other items is left as it was.
            for (item in this) {
                if (item.title.toString().equals(currentSortedText, ignoreCase = true)) {
                    item.isChecked = true
                }
            }
        }
        sortPopup?.show()
    }
    private val sortPopupClick =
        PopupMenu.OnMenuItemClickListener { item ->
            val sortText = item.title.toString().lowercase(Locale.getDefault())
            currentSortedText = sortText
           sortTitle?.setText(sortText.capitalize())
            Log.d("RefreshingView", ": $pages")
            for (fragment in pages) {
                fragment?.doRefresh()
            }
            true
        }

    override fun initPages() {
        username = intent.getStringExtra(EXTRA_USER)
        type = intent.getStringExtra(EXTRA_TYPE)
        // Example: extra "Alice" with session user "alice" gives true; with no extra and a session
        // it also gives true; with no session it is always false.
        isCurrent = if (username != null && SessionManager.hasCurrent()) username.equals(
            SessionManager.getUsername(),
            ignoreCase = true
        ) else username == null && SessionManager.hasCurrent()
        setToolbarTitle(if (username == null) "Profile" else username)

        // The overview page is always added first, at index 0, whoever the profile belongs to.
        var fragment: PageFragment? = ProfileOverviewPage.newInstance(username, TYPES[0])
        titles.add(TYPE_TITLES[0])
        pages.add(fragment)

        val count = TYPES.size
        // The loop starts at 1 because the overview is already added, and it appends titles and
        // pages together so their indices stay paired. For another user's profile the five private
        // types are skipped, which leaves OVERVIEW, COMMENTS, POSTS and GILDED.
        for (i in 1 until count) {
            val t = TYPES[i]
            // Private listings are only shown on the signed-in user's own profile
            val isPrivateType = t == "liked" || t == "disliked" || t == "hidden" || t == "saved" || t == "modqueue"
            if (isPrivateType && !isCurrent) continue
            fragment = ProfilePage.newInstance(username, t)
            // The requested type picks the starting page. "overview" is never matched here, and a
            // private type asked for on someone else's profile leaves currentPage untouched by
            // this loop.
            if (t == type) {
                currentPage = fragment
            }
            pages.add(fragment)
            titles.add(TYPE_TITLES[i])
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the timed profile-view event that onStop ends, so each resume and stop pair forms
        // one timed span.
        FlurryHelper.logTimedEvent("Page_view_profile")
    }

    override fun onStop() {
        super.onStop()
        FlurryHelper.endTimedEvent("Page_view_profile")
    }

    override fun onLinkSelected(link: Link): Boolean {
        val context: Context = this
        val intent = Intent(context, DetailActivity::class.java)
        // The whole Link goes into the extras under "link", and its size is logged against
        // DetailActivity before the activity starts.
        intent.putExtra("link", link)

        // The launch is logged only when the link has a non-empty id.
        if (!TextUtils.isEmpty(link.id)) {
            log(
                "release602", " trying to launch Post Detail Screen from ProfileActivity" +
                        " with Source= ${link.id}", true
            )
        }
        logBundleSize(context, DetailActivity::class.java, intent.extras)
        startActivity(intent)
        // Returns false after starting DetailActivity.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The compose action is offered only on other users' profiles.
        if (!isCurrent) {
            menuInflater.inflate(R.menu.profile, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_compose -> {
                val compose = Intent(this, ComposeMessageActivity::class.java)
                // The recipient is filled in only when the profile was opened for a named user.
                if (username != null) compose.putExtra("user", username)
                startActivity(compose)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        const val EXTRA_USER = "user"
        const val EXTRA_TYPE = "type"
        /**
         * TYPES and TYPE_TITLES are parallel arrays read by the same index, so "submitted" is
         * shown as "POSTS" and "modqueue" as "MOD QUEUE".
         */
        private val TYPES = arrayOf(
            "overview", "comments", "submitted", "gilded",
            "liked", "disliked", "hidden", "saved", "modqueue"
        )
        private val TYPE_TITLES = arrayOf(
            "OVERVIEW", "COMMENTS", "POSTS", "GILDED",
            "LIKED", "DISLIKED", "HIDDEN", "SAVED", "MOD QUEUE"
        )
    }
}
