/*
 * Builds the styled header line shown above a comment: author name, role letters in brackets,
 * flair, score, controversy mark, age, edit mark, report count and approver. getCommentSubText
 * drives it, and each step appends text to the end of the shared subText string and records the
 * start and end offsets of its segment in paired fields, with -1 meaning the segment was never
 * written. getSpannable then turns the finished string into a Spannable and lays bold, colour,
 * flair and image spans over those recorded ranges. Offsets are taken from the current length at
 * append time, so between recording and getSpannable the text may only grow at its end; replacing
 * it with setSubText afterwards would leave every range pointing at the wrong characters.
 */
package com.cysario.baconreader.parser;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.cysario.baconreader.R;
import com.cysario.baconreader.data.Friends;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class SubTextBuilder {
    /**
     * Chooses a colour in highlightColor; several values share one, e.g. SUBMITTER, REPORTS,
     * HIGHLIGHT_AUTHOR and COMMENT_POINTS all resolve to the theme link colour, while ADMIN and
     * FRIEND both use R.color.friend.
     */
    public enum HighLightType {
        FRIEND, MODERATOR, ADMIN, SUBMITTER, APPROVED, REPORTS, HIGHLIGHT_AUTHOR, SIMPLE_COMMENT_AUTHOR, COMMENT_POINTS
    }

    private Context context;
    /**
     * The comment whose fields supply every appended segment.
     */
    private Comment post;
    private String subText;

    /**
     * Each start/end pair is a half-open character range into subText for one segment, in the form
     * Spannable.setSpan takes; -1 means the segment is absent, and the span helpers skip a
     * negative start.
     */
    private int squareStart;
    private int squareEnd;
    private int friendStart;
    private int friendEnd;
    private int submitterStart;
    private int submitterEnd;
    private int adminStart;
    private int adminEnd;
    private int modStart;
    private int modEnd;
    private int flairStart;
    private int flairEnd;

    private int approvedStart;
    private int approvedEnd;
    private int reportsStart;
    private int reportsEnd;
    private int pointsStart;
    private int pointsEnd;
    private int silverStart;
    private int silverEnd;
    private int gildedStart;
    private int gildedEnd;
    private int platinumStart;
    private int platinumEnd;

    /**
     * Moderator, admin and friend are derived from the comment in the constructor; submitter comes
     * from the caller.
     */
    private boolean isModerator;
    private boolean isAdmin;
    private boolean isFriend;
    private boolean isSubmitter;
    /**
     * These two flags make getSpannable search for the author's first occurrence in the text and
     * bold or colour it.
     */
    private boolean isAuthorBolded;
    private boolean highlightAuthor;

    /**
     * Colour laid over the author name when highlightAuthor is set; null leaves only the default
     * link colour.
     */
    private HighLightType highLightTypeAuthor;

    /**
     * Side length in pixels of the award coin icons; starts at 14dp and getCommentSubText replaces
     * it with the text height less 4dp so coins fit the line.
     */
    private int iconSize;

    /**
     * The order of calls is the left-to-right layout of the text, since each step appends after
     * the previous one and records its own offsets. setSubText must stay first because it replaces
     * the text rather than appending. isSubmitter comes from the caller, and
     * isAuthorHighlightColor forces the link colour on a non-submitter author name.
     */
    public static Spannable getCommentSubText(Context context, Comment comment, boolean isSubmitter, boolean isAuthorHighlightColor, int textHeight) {
        SubTextBuilder subTextBuilder = new SubTextBuilder(context, comment);
        // Must be set before getSpannable, which sizes the coin drawables from it.
        subTextBuilder.iconSize = textHeight - Utils.dpToPx(4);
        subTextBuilder.setSubText(comment.author);
        subTextBuilder.setAuthorBolded(true);

        // S,A(admin),M,F
        subTextBuilder.setSubmitter(isSubmitter);
        // Must follow setSubmitter, since the bracket letters and their offsets are fixed from the
        // role flags at this moment.
        subTextBuilder.setSquareBrackets();
        subTextBuilder.setFlair();
        subTextBuilder.setPoints();
        subTextBuilder.setControversiality();
        subTextBuilder.space();
        subTextBuilder.setTime();
        subTextBuilder.setCommentEdited();
        subTextBuilder.setReports();
        subTextBuilder.setApproved();

        // Submitters are already coloured by the isSubmitter branch of getSpannable, so only other
        // authors get a type here; the caller's highlight flag outranks friendship, and everyone
        // else gets the muted disabledTextColor.
        if (!subTextBuilder.isSubmitter()) {
            HighLightType type;
            if (isAuthorHighlightColor) type = HighLightType.HIGHLIGHT_AUTHOR;
            else if (subTextBuilder.isFriend()) type = HighLightType.FRIEND;
            else type = HighLightType.SIMPLE_COMMENT_AUTHOR;
            subTextBuilder.setHighLightTypeAuthor(type);
            subTextBuilder.setHighlightAuthor(true);
        }
        return subTextBuilder.getSpannable();
    }

    /**
     * Every range starts at -1 so unwritten segments are skipped later. distinguished holds one
     * string, so isModerator and isAdmin are never both true, and null means neither. isFriend
     * excludes the signed-in user, so one's own comments never get an F even if the name is in the
     * friends list.
     */
    private SubTextBuilder(Context context, Comment comment) {
        this.subText = "";
        this.squareStart = -1;
        this.squareEnd = -1;
        this.friendStart = -1;
        this.friendEnd = -1;

        this.submitterStart = -1;
        this.submitterEnd = -1;
        this.adminStart = -1;
        this.adminEnd = -1;
        this.modStart = -1;
        this.modEnd = -1;
        this.flairStart = - 1;
        this.flairEnd = -1;

        this.approvedStart = -1;
        this.approvedEnd = -1;
        this.reportsStart = -1;
        this.reportsEnd = -1;
        this.pointsStart = -1;
        this.pointsEnd = -1;
        this.silverStart = -1;
        this.silverEnd = -1;
        this.gildedStart = -1;
        this.gildedEnd = -1;
        this.platinumStart = -1;
        this.platinumEnd = -1;

        this.isModerator = false;
        this.isAdmin = false;
        this.isFriend = false;
        this.isSubmitter = false;
        this.isAuthorBolded = false;
        this.highlightAuthor = false;

        this.iconSize = Utils.dpToPx(14);

        this.context = context;
        this.post = comment;
        isModerator = post.distinguished != null && post.distinguished.equals("moderator");
        isAdmin = post.distinguished != null && post.distinguished.equals("admin");
        isFriend = post.author != null && !post.author.equals(SessionManager.getUsername()) && Friends.isUserFriend(post.author);
    }

    private String getSubText() {
        return subText;
    }

    /**
     * Null becomes the empty string so later length and append calls work.
     */
    private void setSubText(String subText) {
        this.subText = subText == null ? "" : subText;
    }

    public void addSubText(String string) {
        subText += string;
    }

    private int getTextLength(){
        return subText.length();
    }

    private void setAuthorBolded(boolean isAuthorBolded) {
        this.isAuthorBolded = isAuthorBolded;
    }

    private void setHighlightAuthor(boolean highlightAuthor) {
        this.highlightAuthor = highlightAuthor;
    }

    private void setSubmitter(boolean isSubmitter) {
        this.isSubmitter = isSubmitter;
    }

    private boolean isSubmitter() {
        return isSubmitter;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isModerator() {
        return isModerator;
    }

    private boolean isFriend() {
        return isFriend;
    }

    private void setHighLightTypeAuthor(HighLightType highLightTypeAuthor) {
        this.highLightTypeAuthor = highLightTypeAuthor;
    }

    /**
     * Each letter's offset is the current length, plus 2 for " [", plus the letters already added,
     * plus one if a comma goes first. Example: author "bob" as submitter and moderator gives S at
     * 5..6; for M, 3+2+1 is 6, the comma bumps it to 7..8, and the text becomes "bob [S,M] " with
     * the bracket group at 3..10.
     */
    private void setSquareBrackets() {
        String s = "";
        if (isSubmitter) {
            s += "S";
            submitterStart = getTextLength() + 2;
            submitterEnd = submitterStart + 1;
        }
        if (isAdmin) {
            adminStart = getTextLength() + 2 + s.length();
            if (s.length() > 0) {
                s += ",";
                adminStart++;
            }
            s += "A";
            adminEnd = adminStart + 1;
        }
        if (isModerator) {
            modStart = getTextLength() + 2 + s.length();
            if (s.length() > 0) {
                s += ",";
                modStart++;
            }
            s += "M";
            modEnd = modStart + 1;
        }
        if (isFriend) {
            friendStart = getTextLength() + 2 + s.length();
            if (s.length() > 0) {
                s += ",";
                friendStart++;
            }
            s += "F";
            friendEnd = friendStart + 1;
        }
        // With no role at all nothing is appended and squareStart stays -1.
        if (s.length() > 0) {
            squareStart = getTextLength();
            subText += " [" + s + "] ";
            squareEnd = getTextLength();
        }

        // With exactly one role, its range widens to the whole " [X] " group, outer spaces
        // included, so the brackets take that role's colour; with two or more roles each letter
        // keeps its own one-character range.
        if (isSubmitter && !isFriend && !isAdmin && !isModerator) {
            submitterStart = squareStart;
            submitterEnd = squareEnd;
        } else if (isFriend && !isAdmin && !isModerator && !isSubmitter) {
            friendStart = squareStart;
            friendEnd = squareEnd;
        } else if (isAdmin && !isFriend && !isModerator && !isSubmitter) {
            adminStart = squareStart;
            adminEnd = squareEnd;
        } else if (isModerator && !isAdmin && !isFriend && !isSubmitter) {
            modStart = squareStart;
            modEnd = squareEnd;
        }
    }

    /**
     * Null or empty flair adds nothing. The range skips the leading space and is measured after
     * HTML decoding, so it matches the characters actually stored.
     */
    private void setFlair() {
        if (post.author_flair_text == null || post.author_flair_text.isEmpty()) return;
        String flairText = post.author_flair_text;
        subText += " ";
        flairStart = subText.length();
        subText += Utils.htmlDecode(flairText);
        flairEnd = subText.length();
    }

    /**
     * Appends a placeholder word for award type 0 (silver), 1 (gold) or 2 (platinum), which
     * getSpannable later covers with a coin image over the same range. A count of zero appends
     * nothing, and an unknown type appends only the space. A count above 1 adds " xN" outside the
     * range: 3 gold gives " ~gold~ x3".
     */
    private void awards(int type, int count) {
        if (count == 0) return;
        subText += " ";
        switch (type) {
            case 0:
                silverStart = subText.length();
                subText += "~silver~";
                silverEnd = subText.length();
                break;
            case 1:
                gildedStart = subText.length();
                subText += "~gold~";
                gildedEnd = subText.length();
                break;
            case 2:
                platinumStart = subText.length();
                subText += "~platinum~";
                platinumEnd = subText.length();
                break;
        }
        if (count > 1) subText +=  " x" + count;
    }

    /**
     * The range includes the surrounding spaces and is coloured with the moderator colour through
     * APPROVED.
     */
    private void setApproved() {
        if (post.approved_by == null) return;
        approvedStart = subText.length();
        subText += " approved by " + post.approved_by + " ";
        approvedEnd = subText.length();
    }

    public void addLineBreak() {
        subText += "\n";
    }

    /**
     * Example: 10 ups and 2 downs append "(10/2) " with parentheses or " 10/2 " without.
     */
    public void setVotes(boolean useParens) {
        subText += useParens ? "(" : " ";
        subText += post.ups + "/" + post.downs;
        subText += useParens ? ") " : " ";
    }

    /**
     * Shown only when the signed-in user moderates the comment's subreddit and the count is
     * positive. reportsStart is read after ", " is appended, so the colour covers just "N
     * reports".
     */
    public void setReports() {
        if (!SubredditManager.isSubredditModerated(post.subreddit)) return;
        if (post.num_reports <= 0) return;
        reportsStart = (subText += ", ").length();
        reportsEnd = (subText += post.num_reports + " reports").length();
    }

    /**
     * The range includes the leading space. Score is ups minus downs, so 12 ups and 5 downs give "
     * 7 points". A hidden score still gets a range, so vote colouring applies to " [score hidden]"
     * as well.
     */
    public void setPoints() {
        pointsStart = subText.length();
        if (post.score_hidden) subText += " [score hidden]";
        else {
            String points = String.valueOf(post.ups - post.downs);
            subText += " " + points + " points";
        }
        pointsEnd = subText.length();
    }

    public void setTime() {
        subText += Utils.getPrettyTime(post.created_utc);
    }

    /**
     * edited is compared as a string: null or the literal "false" means unedited, and any other
     * value adds an asterisk.
     */
    public void setCommentEdited() {
        if (post.edited != null && !post.edited.equals("false")) {
            subText += "*";
        }
    }

    /**
     * Any positive controversiality adds a dagger mark.
     */
    public void setControversiality() {
        if (post.controversiality > 0) {
            subText += "†";
        }
    }

    public void space() {
        subText += " ";
    }

    /**
     * Handles all nine HighLightType values. setSpan adds the span to the object passed in, and
     * that same object is returned, so callers may ignore the result.
     */
    private Spannable highlightColor(Spannable spannable, HighLightType type, int start, int end) {
        if (start < 0) return spannable;
        int color = 0;
        if (type.equals(HighLightType.SUBMITTER)) {
            color = ThemeHelper.getData(R.attr.linkColor);
        } else if (type.equals(HighLightType.ADMIN)) {
            color = context.getResources().getColor(R.color.friend);
        } else if (type.equals(HighLightType.FRIEND)) {
            color = context.getResources().getColor(R.color.friend);
        } else if (type.equals(HighLightType.MODERATOR)) {
            color = context.getResources().getColor(R.color.moderator);
        } else if (type.equals(HighLightType.APPROVED)) {
            color = context.getResources().getColor(R.color.moderator);
        } else if (type.equals(HighLightType.REPORTS)) {
            color = ThemeHelper.getData(R.attr.linkColor);
        } else if (type.equals(HighLightType.HIGHLIGHT_AUTHOR)) {
            color = ThemeHelper.getData(R.attr.linkColor);
        } else if (type.equals(HighLightType.SIMPLE_COMMENT_AUTHOR)) {
            color = ThemeHelper.getData(R.attr.disabledTextColor);
        } else if (type.equals(HighLightType.COMMENT_POINTS)) {
            color = ThemeHelper.getData(R.attr.linkColor);
        }
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        spannable.setSpan(foregroundColorSpan, start, end, 0);
        return spannable;
    }

    /**
     * Resets the flair to the normal text colour and adds a FlairSpan over the same range.
     */
    private Spannable highlightFlair(Spannable spannable, int start, int end) {
        if (start < 0) return spannable;
        int color = ThemeHelper.getData(R.attr.textColor);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannable.setSpan(colorSpan, start, end, 0);
        FlairStyle.FlairSpan flairSpan = new FlairStyle.FlairSpan(false);
        spannable.setSpan(flairSpan, start, end, 0);
        return spannable;
    }

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from being bolded.
     */
    private Spannable setBold(Spannable spannable, int start, int end) {
        if (start < 0) return spannable;
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * When ranges overlap, a foreground colour span added later draws over an earlier one. So the
     * author's type colour beats the default author colour, and the vote colour beats the points
     * colour.
     */
    public Spannable getSpannable() {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(getSubText());

        // Bolds the whole bracket group, spaces included.
        if (squareStart >= 0 && squareEnd >= 0) spannable = setBold(spannable, squareStart, squareEnd);

        if (isSubmitter) {
            spannable = highlightColor(spannable, HighLightType.SUBMITTER, submitterStart, submitterEnd);

            // In getCommentSubText the author is the opening text, so the first match is at offset
            // 0.
            int start = getSubText().indexOf(post.author);
            int end = start + post.author.length();
            spannable = highlightColor(spannable, HighLightType.SUBMITTER, start, end);
        }
        if (isAdmin) spannable = highlightColor(spannable, HighLightType.ADMIN, adminStart, adminEnd);
        if (isModerator) spannable = highlightColor(spannable, HighLightType.MODERATOR, modStart, modEnd);
        if (isFriend) spannable = highlightColor(spannable, HighLightType.FRIEND, friendStart, friendEnd);

        if (flairStart >= 0 && flairEnd >= 0) spannable = highlightFlair(spannable, flairStart, flairEnd);

        if (approvedStart >= 0 && approvedEnd >= 0) spannable = highlightColor(spannable, HighLightType.APPROVED, approvedStart, approvedEnd);
        if (reportsStart >= 0 && reportsEnd >= 0) spannable = highlightColor(spannable, HighLightType.REPORTS, reportsStart, reportsEnd);
        if (pointsStart >= 0 && pointsEnd >= 0) spannable = highlightColor(spannable, HighLightType.COMMENT_POINTS, pointsStart, pointsEnd);

        if (isAuthorBolded) {
            int start = getSubText().indexOf(post.author);
            int end = start + post.author.length();
            if (start >= 0) spannable = setBold(spannable, start, end);
        }
        // First gives the author name the link colour through REPORTS as a base.
        if (highlightAuthor) {
            int start = getSubText().indexOf(post.author);
            int end = start + post.author.length();
            if (start >= 0) highlightColor(spannable, HighLightType.REPORTS, start, end);

            // the author's own highlight type is applied on top of the default colour
            if (highLightTypeAuthor != null && start >= 0) {
                highlightColor(spannable, highLightTypeAuthor, start, end);
            }
        }

        // Coin images replace the placeholder characters; each call does nothing while its range
        // is still -1.
        awards(spannable, 0, silverStart, silverEnd);
        awards(spannable, 1, gildedStart, gildedEnd);
        awards(spannable, 2, platinumStart, platinumEnd);

        // likes is a Boolean, and null means the user has not voted. pointsStart is not checked
        // here, so this relies on setPoints having run.
        if (post.likes != null) {
            if (post.likes) {
                int color = ThemeHelper.getData(R.attr.upvoteColor);
                ForegroundColorSpan upvoteForegroundColorSpan = new ForegroundColorSpan(color);
                spannable.setSpan(upvoteForegroundColorSpan, pointsStart, pointsEnd, 0);
            } else {
                int color = ThemeHelper.getData(R.attr.downvoteColor);
                ForegroundColorSpan downvoteForegroundColorSpan = new ForegroundColorSpan(color);
                spannable.setSpan(downvoteForegroundColorSpan, pointsStart, pointsEnd, 0);
            }
        }
        return spannable;
    }

    /**
     * Maps the award type to its coin drawable, sizes it to an iconSize square and puts it on the
     * text baseline. An unknown type or an unset range adds no span.
     */
    private void awards(Spannable spannable, int type, int start, int end) {
        Integer drawableId = null;
        switch (type){
            case 0:
                drawableId = R.drawable.ic_coin_silver;
                break;
            case 1:
                drawableId = R.drawable.ic_coin_gold;
                break;
            case 2:
                drawableId = R.drawable.ic_coin_platinum;
                break;
        }
        if (start >= 0 && end >= 0 && drawableId != null) {
            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
            drawable.setBounds(0, 0, iconSize, iconSize);
            spannable.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Bolds only the first occurrence of str in subText; null or a string that is not found leaves
     * the spannable unchanged. Offsets come from subText, so the spannable must have been built
     * from that same text.
     */
    public Spannable setBolded(Spannable spannable, String str) {
        if (str == null) return spannable;
        int start = getSubText().indexOf(str);
        int end = start + str.length();
        if (start >= 0) spannable = setBold(spannable, start, end);
        return spannable;
    }

}
