/*
 * Builds styled post titles. getSpannable unescapes HTML in the title, can prefix flair styled by
 * FlairStyle, and can append a small bold NSFW tag; getWidgetSpannable instead prefixes a
 * highlighted subreddit name for widgets. trimFlairText shortens long flair to a fixed length, and
 * both span builders return an empty Spannable for a null title.
 */
package com.cysario.baconreader.parser;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.cysario.baconreader.SubredditsNsfw;
import com.cysario.baconreader.utils.StringUtils;

public class TitleSpanner {

	public static Spannable getSpannable(Context context, String title, String flair, boolean showFlairText) {
		// Short form with no NSFW tag, no title span and no flair background.
		return getSpannable(context, title, flair, null, null, false, false, showFlairText);
	}

	public static Spannable getSpannable(Context context, String title, String flairText, Boolean nsfw, String subreddit, boolean spanTitle, boolean showFlairBackground, boolean showFlairText) {
		if (title == null) {
			return new SpannableString("");
		}
		title = StringUtils.unescapeHtml3(title);

		SpannableBuilder spanBuilder = new SpannableBuilder();
		if (!TextUtils.isEmpty(flairText)) {
			FlairStyle.style(spanBuilder, flairText, showFlairBackground, showFlairText);
		}
		if (spanTitle) {
			spanBuilder.beginSpan();
			spanBuilder.append(title);
		} else {
			spanBuilder.append(title);
		}

		// A null nsfw counts as safe; the tag text comes from SubredditsNsfw for the subreddit and
		// is drawn bold at 80% size.
		if (Boolean.TRUE.equals(nsfw)) {
			spanBuilder.append(" ");
			spanBuilder.beginSpan();
			spanBuilder.append(SubredditsNsfw.getType(subreddit));
			spanBuilder.setSpan(new NsfwSpan());
			spanBuilder.setSpan(new StyleSpan(Typeface.BOLD));
			spanBuilder.setSpan(new RelativeSizeSpan(0.8f));
		}

		return spanBuilder;
	}

	public static Spannable getWidgetSpannable(Context context, String title, String subreddit, int style) {
		if (title == null) {
			return new SpannableString("");
		}
		title = StringUtils.unescapeHtml3(title);

		if (subreddit == null) {
			return Spannable.Factory.getInstance().newSpannable(title);
		}

		subreddit = StringUtils.unescapeHtml3(subreddit);
		// Subreddit and title are joined by one space, so the colour spans cover exactly the first
		// subreddit.length() characters.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(subreddit + " " + title);

		int bg, fg;
		// Style 0 and unknown styles use dark translucent colours; styles 1 and 2 use light ones.
		switch (style) {
			default:
			case 0:
				fg = 0xDD000000;
				bg = 0x42000000;
				break;
			case 1:
			case 2:
				fg = 0xDDFFFFFF;
				bg = 0x42FFFFFF;
				break;
		}

		if (bg > 0) {
			spannable.setSpan(new BackgroundColorSpan(bg), 0, subreddit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(fg), 0, subreddit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Trim flair text if more than 24 characters
	 */
	public static String trimFlairText(String flairText) {
		// Null flair becomes an empty string.
		if (flairText == null) {
			return "";
		}
		flairText = StringUtils.unescapeHtml3(flairText);
		// E.g. 30 characters are cut to 22 plus an ellipsis, 25 in all; text of 24 or fewer is
		// returned unchanged apart from unescaping.
		if (flairText.length() > 24) {
			return flairText.substring(0, 22) + "...";
		}
		return flairText;
	}
}
