/*
 * Builds the styled metadata line shown under a post title from a Link by appending text pieces
 * and spans into one SpannableBuilder, which is returned as the Spannable. getSubTitle picks one
 * of three layouts and calls the private add helpers in a fixed order, so the call order decides
 * the order of the pieces on screen. While building, the helpers read user preferences, the
 * session user, the friend list and the moderated-subreddit list. Icons are ImageSpans drawn over
 * placeholder words.
 */
package com.cysario.baconreader.parser;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import androidx.core.content.ContextCompat;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.ClickableLinkSpan;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.Friends;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class SubTextBuilderLink {

	/**
	 * Layout codes for getSubTitle's style argument; any other value matches no switch case and
	 * yields an empty result.
	 */
	public static final int STYLE_LIST = 0, STYLE_DETAIL = 1, STYLE_DETAILCARD = 2;

	public static Spannable getSubTitle(Context context, Link link, int style, boolean showFlairBackground, boolean showFlairText,
								 int textViewWidth) {
		boolean mod = link.distinguished != null && link.distinguished.equals("moderator");
		boolean admin = link.distinguished != null && link.distinguished.equals("admin");
		// The signed-in user is never tagged as their own friend, even if listed in Friends.
		boolean friend = !link.author.equals(SessionManager.getUsername()) && Friends.isUserFriend(link.author);

		SpannableBuilder spanBuilder = new SpannableBuilder();
		// Every inline icon is a square of this many pixels, 4dp less than the passed width; e.g.
		// if 4dp is 8px, a width of 48 gives 40px icons.
		int iconSize = textViewWidth - Utils.dpToPx(4);

		switch (style) {
			case STYLE_LIST:
				// format something like --> to r/xyz by someuser [F]
				addCrosspostIcon(context, spanBuilder, link, iconSize);
				// List layout has three lines: author, then time, then comments; the domain here
				// is plain text in parentheses.
				spanBuilder.append("to r/" + link.subreddit + " by ");
				addAuthor(context, spanBuilder, link, mod, admin, friend, showFlairBackground, showFlairText);
				addParentsesedDomain(spanBuilder, link);
				addApproved(context, spanBuilder, link);
				spanBuilder.append("\n");	// newline
				addTime(spanBuilder, link);
				addLocked(context, spanBuilder, link, iconSize);
				addGilded(context, spanBuilder, link, iconSize);
				spanBuilder.append("\n");	// newline
				addComments(spanBuilder, link);
				addReports(spanBuilder, link);
				break;
			case STYLE_DETAIL:
				// format --> by someuser domain, then subreddit, time, comments and points on separate lines
				addCrosspostIcon(context, spanBuilder, link, iconSize);
				spanBuilder.append("by ");
				addAuthor(context, spanBuilder, link, mod, admin, friend, showFlairBackground, showFlairText);
				// A null is_self counts as a link post; self posts show the domain as plain text,
				// while link posts get a tappable domain that opens the post URL.
				if (Boolean.TRUE.equals(link.is_self)) {
					addDomain(spanBuilder, link);
				} else {
					addClickableDomain(spanBuilder, link);
				}
				addApproved(context, spanBuilder, link);

				spanBuilder.append("\n");
				addClickableSubreddit(spanBuilder, link);
				spanBuilder.append("\n");
				addTime(spanBuilder, link);
				addLocked(context, spanBuilder, link, iconSize);
				addGilded(context, spanBuilder, link, iconSize);
				spanBuilder.append("\n");
				addComments(spanBuilder, link);
				addReports(spanBuilder, link);
				spanBuilder.append("\n");
				addPoints(spanBuilder, link);
				break;
			case STYLE_DETAILCARD:
				// Card layout keeps every piece on one line, separated by bullets, and starts with
				// the time rather than the author.
				addCrosspostIcon(context, spanBuilder, link, iconSize);
				addTime(spanBuilder, link);
				addLocked(context, spanBuilder, link, iconSize);
				addGilded(context, spanBuilder, link, iconSize);
				spanBuilder.append(" • ");
				addClickableSubreddit(spanBuilder, link);
				spanBuilder.append(" • ");
				addAuthor(context, spanBuilder, link, mod, admin, friend, showFlairBackground, showFlairText);
				spanBuilder.append(" • ");
				if (Boolean.TRUE.equals(link.is_self)) {
					addDomain(spanBuilder, link);
				} else {
					addClickableDomain(spanBuilder, link);
				}
				spanBuilder.append(" • ");
				addComments(spanBuilder, link);
				addReports(spanBuilder, link);
				addApproved(context, spanBuilder, link);
				spanBuilder.append(" • ");
				addPoints(spanBuilder, link);
				break;
		}

		return spanBuilder;
	}

	private static void addAuthor(Context context, SpannableBuilder spanBuilder, Link link, boolean mod,
								  boolean admin, boolean friend, boolean showFlairBackground, boolean showFlairText) {
		String author = link.author == null ? "" : link.author;
		// Colour priority is admin, then moderator, then friend, else the theme link colour; the
		// name itself is coloured only for admins and moderators.
		int color = ThemeHelper.getData(R.attr.linkColor);
		if (admin) {
			color = ContextCompat.getColor(context, R.color.friend);
		} else if (mod) {
			color = ContextCompat.getColor(context, R.color.moderator);
		} else if (friend) {
			color = ContextCompat.getColor(context, R.color.friend);
		}

		if (admin || mod) {
			spanBuilder.beginSpan();
			spanBuilder.append(author);
			spanBuilder.setSpan(new ForegroundColorSpan(color));
		} else {
			spanBuilder.append(author);
		}

		spanBuilder.append(" ");
		// Builds one bold, coloured tag listing A, M and F in that order, comma separated; e.g. a
		// moderator who is also a friend gets [M,F].
		if (admin || friend || mod) {
			spanBuilder.beginSpan();
			spanBuilder.append("[");
			boolean addedAtLeastOne = false;

			if (admin) {
				spanBuilder.append("A");
				addedAtLeastOne = true;
			}

			if (mod) {
				if (addedAtLeastOne) {
					spanBuilder.append(",");
				}
				spanBuilder.append("M");
				addedAtLeastOne = true;
			}

			if (friend) {
				if (addedAtLeastOne) {
					spanBuilder.append(",");
				}
				spanBuilder.append("F");
			}

			spanBuilder.append("]");
			spanBuilder.setSpan(new ForegroundColorSpan(color));
			spanBuilder.setSpan(new StyleSpan(Typeface.BOLD));
		}
		// Flair is added after a space only when non-empty; FlairStyle decides how its background
		// and text appear.
		if (!TextUtils.isEmpty(link.author_flair_text)) {
			spanBuilder.append(" ");
			FlairStyle.style(spanBuilder, link.author_flair_text, showFlairBackground, showFlairText);
		}
	}

	/**
	 * Award types 0, 1 and 2 map to silver, gold and platinum coins; any other type, or a count of
	 * zero or less, adds nothing, and a count of 3 shows the coin followed by x3.
	 */
	private static void addAward(Context context, SpannableBuilder spanBuilder, int awardType, int award, int iconSize) {
		Integer awardResource = null;
		String awardString = null;
		if (awardType == 0) {
			awardResource =  R.drawable.ic_coin_silver;
			awardString = "~SILVER~";
		} else if (awardType == 1) {
			awardResource =  R.drawable.ic_coin_gold;
			awardString = "~GOLD~";
		} else if (awardType == 2) {
			awardResource = R.drawable.ic_coin_platinum;
			awardString = "~PLATINUM~";
		}
		if (awardString != null && award > 0) {
			spanBuilder.append(" ");
			spanBuilder.beginSpan();
			spanBuilder.append(awardString);

			// The image span covers the placeholder word so the coin is drawn in its place.
			Drawable drawable = ContextCompat.getDrawable(context, awardResource);
			drawable.setBounds(0, 0, iconSize, iconSize);
			spanBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE));

			if (award > 1) {
				spanBuilder.append(" x" + award);
			}
		}
	}

	private static void addLocked(Context context, SpannableBuilder spanBuilder, Link link, int iconSize) {
		// Locked posts get the current theme's lock icon, aligned to the bottom of the text line.
		if (link.locked) {
			spanBuilder.beginSpan();
			spanBuilder.append("~LOCK~");
			spanBuilder.append(" ");
			Drawable drawable = ContextCompat.getDrawable(context, ThemeHelper.getResourceId(R.attr.ic_lock_post));
			drawable.setBounds(0, 0, iconSize, iconSize);
			spanBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM));
		}
	}

	private static void addParentsesedDomain(SpannableBuilder spanBuilder, Link link){
		if (link.domain != null) {
			spanBuilder.append(" (" + link.domain +") ");
		}
	}

	private static void addDomain(SpannableBuilder spanBuilder, Link link){
		if (link.domain != null) {
			spanBuilder.append(link.domain);
		}
	}

	private static void addClickableDomain(SpannableBuilder spanBuilder, Link link){
		if (link.domain != null) {
			spanBuilder.beginSpan();
			spanBuilder.append(link.domain);
			String url = link.url;
			if (url.startsWith("/") || url.startsWith("#")) {
				url = "http://reddit.com" + url;
			}
			// With the internal browser on and the URL not marked for external opening, a tap
			// hands the whole Link to ClickableLinkSpan; otherwise a plain URLSpan opens the URL.
			if (Preferences.getInternalBrowser() && !LinkProcessor.shouldOpenExternally(url)) {
				spanBuilder.setSpan(new ClickableLinkSpan(link));
			} else {
				if (StringUtils.startsWithIgnoreCase(url, "https:")) {
					url = "https:" + url.substring(6);
				} else if (StringUtils.startsWithIgnoreCase(url, "http:")) {
					url = "http:" + url.substring(5);
				}
				spanBuilder.setSpan(new URLSpan(url));
			}
		}
	}

	private static void addClickableSubreddit(SpannableBuilder spanBuilder, Link link){
		if (link.subreddit != null) {
			spanBuilder.beginSpan();
			spanBuilder.append("r/" + link.subreddit);

			String sortMethod = Preferences.getDefaultViewSortType();
			String timeline = Preferences.getDefaultViewTimeline();
			String internalPrefix = Preferences.getInternalBrowser() ? "browser-activity:" : "http:";
			String url = internalPrefix + "//reddit.com/r/" + link.subreddit;
			if (Preferences.getInternalBrowser()) {
				if (sortMethod != null) {
					url += "/" + sortMethod;
				}
				if (timeline != null && RedditApi.sortRequiresTime(sortMethod)) {
					url += "?t=" + timeline;
				}
			}
			spanBuilder.setSpan(new URLSpan(url));
		}
	}

	private static void addApproved(Context context, SpannableBuilder spanBuilder, Link link){
		// Shown only when an approver name is present, in the moderator colour.
		if (link.approved_by != null) {
			spanBuilder.beginSpan();
			spanBuilder.append(" approved by " + link.approved_by + " ");
			spanBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.moderator)));
		}
	}

	private static void addComments(SpannableBuilder spanBuilder, Link link){
		spanBuilder.append(link.num_comments + " comments");
	}

	private static void addReports(SpannableBuilder spanBuilder, Link link){
		// Reports appear only for subreddits the user moderates and only when positive, as e.g. ",
		// 3 reports" after the comment count.
		if (SubredditManager.isSubredditModerated(link.subreddit) && link.num_reports > 0)
		{
            spanBuilder.append(", ");
            spanBuilder.beginSpan();
			spanBuilder.append(link.num_reports + " reports");
			// Resolves the theme attribute to a colour resource id, then to a colour through the
			// application context.
			int color = ThemeHelper.getResourceId(R.attr.linkColor);
			spanBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BaconReader.getApplication(), color)));
		}
	}

	private static void addPoints(SpannableBuilder spanBuilder, Link link){
		spanBuilder.append(link.score + " points");
		if (link.upvote_ratio != null) {
			// The ratio becomes a rounded percentage, e.g. 0.874 gives 87% upvoted.
			spanBuilder.append(" (" + Math.round(Double.valueOf(link.upvote_ratio) * 100) + "% upvoted)");
		}
	}

	private static void addTime(SpannableBuilder spanBuilder, Link link){
		spanBuilder.append(Utils.getPrettyTime(link.created_utc));
		// Any edited value other than null or the string false marks the time with an asterisk.
		if (link.edited != null && !link.edited.equals("false")) {
			spanBuilder.append("*");
		}
	}

	private static void addCrosspostIcon(Context context, SpannableBuilder builder, Link link, int iconSize) {
		// In every layout the crosspost icon comes first, followed by a space outside the image
		// span.
		if (link.isCrosspostAvailable()) {
			builder.beginSpan();
			builder.append("~CROSSPOST~");
			Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_cross_post);
			if (icon != null) {
				icon.setBounds(0, 0, iconSize, iconSize);
			}
			builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE));
			builder.append(" ");
		}
	}

	private static void addGilded(Context context, SpannableBuilder builder, Link link, int iconSize) {
		// TODO - parse awards from response
	}
}
