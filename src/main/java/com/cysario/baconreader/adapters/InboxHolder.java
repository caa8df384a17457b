/*
 * Binds one inbox message or comment to a list row and routes taps on that row to an InboxHelper.
 * The constructor finds and styles the child views and registers this holder as the click listener
 * for the row and the expand button. Callers then set the message, message type and open-thread
 * flag before calling updateView, which dereferences both the message and the type. Taps on the
 * body text that miss a link are forwarded to onClick through a custom movement method, which also
 * flashes the row's pressed state for 250 ms through two chained runnables.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.common.base.Joiner;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;

public class InboxHolder implements View.OnClickListener {

    private InboxHelper inboxHelper;
    private View view;
    private View container;
    private View newIndicator;
    private TextView labelView;
    private TextView dateView;
    private TextView subjectView;
    private TextView bodyView;
    private ImageView expandButton;

    /**
     * Message currently shown, replaced on each setMessage call and passed back to the helper on
     * every click.
     */
    private Message message;
    private String messageType;
    private boolean isExpanded = false;
    private boolean isOpenThread;
    private boolean hasReplies;
    
    public InboxHolder(View view, InboxHelper inboxHelper) {
        this.inboxHelper = inboxHelper;
        this.view = view;

        container = view.findViewById(R.id.container);
        newIndicator = view.findViewById(R.id.newIndicator);
        labelView = (TextView) view.findViewById(R.id.labelView);
        dateView = (TextView) view.findViewById(R.id.dateView);
        subjectView = (TextView) view.findViewById(R.id.subjectView);
        bodyView = (TextView) view.findViewById(R.id.bodyView);
        
        bodyView.setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
        
        TextView[] views = { labelView, dateView, subjectView, bodyView };
        for (TextView textView : views) {
            ThemeHelper.applyRobotoMedium(textView);
            ThemeHelper.applyFontSize(textView);
        }
        
        expandButton = (ImageView) view.findViewById(R.id.expandButton);
        expandButton.setOnClickListener(this);
        view.setOnClickListener(this);
        bodyView.setMovementMethod(new CommentLinkMovementMethod());
    }

    public static View inflateView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_message, parent, false);
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }

    public void setOpenThread(boolean openThread) {
        this.isOpenThread = openThread;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Requires setMessage and setMessageType to have been called with non-null values, since both
     * are dereferenced below.
     */
    public void updateView() {
        Context context = view.getContext();
        int padding = (int) context.getResources().getDimension(R.dimen.content_page_offset);
        // Horizontal padding comes from the content offset dimension and bottom padding is forced
        // to 0, while the existing top padding is kept.
        view.setPadding(padding, view.getPaddingTop(), padding, 0);

        // Recomputed on every bind from the message, so it replaces any value passed to
        // setExpanded; for example, a message with first_message set under type "messages" gets
        // true.
        isExpanded = message.first_message != null
            && (messageType.equals("messages") || messageType
                .equals("moderator"));
        hasReplies = message.replies != null && message.replies.size() > 0;

        // An expanded message is indented by 55dp on the container's left margin; everything else
        // sits flush at 0.
        int leftMargin = isExpanded ? Utils.dpToPx(55) : 0;
        ((LinearLayout.LayoutParams) container.getLayoutParams()).leftMargin = leftMargin;

        boolean isNew = message.new_message != null && message.new_message;
        newIndicator.setVisibility(isNew ? View.VISIBLE : View.GONE);

        String time = Utils.getPrettyTime(message.created_utc);
        dateView.setText(time);

        ArrayList<String> authors = new ArrayList<String>();
        String subject = "";
        // Comments list only their author, while messages list "to" and "from" parts that omit the
        // current user: with user alice, dest alice and author bob, the label is just "from bob".
        if (message instanceof Comment) {
            if (message.author != null) authors.add(message.author);
        } else {
            if (message.dest != null && !message.dest.equals(SessionManager.getUsername()))
                authors.add("to " + message.dest);
            if (message.author != null && !message.author.equals(SessionManager.getUsername()))
                authors.add("from " + message.author);
            subject = message.subject;
        }

        // With no authors collected the join yields an empty label; under type "inbox" the
        // capitalized subject and ": " are prefixed to it.
        String label = Joiner.on(", ").join(authors.toArray());
        if (messageType.equals("inbox"))
            label = StringUtils.capitalize(message.subject) + ": " + label;

        Spannable string = Spannable.Factory.getInstance().newSpannable(label);

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        // The bold span covers the whole label, prefix included.
        string.setSpan(bold, 0, label.length(), 0);

        labelView.setText(string);
        subjectView.setText(subject);
        
        bodyView.setText(new RedditSpanner(message.body_html, message.subreddit).getSpannable());

        // An open thread shows the arrow at 0 degrees, a collapsed one at -90; the button appears
        // only when replies is non-null and non-empty.
        rotateNext(isOpenThread);
        expandButton.setVisibility(hasReplies ? View.VISIBLE : View.GONE);
    }
    
    private void rotateNext(boolean expanded) {
        expandButton.setRotation(expanded ? 0.0f : -90.0f);
    }

	@Override
	public void onClick(View v) {
	    // The expand button toggles replies; any other view, including the body via the movement
	    // method, opens the message.
	    if (v.getId() == R.id.expandButton) {
	        inboxHelper.onExpandCollapse(message);
        } else {
            inboxHelper.onOpen(bodyView, message);
        }
	}

    // Treats a tap on the body that doesn't hit a link as a click on the whole item
    private class CommentLinkMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                // The base method handles taps on link spans; only an unhandled finger lift counts
                // as a row click.
                boolean handled = super.onTouchEvent(widget, buffer, event);
                if (event.getAction() == MotionEvent.ACTION_UP && !handled) {
                    pressRunnable.run();
                    onClick(widget);
                }
                return handled;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
    
    /**
     * Shows the row as pressed, then schedules the unpress on the body view's animation timing 250
     * ms later.
     */
    Runnable pressRunnable = new Runnable() {

        @Override
        public void run() {
            view.setPressed(true);
            ViewCompat.postOnAnimationDelayed(bodyView, unpressRunnable, 250L);
        }
    };

    Runnable unpressRunnable = new Runnable() {
        @Override
        public void run() {
            view.setPressed(false);
        }
    };
}
