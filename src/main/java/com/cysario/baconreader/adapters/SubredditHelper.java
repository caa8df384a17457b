/*
 * Gives null for both queries, which SubredditHolder takes as "hide the checkbox."
 */
package com.cysario.baconreader.adapters;

import com.cysario.baconreader.data.DbReddit;

public class SubredditHelper {
	protected Boolean isStarred(DbReddit dr) {
		return null;
	}

	protected Boolean isChecked(DbReddit dr) {
		return null;
	}
}
