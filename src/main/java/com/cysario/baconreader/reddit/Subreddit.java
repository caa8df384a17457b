package com.cysario.baconreader.reddit;

/**
 * A subreddit (t5) as the about page and the subreddit listings describe it.
 */
public class Subreddit extends ThingData {
	public String display_name, public_description_html, description_html;
	public boolean user_is_moderator;
	public int subscribers, accounts_active;
	public long created_utc;
}
