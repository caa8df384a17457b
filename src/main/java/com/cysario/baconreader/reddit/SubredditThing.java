package com.cysario.baconreader.reddit;

/**
 * Answer of r/{name}/about.json. For an unknown name the site sends something else (a search
 * listing), which fails validation.
 */
public class SubredditThing implements Validated {
	public String kind;
	public Subreddit data;

	@Override
	public boolean isValid() {
		return "t5".equals(kind) && data != null && data.display_name != null;
	}
}
