package com.cysario.baconreader.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Null-safe string helpers used by the parsers and screens. unescapeHtml3 decodes the entities of
 * HTML 3.2 (the ISO-8859-1 set plus quot, amp, lt and gt) and numeric references; unknown
 * entities are left as they are.
 */
public class StringUtils {

	private static final String[] ENTITIES = {
		"quot", "\"", "amp", "&", "lt", "<", "gt", ">", "apos", "'",
		"nbsp", "\u00A0", "iexcl", "\u00A1", "cent", "\u00A2", "pound", "\u00A3", "curren", "\u00A4",
		"yen", "\u00A5", "brvbar", "\u00A6", "sect", "\u00A7", "uml", "\u00A8", "copy", "\u00A9",
		"ordf", "\u00AA", "laquo", "\u00AB", "not", "\u00AC", "shy", "\u00AD", "reg", "\u00AE",
		"macr", "\u00AF", "deg", "\u00B0", "plusmn", "\u00B1", "sup2", "\u00B2", "sup3", "\u00B3",
		"acute", "\u00B4", "micro", "\u00B5", "para", "\u00B6", "middot", "\u00B7", "cedil", "\u00B8",
		"sup1", "\u00B9", "ordm", "\u00BA", "raquo", "\u00BB", "frac14", "\u00BC", "frac12", "\u00BD",
		"frac34", "\u00BE", "iquest", "\u00BF", "Agrave", "\u00C0", "Aacute", "\u00C1", "Acirc", "\u00C2",
		"Atilde", "\u00C3", "Auml", "\u00C4", "Aring", "\u00C5", "AElig", "\u00C6", "Ccedil", "\u00C7",
		"Egrave", "\u00C8", "Eacute", "\u00C9", "Ecirc", "\u00CA", "Euml", "\u00CB", "Igrave", "\u00CC",
		"Iacute", "\u00CD", "Icirc", "\u00CE", "Iuml", "\u00CF", "ETH", "\u00D0", "Ntilde", "\u00D1",
		"Ograve", "\u00D2", "Oacute", "\u00D3", "Ocirc", "\u00D4", "Otilde", "\u00D5", "Ouml", "\u00D6",
		"times", "\u00D7", "Oslash", "\u00D8", "Ugrave", "\u00D9", "Uacute", "\u00DA", "Ucirc", "\u00DB",
		"Uuml", "\u00DC", "Yacute", "\u00DD", "THORN", "\u00DE", "szlig", "\u00DF", "agrave", "\u00E0",
		"aacute", "\u00E1", "acirc", "\u00E2", "atilde", "\u00E3", "auml", "\u00E4", "aring", "\u00E5",
		"aelig", "\u00E6", "ccedil", "\u00E7", "egrave", "\u00E8", "eacute", "\u00E9", "ecirc", "\u00EA",
		"euml", "\u00EB", "igrave", "\u00EC", "iacute", "\u00ED", "icirc", "\u00EE", "iuml", "\u00EF",
		"eth", "\u00F0", "ntilde", "\u00F1", "ograve", "\u00F2", "oacute", "\u00F3", "ocirc", "\u00F4",
		"otilde", "\u00F5", "ouml", "\u00F6", "divide", "\u00F7", "oslash", "\u00F8", "ugrave", "\u00F9",
		"uacute", "\u00FA", "ucirc", "\u00FB", "uuml", "\u00FC", "yacute", "\u00FD", "thorn", "\u00FE",
		"yuml", "\u00FF"
	};

	private static final Map<String, String> ENTITY_MAP = new HashMap<>();

	static {
		for (int i = 0; i < ENTITIES.length; i += 2) {
			ENTITY_MAP.put(ENTITIES[i], ENTITIES[i + 1]);
		}
	}

	/**
	 * Decodes named and numeric (&#39; &#x27;) entities. Null gives null.
	 */
	public static String unescapeHtml3(String input) {
		if (input == null || input.indexOf('&') < 0) return input;

		StringBuilder out = new StringBuilder(input.length());
		int i = 0;
		while (i < input.length()) {
			char c = input.charAt(i);
			int semi = c == '&' ? input.indexOf(';', i + 1) : -1;
			// entity names are short; a far away ';' belongs to something else
			if (semi < 0 || semi - i > 10) {
				out.append(c);
				i++;
				continue;
			}
			String name = input.substring(i + 1, semi);
			String value = null;
			if (name.length() > 1 && name.charAt(0) == '#') {
				try {
					boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
					int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
					value = new String(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					value = null;
				}
			} else {
				value = ENTITY_MAP.get(name);
			}
			if (value == null) {
				out.append(c);
				i++;
			} else {
				out.append(value);
				i = semi + 1;
			}
		}
		return out.toString();
	}

	/**
	 * Upper-cases the first character only. Null or empty strings are returned as they are.
	 */
	public static String capitalize(String str) {
		if (str == null || str.length() == 0) return str;
		return str.substring(0, 1).toUpperCase(Locale.getDefault()) + str.substring(1);
	}

	public static boolean containsIgnoreCase(String str, String search) {
		if (str == null || search == null) return false;
		return str.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
	}

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		if (str == null || prefix == null) return false;
		return str.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Splits on every separator and keeps empty fields, as Utils.split does: "a//b" gives
	 * ["a", "", "b"]. Null gives null.
	 */
	public static String[] split(String str, char separator) {
		List<String> parts = Utils.split(str, separator);
		return parts == null ? null : parts.toArray(new String[0]);
	}
}
