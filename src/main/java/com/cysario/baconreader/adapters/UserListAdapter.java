/*
 * Pages through one user's listing, or through the mod queue for that user, adding the results as
 * ThingData items to a PostsAdapter. The after cursor from each response is kept for the next
 * request. A null after marks a fresh load, so its result replaces the items instead of adding to
 * them. hasMore stays true while the API returns a cursor.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.ThingData;

import java.util.List;

public class UserListAdapter extends PostsAdapter {
    public static final String UL_MODQUEUE = "modqueue";
    private final String username;
    /**
     * A null type loads the "overview" listing, and UL_MODQUEUE loads the mod queue instead.
     */
    private String type;
    private String after;

    public UserListAdapter(Activity activity, String username) {
        super(activity);
        this.username = username;
    }

    public void openType(String type) {
        this.type = type;
        reset();
    }

    @Override
    public void loadReplace() {
        // Clearing the cursor makes the next response replace the items rather than append to
        // them.
        after = null;
        loading = true;
        onLoadMore();
    }

    @Override
    public void onLoadMore() {
        Tasks.OnCompleteListener listener = new Tasks.OnCompleteListener<Listing>() {
            @Override
            public void onComplete(Listing data) {
                // after is read when the response arrives, not when the request is sent. A
                // response to a cursor-less request empties the list before adding its children.
                if (after == null) {
                    items.clear();
                }
                List<ThingData> list = data.getChildren(ThingData.class);
                items.addAll(list);
                after = data.getAfter();
                // A missing cursor in the response means the last page has arrived, and no more
                // pages are requested.
                hasMore = after != null;
                loadSuccess();
            }

            @Override
            public void onCancel(String error) {
                loadError(error);
            }
        };

        if (UL_MODQUEUE.equals(type)) {
            RedditApi.getModQueue(activity, username, null, after, 0, listener);
        } else {
            String thisType = type == null ? "overview" : type;
            RedditApi.getUserListing(activity, username, thisType, null, after, 0, null, listener);
        }
    }
}
