/*
 * Walks a parsed markup document and builds styled text, laying out block elements, lists,
 * preformatted blocks and tables as plain text with spans for emphasis, links, headers and quotes.
 * getSpannable drives appendChildren, which sends text nodes to appendString and elements to
 * appendElement. appendElement wraps block elements in startParagraph and endParagraph and sends
 * the rest to the overridable appendElementInternal. Paragraph breaks, spaces and preformatted
 * newlines are only recorded as pending flags, and the next real text writes them, so they never
 * end the output. Each append method returns the offset where its own visible text begins, and
 * callers use it as a span start.
 */
package com.cysario.baconreader.parser;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.cysario.baconreader.parser.RedditParser.Document;
import com.cysario.baconreader.parser.RedditParser.Element;
import com.cysario.baconreader.parser.RedditParser.Node;
import com.cysario.baconreader.parser.RedditParser.Text;
import com.cysario.baconreader.utils.StringUtils;

import java.util.HashSet;
import java.util.List;

public class RedditSpannerBase {
	
	/**
	 * Element names treated as paragraphs; the static block fills it once.
	 */
	private static final HashSet<String> blocks = new HashSet<String>();
	private final Document doc;
	/**
	 * Layout state shared by all append methods of one instance and carried from one call to the
	 * next.
	 */
	private boolean pendingParagraph;
	private boolean suppressNextParagraph;
	private boolean skipLeadingSpaces;
	private boolean skipLeadingNewline;
	private boolean preformatted;
	private boolean pendingSpace;
	private boolean pendingPreNewline;
	
	public RedditSpannerBase(Document doc) {
		this.doc = doc;
	}
	
	public Spannable getSpannable() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (doc != null && doc.children != null) {
			// On an empty builder the opening paragraph sets no pending break, so the output
			// starts with text rather than "\n\n".
			startParagraph(sb);
			appendChildren(sb, doc.children);
			endParagraph();
		}
		return sb;
	}
	
	protected int appendChildren(SpannableStringBuilder sb, List<Node> children) {
		if (children == null)
			return sb.length();
		int next;
		// The result is the start offset of the first child that produced text, or the original
		// length if none did. Pending breaks and spaces written before that child are excluded,
		// because appendString returns the offset after them.
		int result = sb.length();
		boolean hasNew = false;
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			if (child instanceof Text) {
				if (preformatted)
					next = appendString(sb, ((Text)child).getText());
				else
					next = appendString(sb, ((Text)child).getCollapsedText());
			}
			else if (child instanceof Element)
				next = appendElement(sb, (Element)child);
			else
				next = 0;
			if (!hasNew && sb.length() > next) {
				hasNew = true;
				result = next;
			}
		}
		return result;
	}
	
	protected int appendString(SpannableStringBuilder sb, String text) {
		int result = sb.length();
		if (preformatted) {
			int start = 0;
			if (skipLeadingNewline) {
				if (text.length() > 0 && text.charAt(0) == '\n')
					start++;
				skipLeadingNewline = false;
			}
			if (start < text.length()) {
				appendPendingParagraph(sb);
				// Result is taken before the held newline from earlier text is written, so that
				// newline falls inside the returned range.
				result = sb.length();
				appendPendingPreNewline(sb);
				int end = text.length();
				// A trailing newline is held back rather than written, so a block "\ncode\n"
				// yields just "code" unless more preformatted text follows.
				if (end > start && text.charAt(end-1) == '\n') {
					pendingPreNewline = true;
					end--;
				}
				sb.append(text.substring(start, end));
			}
		}
		else {
			int end = text.length();
			// A trailing space is deferred and written only before the next text: "foo " then
			// "bar" gives "foo bar", while a final "foo " leaves no trailing space.
			boolean trailingSpace = end > 0 && text.charAt(end-1) == ' ';
			if (end > 0 && trailingSpace)
				end--;
			if (end > 0) {
				appendPendingParagraph(sb);
				appendPendingSpace(sb);
				// At the start of a line or paragraph only one leading space is dropped.
				int start = skipLeadingSpaces && text.charAt(0) == ' ' ? 1 : 0;
				result = sb.length();
				sb.append(text.substring(start, end));
				skipLeadingSpaces = false;
			}
			// While leading spaces are being skipped, a space-only string cannot set a pending
			// space, so no line begins with one.
			if (!skipLeadingSpaces)
				pendingSpace = trailingSpace;
		}
		return result;
	}
	
	protected int appendElement(SpannableStringBuilder sb, Element element) {
		// The newline goes through appendString so it writes any pending paragraph first; the next
		// line then drops its leading space.
		if (element.name.equalsIgnoreCase("br")) {
			appendPendingParagraph(sb);
			int result = appendString(sb, "\n");
			skipLeadingSpaces = true;
			return result;
		}
		else if (element.name.equalsIgnoreCase("hr")) {
			startParagraph(sb);
			int result = appendString(sb, "------------");
			endParagraph();
			skipLeadingSpaces = true;
			return result;
		}
		else if (blocks.contains(element.name) || elementIsHeader(element)) {
			startParagraph(sb);
			int result;
			if (element.name.equalsIgnoreCase("ul"))
				result = appendList(sb, element, false);
			else if (element.name.equalsIgnoreCase("ol"))
				result = appendList(sb, element, true);
			else if (element.name.equalsIgnoreCase("pre"))
				result = appendPre(sb, element);
			else if (element.name.equalsIgnoreCase("table"))
				result = appendTable(sb, element);
			else
				result = appendElementInternal(sb, element);
			endParagraph();
			return result;
		}
		else
			return appendElementInternal(sb, element);
	}
	
	protected int appendElementInternal(SpannableStringBuilder sb, Element element) {
		int result = appendChildren(sb, element.children);
		// If nothing was appended, no span is set, since it would be empty.
		if (sb.length() <= result)
			return result;
		if (element.name.equalsIgnoreCase("em") || element.name.equalsIgnoreCase("i"))
			sb.setSpan(new StyleSpan(Typeface.ITALIC), result, sb.length(), 0);
		else if (element.name.equalsIgnoreCase("strong") || element.name.equalsIgnoreCase("b"))
			sb.setSpan(new StyleSpan(Typeface.BOLD), result, sb.length(), 0);
		else if (element.name.equalsIgnoreCase("a")) {
			String href = element.getAttribute("href");
			if (href != null) {
				href = StringUtils.unescapeHtml3(StringUtils.unescapeHtml3(href)); // double escaped for some reason
				sb.setSpan(new URLSpan(href), result, sb.length(), 0);
			}
		}
		else if (elementIsHeader(element)) {
			sb.setSpan(new StyleSpan(Typeface.BOLD), result, sb.length(), 0);
			sb.setSpan(new RelativeSizeSpan(1.1f), result, sb.length(), 0);
		}
		else if (element.name.equalsIgnoreCase("del") || element.name.equalsIgnoreCase("strike"))
			sb.setSpan(new StrikethroughSpan(), result, sb.length(), 0);
		else if (element.name.equalsIgnoreCase("blockquote"))
			sb.setSpan(new QuoteSpan(), result, sb.length(), 0);
		else if (element.name.equalsIgnoreCase("sup"))
			sb.setSpan(new SuperscriptSpan(), result, sb.length(), 0);
		return result;
	}
	
	/**
	 * Each li child gets its own line, prefixed "1. ", "2. " or a bullet. Items are joined by
	 * single newlines, with none after the last, and startLine swallows the break a nested block
	 * would add. Returns the offset of the first marker.
	 */
	private int appendList(SpannableStringBuilder sb, Element list, boolean ordered) {
		int result = sb.length();
		if (list.children.size() == 0)
			return result;
		appendPendingParagraph(sb);
		List<Element> children = list.selectChildren("li");
		boolean hasNew = false;
		for (int i = 0; i < children.size(); i++) {
			startLine();
			int next = ordered ? appendString(sb, String.valueOf(i+1) + ". ")
					: appendString(sb, "\u2022 ");
			if (!hasNew) {
				hasNew = true;
				result = next;
			}
			appendChildren(sb, children.get(i).children);
			if (i < children.size()-1)
				sb.append("\n");
			endLine();
		}
		return result;
	}
	
	/**
	 * The preformatted flag makes appendString keep raw text, and skipLeadingNewline drops one
	 * newline right after the opening tag. The monospace and 80% size spans cover the whole block.
	 */
	private int appendPre(SpannableStringBuilder sb, Element pre) {
		preformatted = true;
		pendingPreNewline = false;
		skipLeadingNewline = true;
		int result = appendChildren(sb, pre.children);
		if (sb.length() > result) {
			sb.setSpan(new TypefaceSpan("monospace"), result, sb.length(), 0);
			sb.setSpan(new RelativeSizeSpan(0.8f), result, sb.length(), 0);
		}
		preformatted = false;
		endParagraph();
		return result;
	}
	
	/**
	 * Renders each cell on its own line as "Header: value", bold header first when thead has a th
	 * at that column index, with a line of dashes after each row. Rows come from tbody, or from
	 * the table itself when there is none.
	 */
	private int appendTable(SpannableStringBuilder sb, Element table) {
		int result = sb.length();
		Element body = table.selectSingleNode("tbody");
		if (body == null)
			body = table;
		Element head = table.selectSingleNode("thead");
		List<Element> rows = body.selectChildren("tr");
		if (rows.size() == 0)
			return result;
		List<Element> hCols = null;
		if (head != null) {
			Element hRow = head.selectSingleNode("tr");
			if (hRow != null)
				hCols = hRow.selectChildren("th");
		}
		boolean hasNew = false;
		appendPendingParagraph(sb);
		for (int i = 0; i < rows.size(); i++) {
			List<Element> cols = rows.get(i).selectChildren("td");
			for (int k = 0; k < cols.size(); k++) {
				startLine();
				if (hCols != null) {
					Element hCol = k < hCols.size() ? hCols.get(k) : null;
					if (hCol != null && hCol.children != null) {
						int next = appendChildren(sb, hCol.children);
						if (sb.length() > next) {
							sb.setSpan(new StyleSpan(Typeface.BOLD), next, sb.length(), 0);
							appendString(sb, ": ");
							if (!hasNew) {
								hasNew = true;
								result = next;
							}
						}
					}
				}
				Element col = cols.get(k);
				if (col.children != null) {
					int next = appendChildren(sb, col.children);
					if (sb.length() > next && !hasNew) {
						hasNew = true;
						result = next;
					}
				}
				sb.append("\n");
				endLine();
			}
			sb.append("------------");
			if (i < rows.size()-1)
				sb.append("\n");
		}
		return result;
	}
	
	/**
	 * Begins a list item or table cell: leading spaces are dropped and the next paragraph break is
	 * swallowed, so nested blocks stay on the line.
	 */
	private void startLine() {
		skipLeadingSpaces = true;
		suppressNextParagraph = true;
	}
	
	/**
	 * Clears the pending break and space so nothing from one line carries into the next.
	 */
	private void endLine() {
		pendingParagraph = false;
		pendingSpace = false;
		suppressNextParagraph = false;
	}
	
	private void startParagraph(SpannableStringBuilder sb) {
		if (sb.length() > 0)
			pendingParagraph = true;
		skipLeadingSpaces = true;
	}
	
	/**
	 * The break is only pending and is written by the next text, so a document ending in a block
	 * has no trailing blank line.
	 */
	private void endParagraph() {
		pendingParagraph = true;
		suppressNextParagraph = false;
	}
	
	private void appendPendingParagraph(SpannableStringBuilder sb) {
		if (pendingParagraph) {
			// A suppressed break is used up without being written.
			if (suppressNextParagraph)
				suppressNextParagraph = false;
			else {
				sb.append("\n\n");
				// A paragraph break replaces any pending space.
				pendingSpace = false;
			}
			pendingParagraph = false;
		}
	}
	
	private void appendPendingSpace(SpannableStringBuilder sb) {
		if (pendingSpace) {
			sb.append(" ");
			pendingSpace = false;
			skipLeadingSpaces = false;
		}
	}
	
	private void appendPendingPreNewline(SpannableStringBuilder sb) {
		if (pendingPreNewline) {
			sb.append("\n");
			pendingPreNewline = false;
		}
	}
	
	private boolean elementIsHeader(Element element) {
		// Matches two-character names such as "h2" or "H6"; "h10" and "hr" do not qualify.
		return element.name.length() == 2 && (element.name.charAt(0) == 'h' || element.name.charAt(0) == 'H')
				&& Character.isDigit(element.name.charAt(1));
	}
	
	static {
		initBlocks();
	}
	
	private static void initBlocks() {
		blocks.add("p");
		blocks.add("div");
		blocks.add("blockquote");
		blocks.add("pre");
		blocks.add("ol");
		blocks.add("ul");
		blocks.add("table");
	}
}
