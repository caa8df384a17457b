/*
 * ListView that takes a touch gesture only once the gesture proves vertical, leaving sideways
 * drags to children and parents such as a ViewPager. It keeps its own scroll listener installed to
 * track flings and forwards every callback to the one given through setOnScrollListener.
 * canScrollVertically also reports upward scrolling while the first row is under the top padding.
 * setSwipeRefreshHack makes disallow-intercept requests reach the nearest ViewPager ancestor too.
 */
package com.cysario.baconreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

public class YListView extends ListView  {

    private float startX;
    private float startY;
    private int touchSlop;
    /**
     * Gesture direction: -1 is undecided, 0 is horizontal and 1 is vertical. It is reset on each
     * ACTION_DOWN.
     */
    private int dir = -1;

    private boolean isFling = false;
    private AbsListView.OnScrollListener onScrollListener;

    private boolean swipeRefreshHack = false;

    public YListView(Context context) {
        super(context);
        init(context);
    }

    public YListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public YListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The wrapper is installed on the superclass only once, and setOnScrollListener below only
        // swaps the delegate. Fling tracking therefore survives callers that set or clear the
        // listener, such as ToolbarActivity.attachListView and detachListView.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                           int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                isFling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }
        });
    }

    @Override public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // While the list is flinging, every event is treated as vertical and handled by
            // ListView.
            if (isFling) {
                dir = 1;
                return super.onInterceptTouchEvent(event);
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dir = -1;
                    startX = event.getX();
                    startY = event.getY();
                    // The down event is passed on so ListView sets up its touch state, but false
                    // is still returned below because the direction is undecided.
                    super.onInterceptTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dir == -1) {
                        // Both axes are checked against the slop, and vertical is checked last, so
                        // a move past both counts as vertical. Example with slop 8: dx 12 and dy 3
                        // set 0, later moves are not checked again, and the list never intercepts
                        // that gesture.
                        if (Math.abs(startX - event.getX()) > touchSlop) {
                            dir = 0;
                        }
                        if (Math.abs(startY - event.getY()) > touchSlop) {
                            dir = 1;
                            return super.onInterceptTouchEvent(event);
                        }
                    }
                    break;
            }

            return dir == 1 ? super.onInterceptTouchEvent(event) : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Upward scrolling is also reported while the first child sits above the top padding
    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 1) {
            boolean original = super.canScrollVertically(direction);
            // Example: paddingTop 56 and a first child top of 40 give true even when super says
            // false. A top of 56 or more, or no child, gives false. Direction 0 also takes this
            // branch.
            return !original && (getChildAt(0) == null || getChildAt(0).getTop() >= getPaddingTop()) ? false : true;
        } else {
            return super.canScrollVertically(direction);
        }
    }

    public void setSwipeRefreshHack(boolean useHack) {
        swipeRefreshHack = useHack;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);

        if (swipeRefreshHack) {
            // Walks up to the first ViewPager ancestor, repeats the request there and stops. With
            // no such ancestor, only the normal call above takes effect.
            ViewParent parent = getParent();

            while (parent != null) {
                if (parent instanceof ViewPager) {
                    ((ViewPager) parent).requestDisallowInterceptTouchEvent(disallowIntercept);
                    return;
                }

                parent = parent.getParent();
            }
        }
    }
}
