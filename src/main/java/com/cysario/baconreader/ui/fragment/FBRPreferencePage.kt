/*
 * Shows one user-list tab as a refreshable list backed by CBRPreferenceAdapter, with the list kind
 * read from the "type" argument. onCreate must read the type before onCreateView builds the
 * adapter with it. onActivated then asks the adapter to open that type, and onSelected records an
 * analytics event for the friends and blocked-users tabs only.
 */
package com.cysario.baconreader.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cysario.baconreader.PageFragment
import com.cysario.baconreader.R
import com.cysario.baconreader.adapters.CBRPreferenceAdapter
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.reddit.RedditRetrofitClientAPI
import com.cysario.baconreader.utils.log

class FBRPreferencePage(
        private val redditRetrofitClientAPI : RedditRetrofitClientAPI
) : PageFragment() {

    private var type = ""
    private var adapter: CBRPreferenceAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation, so the constructor-injected client and
        // the parsed type are not lost.
        retainInstance = true
        arguments?.let {
            // A missing bundle or missing key leaves type empty, which matches neither tab name in
            // onSelected.
            type = it.getString("type") ?: ""
        }
        log("BR-1006", "FBRPreferencePage -> ${hashCode()}: type: $type", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_listview_refresh, container, false)
        val newAdapter = CBRPreferenceAdapter(requireActivity(), redditRetrofitClientAPI, type)
        adapter = newAdapter
        initListView(view, newAdapter)
        return view
    }

    override fun onActivated() {
        // Does nothing if it is called before onCreateView has created the adapter.
        adapter?.openType(type)
    }

    override fun onSelected() {
        if (type == "pr_friends") FlurryHelper.logEvent("Tab_Friends")
        else if (type == "pr_blocked_users") FlurryHelper.logEvent("Tab_Blocked_Users")
        super.onSelected()
    }
}
