/*
 * Parses HTML-like markup, whose text still holds &amp;, &lt; and &gt; escapes, into a tree of
 * Element and Text nodes. A single Range cursor is shared by every read: readChar decodes one
 * character into range.last, notes where it began in lastIndex and moves idx past it, so callers
 * treat last as the current character. readNode reads either an element with its children,
 * recursing until the matching closing tag, or a run of text up to the next '<'. Markup that fails
 * to parse is rolled back and kept as text, and Text nodes store only source offsets, decoding on
 * request.
 */
package com.cysario.baconreader.parser;

import android.util.Log;

import com.cysario.baconreader.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedditParser {
	private final String src;
	private static final String TAG = "RedditParser";
	
	public RedditParser(final String data) { src = data; }
	
	public class Node {}
	
	public class Document {
		public List<Node> children;
	}
	
	/**
	 * Covers raw source offsets from start up to end, with escapes still encoded.
	 */
	public class Text extends Node {
		public int start;
		public int end;
		
		/**
		 * readChar decodes &amp;, &lt; and &gt;; the result then goes through unescapeHtml3.
		 */
		public String getText() {
			StringBuilder bld = new StringBuilder();
			Range range = new Range(start, end);
			while (!range.empty()) {
				readChar(range);
				bld.append(range.last);
			}
			return StringUtils.unescapeHtml3(bld.toString());
		}
		
		/**
		 * Trims trailing whitespace, turns each run of spaces, tabs and newlines into one space
		 * and adds back a single trailing space if any was trimmed, so "  a \n b  " becomes " a b
		 * "; leading whitespace becomes one space rather than nothing.
		 */
		public String getCollapsedText() {
			if (start >= end) { return ""; }
			int last = end;
			// The trim checks raw source characters, whereas the collapsing below checks decoded
			// ones.
			while (last > start && isSpace(src.charAt(last - 1))) { --last; }
			boolean wasSpace = false;
			
			StringBuilder bld = new StringBuilder();
			Range range = new Range(start, last);
			while (!range.empty()) {
				readChar(range);
				
				boolean isSpace = isSpace(range.last);
				if (isSpace) {
					if (!wasSpace) { bld.append(' '); }
				}
				else {
					bld.append(range.last);
				}
				
				wasSpace = isSpace;
			}
			
			if (last < end) { bld.append(' '); }
			return StringUtils.unescapeHtml3(bld.toString());
		}
	}
	
	public class Element extends Node {
		/**
		 * Tag name as written; closing tags are matched case-sensitively, while selectSingleNode
		 * and selectChildren ignore case.
		 */
		public String name = "";
		public boolean closing;
		public boolean selfClosing;
		/**
		 * Null when no attribute with a double-quoted value was read; values are raw source text
		 * with escapes left encoded.
		 */
		public Map<String, String> attributes;
		public List<Node> children;
		
		public String getAttribute(String name) {
			return attributes == null ? null : attributes.get(name);
		}
		
		/**
		 * Returns the first direct child element with that name, or null; deeper descendants are
		 * not searched.
		 */
		public Element selectSingleNode(String name) {
			if (children == null) { return null; }
			for (Node node : children) {
				if (node instanceof Element) {
					Element e = (Element) node;
					if (e.name.equalsIgnoreCase(name)) { return e; }
				}
			}
			return null;
		}
		
		public List<Element> selectChildren(String name) {
			List<Element> elements = new ArrayList<>();
			if (children == null) { return elements; }
			
			for (Node node : children) {
				if (node instanceof Element) {
					Element e = (Element) node;
					if (e.name.equalsIgnoreCase(name)) { elements.add(e); }
				}
			}
			return elements;
		}
	}
	
	private class Range {
		public int idx;
		public int end;
		/**
		 * Most recently decoded character, the one readers treat as current.
		 */
		public char last;
		/**
		 * Source index where last began; for an escape this is its '&'.
		 */
		public int lastIndex;
		
		public Range(int i, int e) {
			idx = i;
			end = e;
		}
		
		public boolean empty() {
			return idx >= end;
		}
	}
	
	public Document parse() {
		Document doc = new Document();
		if (src == null || src.length() == 0) { return doc; }
		
		Range range = new Range(0, src.length());
		// Fills range.last with the first character before any node is read.
		readChar(range);
		skipSpaces(range);
		
		while (!range.empty()) {
			Node node = readNode(range, null, false);
			// Null nodes come from tags whose name starts with '!' and are dropped.
			if (node == null) { continue; }
			if (doc.children == null) { doc.children = new ArrayList<>(); }
			doc.children.add(node);
		}
		
		return doc;
	}
	
	/**
	 * Expects range.last to be the node's first character: startPos marks it and fallback the
	 * index just past it, so a failed element can be reread as text from its '<'.
	 */
	private Node readNode(Range range, Element parent, boolean preformatted) {
		int startPos = range.lastIndex;
		int fallback = range.idx;
		
		if (range.last == '<') {
			Element e = tryReadElement(range, parent);
			if (e != null) {
				if (e.name.startsWith("!")) { return null; } // ignore comments and <!doctype>
				if (e.selfClosing || e.closing) { return e; }
				
				preformatted |= e.name.equals("pre");
				while (!range.empty()) {
					Node child = readNode(range, e, preformatted);
					if (child == null) { continue; }
					
					if (child instanceof Element) {
						Element eee = (Element) child;
						// The child loop stops at this element's own closing tag, which is
						// returned in place of a child.
						if (eee.closing && eee.name.equals(e.name)) { return e; }
					}
					
					if (e.children == null) { e.children = new ArrayList<>(); }
					e.children.add(child);
				}
				
				// Input ran out before the closing tag, so the cursor goes back to just past '<',
				// the tag is reread as text up to the next '<', and the children read so far are
				// discarded and parsed again later as siblings.
				range.idx = fallback;
			}
		}
		
		readChar(range);
		while (!range.empty() && range.last != '<') {
			readChar(range);
		}
		
		Text text = new Text();
		text.start = startPos;
		// At the end the text runs to idx; otherwise it stops at the '<' that ended it, which
		// stays in last as the next node's first character.
		text.end = range.empty() ? range.idx : range.lastIndex;
		return text;
	}
	
	/**
	 * Rejects a closing tag that does not match parent and restores idx so the caller reads it as
	 * text; in "<b></i></b>" the "</i>" becomes a text child of b.
	 */
	private Element tryReadElement(Range range, Element parent) {
		int fallback = range.idx;
		
		Element e = tryReadElement(range);
		if (e == null) { return null; }
		if (e.selfClosing) { return e; }
		
		if (e.closing && (parent == null || !parent.name.equals(e.name))) {
			range.idx = fallback;
			return null;
		}
		
		return e;
	}
	
	/**
	 * Expects range.idx just past '<'. Reads an optional '/', a name ending at whitespace, '/' or
	 * '>', then attributes, and requires '>'; on success range.last is the first character after
	 * the tag, and on failure idx returns to just past '<' and null comes back.
	 */
	private Element tryReadElement(Range range) {
		int startPos = range.idx;
		boolean closing = src.charAt(range.idx) == '/';
		if (closing) { readChar(range); }
		
		int nameStart = range.idx;
		int nameEnd = range.idx;
		while (!range.empty()) {
			// nameEnd trails one read behind and ends at the terminator's index, so "<br/>" gives
			// the name "br".
			nameEnd = range.idx;
			readChar(range);
			if (isSpace(range.last) || range.last == '/' || range.last == '>') { break; }
		}
		
		Map<String, String> attributes = null;
		if (isSpace(range.last)) {
			while (!range.empty()) {
				skipSpaces(range);
				if (range.empty() || range.last == '/' || range.last == '>') { break; }
				
				String aname = readAttributeName(range);
				// An '=' with no name before it is consumed so the loop moves on.
				if (aname == null && !range.empty() && range.last == '=') { readChar(range); }
				if (range.empty() || aname == null) { continue; }
				
				// Moves from '=' to the first character of the value.
				readChar(range);
				if (range.empty()) { continue; }
				
				String avalue = readAttributeValue(range);
				// Only double-quoted values are kept; an attribute with no value or an unquoted
				// value is dropped.
				if (avalue == null) { continue; }
				if (attributes == null) { attributes = new HashMap<>();	}
				attributes.put(aname, avalue);
			}
		}
		
		boolean selfClosing = range.last == '/';
		if (selfClosing) {
			// A tag that both starts with '/' and ends with '/>' is rejected.
			if (closing) {
				range.idx = startPos;
				return null;
			}
			
			if (!range.empty()) { readChar(range); }
		}
		
		if (range.last != '>') {
			range.idx = startPos;
			return null;
		}
		
		if (!range.empty()) { readChar(range); }
		
		Element c = new Element();
		c.name = src.substring(nameStart, nameEnd);
		c.closing = closing;
		c.selfClosing = selfClosing;
		c.attributes = attributes;
		return c;
	}
	
	/**
	 * Reads from range.last up to '=', returning the name without it and leaving last on '=';
	 * returns null when whitespace, '/', '>' or the end comes first.
	 */
	private String readAttributeName(Range range) {
		int startPos = range.lastIndex;
		int idx = range.idx;
		
		// an '=' right at the start means there is no name
		boolean useless = true;
		while (!range.empty() && !isSpace(range.last) && range.last != '/' && range.last != '>' && (range.last != '=' || !useless)) {
			idx = range.idx;
			readChar(range);
			if (range.last == '=') { return src.substring(startPos, idx); }
			useless = false;
		}
		
		return null;
	}
	
	/**
	 * Requires last to be the opening quote. Returns the raw text between the quotes and leaves
	 * last on the character after the closing one; a backslash makes the next character literal,
	 * so \" does not end the value, and null comes back if no closing quote follows.
	 */
	private String readAttributeValue(Range range) {
		if (range.last != '"') { return null; }
		
		int startPos = range.idx;
		while (!range.empty()) {
			readChar(range);
			if (range.last == '\\') {
				if (!range.empty()) { readChar(range); }
				if (!range.empty()) { readChar(range); }
			}
			if (range.last == '"') {
				int end = range.lastIndex;
				if (!range.empty()) { readChar(range); }
				return src.substring(startPos, end);
			}
		}
		
		return null;
	}
	
	private static boolean isSpace(char c) {
		// Carriage returns are not counted as spaces.
		return c == ' ' || c == '\t' || c == '\n';
	}
	
	private void skipSpaces(Range range) {
		while (!range.empty() && isSpace(range.last)) {
			readChar(range);
		}
	}
	
	/**
	 * Call only on a non-empty range. Any '&' other than &amp;, &lt; or &gt; is logged with up to
	 * 15 chars of context each side and taken literally.
	 */
	private void readChar(Range range) {
		// lastIndex lets callers cut substrings that start at the current character.
		range.lastIndex = range.idx;
		
		if (src.charAt(range.idx) == '&') {
			if (tryRawString(range, "&amp;")) {
				range.last = '&';
				return;
			}
			else if (tryRawString(range, "&lt;")) {
				range.last = '<';
				return;
			}
			else if (tryRawString(range, "&gt;")) {
				range.last = '>';
				return;
			}
			else {
				int lb = Math.max(0, range.idx - 15);
				String b = src.substring(lb, range.idx).replace("\n", "[BR]");
				
				int rb = Math.min(range.idx + 15, range.end);
				String a = src.substring(range.idx, rb).replace("\n", "[BR]");
				
				Log.e(TAG, "Unknown escape " + b + " -> " + a);
			}
		}
		
		range.last = src.charAt(range.idx);
		++range.idx;
	}
	
	/**
	 * Advances idx past test and returns true when the source matches it there; otherwise restores
	 * idx and returns false, with matching bounded by the range end.
	 */
	private boolean tryRawString(Range range, String test) {
		int idx = range.idx;
		
		for (int i = 0; i < test.length(); i++) {
			if (range.empty() || test.charAt(i) != src.charAt(range.idx)) {
				range.idx = idx;
				return false;
			}
			++range.idx;
		}
		
		return true;
	}
}
