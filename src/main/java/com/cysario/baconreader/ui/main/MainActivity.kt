/*
 * Hosts the front page: a feed picker, a sort picker and a list of links, plus a side detail pane
 * with its own toolbar and control bar when the tablet design is on. The current feed lives in
 * linksetKey. openFeed, openSort, the drawer and back() replace it and call openLinkset, which
 * refreshes the toolbar titles and swaps in a new LinkListFragment. Links chosen in the list reach
 * onLinkSelected, which either starts DetailActivity or, on tablets, replaces the detail fragment
 * and updates the control bar. Detail-pane transactions are deferred until the activity has
 * resumed, and receivers, ads and timed analytics are paired across matching lifecycle callbacks.
 */
package com.cysario.baconreader.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.collection.LongSparseArray
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.common.base.Joiner
import com.cysario.baconreader.BaconReader
import com.cysario.baconreader.BaseFrontPage
import com.cysario.baconreader.DetailActivity
import com.cysario.baconreader.DrawerHandler
import com.cysario.baconreader.GiveGoldHelper
import com.cysario.baconreader.LinkDetailViewModel
import com.cysario.baconreader.LinkListFragment
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.R
import com.cysario.baconreader.ReloadingFragment
import com.cysario.baconreader.SearchActivity
import com.cysario.baconreader.SidebarActivity
import com.cysario.baconreader.SubmitActivity
import com.cysario.baconreader.UserSwitchHelper
import com.cysario.baconreader.adapters.CommentHelper
import com.cysario.baconreader.adapters.DetailLinkFragment
import com.cysario.baconreader.adapters.FeedAdapter
import com.cysario.baconreader.adapters.LinkHelper
import com.cysario.baconreader.adapters.LinksAdapter
import com.cysario.baconreader.ads.baconads.AdHelper
import com.cysario.baconreader.ads.baconads.BannerAdHandler
import com.cysario.baconreader.ads.billing.PurchaseHandler
import com.cysario.baconreader.analytics.AppsFlyer
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.consents.ConsentManager
import com.cysario.baconreader.controlbar.ControlbarTabletDetail
import com.cysario.baconreader.data.LinksetKey
import com.cysario.baconreader.data.LinksetManager
import com.cysario.baconreader.data.RedditId
import com.cysario.baconreader.data.SessionManager
import com.cysario.baconreader.data.SubredditManager
import com.cysario.baconreader.data.ThreadKey
import com.cysario.baconreader.databinding.ActivityMainBinding
import com.cysario.baconreader.databinding.FrontListlayoutBinding
import com.cysario.baconreader.databinding.ToolbarFrontBinding
import com.cysario.baconreader.reddit.Comment
import com.cysario.baconreader.reddit.Link
import com.cysario.baconreader.reddit.RedditApi
import com.cysario.baconreader.services.workmanager.CakedayExecutor
import com.cysario.baconreader.elririo.CBRElririoSDK
import com.cysario.baconreader.utils.CBREmptyBroadcastReceiverAdapter
import com.cysario.baconreader.utils.IBREmptyBroadcastReceiver
import com.cysario.baconreader.utils.ThemeHelper
import com.cysario.baconreader.utils.Utils
import com.cysario.baconreader.utils.log
import com.cysario.baconreader.utils.logBundleSize

/**
 * Acts as the listener for the list fragment, links adapter, detail fragment, link and comment
 * reply helpers and purchase updates, so these pieces coordinate through this activity.
 */
class MainActivity : BaseFrontPage(),
    LinkHelper.OnLinkSelectedListener,
    LinkHelper.OnReplyListener, CommentHelper.OnReplyListener, LinkListFragment.ListLoadListener, LinksAdapter.LinksAdapterListener,
    DetailLinkFragment.DetailLinkListener, PurchaseHandler.PurchaseCallback {

    /**
     * Inflated lazily on first access, which is setContentView(binding.root) in onCreate; the
     * list-layout and toolbar bindings below resolve through this one.
     */
    private val binding: ActivityMainBinding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    private val fontListLayoutBinding : FrontListlayoutBinding by lazy {binding.listLayout}
    private val toolbarBinding: ToolbarFrontBinding by lazy { fontListLayoutBinding.toolbarFrontView}
    /**
     * Read from preferences once, on first access, and handed to the review helper at the start of
     * onCreate.
     */
    private val isFirstLaunchAfterUpdate: Boolean by lazy { Preferences.getIsFirstLaunchAfterUpdate() }

    companion object {
        /**
         * Intent extra holding a serialized LinksetKey; when present, onCreate uses it ahead of
         * EXTRA_REDDITID and the default-subreddit preference.
         */
        const val EXTRA_LINKSETKEY = "spongebob"
        /**
         * Intent extra with a RedditId string, read only when EXTRA_LINKSETKEY is absent.
         */
        const val EXTRA_REDDITID = "redditId"
        private const val TAG = "FrontPage"
    }

    /**
     * Found by id in initBannerAd; onPurchaseUpdate hides it once a purchase is reported.
     */
    var adContainer: FrameLayout? = null
    /**
     * Created and registered in createControlBar for the user-blocked and user-unblocked local
     * broadcasts; onDestroy clears and unregisters both.
     */
    var blockUserBroadcastReceiver: CBREmptyBroadcastReceiverAdapter? = null
    var unblockUserBroadcastReceiver: CBREmptyBroadcastReceiverAdapter? = null
    private var drawerHandler: DrawerHandler? = null
    /**
     * The feed now shown: reddit id, sort, sort time and an optional search query. onCreate
     * assigns it before any listener can fire, and openFeed, openSort and back() replace it with a
     * new key. Many callers unwrap it with !!.
     */
    private var linksetKey: LinksetKey? = null
    private var listFragment: LinkListFragment? = null
    private var feedAdapter: FeedAdapter? = null
    private var feedPopup: ListPopupWindow? = null
    private var sortPopup: PopupMenu? = null
    private var detailFragment: DetailLinkFragment? = null
    /**
     * The link shown in the tablet detail pane, or the first link the list loaded; it is kept on
     * phones as well, so the control bar and view-switch actions can use it after rotation.
     */
    internal var detailLink: Link? = null
    /**
     * True only when onFirstLink replaced detailLink with a link of another id; it makes
     * updateDetailFragment rebuild the detail fragment, which then resets it to false.
     */
    private var detailLinkChanged = false
    private var controlBar: ControlbarTabletDetail? = null
    /**
     * Set when updateDetailFragment runs while the activity is not resumed; onPostResume clears it
     * and replays the update.
     */
    private var shouldUpdateDetailFragment = false

    private var linkDetailViewModel: LinkDetailViewModel? = null
    /**
     * True from onPostResume until onPause; detail-pane fragment transactions run only while it is
     * true.
     */
    private var isResumed = false
    /**
     * Maps sort-menu item ids to sort strings, with timed sorts written as "sort:time".
     * populateSorts fills it and both sort listeners read it.
     */
    private var sorts: LongSparseArray<String> = LongSparseArray()
    var bannerAdHandler: BannerAdHandler? = null

    /**
     * Drawer events: picking a subreddit opens it as a feed with the current sort kept, compose
     * starts SubmitActivity, and an account change rebuilds the user-dependent state.
     */
    private val drawerCallback = object : DrawerHandler.DrawerCallback {
        override fun onSubreddit(name: String) {
            openFeed(RedditId(name, false))
        }

        override fun onCompose() {
            FlurryHelper.logEvent("Drawer_Submit_post")
            val intent = Intent(this@MainActivity, SubmitActivity::class.java)
            // The subreddit is prefilled only when the current feed is a single plain subreddit.
            if (linksetKey!!.redditId.isPureSubreddit) {
                intent.putExtra("subreddit", linksetKey!!.redditId.name)
            }
            startActivity(intent)
        }

        override fun onAccountChanged() {
            // Completion and cancellation run the same refresh, so the screen is rebuilt for the
            // user whichever way the switch ends.
            UserSwitchHelper.getInstance().create(this@MainActivity, object : Tasks.OnCompleteListener<Boolean?>() {
                override fun onComplete(result: Boolean?) {
                    onComplete()
                }

                override fun onCancel(reason: String) {
                    onComplete()
                }

                // Feeds and the detail menu update first, then openLinkset reloads the list for
                // the new user, and last the control bar is redrawn for the detail link still on
                // screen.
                private fun onComplete() {
                    updateFeeds()
                    updateDetailMenu()
                    openLinkset()
                    updateControlbar(detailLink) // user has changed. Update controlbar state
                }
            })
        }
    }

    /**
     * Shows the feed picker only when the adapter already has a current feed and the key has a
     * reddit id. The highlighted row is set after show, from the adapter's selected index.
     */
    private val subSelectorClick: View.OnClickListener = View.OnClickListener { view ->
        if (feedAdapter!!.current == null) {
            return@OnClickListener
        }
        if (linksetKey!!.redditId == null) {
            return@OnClickListener
        }
        feedPopup!!.show()
        feedPopup!!.setSelection(feedAdapter!!.selected)
    }

    private val feedPopupClick: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        feedPopup!!.dismiss()
        // Clears any random feed held for the current owner before switching feeds.
        LinksetManager.clearRandomForCurrentOwner()
        val title = feedAdapter!!.getTitle(position)
        val flurryParams: MutableMap<String, String> = HashMap()
        flurryParams["Subreddit"] = title
        FlurryHelper.logEvent("click_on_subreddit", flurryParams)
        // The tapped row's title is turned back into a RedditId; openFeed keeps the current sort
        // and time but drops any search query.
        openFeed(RedditId.fromTitle(title))
    }

    private val sortClick: View.OnClickListener = View.OnClickListener { v ->
        var selection: String? = linksetKey!!.sort
        if (selection == null) selection = "best"
        var key: Long
        for (i in 0 until sorts.size()) {
            key = sorts.keyAt(i)
            if (sorts.valueAt(i) == selection) {
                sortPopup!!.menu.findItem(key.toInt()).isChecked = true
            }
        }
        sortPopup!!.show()
    }

    private val sortPopupClick: PopupMenu.OnMenuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
        val sort = sorts[item.itemId.toLong()]
        if (sort == null || sort.contains(":") == false && RedditApi.sortRequiresTime(sort)) {
            return@OnMenuItemClickListener false
        }
        val parts: List<String> = Utils.split(sort, ':')
        if (parts.size == 2) {
            openSort(parts[0], parts[1])
        } else {
            openSort(parts[0], null)
        }
        true
    }

    /**
     * Detail-toolbar actions on tablets. Refresh, reply and sidebar are consumed. Either
     * view-switch item opens the current detail link in DetailActivity and then falls through to
     * return false.
     */
    private val tabletDetailMenuClick = Toolbar.OnMenuItemClickListener { item ->
        val id: Int = item.itemId
        if (id == R.id.action_refresh) {
            detailFragment?.let { (it as ReloadingFragment).onReload() }
            return@OnMenuItemClickListener true
        }
        if (id == R.id.action_reply) {
            detailFragment?.let { (it as DetailLinkFragment).onReply() }
            return@OnMenuItemClickListener true
        }
        if (id == R.id.action_sidebar) {
            openSidebar()
            return@OnMenuItemClickListener true
        }
        when (item.getItemId()) {
            // Both view-mode items act the same here, and nothing happens while no detail link is
            // shown.
            R.id.action_switchview_slideshow, R.id.action_switchview_listview -> {
                if (detailLink != null) {
                    val intent = Intent(
                        this@MainActivity,
                        DetailActivity::class.java
                    )
                    intent.putExtra(
                        "linkset_key",
                        linksetKey.toString()
                    )
                    intent.putExtra("link", detailLink)
                    if (detailLink != null && !TextUtils.isEmpty(detailLink?.id)) {
                        log(
                            "release602",
                            " trying to launch Post Detail Screen from $TAG 601 line with Source= ${detailLink!!.id}",
                            true
                        )
                    }
                    // Records the size of the extras bundle before the launch, since large
                    // Parcelable links travel in it.
                    logBundleSize(this@MainActivity, DetailActivity::class.java, intent.extras)

                    // onActivityResult handles 10229 by scrolling the list to the link
                    // DetailActivity sends back.
                    startActivityForResult(intent, 10229)
                }
            }
        }
        false
    }

    /**
     * Refreshes the drawer on each new-message local broadcast. It is registered in onResume and
     * unregistered in onPause, so it fires only while the activity is in the foreground.
     */
    private val newMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            drawerHandler?.updateDrawer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        review.setFirstLaunchAfterUpdate(isFirstLaunchAfterUpdate)
        // Ad-unit refresh starts only when ads are shown; otherwise the ad SDK is told the in-app
        // purchase is active.
        if (AdHelper.showAds(this)) {
            CBRElririoSDK.startRefreshAdUnitsParam()
        } else {
            CBRElririoSDK.setInAppPurchased(true)
        }

        // Must precede the findViewById lookups in layoutColumns, initBannerAd and the sort setup
        // below.
        setContentView(binding.root)
        setToolbarLayoutHeight(Utils.dpToPx(104))
        createToolbar()
        cachePendingSaveMedia = HashMap()
        layoutColumns()
        // Scoped to this activity; onLinkSelected loads the selected link into its items before it
        // creates a tablet detail fragment.
        linkDetailViewModel = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(application)).get(LinkDetailViewModel::class.java)
        log("ldmodel", "FrontPage -> linkDetailViewModel= $linkDetailViewModel", false)
        AppsFlyer.start(this)
        // Registers this activity for purchase updates, which arrive in onPurchaseUpdate.
        PurchaseHandler.getInstance(this).setPurchaseCallback(this)
        initBannerAd(this)
        // Runs before any list fragment is created, so a fresh install with no stored view type
        // opens in card mode.
        handleViewType()

        // On launches other than the first, an unset default sort becomes "hot". A fresh launch
        // keeps the stored value, which can be null.
        if (!Preferences.isFreshLaunch && Preferences.getDefaultViewSortType() == null) {
            Preferences.setDefaultViewSortType("hot")
        }
        var sortType = Preferences.getDefaultViewSortType()
        val timeline = Preferences.getDefaultViewTimeline()

        val linkSetKeyString = intent.getStringExtra(EXTRA_LINKSETKEY)
        val redditIdStr = intent.getStringExtra(EXTRA_REDDITID)
        var redditId: RedditId

        // Key source, in order: the full LinksetKey extra, then the RedditId extra, then the
        // default-subreddit preference with the default sort and time and no query.
        if (linkSetKeyString != null) {
            linksetKey = LinksetKey.valueOf(linkSetKeyString)
        } else {
            redditId = if (redditIdStr != null)
                RedditId.valueOf(redditIdStr)
            else
                RedditId.valueOf(Preferences.getDefaultViewSubreddit())

            linksetKey = LinksetKey(redditId, sortType, timeline, null)
        }

        // linksetKey is assigned by this point; the drawer callback and the click listeners
        // registered below unwrap it with !!.
        drawerHandler = DrawerHandler(this, drawerCallback)
        toolbarTitle.setOnClickListener(subSelectorClick)
        ThemeHelper.applyRobotoRegular(toolbarBinding.sortTitle)
        findViewById<View>(R.id.sortLayout).setOnClickListener(sortClick)
        // The sort menu drops from its own anchor view and aligns to the end edge.
        sortPopup = PopupMenu(this, findViewById<View>(R.id.sortPopupAnchor))
        sortPopup?.inflate(R.menu.sort_feed)
        sortPopup?.gravity = Gravity.END
        sortPopup?.setOnMenuItemClickListener(sortPopupClick)
        // Must fill sorts before any sort tap, because both sort listeners look items up there.
        populateSorts()
        feedAdapter = FeedAdapter()
        // The feed picker is a modal list popup, 230 dp wide, anchored under the toolbar title and
        // backed by feedAdapter.
        val popup = ListPopupWindow(this)
        popup.setAdapter(feedAdapter)
        popup.setAnchorView(toolbarBinding.toolbarTitleAnchor)
        popup.setWidth(Utils.dpToPx(230))
        popup.setModal(true)
        popup.setOnItemClickListener(feedPopupClick)
        feedPopup = popup
        // A search feed flips the toolbar to its second child and uses the query as the title. For
        // example, "cats reddit:aww" becomes "cats  in r/aww" and then "cats in r/aww" once
        // repeated spaces collapse.
        if (linksetKey!!.query != null) {
            toolbarBinding.toolbarFlipper.displayedChild = 1
            var title: String? = linksetKey!!.query
            title = title!!.replace("reddit:".toRegex(), " in r/")
            title = title.replace(" +".toRegex(), " ")
            toolbarBinding.toolbarSearchTitle.text = title
        }
        // The first list opens only after the user helper reports back, and either outcome opens
        // it.
        UserSwitchHelper.getInstance().create(this, object : Tasks.OnCompleteListener<Boolean?>() {
            override fun onComplete(result: Boolean?) {
                openLinkset()
            }

            override fun onCancel(reason: String) {
                openLinkset()
            }
        })
        // Returns at once unless the tablet design is on.
        createControlBar()
        // The announcement keeps appearing until it has been dismissed once; its dismiss listener
        // stores the flag.
        if (!Preferences.getWhatsNewDialogShown()) {
            showWhatsNew()
            AppsFlyer.logPageEvent(this)
        }
        else{
            val launchedFromBackground = BaconReader.launchedFromBackground
        }
        // Consent is fetched on every creation of this activity.
        ConsentManager.instance.fetchConsent(this)
        sendFrontPageTypeFlurry()
        AppsFlyer.logRetention(this)
    }

    /**
     * Ends the timed page-view event that sendTimedFlurry starts in onResume.
     */
    override fun onStop() {
        super.onStop()
        FlurryHelper.endTimedEvent("Page_view_list")

    }

    /**
     * Splits the list and detail panes by LinearLayout weight. Phones get 1:0, so the detail pane
     * takes no space. Tablets in portrait whose smaller screen side is under 750 dp get 300:(min -
     * 300); with min 720 that is 300:420. Every other tablet case uses 4:6.
     */
    private fun layoutColumns() {
        val listLayout = findViewById<View>(R.id.listLayout)
        val listLp = listLayout.layoutParams as LinearLayout.LayoutParams
        val detailLayout = findViewById<View>(R.id.detailLayout)
        val detailLp = detailLayout.layoutParams as LinearLayout.LayoutParams
        if (!Utils.showTabletDesign(this)) {
            listLp.weight = 1f
            detailLp.weight = 0f
        } else {
            val min: Int = Utils.pxToDp(Utils.getScreenMin())
            if (Utils.isLandscape(this) == false && min < 750) {
                listLp.weight = 300f
                detailLp.weight = (min - 300).toFloat()
            } else {
                listLp.weight = 4f
                detailLp.weight = 6f
            }
        }
        listLayout.layoutParams = listLp
        detailLayout.layoutParams = detailLp
    }

    /**
     * Each return to the foreground rebuilds feeds, the detail menu and the drawer, re-registers
     * the receiver removed in onPause, and starts the timed page-view event that onStop ends.
     */
    override fun onResume() {
        super.onResume()
        updateFeeds()
        updateDetailMenu()
        drawerHandler?.updateDrawer()
        try {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(newMessageReceiver, IntentFilter("com.cysario.baconreader.NEW_MESSAGE"))
        } catch (e: java.lang.Exception) {
            log("NewMessage", "Exception while registering newMessageReceiver: ${e.localizedMessage}", true)
            e.printStackTrace()
        }
        CakedayExecutor(this).show()
        bannerAdHandler?.resume()
        // Reloads the detail link through LinksetManager, so the control bar shows that manager's
        // current copy of it.
        detailLink?.let { updateControlbar(LinksetManager.getLink(it)) } // check for possible update
        sendTimedFlurry()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Set only after resumption completes; a detail update queued while paused runs now.
        isResumed = true
        if (shouldUpdateDetailFragment) {
            shouldUpdateDetailFragment = false
            updateDetailFragment()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Only IllegalArgumentException is caught here; it is logged, and pausing continues.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver)
        } catch (e: IllegalArgumentException) {
            log("NewMessage", "Exception while unregistering newMessageReceiver: ${e.localizedMessage}", true)
            e.printStackTrace()
        }
        isResumed = false
        bannerAdHandler?.pause()
    }

    /**
     * Destroys the banner, sends the ad SDK's event data when ads are shown or marks the purchase
     * otherwise, unregisters the block and unblock receivers made with the control bar, and stops
     * the ad-unit refresh started in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        bannerAdHandler?.destroy()
        if (AdHelper.showAds(this)) {
            CBRElririoSDK.sendEventsData()
        } else {
            CBRElririoSDK.setInAppPurchased(true)
        }
        var tag = "MainActivity"
        try {
            // Each receiver is cleared before it is unregistered. One try covers both, so an
            // exception on the first skips the second and is only logged.
            blockUserBroadcastReceiver?.let {
                it.clear()
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            }
            unblockUserBroadcastReceiver?.let {
                it.clear()
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            }
            log("BR-1006", "$tag Successfully unregister receiver", false)
        } catch (e: Exception) {
            log("BR-1006", "$tag Failed to unregister receiver", true)
        }

        if (!AdHelper.showAds(this)) {
            CBRElririoSDK.setInAppPurchased(true)
        }
        /*
         * Terecpt ad
         */
        CBRElririoSDK.stopRefreshAdUnitsParam()
    }

    /**
     * On tablets the detail toolbar gets its own menu and click handler here, apart from the main
     * options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        if (Utils.showTabletDesign(this)) {
            binding.detailToolbar.menu.clear()
            binding.detailToolbar.inflateMenu(R.menu.detail)
            binding.detailToolbar.setOnMenuItemClickListener(tabletDetailMenuClick)
            updateDetailMenu()
        }
        return true
    }

    /**
     * Tablet only. It inflates the detail menu if that menu is still empty, shows reply only while
     * SessionManager has a current session, pins the sidebar and view-switch items as always
     * shown, and shows exactly one view-switch item depending on card mode.
     */
    internal fun updateDetailMenu() {
        if (!Utils.showTabletDesign(this)) {
            return
        }
        var menu = binding.detailToolbar.menu
        if (menu.size() == 0) {
            binding.detailToolbar.inflateMenu(R.menu.detail)
            binding.detailToolbar.setOnMenuItemClickListener(tabletDetailMenuClick)
            menu = binding.detailToolbar.menu
        }
        var visible = SessionManager.hasCurrent()
        menu.findItem(R.id.action_reply).isVisible = visible
        menu.findItem(R.id.action_sidebar).setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS)
        menu.findItem(R.id.action_switchview_slideshow).setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS)
        menu.findItem(R.id.action_switchview_listview).setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS)
        visible = Preferences.getCardMode()
        menu.findItem(R.id.action_switchview_slideshow).isVisible = visible
        menu.findItem(R.id.action_switchview_listview).isVisible = !visible
    }

    /**
     * Rotation is handled in place: menus are rebuilt, pane weights recomputed and the detail pane
     * shown or removed for the new design. In landscape, a missing control bar is created and
     * refreshed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        invalidateOptionsMenu()
        layoutColumns()
        updateDetailFragment() // possibly show detail
        // Resets the hide-read state in LinksetManager for the new configuration.
        LinksetManager.resetHideRead(this)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (controlBar == null) {
                createControlBar()
            }
            updateControlbar(detailLink)
        }
    }

    /**
     * Exactly one front view-mode item is visible: the list item while card mode is on, the card
     * item while it is off.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val visible = Preferences.getFrontCardMode()
        menu.findItem(R.id.action_switchto_listview).isVisible = visible
        menu.findItem(R.id.action_switchto_cardview).isVisible = !visible
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Home opens the drawer. Search passes the current query. Refresh and sidebar act on the
     * current feed. The two view-mode items store the preference and switch the open list fragment
     * in place.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (item.itemId == android.R.id.home) {
            drawerHandler?.openDrawer()
            return true
        }
        if (id == R.id.action_search) {
            FlurryHelper.logEvent("Click_On_Search")
            val searchIntent = Intent(this, SearchActivity::class.java)
            searchIntent.putExtra("EXTRA_QUERY", linksetKey!!.query)
            // Both branches start the same intent; for multi and plain-subreddit feeds this one
            // first adds the feed name and the multi flag.
            if (linksetKey!!.redditId.isMulti || linksetKey!!.redditId.isPureSubreddit) {
                searchIntent.putExtra("subreddit", linksetKey!!.redditId.name)
                searchIntent.putExtra("EXTRA_IS_MULTI", linksetKey!!.redditId.isMulti)
                startActivity(searchIntent)
                return true
            }
            startActivity(searchIntent)
            return true
        }
        if (id == R.id.action_refresh) {
            listFragment?.onReload()
            return true
        }
        if (id == R.id.action_sidebar) {
            openSidebar()
            return true
        }
        if (id == R.id.action_switchto_listview) {
            Preferences.setFrontCardMode(false)
            listFragment?.setCardMode(false)
            FlurryHelper.logEvent("List_View")
            return true
        }
        if (id == R.id.action_switchto_cardview) {
            Preferences.setFrontCardMode(true)
            listFragment?.setCardMode(true)
            FlurryHelper.logEvent("Card_View")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The sidebar needs a concrete subreddit. Plain subreddits use their own id, random feeds use
     * the id LinksetManager resolved for this key, and any other feed gets a toast. The toast also
     * appears when the id prints as "Random" or "My Random".
     */
    private fun openSidebar() {
        var firstLinkKey: String? = null
        if (linksetKey!!.redditId.isPureSubreddit) {
            firstLinkKey = linksetKey!!.redditId.toString()
        } else if (linksetKey!!.redditId.isRandom) {
            val rid = LinksetManager.getResolvedRedditId(linksetKey)
            firstLinkKey = rid.toString()
        }
        if (firstLinkKey == null || firstLinkKey == "Random" || firstLinkKey == "My Random") {
            Toast.makeText(this, getString(R.string.no_sidebar_info), Toast.LENGTH_LONG).show()
            return
        }
        var intSidebar = Intent(this, SidebarActivity::class.java)
        intSidebar.putExtra("redditid", firstLinkKey)
        startActivity(intSidebar)
    }

    /**
     * Switches to another feed, keeping the sort and time but clearing any search query.
     */
    fun openFeed(rid: RedditId) {
        val sort = linksetKey?.sort
        val time = linksetKey?.sortTime
        linksetKey = LinksetKey(rid, sort, time, null)
        openLinkset()
    }

    /**
     * Changes sort and time on the current feed and keeps its query, so a search stays a search.
     */
    private fun openSort(sort: String, time: String?) {
        val rid = linksetKey?.redditId
        val query = linksetKey!!.query
        linksetKey = LinksetKey(rid, sort, time, query)
        openLinkset()
    }

    /**
     * Sets the title and the adapter's current feed, then finds the sort title. The loop scans
     * SORT_KEYS from the last index down to 1. If nothing there matches linksetKey.sort, a null
     * sort included, index 0 stays and SORT_TITLES[0] is shown. A new LinkListFragment is built on
     * every call, even for an unchanged key.
     */
    protected fun openLinkset() {
        toolbarTitle.text = linksetKey!!.redditId.title
        feedAdapter!!.setCurrent(linksetKey!!.redditId)
        var sort = 0
        var i = RedditApi.SORT_KEYS.size - 1
        while (i > 0) {
            if (RedditApi.SORT_KEYS[i] == linksetKey!!.sort) {
                sort = i
                break
            }
            --i
        }
        toolbarBinding.sortTitle.text = RedditApi.SORT_TITLES[sort]
        val frag: LinkListFragment = LinkListFragment.newInstance(linksetKey, Preferences.getFrontCardMode())
        openFragment(frag)
    }

    private fun openFragment(frag: LinkListFragment) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.fragmentContainer, frag)
        // commitAllowingStateLoss lets the swap go through even after state has been saved, for
        // example from the user-helper callbacks. listFragment points at the new fragment at once,
        // before the transaction executes.
        transaction.commitAllowingStateLoss()
        listFragment = frag
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Code 1 with RESULT_OK means an account was added. The user setup is redone, then the
            // drawer, list and control bar refresh on either outcome.
            1 -> if (resultCode == Activity.RESULT_OK) {
                UserSwitchHelper.getInstance().create(this, object : Tasks.OnCompleteListener<Boolean?>() {
                    override fun onComplete(result: Boolean?) {
                        drawerHandler?.onAccountAdded()
                        openLinkset()
                        updateControlbar(detailLink) // user has changed. Update controlbar state
                    }

                    override fun onCancel(reason: String) {
                        drawerHandler?.onAccountAdded()
                        openLinkset()
                        updateControlbar(detailLink)
                    }
                })
            }
            // Code 2: a result flagged "relaunch" restarts this activity with CLEAR_TOP and
            // NEW_TASK and finishes the current instance.
            2 -> {
                if (data != null && data.getBooleanExtra("relaunch", false)) {
                    val startIntent = Intent(this, MainActivity::class.java)
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(startIntent)
                    finish()
                }
            }
            10224 -> {
                // The returned post, possibly null, goes to GiveGoldHelper.
                GiveGoldHelper.initGoldAfterPayment(this, data?.getParcelableExtra("post"))
            }
            // 10229 is the DetailActivity request made by this class; the link it returns is
            // scrolled into view in the list.
            10229 ->
                if (data != null) {
                    if (data.hasExtra("link") && listFragment != null) {
                        val selectedLink =
                            data.getParcelableExtra<Link?>("link")
                        if (selectedLink != null) {
                            listFragment?.scrollToLink(selectedLink)
                        }
                    }
                }
            // 10230 goes to both fragments and 10200 only to the detail fragment; other codes fall
            // to the superclass.
            10230 -> {
                listFragment?.onActivityResult(requestCode, resultCode, data)
                detailFragment?.onActivityResult(requestCode, resultCode, data)
            }
            10200 -> {
                detailFragment?.onActivityResult(requestCode, resultCode, data) // pass instead to detail fragment
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Clears the feed adapter and asks SubredditManager to reload feeds if needed. When a reload
     * completes, updateFeeds runs again, which resets the adapter and calls reloadFeedsIfNeeded
     * once more. A cancelled reload does nothing.
     */
    fun updateFeeds() {
        feedAdapter!!.reset()
        SubredditManager.reloadFeedsIfNeeded(this, object : Tasks.OnCompleteListener<Void?>() {
            override fun onComplete(result: Void?) {
                updateFeeds()
            }

            override fun onCancel(reason: String) {}
        })
    }

    /**
     * Receives the first link of a loaded list, and links without an id are ignored.
     * detailLinkChanged is true only when a different link was already shown: previous A and new B
     * gives true, no previous link gives false, and the same id gives false.
     */
    override fun onFirstLink(link: Link) {
        if (link.id == null) return
        detailLinkChanged = detailLink != null && detailLink!!.id != link.id
        detailLink = link
        updateDetailFragment()
    }

    /**
     * Brings the detail pane in line with the current design. While not resumed it only records
     * the request for onPostResume. On phones it removes any detail fragment. On tablets it builds
     * one when none exists or the link changed, and it highlights detailLink in the list.
     */
    private fun updateDetailFragment() {
        if (!isResumed) { // cant perform fragment transactions until resumed
            shouldUpdateDetailFragment = true
            return
        }
        if (!Utils.showTabletDesign(this)) { // make sure detail fragment is hidden
            if (detailFragment !== null) {
                onLinkDeselected()
            }
        } else { // tablet design
            if (detailLink != null && (detailFragment === null || detailLinkChanged)) {
                onLinkSelected(detailLink!!)
            }
            if (listFragment !== null && detailLink != null) {
                listFragment!!.selectLink(detailLink!!)
            }
        }
        // Cleared on every path that runs, so a change is applied only once.
        detailLinkChanged = false
    }

    /**
     * Returns true only on phones, where the link opens in DetailActivity with request code 10229.
     * If the launch throws, the error is caught and logged as an analytics event instead of
     * crashing. On tablets the old detail fragment is notified, every DetailLinkFragment is
     * removed, and the new fragment fills the container in one transaction.
     */
    override fun onLinkSelected(link: Link): Boolean {
        var isSendToDetail = false
        if (!Utils.showTabletDesign(this)) {
            val detailIntent = Intent(this, DetailActivity::class.java)
            if (linksetKey != null) {
                detailIntent.putExtra("linkset_key", linksetKey.toString())
            }
            detailIntent.putExtra("link", link)
            try {
                if (!TextUtils.isEmpty(link.id)) {
                    log(
                        "release602",
                        " trying to launch Post Detail Screen from $TAG 748 line with Source= ${link.id}",
                        true
                    )
                }
                logBundleSize(this, DetailActivity::class.java, detailIntent.extras)
                startActivityForResult(detailIntent, 10229)
            } catch (ex: Exception) {
                val props: MutableMap<String, String> = HashMap()
                props["From"] = "MainActivity"
                props["TransitionTo"] = "DetailActivity"
                FlurryHelper.logEvent("Error_TransactionTooLargeException", props)
                log("release602", "MainActivity NO Crash | Only Logging | Unable to open selected-link", true)
            }
            isSendToDetail = true
        } else {
            detailFragment?.onDeselected()
            val subreddit = linksetKey!!.redditId.name
            // Compared case-insensitively; the fragment is told the link comes from another
            // subreddit when the names differ.
            val matchLinkset = subreddit.equals(link.subreddit, true)
            val tKey = ThreadKey(link.id, Preferences.getDefaultCommentSort(), null, 0, 0)
            // The view-model list holds only this link before the fragment is created.
            linkDetailViewModel?.items?.clear()
            linkDetailViewModel?.items?.add(link)
            val fragment = DetailLinkFragment.newInstance(0, tKey, false, !matchLinkset, true)
            val transaction = supportFragmentManager.beginTransaction()
            val frags = supportFragmentManager.fragments
            for (frag in frags) {
                if (frag is DetailLinkFragment) {
                    transaction.remove(frag)
                }
            }
            transaction.replace(R.id.detail_fragment_container, fragment)
            transaction.commitAllowingStateLoss()
            // onSelected runs right after commitAllowingStateLoss, which only schedules the
            // transaction, so the fragment may not be attached yet.
            fragment.onSelected()
            detailFragment = fragment
            detailLink = link
            updateControlbar(link)
        }
        return isSendToDetail
    }

    /**
     * Notifies the tablet detail fragment, removes it with a plain commit and forgets it; does
     * nothing when there is none.
     */
    private fun onLinkDeselected() {
        if (detailFragment == null) return
        detailFragment?.onDeselected()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(detailFragment!!)
        transaction.commit()
        detailFragment = null
    }

    /**
     * A link reply goes to the detail pane only on tablets that have a detail fragment; false
     * leaves handling to the caller.
     */
    override fun onReply(link: Link): Boolean {
        val canHandleInternally = Utils.showTabletDesign(this)
        if (canHandleInternally && detailFragment != null) {
            detailFragment?.onReply(link)
            return true
        }
        return false

    }

    /**
     * Same rule as the link reply: a comment reply is handled only by a tablet detail fragment.
     */
    override fun onReply(comment: Comment): Boolean {
        val canHandleInternally = Utils.showTabletDesign(this)
        if (canHandleInternally && detailFragment != null) {
            detailFragment?.onReply(comment)
            return true
        }

        return false
    }

    /**
     * The detail pane changed a link, so the list requeries to redraw its row and the control bar
     * updates.
     */
    override fun onLinkChanged(sender: DetailLinkFragment, link: Link) {
        listFragment?.requery()
        updateControlbar(link)
    }

    /**
     * Removes the link from the list and moves the detail pane to the next link, or clears it when
     * no link follows.
     */
    override fun onLinkRemoved(sender: DetailLinkFragment, link: Link) {
        val next: Link? = listFragment?.removeAndGetNext(link)
        onLinkRemoved(next)
    }

    /**
     * The list changed a link; it is forwarded to the detail fragment only while that fragment is
     * visible.
     */
    override fun onLinkChanged(sender: LinksAdapter, link: Link) {
        if (detailFragment != null && detailFragment!!.isVisible) {
            detailFragment?.onLinkListUpdatedLink(link)
        }
        updateControlbar(link)
    }

    override fun onLinkRemoved(sender: LinksAdapter, removed: Link, next: Link?) {
        onLinkRemoved(next)
    }

    /**
     * Phones have no detail pane, so nothing happens there.
     */
    private fun onLinkRemoved(next: Link?) {
        if (!Utils.showTabletDesign(this)) return
        if (next != null) {
            onLinkSelected(next) // probably standard autoadvanced mode
        } else { // unselect
            onLinkDeselected()
        }
    }

    /**
     * Shows the announcement in a padded TextView. Any dismissal stores the flag, so onCreate
     * skips the dialog afterwards.
     */
    private fun showWhatsNew() {
        val data = resources.getStringArray(R.array.whats_new)
        HtmlCompat.fromHtml(Joiner.on("<br />").join(data), HtmlCompat.FROM_HTML_MODE_COMPACT)
        val text = TextView(this)
        text.setPadding(Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(20), Utils.dpToPx(10))
        text.textSize = 14f
        text.gravity = Gravity.START
        text.movementMethod = LinkMovementMethod.getInstance()
        text.text =
            SpannableString("Dear BaconReader users,\n\nWe wanted to inform you with a heavy heart that, starting from July 1, 2023, BaconReader will be unable to function due to the recent API changes made by Reddit.\n\nIf you have any questions or would like to share your thoughts, we warmly invite you to visit r/baconreader, where our community continues to thrive.\n\nWe cannot express enough gratitude for your unwavering support throughout the incredible journey of the past 12 years. It has been an absolute privilege and honor to serve you.\n\nWith heartfelt appreciation,\nThe BaconReader Team \u2764\ufe0f")
        val confirmDialog =
            AlertDialog.Builder(this).setTitle("FINAL RELEASE ANNOUNCEMENT!").setView(text)
                .setPositiveButton(android.R.string.ok, null)
                .setPositiveButton("Got It :(", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                .create()
        confirmDialog.setOnDismissListener { Preferences.setWhatsNewDialogShown(true) }
        confirmDialog.show()
    }

    /**
     * Builds a non-cancelable dialog from dialog_whats_new with the version in its title. The last
     * 14 characters of the info string become a clickable span that opens a web page and logs an
     * event. OK fetches consent before closing.
     */
    private fun showWhatsNewDialog() {
        // creating a dialog and giving it a layout which we created
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_whats_new, null)
        val txtInfo = view.findViewById<TextView>(R.id.txt_whats_new_info)
        val spansString = SpannableString(resources.getString(R.string.whats_new_update_info))
        val len: Int = spansString.length
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val webIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://feedapp.example/privacy"))
                startActivity(webIntent)
                FlurryHelper.logEvent("whats_new_privacy")
            }
        }
        spansString.setSpan(clickableSpan, len-14, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        txtInfo.text = spansString
        txtInfo.movementMethod = LinkMovementMethod.getInstance()
        AlertDialog.Builder(this)
            .setTitle(String.format(getString(R.string.whats_new_title), Preferences.getLastAppVersion()))
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok,
                { dialogInterface, i ->
                    ConsentManager.instance.fetchConsent(this)
                    dialogInterface.dismiss()
                })
            .create()
            .show() // creating & showing our dialog
    }

    /**
     * Maps menu item ids to sort strings. Timed variants use "sort:time", which sortPopupClick
     * splits into openSort arguments; the bare "top" and "controversial" entries carry no time.
     */
    private fun populateSorts() {
        sorts.put(R.id.action_sort_best.toLong(), "best")
        sorts.put(R.id.action_sort_hot.toLong(), "hot")
        sorts.put(R.id.action_sort_new.toLong(), "new")
        sorts.put(R.id.action_sort_rising.toLong(), "rising")
        sorts.put(R.id.action_sort_top.toLong(), "top")
        sorts.put(R.id.action_time_all.toLong(), "top:all")
        sorts.put(R.id.action_time_hour.toLong(), "top:hour")
        sorts.put(R.id.action_time_day.toLong(), "top:day")
        sorts.put(R.id.action_time_week.toLong(), "top:week")
        sorts.put(R.id.action_time_month.toLong(), "top:month")
        sorts.put(R.id.action_time_year.toLong(), "top:year")
        sorts.put(R.id.action_sort_gilded.toLong(), "gilded")
        sorts.put(R.id.action_sort_controversial.toLong(), "controversial")
        sorts.put(
            R.id.action_time_controversial_all.toLong(),
            "controversial:all"
        )
        sorts.put(
            R.id.action_time_controversial_hour.toLong(),
            "controversial:hour"
        )
        sorts.put(
            R.id.action_time_controversial_day.toLong(),
            "controversial:day"
        )
        sorts.put(
            R.id.action_time_controversial_week.toLong(),
            "controversial:week"
        )
        sorts.put(
            R.id.action_time_controversial_month.toLong(),
            "controversial:month"
        )
        sorts.put(
            R.id.action_time_controversial_year.toLong(),
            "controversial:year"
        )
    }

    /**
     * Tablet only. Builds the control bar over card_controls with a LinkHelper: changes redraw the
     * bar and requery the list, and removals advance the detail pane as onLinkRemoved does. The
     * bar, cast to IBREmptyBroadcastReceiver, is then wrapped for the block and unblock local
     * broadcasts, and a failure there is only logged.
     */
    private fun createControlBar() {
        if (!Utils.showTabletDesign(this)) return
        val controlbar_viewpost = findViewById<LinearLayout>(R.id.card_controls)
        val linkHelper = LinkHelper(this)
        linkHelper.addListener(object : LinkHelper.LinkHelperListener() {
            override fun onItemChanged(link: Link) {
                updateControlbar(link)
                listFragment?.requery()
            }

            override fun onItemRemoved(link: Link) {
                val next: Link? = listFragment?.removeAndGetNext(link)
                onLinkRemoved(next)
            }
        })
        controlBar = ControlbarTabletDetail(this, controlbar_viewpost, linkHelper, true)
        controlBar!!.drawBar()

        try {
            blockUserBroadcastReceiver = CBREmptyBroadcastReceiverAdapter(
                "Block User",
                controlBar as IBREmptyBroadcastReceiver
            )
            blockUserBroadcastReceiver.let {
                LocalBroadcastManager.getInstance(this).registerReceiver(it!!,
                    IntentFilter("com.cysario.baconreader.action.user.blocked"))
            }

            unblockUserBroadcastReceiver = CBREmptyBroadcastReceiverAdapter(
                "Unblock User",
                controlBar as IBREmptyBroadcastReceiver
            )
            unblockUserBroadcastReceiver.let {
                LocalBroadcastManager.getInstance(this).registerReceiver(it!!,
                    IntentFilter("com.cysario.baconreader.action.user.unblocked"))
            }
        } catch (ex: Exception) {
            log("BR-1006", "MainActivity Exception while registering BlockUnblockReceiver: ${ex.localizedMessage}", true)
        }
    }

    /**
     * Does nothing until the control bar exists and a link is given. matchLinkset is true when the
     * link's subreddit differs from the current feed name, ignoring case, so viewing the subreddit
     * is allowed only for links from another subreddit.
     */
    internal fun updateControlbar(link: Link?) {
        if (controlBar == null || link == null) return
        val subreddit = linksetKey!!.redditId.name
        val matchLinkset = !subreddit.equals(link.subreddit, true)
        controlBar?.setAllowViewSubreddit(matchLinkset)
        controlBar?.updateBar(link)
    }

    /**
     * Back is consumed, in order, by the drawer, then a flipped detail fragment, then a flipped
     * list fragment; only after those does back() run.
     */
    override fun onBackPressed() {
        if (drawerHandler != null && drawerHandler!!.handleReturn()) {
            return
        }
        if (detailFragment != null && detailFragment?.hasFlipped() == true) {
            detailFragment?.hideAllControls()
            return
        }
        if (listFragment != null && listFragment?.hasFlipped() == true) {
            listFragment?.hideAllControls()
            return
        }
        back()
    }

    /**
     * At the task root, back first returns to the default feed built from preferences, and
     * LinksetKey equality decides whether it is already there. From the default feed it exits
     * directly or after a confirm dialog, and if the dialog fails the activity finishes.
     */
    private fun back() {
        if (isTaskRoot) {
            val sort = Preferences.getDefaultViewSortType()
            val timeline = Preferences.getDefaultViewTimeline()
            val redditId: RedditId = RedditId.valueOf(Preferences.getDefaultViewSubreddit())
            val defaultLinkset = LinksetKey(redditId, sort, timeline, null)
            if (linksetKey != defaultLinkset) {
                linksetKey = defaultLinkset
                openLinkset()
                return
            } else if (Preferences.getConfirmOnExit() == false) {
                super.onBackPressed()
            } else {
                try {
                    Utils.getAlertBuilder(this).setTitle("Confirm action")
                        .setMessage("Do you want to exit BaconReader?")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which -> finish() })
                        .create().show()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    finish()
                }
            }
        } else {
            super.onBackPressed()
        }
        // The default-feed path returns early, so the flag is set only on the exit and non-root
        // paths.
        BaconReader.launchedFromBackground = true
    }

    /**
     * Fresh installs with no recorded view type start in card mode, and the stored status flag
     * keeps this from running again.
     */
    private fun handleViewType() {
        val isNewInstall = Preferences.isFreshLaunch
        val isViewTypeSet = Preferences.getFrontCardModeStatus()
        if (isNewInstall && !isViewTypeSet) {
            Preferences.setFrontCardMode(true)
            Preferences.setFrontCardModeStatus(true)
        }
    }

    /**
     * Starts the timed page-view event with the current feed title and sort title as properties;
     * onStop ends it.
     */
    private fun sendTimedFlurry() {
        val pageType = if (toolbarTitle != null) toolbarTitle.text.toString() else "Front Page"
        val sortType = toolbarBinding.sortTitle.text.toString()
        val properties: MutableMap<String, String> = HashMap()
        properties["page_type"] = pageType
        properties["sort_type"] = sortType
        FlurryHelper.logTimedEvent("Page_view_list", properties)
    }

    /**
     * Logs list or card mode at startup, and logs the current theme only until the logged flag has
     * been stored.
     */
    private fun sendFrontPageTypeFlurry() {
        val eventName = if (Preferences.getFrontCardMode()) "open_to_cardview" else "open_to_listview"
        FlurryHelper.logEvent(eventName)
        if (!Preferences.isThemeEventLogged()) {
            Preferences.setThemeEventLogged(true)
            val properties: MutableMap<String, String> = HashMap()
            properties["Theme"] = Preferences.getThemeDisplayValue(this)
            FlurryHelper.logEvent("Existing_Theme", properties)
        }
    }

    /**
     * Computes the banner width from the ad container and creates the handler that onResume,
     * onPause, onDestroy and onPurchaseUpdate drive.
     */
    private fun initBannerAd(context: Context) {
        adContainer = findViewById<FrameLayout>(R.id.ad_container)
        val width = Utils.getAdWidth(this, adContainer)
        bannerAdHandler = BannerAdHandler(context, fontListLayoutBinding.adContainer, width)
    }

    /**
     * Re-queries the open list and closes any flipped controls; does nothing when no list is open.
     */
    fun refreshContent() {
        if (listFragment != null) {
            listFragment?.requery()
            if (listFragment?.hasFlipped() == true) listFragment?.hideAllControls()
        }
    }

    /**
     * A purchase hides and destroys the banner. The SDK gets the purchase status either way, and a
     * false status leaves the banner as it is.
     */
    override fun onPurchaseUpdate(isPurchased: Boolean) {
        if (isPurchased && bannerAdHandler != null && adContainer != null) {
            adContainer!!.visibility = View.GONE
            bannerAdHandler?.destroy()
        }
        /*
         * Terecpt ad
         */
        CBRElririoSDK.setInAppPurchased(isPurchased)
    }
}
