/*
 * Hosts a paged preferences screen with two pages, friends and blocked users, each an
 * FBRPreferencePage made by a fragment factory that carries a Reddit API client. The page whose
 * tag matches the intent's "type" extra becomes the current page, and without that extra the
 * activity finishes. onCreate installs the factory before calling super, so fragments instantiated
 * from then on go through it.
 */
package com.cysario.baconreader.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.cysario.baconreader.PageActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.reddit.RedditRetrofitClientAPI;
import com.cysario.baconreader.reddit.RedditRetrofitClientModule;
import com.cysario.baconreader.ui.factory.CBRPreferencesFragmentFactory;
import com.cysario.baconreader.ui.fragment.FBRPreferencePage;
import com.cysario.baconreader.utils.CBRCommonConstants;
import com.cysario.baconreader.utils.ExtensionHelperKt;

import java.util.ArrayList;
import java.util.List;

public class ABRPreferencesActivity extends PageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dropping the saved fragment state keeps the fragment manager from restoring old pages,
        // so initPages builds them fresh.
        if(savedInstanceState != null && savedInstanceState.containsKey(CBRCommonConstants.FRAGMENTS_TAG)) {
            savedInstanceState.remove(CBRCommonConstants.FRAGMENTS_TAG);
        }
        RedditRetrofitClientAPI apiClient;
        RedditRetrofitClientModule redditRetrofitClientModule = new RedditRetrofitClientModule(getApplicationContext());
        apiClient = redditRetrofitClientModule.provideRedditRetrofitClient();
        String defaultType = getIntent().getStringExtra(CBRCommonConstants.EXTRA_TYPE);
        ExtensionHelperKt.log("BR-1006","ABRPreferencesActivity: with default selection: " + defaultType, true);
        getSupportFragmentManager().setFragmentFactory(new CBRPreferencesFragmentFactory(apiClient));
        super.onCreate(savedInstanceState);
        // A missing or empty type finishes the activity after super.onCreate; initPages then adds
        // no pages either.
        if(TextUtils.isEmpty(defaultType)) finishAfterTransition();
    }

    @Override
    protected void initPages() {
        setToolbarTitle(getString(R.string.action_drawer_gr_preference));
        String defaultType = getIntent().getStringExtra(CBRCommonConstants.EXTRA_TYPE);
        if(!TextUtils.isEmpty(defaultType)) {
            final List<String> module = new ArrayList<>();
            module.add(CBRCommonConstants.TAG_PR_FRIENDS);
            // Titles and pages are appended in the same order, so index i of each list describes
            // the same page.
            titles.add(getString(R.string.action_drawer_item_friends));
            module.add(CBRCommonConstants.TAG_PR_BLOCKED_USERS);
            titles.add(getString(R.string.action_drawer_item_blocked_users));
            for (String path : module) {

                // Going through the factory instead of a constructor gives the page the API
                // client; any arguments it already has are kept, and the type is added to them.
                FBRPreferencePage fragment = (FBRPreferencePage) getSupportFragmentManager()
                        .getFragmentFactory()
                        .instantiate(getClassLoader(), FBRPreferencePage.class.getName());
                Bundle args = fragment.getArguments();

                if (args == null) args = new Bundle();
                args.putString(CBRCommonConstants.EXTRA_TYPE, path);
                fragment.setArguments(args);
                pages.add(fragment);
                // If type matches neither tag, currentPage keeps whatever value it already had.
                if (path.equals(defaultType)) {
                    currentPage = fragment;
                }
            }
        }
    }
}
