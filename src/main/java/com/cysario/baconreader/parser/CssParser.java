package com.cysario.baconreader.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CssParser {
	
	private final String src;
	
	public CssParser(String data) {
		src = data;
	}
	
	public List<Block> parse() {
		List<Block> blocks = new ArrayList<>();
		// A null source yields an empty list rather than an exception.
		if (src == null) { return blocks; }
		Range range = new Range(0, src.length());
		// Each readBlock call either consumes a token or finds the range empty, so the loop ends;
		// a block with no '{' comes back null and is dropped.
		while (!empty(range)) {
			Block block = readBlock(range);
			if (block != null) { blocks.add(block); }
		}
		
		return blocks;
	}
	
	/**
	 * Reads one selector list up to '{' and then the declarations up to '}'. selectors holds one
	 * list per comma-separated alternative, and each alternative is a chain of Selector objects
	 * split at whitespace, so "a.x b, #y" yields [[a with class x, b], [id y]]. Returns null when
	 * the source ends before any '{'.
	 */
	private Block readBlock(Range range) {
		Selector currentSelector = new Selector();
		List<Selector> currentRule = new ArrayList<>();
		// The first rule and selector exist up front; later ones are created only when a selector
		// token arrives, so a trailing comma adds no empty rule.
		currentRule.add(currentSelector);
		List<List<Selector>> selectors = new ArrayList<>();
		selectors.add(currentRule);
		
		Token token = readToken(range);
		while (token != null) {
			if (delim(token, ',')) { // start next selector rule
				token = readToken(range);
				currentSelector = null;
				currentRule = null;
				continue;
			}
			
			boolean hash = delim(token, '#');
			boolean clazz = delim(token, '.');
			boolean pseudo = delim(token, ':');
			boolean attr = delim(token, '[');
			boolean any = delim(token, '*');
			// Any other token, such as '{', '>' or '+', ends the selector part, and whatever
			// follows up to '{' is skipped by the loop after this one.
			if (token.type != TokenType.IDENT && !clazz && !hash && !pseudo && !attr && !any) {
				break;
			}
			
			if (currentSelector == null) {
				currentSelector = new Selector();
				if (currentRule == null) {
					currentRule = new ArrayList<>();
					selectors.add(currentRule);
				}
				currentRule.add(currentSelector);
			}
			
			if (hash) {
				token = readToken(range);
				if (token != null && token.type == TokenType.IDENT) {
					currentSelector.cssId = token.value;
				}
				else { break; }
			}
			else if (clazz) {
				token = readToken(range);
				if (token != null && token.type == TokenType.IDENT) {
					if (currentSelector.cssClass == null) { currentSelector.cssClass = new ArrayList<>(); }
					currentSelector.cssClass.add(token.value);
				}
				else { break; }
			}
			else if (pseudo) {
				token = readToken(range);
				if (token != null && delim(token, ':')) { token = readToken(range); } // for :: (pseudo-element spec)
				if (token != null && token.type == TokenType.IDENT) {
					if (currentSelector.cssState == null) { currentSelector.cssState = new ArrayList<>(); }
					currentSelector.cssState.add(token.value);
				}
				else { break; }
			}
			else if (attr) {
				token = readToken(range);
				if (token == null || token.type != TokenType.IDENT) { break; }
				String attrName = token.value;
				
				token = readToken(range);
				// The operator in [a^=b], [a~=b] and similar forms is skipped, so these are stored
				// exactly like [a=b].
				if (token != null && token.type == TokenType.DELIM && "~|^$*".contains(token.value)) {
					token = readToken(range);
				}
				if (token == null || !delim(token, '=')) { break; }
				
				// The value may be a '#'-prefixed or '%'-suffixed identifier, or a quoted string
				// whose quotes are stripped.
				token = readToken(range, "#", "%");
				if (token == null || (token.type != TokenType.IDENT && token.type != TokenType.STRING)) { break; }
				
				String attrValue = token.value;
				
				if (currentSelector.attributes == null) { currentSelector.attributes = new LinkedHashMap<>(); }
				// A repeated attribute name keeps only its last value.
				currentSelector.attributes.put(attrName, attrValue);
				
				token = readToken(range);
				if (token == null || !delim(token, ']')) { break; }
			}
			else if (any) {
				// '*' leaves the element name empty, the same as a selector that names no element.
				currentSelector.value = "";
			}
			else {
				currentSelector.value = token.value;
			}
			
			// Whitespace straight after a simple selector ends the current compound, so the next
			// token starts a new Selector in the same rule: "a b" gives two Selectors, "a.b" gives
			// one.
			if (!empty(range) && Character.isWhitespace(src.charAt(range.idx))) { currentSelector = null; }
			token = readToken(range);
		}
		
		while (token != null && !delim(token, '{')) { token = readToken(range); }
		if (token == null) { return null; }
		
		// Now we are reading properties
		Map<String, String> properties = new LinkedHashMap<>();
		// token starts as '{' and after each declaration is ';' or '}', so each pass reads a name,
		// ':' and values until the closing brace.
		while (token != null && !delim(token, '}')) {
			// Read property name
			boolean useful = false;
			token = readToken(range);
			if (token != null && token.type == TokenType.IDENT) {
				String name = token.value;
				
				token = readToken(range);
				if (token != null && delim(token, ':')) { // Read property value
					List<String> values = new ArrayList<>();
					while (true) {
						// '#' and '%' let colours like #fff and sizes like 50% arrive as single
						// identifiers.
						token = readToken(range, "#", "%");
						
						// Skip !important
						if (token != null && delim(token, '!')) {
							readToken(range); // Skip the keyword after !
							token = readToken(range);
						}
						
						// Merge function calls into single string values for later parsing
						if (token != null && delim(token, '(') && values.size() > 0) {
							// For "url(a.png)" the pending value "url" is popped and re-added as
							// "url(a . png)", because the inner tokens are joined with spaces.
							String fname = values.get(values.size() - 1);
							values.remove(values.size() - 1);
							
							token = readToken(range);
							List<String> func = new ArrayList<>();
							while (token != null && !delim(token, ')') && !delim(token, '}')) {
								func.add(token.value);
								token = readToken(range);
							}
							
							if (token == null || !delim(token, ')')) { break; } // } is not expected here
							values.add(fname + "(" + TextUtils.join(" ", func) + ")");
							
							token = readToken(range); // Read next token
						}
						
						if (token == null || delim(token, ';') || delim(token, '}')) { break; }
						// Any other delimiter, such as the comma in "a, b" or the dot in 1.5em,
						// discards the whole value, so the property is not stored.
						if (token.type != TokenType.IDENT && token.type != TokenType.STRING) {
							values.clear();
							break;
						}
						values.add(token.value);
					}
					
					if (values.size() != 0) {
						useful = true;
						// Values are joined with single spaces; a later declaration of the same
						// name overwrites an earlier one.
						properties.put(name, TextUtils.join(" ", values));
					}
				}
			}
			
			if (!useful) {
				while (token != null && !delim(token, '}') && !delim(token, ';')) { // Skip to property end
					token = readToken(range);
				}
			}
		}
		
		while (token != null && !delim(token, '}')) { token = readToken(range); }
		
		Block block = new Block();
		block.rules = selectors;
		block.properties = properties;
		return block;
	}
	
	//region Token Reading
	
	private class Range {
		/**
		 * Next unread index into src.
		 */
		public int idx;
		/**
		 * Exclusive end of the readable span.
		 */
		public int end;
		
		public Range(int i, int e) {
			idx = i;
			end = e;
		}
	}
	
	private enum TokenType { IDENT, STRING, DELIM }
	
	private Token readToken(Range range) { return readToken(range, "", ""); }
	
	/**
	 * Skips whitespace and comments, then returns one token or null at the end. An identifier is a
	 * run of letters, digits, '-' and '_', which may also start with a character from extraChars
	 * and end with one character from lastChars; with ("#", "%"), "#a0b" and "12%" are single
	 * identifiers. Quoted text becomes a STRING without its quotes, and anything else is a
	 * one-character DELIM.
	 */
	private Token readToken(Range range, String extraChars, String lastChars) {
		char c = ' ';
		
		while (!empty(range)) {
			c = src.charAt(range.idx++);
			if (Character.isWhitespace(c)) { continue; }
			
			if (c == '/' && !empty(range) && src.charAt(range.idx) == '*') { // skip comments
				++range.idx;
				
				while (!empty(range)) { // read till closing tag
					char t = src.charAt(range.idx++);
					if (t == '*' && !empty(range) && src.charAt(range.idx) == '/') {
						++range.idx;
						break;
					}
				}
				
				if (empty(range)) { return null; }
				c = src.charAt(range.idx);
			}
			else { break; }
		}
		
		if (empty(range)) { return null; }
		// range.idx has already passed c, so the token begins one position back.
		int startPos = range.idx - 1;
		
		if (c == '/' && !empty(range) && src.charAt(range.idx) == '*') { // skip comments
			++range.idx;
			
			while (!empty(range)) { // read till closing tag
				char t = src.charAt(range.idx++);
				if (t == '*' && !empty(range) && src.charAt(range.idx) == '/') {
					++range.idx;
					break;
				}
			}
			
			if (empty(range)) { return null; }
			c = src.charAt(range.idx);
		}
		
		if (identChar(c) || extraChars.indexOf(c) >= 0) {
			while (!empty(range) && identChar(src.charAt(range.idx))) { range.idx++; }
			if (!empty(range) && lastChars.indexOf(src.charAt(range.idx)) >= 0) {
				range.idx++;
			}
			
			String idSubstr = src.substring(startPos, range.idx);
			return new Token(TokenType.IDENT, idSubstr);
		}
		else if (c == '"' || c == '\'') { // Read string with ' or "
			String str = readQuotedString(range, c);
			return new Token(TokenType.STRING, str);
		}
		else {
			return new Token(TokenType.DELIM, src.substring(startPos, range.idx));
		}
	}
	
	/**
	 * Collects characters up to the next matching quote with no escape handling and consumes the
	 * closing quote if present; an unclosed string runs to the end of the range.
	 */
	private String readQuotedString(Range range, char delimiter) {
		StringBuilder bld = new StringBuilder();
		
		while (!empty(range) && src.charAt(range.idx) != delimiter) {
			bld.append(src.charAt(range.idx));
			range.idx++;
		}
		if (!empty(range)) { range.idx++; }
		
		return bld.toString();
	}
	
	private boolean empty(Range range) { return range.idx >= range.end; }
	
	private boolean delim(Token token, char c) {
		// Only single-character DELIM tokens match, so an IDENT or STRING never counts even when
		// its text is that character.
		return token.type == TokenType.DELIM && token.value.length() == 1 && token.value.charAt(0) == c;
	}
	
	private boolean identChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-' || c == '_';
	}
	
	private static class Token {
		public final TokenType type;
		public final String value;
		
		public Token(TokenType t, String v) {
			type = t;
			value = v;
		}
	}
	
	//endregion
	
	public static class Selector {
		/**
		 * Element name; empty for '*' or when no element was given.
		 */
		public String value = "";
		public String cssId;
		public List<String> cssClass;
		/**
		 * Pseudo-class and pseudo-element names without their colons.
		 */
		public List<String>	cssState;
		public Map<String, String> attributes;
	}
	
	public static class Block {
		/**
		 * One list per comma-separated alternative, each a whitespace-separated chain ending in
		 * the rightmost selector.
		 */
		public List<List<Selector>> rules;
		/**
		 * Declarations in source order, each value made of its tokens joined by spaces.
		 */
		public Map<String, String> properties;
	}
}
