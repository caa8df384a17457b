/*
 * Span builder that remembers a start mark: beginSpan records the current length, and setSpan
 * covers the text appended since then.
 */
package com.cysario.baconreader.parser;

import android.text.SpannableStringBuilder;

public class SpannableBuilder extends SpannableStringBuilder {
	private int mark;
	
	public void append(int i) {
		append(String.valueOf(i));
	}
	
	public void beginSpan() {
		mark = length();
	}
	
	public void setSpan(Object what) {
		setSpan(what, mark, length(), 0);
	}
	
	@Override
	public void clear() {
		super.clear();
		mark = 0;
	}
	
	public int getMark() {
		return mark;
	}
}
