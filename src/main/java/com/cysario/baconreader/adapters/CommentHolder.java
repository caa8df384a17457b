/*
 * Binds one comment to a reusable list row: indentation and a colored indicator by depth, vote
 * banners, a hidden-replies label, background color, rendered body and subtext, and awards. The
 * constructor looks up the row's views once and wires their listeners. updateView is then called
 * on every bind and replaces the stored comment and data object, which getThingId and the click
 * listener read later. createControlBar builds the PostControlBar on first use, then refreshes its
 * buttons and pads the controls container according to where the row sits in its parent. When the
 * raw body has a gif marker, handleGifLinkInComment turns the first image tag in the rendered text
 * into a tappable "GIF" label that opens the image link in BrowserActivity.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.BrowserActivity;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.controlbar.PostControlBar;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.parser.SubTextBuilder;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.MarginHelper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.Arrays;

public class CommentHolder extends BaseHolder {

    private static final String TAG = "CommentHolder";

    /**
     * Appended to the image URL and used as the Link id when the "GIF" span opens BrowserActivity.
     */
    public static final String COMMENT_TAG = "_comment";

    /** Indicator colors, indexed by comment depth. */
    protected static int[] COLORS = { -12299934, -12299934, -7691400, -6068346, -7312733, -8876381, -7691400,
            -6068346, -7312733, -8876381, -7691400, -6068346, -7312733, -8876381, -7691400, -6068346, -7312733 };

    /** Inflates a new comment holder view. */
    public static View inflateView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false: the parent only supplies layout params, and the adapter returning
        // this view is what adds it to the list.
        return inflater.inflate(R.layout.item_comment, parent, false);
    }

    // views
    private View indicator;
    private View backgroundContainer;
    private View commContainer;

    private TextView commentSubText;
    private LinearLayout awardLayout;
    private LinearLayout commentBodyContainer;
    private TextView commentBody;
    private ImageView downBanner, upBanner;
    private TextView hiddenView;

    /**
     * Null until the first updateView call, so getThingId and the click listener depend on
     * updateView having run.
     */
    private Comment comment;
    private CommentHelper commentHelper;

    private PostControlBar<Comment> controlBar;
    private CommentClickListener listener;
    /**
     * Opaque object handed back unchanged to CommentClickListener; CommentsAdapter passes the
     * row's ThreadItem.CommentItem here.
     */
    private Object data;

    public CommentHolder(Activity context, View view, CommentHelper commentHelper, Flippable.FlipStateCallback callback,
            CommentClickListener listener) {
        super(context, view, callback);

        this.commentHelper = commentHelper;
        this.listener = listener;

        indicator = view.findViewById(R.id.indicator);
        commContainer = view.findViewById(R.id.commContainer);
        commContainer.setOnLongClickListener(longClickListener);
        commContainer.setOnClickListener(clickListener);
        commContainer.setOnTouchListener(touchListener);
        backgroundContainer = view.findViewById(R.id.backgroundContainer);
        commentSubText = (TextView) view.findViewById(R.id.commentSubText);
        awardLayout = (LinearLayout) view.findViewById(R.id.award_layout);

        ThemeHelper.applyRobotoMedium(commentSubText);
        ThemeHelper.applyFontSize(commentSubText);

        commentBodyContainer = (LinearLayout) view.findViewById(R.id.commentBodyContainer);
        commentBody = (TextView) view.findViewById(R.id.commentBody);
        ThemeHelper.applyRobotoRegular(commentBody);
        ThemeHelper.applyFontSize(commentBody);

        // disable view pager paging when the comment body is touched
        commentBody.setOnTouchListener(textViewTouch);

        downBanner = (ImageView) view.findViewById(R.id.downBanner);
        upBanner = (ImageView) view.findViewById(R.id.upBanner);

        hiddenView = (TextView) view.findViewById(R.id.hiddenComments);

        // listeners
        hiddenView.setOnClickListener(clickListener);
    }

    @Override
    public String getThingId() {
        // Throws if called before updateView, because comment is still null.
        return comment.name;
    };

    @Override
    protected void createControlBar() {
        // The bar is created once per holder; later calls reuse it and only redo the layout below.
        if (controlBar == null) {
            controlBar = new PostControlBar<Comment>(activity, controls, holderDismissListener, commentHelper, this, 5);
            controlBar.touchListener = controlsOnTouchListener;
            controlBar.longClickListener = controlsLongClickListener;
        }

        // if the browse bar is bigger than the comment, change the layout params of
        // the comment
        View flipperContainer = (View) flipper.getParent();
        // The padding maths needs the row's parent. When the row is detached, only the buttons are
        // refreshed.
        if (flipperContainer.getParent() != null) {
            int controlsHeight = flipper.getMeasuredHeight();
            int viewHeight = ((View) flipperContainer.getParent()).getBottom();
            int top = flipperContainer.getTop();
            int bottom = flipperContainer.getBottom();
            // offset is 80 minus the row height. For example, top 300 and bottom 650 give -350 +
            // 80 = -270.
            int offset = (top - bottom) + 80;
            int padding = 0;

            // match the control container height to the flipper
            controls.getLayoutParams().height = controlsHeight;

            // There are three cases: the row overflows both the bottom and the top of the parent,
            // only the bottom, or only the top. A row fully inside keeps padding 0. For example,
            // with top 300, bottom 650 and parent bottom 600, the second branch gives -270 + (600
            // - 300) - 40 = -10. With top -30 and bottom 200 inside a 500 parent, the third branch
            // gives 30 - 40 = -10.
            if (viewHeight < bottom && top < 0) {
                padding = -((controlsHeight - 80) + (top * 2) - viewHeight);

            } else if (viewHeight < bottom) {
                padding = offset + (viewHeight - top) - 40;

            } else if (top < 0) {
                padding = -top - 40;
            }

            controls.setPadding(0, padding, 0, 0);
        }

        // Runs on every call, so the buttons match the comment currently bound, even for a bar
        // created for an earlier comment.
        controlBar.updateButtons(comment);
    }

    public void updateView(Comment comment, int level, int collapsedCount, boolean isSubmitter, boolean isHighlighted, Object data) {
        this.comment = comment;
        this.data = data;

        // A recycled row may already own a bar built for a previous comment, so its buttons are
        // refreshed before anything else.
        if (controlBar != null) {
            controlBar.updateButtons(comment);
        }

        // Indentation and indicator color come from the comment's own depth; the level argument is
        // not read.
        final int calcLevel = comment.depth;

        // The second argument is false only when the host is ProfileActivity.
        MarginHelper.commentHolder(commContainer, !(activity instanceof ProfileActivity));

        updateFlipper();

        // Undoes the height and padding that createControlBar set, so a recycled row showing the
        // comment side gets its natural height again.
        if (controlBar != null && flipper.getDisplayedChild() == 0) {
            // if we have a bottom bar, make sure the sizes are back to normal
            controls.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((LinearLayout) flipper.getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            controls.setPadding(0, 0, 0, 0);

        } else if (flipper.getDisplayedChild() == 1) {
            // show matching height for full-height control bar
            controls.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // regenerate the text
        CharSequence comm = new RedditSpanner(comment.body_html, comment.subreddit).getSpannable();
        Spannable subtext = SubTextBuilder.getCommentSubText(activity, comment, isSubmitter, isHighlighted, commentSubText.getLineHeight());

        // The base sizes of 14sp and 12sp are set before applyFontSize on every bind. A reused row
        // then starts from the same sizes instead of from whatever the previous bind left.
        commentBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commentSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ThemeHelper.applyFontSize(commentBody);
        ThemeHelper.applyFontSize(commentSubText);

        // Body and subtext are replaced only when the spanner produced text.
        if (comm != null) {
            commentBody.setText(comm, TextView.BufferType.SPANNABLE);
            commentSubText.setText(subtext);


            // The check uses the raw markdown, but the gif pass then works on the rendered text
            // that was just set.
            if (null != comment.body && comment.body.contains("![gif]")) {
                handleGifLinkInComment(activity, commentBody);
            }
        }

        // likes is tri-state: true shows the up banner, false the down banner, null neither.
        if (comment.likes != null) {
            if (comment.likes) {
                upBanner.setVisibility(View.VISIBLE);
                downBanner.setVisibility(View.GONE);
            } else {
                upBanner.setVisibility(View.GONE);
                downBanner.setVisibility(View.VISIBLE);
            }
        } else {
            upBanner.setVisibility(View.GONE);
            downBanner.setVisibility(View.GONE);
        }
        // normal visibility concerns
        if (collapsedCount > 1) {
            int hiddenCount = collapsedCount - 1;
            hiddenView.setText(hiddenCount + " hidden comment" + (hiddenCount == 1 ? "" : "s"));
            hiddenView.setVisibility(View.VISIBLE);
        } else {
            hiddenView.setVisibility(View.GONE);
        }

        final int marginStart = commContainer.getPaddingLeft(); // all view positions are commContainer
        // Each level after the first adds 7dp. Depths 0 and 1 get no extra indent. With a left
        // padding of 10px and dpToPx(7) = 14px, depth 3 gives 10 + 14 * 2 = 38px.
        int startPadding = marginStart + Utils.dpToPx(7) * (calcLevel == 0 ? 0 : calcLevel - 1);

        // Highlighting wins over the removed color when both apply.
        if (isHighlighted) {
            backgroundContainer.setBackgroundColor(ThemeHelper.getData(R.attr.comment_highlight));

        } else if (comment.removed) {
            backgroundContainer.setBackgroundColor(ThemeHelper.getData(R.attr.comment_removed_bg));
        } else {
            backgroundContainer.setBackgroundColor(ThemeHelper.getData(R.attr.bgColor));
        }

        commContainer.setPadding(startPadding, 0, 0, 0);

        // Top-level comments show no indicator.
        indicator.setVisibility(calcLevel == 0 ? View.GONE : View.VISIBLE);

        // Set the color if the depth fits in the color table.
        if (calcLevel >= 0 && calcLevel < COLORS.length) {
            // The table has 17 entries, so a comment at depth 17 or deeper keeps the indicator
            // color from the row's previous bind.
            indicator.setBackgroundColor(COLORS[calcLevel]);
        }

        // Award icons are sized to the subtext's line height so they line up with that text.
        AwardsActivity.Companion.displayAwards(activity, comment.awardList, awardLayout, commentSubText.getLineHeight(), true);
    }

    /**
     * Works in two passes. First it finds the image link in the rendered text. Then it replaces
     * the first image tag with a clickable "GIF". Any exception is logged, and the body stays as
     * it was rendered.
     */
    private void handleGifLinkInComment(Activity activity, TextView commentBody) {
        try {
            String imageLink = "";
            // Every line containing "img src" overwrites imageLink, so the last such line decides
            // the link. For a line like <img src="URL" alt>, the link runs from "http" up to the
            // quote followed by a space.
            for (String s : Arrays.asList(commentBody.getText().toString().split("\n"))) {
                //for img(image) gif detection
                if (s.contains("img src")) {
                    int start = s.indexOf("http");
                    int endIndex1 = s.indexOf("\" ");
                    // Both markers must be found, with the quote after "http". Otherwise the
                    // method returns without touching the text.
                    if (start >= 0 && endIndex1 <= s.length() && (endIndex1 - start >= 0)) {
                        imageLink = s.substring(start, endIndex1);
                    } else {
                        return;
                    }
                }
            }
            String cText = commentBody.getText().toString();
            if (cText.contains("<img src")) {
                int startIndex = cText.indexOf("<img src");
                // The tag runs from the first "<img src" through the next ">".
                int endIndex = cText.indexOf(">", startIndex);
                String txt = cText.substring(startIndex, endIndex + 1);
                cText = cText.replace(txt, "GIF");
                // The copy keeps the spans that RedditSpanner created.
                SpannableStringBuilder modifiedCom = new SpannableStringBuilder(commentBody.getText());
                // The search resumes at i + 3 because "GIF" is three characters long, so the
                // inserted text is never scanned again. Every copy of the same tag text is
                // replaced.
                for (int i = TextUtils.indexOf(modifiedCom, txt); i >= 0; i = TextUtils.indexOf(modifiedCom, txt, i + 3)) {
                    modifiedCom.replace(i, i + txt.length(), "GIF");
                }

                // Without a link, the rewritten copy is dropped and the body keeps its rendered
                // text.
                if (TextUtils.isEmpty(imageLink)) return;

                String finalImageLink = imageLink;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The span outlives this call, so the captured activity is checked before
                        // use.
                        if (activity == null) return;
                        Intent intent = new Intent(activity, BrowserActivity.class);
                        Link link = new Link();
                        link.url = finalImageLink + COMMENT_TAG;
                        link.id = COMMENT_TAG;
                        intent.putExtra("link", link);
                        activity.startActivity(intent);
                    }
                };
                // toString keeps character offsets, and the first tag starts at startIndex. After
                // the earlier replacements, the first "GIF" therefore begins at this same index in
                // modifiedCom.
                int startGif = startIndex;
                // The span covers exactly the three characters of the "GIF" that replaced the first tag.
                modifiedCom.setSpan(clickableSpan, startGif, (startGif + 3), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentBody.setText(modifiedCom);
            }
        } catch (Exception e) {
            // Logged at debug level only. If setText was not reached, the body keeps its rendered
            // text.
            Log.d(TAG, "handleGifLinkInComment: " + e);
        }
    }

    /**
     * Adds a WebView below the comment body that loads the link, but only when the link is
     * non-empty.
     */
    private void showGigInComment(Context context, String finalImageLink, LinearLayout commentBodyCont) {
        if (!TextUtils.isEmpty(finalImageLink)) {
            WebView gifWebView = new WebView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gifWebView.setLayoutParams(params);
            gifWebView.loadUrl(finalImageLink);
            commentBodyCont.addView(gifWebView);
        }
    }

    /** Click listener for the entire view. */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the comment and data from the latest updateView.
            listener.onCommentClick(comment, data);
        }
    };

    /** Touch listener for the comment body. */
    private View.OnTouchListener textViewTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Paging is disabled only at the start of a gesture. Returning false lets the TextView
            // still handle link taps and the rest of the gesture.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.disableViewPagerPaging(v);
            }
            return false;
        }
    };

    /**
     * Callback for comments clicking.
     * 
     */
    public interface CommentClickListener {
        /**
         * data is the object passed to updateView for the tapped row.
         */
        void onCommentClick(Comment comment, Object data);
    }
}
