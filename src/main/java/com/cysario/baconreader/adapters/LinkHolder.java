/*
 * Binds one post row in a list. updateView fills the title, subtext, awards, thumbnail or arrow
 * icon, score and vote arrows from a Link and the user's preferences, and dims posts already read.
 * A tap on the row opens comments. A tap on the thumbnail opens the link or its crosspost, or, for
 * self posts with text, toggles an inline self-text panel held in a ViewFlipper and turns an
 * arrow. Which posts have their panel open is kept in the shared selftextCallback, keyed by
 * getThingId, so a recycled holder restores the right state on its next updateView. The control
 * bar is built lazily in createControlBar and refreshed for the current link each time.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.controlbar.PostControlBar;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.parser.SubTextBuilderLink;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.MarginHelper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class LinkHolder extends LinkBaseHolder {

    /**
     * Prefixes matched against a crosspost's thumbnail string in handleCrosspostThumbnail to
     * choose how the crosspost is opened.
     */
    private static final String URL_SCHEME_HTTP = "http";
    private static final String URL_SCHEME_DEFAULT = "default";

    /**
     * True when the arrow's rotation property is 90 degrees. Only the zero-duration path of
     * rotateSelftextArrow sets it, and the animated path reads it to offset its angles.
     */
    private boolean rotated;

    private View postLayout;
    private FrameLayout thumbnailLayout;
    private LinearLayout thumbnailContainer;
    private ImageView thumbnailAlbumView;
    private ImageView thumbnailView;
    private ImageView thumbnailCorners;
    private TextView titleView;
    private TextView subtextView;
    private LinearLayout awardLayout;
    private TextView pointsView;

    private ImageView next;
    private ImageView linkView;

    private ImageView up;
    private ImageView down;
    private View voteArea;
    private ImageView upLeft;
    private ImageView downLeft;

    private ViewFlipper selftextFlipper;
    private TextView selfText;

    /**
     * Receives vote, comment, quickview and control-bar actions for the bound link.
     */
    private final LinkHelper linkHelper;
    /**
     * Shared record of which posts have their self text expanded. It is keyed by thing id rather
     * than by holder, so the state outlives view recycling.
     */
    private final Flippable.FlipStateCallback selftextCallback;
    private PostControlBar<Link> controlBar;

    /**
     * This flag and excludeFlag reach the control bar only when createControlBar first builds it.
     */
    private boolean allowViewSubreddit;
    private boolean excludeFlag;

    /**
     * Current post, set by updateView. Every click handler reads it at click time, so each acts on
     * the post the holder was last bound to.
     */
    private Link link;

    /**
     * Chooses the left- or right-handed row layout by preference. The view is not attached to the
     * parent; attaching is left to the list.
     */
    static View inflateView(Context context, ViewGroup parent) {
        View view;
        if (Preferences.getLeftHandedMode()) {
            view = LayoutInflater.from(context).inflate(R.layout.item_link_left, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_link_right, parent, false);
        }
        return view;
    }

    /**
     * Looks up each child view once and wires its listeners. The row and the thumbnail share
     * long-press and touch handling, but a thumbnail tap goes through the separate
     * thumbnailClicker view, so it does not open comments.
     */
    LinkHolder(Activity activity, View view, LinkHelper linkHelper,
               boolean allowViewSubreddit,
               Flippable.FlipStateCallback selftextCallback,
               Flippable.FlipStateCallback flipCallback) {
        super(activity, view, flipCallback);
        this.linkHelper = linkHelper;
        this.selftextCallback = selftextCallback;
        this.allowViewSubreddit = allowViewSubreddit;
        this.postLayout = view.findViewById(R.id.post);
        this.postLayout.setOnClickListener(clickListener);
        this.postLayout.setOnLongClickListener(longClickListener);
        this.postLayout.setOnTouchListener(touchListener);

        this.thumbnailLayout = (FrameLayout) view.findViewById(R.id.thumbnail_layout);
        this.thumbnailLayout.setOnLongClickListener(longClickListener);
        this.thumbnailLayout.setOnTouchListener(touchListener);
        View thumbnailClicker = view.findViewById(R.id.thumbnailClicker);
        thumbnailClicker.setOnClickListener(thumbnailClickListener);
        this.thumbnailContainer = (LinearLayout) view.findViewById(R.id.thumbnail_container);
        this.thumbnailAlbumView = (ImageView) view.findViewById(R.id.thumbnail_album);
        this.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
        this.thumbnailCorners = (ImageView) view.findViewById(R.id.thumbnail_corners);
        this.titleView = (TextView) view.findViewById(R.id.title);
        ThemeHelper.applyRobotoMedium(titleView);
        ThemeHelper.applyFontSize(titleView);
        this.subtextView = (TextView) view.findViewById(R.id.subtext);
        this.awardLayout = (LinearLayout) view.findViewById(R.id.award_layout);
        ThemeHelper.applyRobotoRegular(subtextView);
        ThemeHelper.applyFontSize(subtextView);
        this.pointsView = (TextView) view.findViewById(R.id.points);
        ThemeHelper.applyRobotoRegular(pointsView);
        ThemeHelper.applyFontSize(pointsView);

        this.next = (ImageView) view.findViewById(R.id.next);
        this.linkView = (ImageView) view.findViewById(R.id.link);

        this.up = (ImageView) view.findViewById(R.id.up);
        this.down = (ImageView) view.findViewById(R.id.down);
        this.voteArea = view.findViewById(R.id.vote_area);
        this.upLeft = (ImageView) view.findViewById(R.id.upvote_left);
        // The left vote buttons read the link field when clicked, so a recycled row votes on its
        // current post.
        this.upLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                linkHelper.onUp(link);
            }
        });
        this.downLeft = (ImageView) view.findViewById(R.id.downvote_left);
        this.downLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                linkHelper.onDown(link);
            }
        });

        this.selftextFlipper = (ViewFlipper) view.findViewById(R.id.quickSelfTextFlipper);
        this.selfText = (TextView) view.findViewById(R.id.quickSelfText);
        // LinkMovementMethod makes the URL spans in the rendered self text tappable; the link
        // color comes from the current theme.
        this.selfText.setMovementMethod(LinkMovementMethod.getInstance());
        this.selfText.setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
        ThemeHelper.applyRobotoRegular(selfText);
        ThemeHelper.applyFontSize(selfText);
    }

    @Override public void updateView(Object obj) {
        link = (Link) obj;
        // Selection is shown only when the tablet design is active and the row is marked selected;
        // otherwise it is cleared, so a recycled row drops an old highlight.
        boolean isTabletModeAndSelected = Utils.showTabletDesign(activity) && selected;
        postLayout.setSelected(isTabletModeAndSelected);

        updateFlipper();

        // Animations are removed so that restoring a recycled row's flip state switches at once.
        // The thumbnail click sets them again for toggles the user makes.
        selftextFlipper.setInAnimation(null);
        selftextFlipper.setOutAnimation(null);

        // Child 0 is the collapsed state and child 1 the expanded self text. The child checks flip
        // only when the flipper is in the other state, and the arrow is set with duration 0, which
        // also records rotated.
        if (selftextCallback.isFlipped(getThingId())) {
            selfText.setText(new RedditSpanner(link.selftext_html, link.subreddit).getSpannable());
            if (selftextFlipper.getDisplayedChild() == 0) {
                selftextFlipper.showNext();
            }
            rotateSelftextArrow(true, 0);
        } else {
            // Clearing the text makes showSelftext render the HTML again for whichever post the
            // row now holds.
            selfText.setText(null);
            if (selftextFlipper.getDisplayedChild() == 1) {
                selftextFlipper.showPrevious();
            }
            rotateSelftextArrow(false, 0);
        }

        // disabled and markRead are set only when the mark-read preference is on and the post is
        // visited or recorded as read; with the preference off, the text colors are not touched
        // here.
        boolean markRead = false;
        boolean disabled = false;
        if (Preferences.getMarkReadPost()) {
            if ((link.visited != null && link.visited) || LinksetManager.isPostRead(link.id)) {
                titleView.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor));
                subtextView.setTextColor(ThemeHelper.getData(R.attr.disabledTextColor));
                disabled = true;
                markRead = true;
            } else {
                titleView.setTextColor(ThemeHelper.getData(R.attr.textColor));
                subtextView.setTextColor(ThemeHelper.getData(R.attr.secondaryTextColor));
            }
        }
        if (disabled) {
            ThemeHelper.applyRobotoRegular(titleView);
        } else {
            ThemeHelper.applyRobotoMedium(titleView);
        }

        // The title spans combine the trimmed flair text, the over_18 flag and the subreddit; the
        // two read flags passed are each other's inverse.
        String flairText = TitleSpanner.trimFlairText(link.link_flair_text);
        titleView.setText(TitleSpanner.getSpannable(activity, link.title, flairText, link.over_18,
          link.subreddit, !markRead, markRead, true));
        subtextView.setText(SubTextBuilderLink.getSubTitle(activity, link, 0, markRead, true,
                subtextView.getLineHeight()));

        AwardsActivity.Companion.displayAwards(activity, link.awardList, awardLayout, subtextView.getLineHeight(), disabled);

        // clearAnimation drops any fill-after rotation left by an earlier animated toggle, so only
        // the rotation property set above remains.
        next.clearAnimation();
        thumbnailCorners.setVisibility(View.GONE);
        // A thumbnail shows only for non-self posts when thumbnails are enabled and
        // canShowThumbnail allows one. Otherwise the next arrow marks a self post and the link
        // icon marks any other post.
        if (Preferences.getLoadThumbnails() && Utils.canShowThumbnail(link) && (link.is_self == null || !link.is_self)) {
            next.setVisibility(View.GONE);
            linkView.setVisibility(View.GONE);
            thumbnailContainer.setVisibility(View.VISIBLE);
            // The album badge appears for galleries and for Imgur collection URLs.
            thumbnailAlbumView.setVisibility(link.isGallery || ImgurHandler.isCollection(link.url) ? View.VISIBLE : View.GONE);
            // Clearing the bitmap first keeps a recycled row from showing the previous post's
            // image while the new one loads.
            thumbnailView.setImageBitmap(null);
            LinkProcessor.loadThumbnail(activity, link, thumbnailView);
            thumbnailCorners.setVisibility(View.VISIBLE);
        } else {
            if (link.is_self != null && link.is_self) {
                next.setVisibility(View.VISIBLE);
                linkView.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.GONE);
                linkView.setVisibility(View.VISIBLE);
            }
            thumbnailContainer.setVisibility(View.GONE);
        }

        voteArea.setVisibility(Preferences.getShowVoteArea() ? View.VISIBLE : View.GONE);
        pointsView.setText(String.valueOf(link.score));

        // Margins depend on the thumbnail preference and canShowThumbnail only, without the
        // self-post test used above, together with the vote-area preference.
        boolean showThumbnail = Preferences.getLoadThumbnails() && Utils.canShowThumbnail(link);
        MarginHelper.linkHolder((RelativeLayout) postLayout, showThumbnail, Preferences.getShowVoteArea());

        // likes holds three vote states: true for upvoted, false for downvoted, null for no vote.
        // It picks which arrow indicator shows, the left button icons and the score color.
        if (link.likes != null) {
            if (link.likes) {
                up.setVisibility(View.VISIBLE);
                down.setVisibility(View.GONE);
                upLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upvote_small));
                downLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_downvote_default_small));
                pointsView.setTextColor(ThemeHelper.getData(R.attr.upvoteColor));
            } else {
                up.setVisibility(View.GONE);
                down.setVisibility(View.VISIBLE);
                upLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upvote_default_small));
                downLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_downvote_small));
                pointsView.setTextColor(ThemeHelper.getData(R.attr.downvoteColor));
            }
        } else {
            up.setVisibility(View.GONE);
            down.setVisibility(View.GONE);
            upLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upvote_default_small));
            downLeft.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_downvote_default_small));
            pointsView.setTextColor(ThemeHelper.getData(R.attr.textColor));
        }
        // With no current session, the left vote buttons are made INVISIBLE rather than GONE, so
        // the row keeps their space.
        if (!SessionManager.hasCurrent()) {
            upLeft.setVisibility(View.INVISIBLE);
            downLeft.setVisibility(View.INVISIBLE);
        } else {
            upLeft.setVisibility(View.VISIBLE);
            downLeft.setVisibility(View.VISIBLE);
        }
    }

    private ImageLoader.OnResolvedListener thumbnailResolved = new ImageLoader.OnResolvedListener() {
        @Override
        public void onResolved(String requestUrl, String resolvedUrl, Bitmap bmp) {
            thumbnailView.setImageDrawable(new BitmapDrawable(activity.getResources(), bmp));
            thumbnailCorners.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Opens the comments for the bound post and marks the tapped view selected.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            linkHelper.onComments(link);
            v.setSelected(true);
            v.post(new Runnable() {
                @Override public void run() {
                }
            });
        }
    };

    /**
     * Posts that are not self posts, or self posts with empty self text, open as a crosspost or in
     * quickview. Self posts with text record a visit and toggle the inline panel with grow and
     * shrink animations. The flipper child currently shown decides whether the panel opens or
     * closes.
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            FlurryHelper.logEvent("Click_on_Link");
            if (link.is_self == null || !link.is_self || link.selftext_html == null || link.selftext_html.length() <= 0) {
                if (handleCrosspostThumbnail(link)) {
                    return;
                }
                linkHelper.openLinkWithQuickview(link);
            } else {
                LinksetManager.visit(link.name);
                selftextFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.grow_from_top));
                selftextFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.shrink_from_bottom));
                if (selftextFlipper.getDisplayedChild() == 0) {
                    showSelftext();
                } else {
                    hideSelftext();
                }
            }
        }
    };

    /**
     * Registers this holder as expanded before flipping and renders the HTML only when updateView
     * left the text cleared. The arrow turns over 300 ms only when a flip actually happens.
     */
    private void showSelftext() {
        selftextCallback.addFlippedHolder(this);
        if (TextUtils.isEmpty(selfText.getText())) {
            selfText.setText(new RedditSpanner(link.selftext_html, link.subreddit).getSpannable());
        }
        if (selftextFlipper.getDisplayedChild() == 0) {
            selftextFlipper.showNext();
            rotateSelftextArrow(true, 300);
        }
    }

    /**
     * Unregisters the holder and flips back only if the panel is open. The rendered text is kept,
     * so reopening before the next bind skips rendering.
     */
    private void hideSelftext() {
        selftextCallback.removeFlippedHolder(this);
        if (selftextFlipper.getDisplayedChild() == 1) {
            selftextFlipper.showPrevious();
            rotateSelftextArrow(false, 300);
        }
    }

    /**
     * With duration 0, the rotation property is set and rotated recorded. Otherwise a
     * RotateAnimation about the view's center runs on top of that property and holds its end angle
     * through fill-after.
     */
    private void rotateSelftextArrow(boolean rotate, int duration) {
        if (duration == 0) {
            this.next.setRotation((float) (rotate ? 90 : 0));
            this.rotated = rotate;
        } else {
            float endDegree = rotate ? 90 : 0;
            float startDegree = rotate ? 0 : 90;
            // A view animation adds to the view's own rotation, so 90 is taken off both ends when
            // the property is already 90. Example: with rotated true, hiding turns 90→0 into
            // 0→-90, which with the 90-degree property shows as 90 to 0 on screen.
            if (this.rotated) {
                endDegree -= 90;
                startDegree -= 90;
            }
            RotateAnimation anim = new RotateAnimation(startDegree, endDegree, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(0);
            anim.setDuration(duration);
            anim.setFillAfter(true);
            this.next.startAnimation(anim);
        }
    }

    /**
     * Identifies the post by its name for the flip callbacks; valid only once updateView has set
     * link.
     */
    @Override
    public String getThingId() {
        return link.name;
    }

    public void setExcludeFlag(boolean flag) {
        this.excludeFlag = flag;
    }

    /**
     * Builds the control bar on first use from the listeners and flags held at that moment. Later
     * calls only refresh its buttons for the current link, so flag changes made after creation do
     * not reach an existing bar.
     */
    @Override
    protected void createControlBar() {
        if (controlBar == null) {
            controlBar = new PostControlBar<Link>(activity, this.controls, holderDismissListener, linkHelper, this, 6);
            controlBar.touchListener = controlsOnTouchListener;
            controlBar.longClickListener = controlsLongClickListener;
            controlBar.setAllowViewSubreddit(allowViewSubreddit);
            controlBar.setExcludeFromAllAndPopular(excludeFlag);
        }
        controlBar.updateButtons(link);
    }

    /**
     * Returns true when the tap was handled as a crosspost. An empty thumbnail returns false at
     * once, and the caller opens the link normally. Otherwise the post is marked read first. A
     * thumbnail starting with "default" defers to LinkProcessor.handleCrosspost, and one starting
     * with "http" opens the crosspost in quickview when a helper exists. Any other value returns
     * false after the post has been marked read.
     */
    private boolean handleCrosspostThumbnail(Link link) {
        if (link.isCrosspostAvailable()) {
            String thumbnail = link.thumbnail;
            if (thumbnail.isEmpty()) {
                return false;
            } else {
                LinksetManager.setPostRead(link.id, activity);
                if (thumbnail.startsWith(URL_SCHEME_DEFAULT)) {
                    return LinkProcessor.handleCrosspost(activity, link);
                } else if (thumbnail.startsWith(URL_SCHEME_HTTP) && linkHelper != null) {
                    Link crosspost = link.getCrosspost();
                    linkHelper.openLinkWithQuickview(crosspost);
                    return true;
                }
            }
        }
        return false;
    }
}
