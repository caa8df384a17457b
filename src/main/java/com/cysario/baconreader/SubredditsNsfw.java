/*
 * Labels a subreddit's restricted content. The two listed names get SPOILER, and every other name,
 * null included, falls back to NSFW.
 */
package com.cysario.baconreader;

import java.util.HashMap;

public class SubredditsNsfw {

	private static HashMap<String, String> types = new HashMap<String, String>();
	private static final String defaultType = "NSFW";

	public final static String getType(String subreddit) {
		// The map is filled on every lookup, and putting the same pairs again leaves it unchanged.
		SubredditsNsfw.init();
		String type = SubredditsNsfw.types.get(subreddit);

		if (type == null)
			type = SubredditsNsfw.defaultType;

		return type;
	}

	private static void init() {
		types.put("adventuretime", "SPOILER");
		types.put("mylittlepony", "SPOILER");
	}
}
