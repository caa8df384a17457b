/*
 * Turns parsed comment markup into styled Android text, extending the base renderer with link
 * rewriting, spoiler blocks and emoticon images. The markdown constructor reads the browser,
 * emoticon and theme preferences and loads spoiler records by key. appendElementInternal then
 * intercepts spoiler elements and anchors, and hands any other element to the base class. Relative
 * links go through appendRelativeLink, which checks the spoiler list, then the emoticon table,
 * then builds a reddit URL. Both spoiler paths finish in appendSpoiler, which attaches the
 * tap-to-reveal span.
 */
package com.cysario.baconreader.parser;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.Macros;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.Spoiler;
import com.cysario.baconreader.data.SpoilerManager;
import com.cysario.baconreader.parser.RedditParser.Document;
import com.cysario.baconreader.parser.RedditParser.Element;
import com.cysario.baconreader.parser.RedditParser.Text;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.List;

public class RedditSpanner extends RedditSpannerBase {
	/**
	 * Application context, used for theme colours and for emoticon image spans; the constructor
	 * checks it for null before reading a colour.
	 */
	private static final Context context = BaconReader.getApplication();
	private final boolean internalBrowser;
	private final boolean showEmoticons;
	private final List<Spoiler> spoilers;
	private boolean omitQuotes;
	/**
	 * The active colour is used both as the background and, through SpoilerClickableSpan, as the
	 * starting text colour, so hidden text blends into its background.
	 */
	private int spoilerActive;
	private int spoilerInactive;
	
	public RedditSpanner(String markdown, String spoilerKey) {
		super(new RedditParser(markdown).parse());
		internalBrowser = Preferences.getInternalBrowser();
		showEmoticons = Preferences.getLoadEmoticons();
	
		if (Preferences.isThemeBlack()) {
			if (context != null) {
				spoilerActive = context.getResources().getColor(R.color.bkPrimary);
				spoilerInactive = Color.WHITE;
			}
		} else {
			spoilerActive = Color.BLACK;
			spoilerInactive = Color.WHITE;
		}
		
		// With no key there is no spoiler list, so relative links never become spoilers.
		if (spoilerKey != null)
			spoilers = SpoilerManager.getSpoilers(spoilerKey);
		else
			spoilers = null;
	}
	
	public RedditSpanner(Document doc, String baseUrl) {
		super(doc);
		internalBrowser = true;
		showEmoticons = true;
		spoilerActive = Color.BLACK;
		spoilerInactive = Color.WHITE;
		this.spoilers = null;
	}
	
	/**
	 * Returns this, so the call can be chained onto construction before getSpannable.
	 */
	public RedditSpanner omitQuotes(boolean omit) {
		omitQuotes = omit;
		return this;
	}
	
	/**
	 * Only a spoiler-class element whose sole child is plain text qualifies, e.g. a span with
	 * class md-spoiler-text wrapping "ending"; nested markup falls through to normal handling.
	 */
	private boolean isInternalSpoiler(Element element) {
		return "md-spoiler-text".equals(element.getAttribute("class")) && element.children != null 
				&& element.children.size() == 1 && element.children.get(0) instanceof Text;
	}

	@Override
	protected int appendElementInternal(SpannableStringBuilder builder, Element element) {
		
		if (isInternalSpoiler(element)) {
			int start = appendChildren(builder, element.children);
			if (appendSpoiler(builder, start))
				return start;
		}
		
		if (element.name.equalsIgnoreCase("a")) {
			String href = element.getAttribute("href");
			href = StringUtils.unescapeHtml3(StringUtils.unescapeHtml3(href)); // double escaped for some reason
			if (href == null)
				return super.appendElementInternal(builder, element);
			
			// Protocol-relative links such as "//example.com/x" get an http scheme, so the
			// relative-link check below does not catch them.
			if (href.startsWith("//"))
				href = "http:" + href;
			
			if (href.startsWith("/") || href.startsWith("#"))
				return appendRelativeLink(builder, element, href);
			
			if (!internalBrowser || LinkProcessor.shouldOpenExternally(href) ) {
				if (LinkProcessor.isYoutube(href))
					return parseYoutube(builder, element, href);
				
				if (StringUtils.startsWithIgnoreCase(href, "https:"))
					href = "https:" + href.substring(6);
				else if (StringUtils.startsWithIgnoreCase(href, "http:"))
					href = "http:" + href.substring(5);
			}
			else {
				if (StringUtils.startsWithIgnoreCase(href, "https:"))
					href = "browser-activity-https:" + href.substring(6);
				else if (StringUtils.startsWithIgnoreCase(href, "http:"))
					href = "browser-activity:" + href.substring(5);
			}
			
			int start = appendChildren(builder, element.children);
			// An empty anchor gets no span, because a zero-length URLSpan could never be tapped.
			if (builder.length() > start)
				builder.setSpan(new URLSpan(href), start, builder.length(), 0);
			return start;
		}
		
		// The base class still treats blockquote as a block, so paragraph breaks remain and only
		// the quote bar is dropped.
		if (omitQuotes && element.name.equalsIgnoreCase("blockquote"))
			return appendChildren(builder, element.children);
		return super.appendElementInternal(builder, element);
	}
	
	private int parseYoutube(SpannableStringBuilder builder, Element element, String href) {
		if (element.children != null && element.children.size() > 0 && element.children.get(0) instanceof Text) {
			((Text)element.children.get(0)).getText();
		}
		int start = appendChildren(builder, element.children);

		int end = builder.length();
		// The link span is set whenever text was appended; the theme colour is added only when the
		// preference is on.
		if (end > start) {
			int color = ThemeHelper.getData(R.attr.link_youtube);
			builder.setSpan(new URLSpan(href), start, end, 0);
			if (Preferences.getRedYoutubeLinkEnabled())
				builder.setSpan(new ForegroundColorSpan(color), start, end, 0);
		}
		return start;
	}
	
	private int appendRelativeLink(SpannableStringBuilder builder, Element element, String href) {
		Spoiler spoiler = null;
		if (spoilers != null) {
			// Matches the spoiler's href exactly; null entries are skipped.
			for (Spoiler s : spoilers) {
				if (s != null && s.href.equals(href)) {
					spoiler = s;
					break;
				}
			}
		}
		
		if (spoiler != null) {
			int start = appendChildren(builder, element.children);
			// For type 2 the link text is appended, then a space and the title, and the spoiler
			// span covers only the title. For example, children "Who dies?" and title "Bob" give
			// "Who dies? Bob" with only "Bob" hidden.
			if (spoiler.type == 2) {
				String title = element.getAttribute("title");
				if (title != null) {
					// skip the leading space so the span covers only the title
					int titleStart = appendString(builder, " " + StringUtils.unescapeHtml3(StringUtils.unescapeHtml3(title)));
					start = (titleStart < builder.length() && builder.charAt(titleStart) == ' ') ? titleStart + 1 : titleStart;
				}
			}
			if (appendSpoiler(builder, start))
				return start;
		}
		
		if (showEmoticons) {
			// The key is the href without its first character, e.g. "/foo" looks up "foo"; the
			// href text itself is appended and then covered by the image.
			Integer id = Macros.GetRageFaces().get(href.substring(1));
			if (id != null) {
				int start = appendString(builder, href);
				builder.setSpan(new ImageSpan(context, id), start, builder.length(), 0);
				return start;
			}
		}
		
		String url = (internalBrowser ? "browser-activity:" : "http:") + "//reddit.com";
		if (!href.startsWith("/"))
			url += "/";
		url += href;
		int start = appendChildren(builder, element.children);
		if (builder.length() > start)
			builder.setSpan(new URLSpan(url), start, builder.length(), 0);
		return start;
	}
	
	/**
	 * Returns false when nothing was appended after start, so callers fall back to other handling.
	 */
	private boolean appendSpoiler(SpannableStringBuilder builder, int start){
		boolean addSpoilerSpan = builder.length()>start;
		// add span
		if(addSpoilerSpan) {
			builder.setSpan(new BackgroundColorSpan(spoilerActive), start, builder.length(), 0);
			builder.setSpan(new SpoilerClickableSpan(builder,spoilerActive,spoilerInactive), start, builder.length(), 0);

		}
		return addSpoilerSpan;
	}

}
