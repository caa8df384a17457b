package com.cysario.baconreader.reddit;

/**
 * A parsed response that can tell whether it holds usable data. RedditApi rejects an object whose
 * isValid returns false, so the listener gets an error instead of a partly filled object.
 */
public interface Validated {
	boolean isValid();
}
