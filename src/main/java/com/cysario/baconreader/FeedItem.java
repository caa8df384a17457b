/*
 * Value holding a text and a starred flag.
 */
package com.cysario.baconreader;

public class FeedItem {
	public final String text;
	public final boolean starred;
	
	public FeedItem(String text, boolean starred) { super(); 
		this.text = text;
		this.starred = starred;
	}
	/**
	 * Hash and equality use text only, so items that differ only in starred are equal; null text
	 * hashes to 31 (31 * 1 + 0).
	 */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}
	@Override public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		FeedItem other = (FeedItem) obj;
		if (text == null) {
			if (other.text != null) return false;
		}
		else if (!text.equals(other.text)) { return false; }
		return true;
	}
}
