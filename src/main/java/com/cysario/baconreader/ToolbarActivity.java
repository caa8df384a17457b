/*
 * Base activity that themes the window and manages a toolbar that slides out when a list scrolls
 * down and back in when it scrolls up. Subclasses call createToolbar after setContentView, then
 * attachListView. listScrollListener turns first-visible-item changes into deltas for
 * onMainContentScrolled, which decides through showActionBar whether toolbarLayout is animated in
 * or out. The back key and the up button both go through onReturnButton, which subclasses override
 * to consume them.
 */
package com.cysario.baconreader;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.cysario.baconreader.imageutils.SaveImage;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.HashMap;

public class ToolbarActivity extends BaconReaderActivity {
    protected Toolbar toolbar;
    protected EditText toolbarEdit;
    protected TextView toolbarTitle;
    protected View toolbarLayout;
    // media waiting for a storage-location grant, by request code
    protected HashMap<Integer, Pair<Link, SaveImage>> cachePendingSaveMedia;

    private final static int HEADER_ANIM_DURATION = 300;

    /**
     * Clamp for each scroll step, and also the accumulated upward signal needed to show the
     * toolbar again.
     */
    private int mActionBarAutoHideSensivity = 48;
    /**
     * Compared with the first argument of onMainContentScrolled, which the listener only ever sets
     * to 0 or Integer.MAX_VALUE, so 0 always shows the toolbar.
     */
    private int mActionBarAutoHideMinY = 152;
    /**
     * Running sum of clamped deltas in the current direction; it is reset when the direction
     * reverses.
     */
    private int mActionBarAutoHideSignal = 0;

    /**
     * Top padding given to attached lists, so their first item starts below the toolbar.
     */
    private int mToolbarLayoutHeight = Utils.dpToPx(56);
    /**
     * Pixels of toolbarLayout left on screen when it is hidden.
     */
    private int mToolbarBottomInset = 0;

    private boolean mActionBarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(Preferences.getTheme());
        ThemeHelper.initForActivity(this);

        // statusBarColor only for lollipop
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeHelper.getData(R.attr.colorPrimaryDark));
        }
    }

    protected void createToolbar() {
        // The layout must contain R.id.toolbar, since the lines below use it without a null check.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // fall back to the toolbar itself when the layout has no toolbarLayout
        if ((toolbarLayout = findViewById(R.id.toolbarLayout)) == null)
            toolbarLayout = toolbar;

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarEdit = (EditText) toolbar.findViewById(R.id.toolbarEdit);

        if (toolbarTitle != null)
            ThemeHelper.applyRobotoRegular(toolbarTitle);

        setSupportActionBar(toolbar);
        // The built-in title is cleared so that only toolbarTitle shows text.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setToolbarTitle(String title) {
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    public void attachListView(ListView listView) {
        listView.setOnScrollListener(listScrollListener);
        // The padding is the current mToolbarLayoutHeight, so setToolbarLayoutHeight must be
        // called before attaching for a different height to apply.
        listView.setPadding(0, mToolbarLayoutHeight, 0, 0);
    }

    public void detachListView(ListView listView, boolean resetOffset) {
        listView.setOnScrollListener(null);

        if (resetOffset) {
            showActionBar(true);
        }
    }

    public void detachListView(ListView listView) {
        detachListView(listView, true);
    }

    protected void setToolbarLayoutHeight(int height) {
        mToolbarLayoutHeight = height;
    }

    protected void setToolbarBottomInset(int inset) {
        mToolbarBottomInset = inset;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // An unconsumed up press finishes the activity, and super is still called either
                // way.
                if (onReturnButton() == false)
                    finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private AbsListView.OnScrollListener customListScrollListener = null;
    public void setCustomListScrollListener(AbsListView.OnScrollListener listener) {
        customListScrollListener = listener;
    }

    /**
     * The toolbar only reacts while the user is touching or flinging the list. Callbacks in the
     * idle state go straight to the custom listener.
     */
    public AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        static final int ITEMS_THRESHOLD = 0;

        int lastFirstVisibleItem = 0;

        int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;

            if (customListScrollListener != null)
                customListScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (customListScrollListener != null)
                    customListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                return;
            }

            // 0 while the top item is visible, which forces the toolbar to show. Integer.MAX_VALUE
            // otherwise, which leaves the decision to the signal.
            int isSignificantDelta = firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
            int delta = 0;
            // Only the direction counts: moving toward the top gives Integer.MIN_VALUE, moving
            // down gives Integer.MAX_VALUE, and no change gives 0. onMainContentScrolled clamps
            // these to -48, 48 or 0.
            if (lastFirstVisibleItem - firstVisibleItem > 0) {
                delta = Integer.MIN_VALUE;
            } else if (lastFirstVisibleItem != firstVisibleItem) {
                delta = Integer.MAX_VALUE;
            }

            onMainContentScrolled(isSignificantDelta, delta);

            // Saved after the call, so the next callback compares against this position.
            lastFirstVisibleItem = firstVisibleItem;

            if (customListScrollListener != null)
                customListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    private void onMainContentScrolled(int firstVisibleItemPosition,
                                       int currentScrollY) {

        currentScrollY = currentScrollY > mActionBarAutoHideSensivity ? mActionBarAutoHideSensivity
                : currentScrollY < -mActionBarAutoHideSensivity ? -mActionBarAutoHideSensivity
                : currentScrollY;

        // Example: the signal is 96 after scrolling down, then one step up gives -48. The signs
        // differ, so the signal resets to -48, which meets the threshold and shows the toolbar at
        // once. A zero step has signum 0, so the signal is kept.
        if (Math.signum(currentScrollY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // if scroll direction reversed
            mActionBarAutoHideSignal = currentScrollY;
        } else {
            mActionBarAutoHideSignal += currentScrollY;
        }

        // Scrolling down keeps the signal positive, which hides the toolbar unless the top item is
        // visible.
        boolean shouldShowToolbarLayout = firstVisibleItemPosition < mActionBarAutoHideMinY
                || mActionBarAutoHideSignal <= -mActionBarAutoHideSensivity;

        showActionBar(shouldShowToolbarLayout);
    }

    public void showActionBar(boolean show) {
        // Repeated calls with the same state do not restart the animation.
        if (show == mActionBarShown) {
            return;
        }

        mActionBarShown = show;

        if (show) {
            toolbarLayout.animate().translationY(0).setDuration(HEADER_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
        } else {
            // Example: bottom 168 and inset 0 give -168, which moves the layout fully off the top.
            // A nonzero inset leaves that many pixels showing.
            int translationY = mToolbarBottomInset - toolbarLayout.getBottom();
            toolbarLayout.animate().translationY(translationY).setDuration(HEADER_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    public boolean isActionBarShown() {
        return mActionBarShown;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity stays open.
            if (onReturnButton()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    protected boolean onReturnButton() {
        return false;
    }
}
