/*
 * Maps each formatting button id to its Markdown marker and returns the same marker for both
 * opening and closing.
 */
package com.cysario.baconreader;

import android.util.SparseArray;

public class PostFormatRulesHelper {
	private static SparseArray<String> rulesOpen = new SparseArray<>();

	static {
		// Markdown markers per format button
		rulesOpen.put(PostFormatButton.ACTION_BOLD, "**");
		rulesOpen.put(PostFormatButton.ACTION_ITALIC, "*");
		rulesOpen.put(PostFormatButton.ACTION_STRIKE, "~~");

		rulesOpen.put(PostFormatButton.ACTION_BULLETS, "\n* ");
		rulesOpen.put(PostFormatButton.ACTION_QUOTE, "> ");
		rulesOpen.put(PostFormatButton.ACTION_CODE, "    ");

		rulesOpen.put(PostFormatButton.ACTION_SUPER, "^");
	}

	public static String open(int id) {
		return get(id, true);
	}

	public static String close(int id) {
		return get(id, false);
	}

	private static String get(int id, boolean open) {
		// Returns null for ids without a rule, such as the link button. Example: bold gives "**"
		// for both open and close, which wraps text as **text**.
		String pref = rulesOpen.get(id, null);
		String post = null;

		if (pref != null) {
			if (open) {
				post = "" + pref;
			} else {
				post = "" + pref;
			}
		}

		return post;
	}
}
