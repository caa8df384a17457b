/*
 * Appends a flair label to a SpannableBuilder with a themed background and text colour, using a
 * disabled text colour and a fainter background when useSubreddit is set.
 */
package com.cysario.baconreader.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.ThemeHelper;

public class FlairStyle {
	
	public static void style(SpannableBuilder builder, String flairText, boolean useSubreddit, boolean trim) {
		 if (builder == null || TextUtils.isEmpty(flairText)) { return; }
		
		// With trim the text goes through TitleSpanner.trimFlairText; otherwise it is only
		// HTML-unescaped.
		String flair = trim ? TitleSpanner.trimFlairText(flairText) : StringUtils.unescapeHtml3(flairText);
		int textColor = ThemeHelper.getData(useSubreddit ? R.attr.disabledTextColor : R.attr.textColor);
		
		builder.beginSpan();
		builder.append(" ");
		builder.append(flair);
		builder.append(" ");
		
		// The padding spaces are appended between beginSpan and these setSpan calls, while the
		// final space is appended after both spans are set.
		builder.setSpan(new FlairSpan(useSubreddit));
		builder.setSpan(new ForegroundColorSpan(textColor));
		builder.append(" ");
	}
	
	public static class FlairSpan extends BackgroundColorSpan {
		
		public static final Parcelable.Creator<FlairSpan> CREATOR = new Parcelable.Creator<FlairSpan>() {
			public FlairSpan createFromParcel(Parcel in) { return new FlairSpan(in); }
			public FlairSpan[] newArray(int size) { return new FlairSpan[size]; }
		};
		
		public FlairSpan(boolean useSubreddit) { super(getBgColor(useSubreddit)); }
		public FlairSpan(Parcel src) { super(src); }
		
		private static int getBgColor(boolean useSubreddit) {
			int c = ThemeHelper.getData(R.attr.flairBgColor);
			// For subreddit flair the RGB bits stay and the alpha byte is shifted right by two, so
			// alpha 0xFF becomes 0x3F.
			return useSubreddit ? (c & 0xFFFFFF) | (~0xFFFFFF & ((c & ~0xFFFFFF) >>> 2)) : c;
		}
	}
}
