/*
 * Writes and reads one line of comma-separated fields. Builder quotes each non-null value and
 * doubles any embedded quotes. Parser walks the string with a cursor and returns one field per
 * readString call, unquoting quoted fields.
 */
package com.cysario.baconreader.utils;

public class Csv {

	public static class Builder {

		private final StringBuilder sb = new StringBuilder();
		private int fields = 0;

		public void append(String val) {
			// A comma comes before every field except the first. A null adds only that comma, so
			// the values "a", null, "b" become "a",,"b".
			if (fields > 0) sb.append(',');
			fields++;
			if (val == null) return;
			sb.append('"');
			val = val.replace("\"", "\"\"");
			sb.append(val);
			sb.append('"');
		}
		
		public String toString() {
			return sb.toString();
		}
	}

	public static class Parser {
		
		private final String src;
		private int idx;
		
		public Parser(String src) {
			this.src = src;
			this.idx = 0;
		}
		
		public boolean hasMore() {
			return src != null && idx < src.length();
		}
		
		public String readString() {
			if (!hasMore()) return null;
			
			int start = idx;
			char first = src.charAt(idx);
			idx++;
			// An empty field reads back as null, matching the way the builder writes null as
			// nothing.
			if (first == ',') return null;
			
			if (first != '"') { // read till the next ','
				while (hasMore() && src.charAt(idx) != ',') idx++;
				// The post-increment steps past the separating comma.
				return src.substring(start, idx++);
			}
			
			// escaped string
			StringBuilder sb = new StringBuilder();
			while (hasMore()) {
				char cur = src.charAt(idx);
				// Two quotes in a row stand for one literal quote: both are consumed and one is
				// appended. A quote followed by anything else closes the field and skips the next
				// character, the comma. For example "a""b",x reads as a"b.
				if (cur == '"') {
					idx++;
					if (!hasMore()) break;
					char next = src.charAt(idx);
					if (next != '"') {
						idx++;
						break;
					}
				}
				sb.append(cur);
				idx++;
			}
			return sb.toString();
		}
	}
}
