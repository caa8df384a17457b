/*
 * Adds one inflated row per subreddit rule to a LinearLayout. Each updateView call inflates a new
 * row, fills its title, scope label and linkified description, and appends it to root, so calling
 * it once per rule builds the list in call order.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.reddit.Rule;
import com.cysario.baconreader.reddit.Subreddit;
import com.cysario.baconreader.utils.ThemeHelper;

public class SidebarRuleHolder {
	private final LinearLayout root;
	private Context context;
	private Subreddit subreddit;

	public SidebarRuleHolder(LinearLayout root, Subreddit subreddit) {
		this.context = root.getContext();
		this.root = root;
		this.subreddit = subreddit;
	}

	private View getView() {
		return LayoutInflater.from(context).inflate(R.layout.sidebar_rule_item, root, false);
	}

	public void updateView(Rule rule) {
		View view = getView();
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView kind = (TextView)view.findViewById(R.id.kind);
		TextView description = (TextView)view.findViewById(R.id.description);
		ThemeHelper.applyRobotoLight(description);
		ThemeHelper.applyRobotoRegular(kind);
		ThemeHelper.applyRobotoMedium(title);
		String content = null;

		// Kinds other than "all", "link" and "comment" leave content null, so the kind label shows
		// empty.
		if (rule.kind.equals("all"))
			content = "Posts & Comments";
		else if (rule.kind.equals("link"))
			content = "Posts only";
		else if (rule.kind.equals("comment"))
			content = "Comments only";

		title.append(rule.shortName);
		kind.setText(content);
		// The description HTML is turned into styled, quote-free text using the subreddit's name.
		// LinkMovementMethod is needed on the next lines so links in that text respond to taps.
		description.setText(new RedditSpanner(rule.descriptionHtml, subreddit.display_name).omitQuotes(true).getSpannable());
		description.setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
		description.setMovementMethod(new LinkMovementMethod());

		root.addView(view);
	}
}
