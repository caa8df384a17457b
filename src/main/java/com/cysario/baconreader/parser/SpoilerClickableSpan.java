/*
 * Clickable span that toggles spoiler text between hidden and shown. Its text colour starts as the
 * active colour, which RedditSpanner also uses as the background, and each click flips the colour
 * and resets the view's text so it redraws.
 */
package com.cysario.baconreader.parser;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class SpoilerClickableSpan extends ClickableSpan {
	private Spannable source;
	private int spoilerBgActive; // Orig color
	private int spoilerBgInActive; // highlighter color
	private boolean hideSpoiler = false;
	private int linkColor;

	public SpoilerClickableSpan(Spanned source, int Active, int InActive ) {
		spoilerBgActive = Active;
		spoilerBgInActive = InActive;
		this.source = (Spannable) source;

	}

	@Override
	public void onClick(View widget) {
		// When the spoiler has been clicked
		// spoiler is present on creation
		hideSpoiler = !hideSpoiler;
		linkColor = !hideSpoiler ? spoilerBgActive
				: spoilerBgInActive;
		((TextView)widget).setText(source);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		linkColor = !hideSpoiler ? spoilerBgActive
				: spoilerBgInActive;
		ds.setColor(linkColor);
	}

}
