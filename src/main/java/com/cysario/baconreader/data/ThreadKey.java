/*
 * Identifies one cached comment thread by link, sort, focused comment, parent count and fetch
 * limit, and converts to and from a slash-separated string. Equality and hashing use linkId, sort,
 * commentId and parents but not limit, so two keys that differ only in limit find the same thread
 * in a hash map.
 */
package com.cysario.baconreader.data;

import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

public class ThreadKey {
	public final String linkId;
	public final String sort;
	public final String commentId;
	public final int limit;
	public final int parents;
	
	/**
	 * linkId is required; sort and commentId may be null.
	 */
	public ThreadKey(String linkId, String sort, String commentId, int parents, int limit) {
		if (linkId == null)
			throw new IllegalArgumentException();
		this.linkId = linkId;
		this.sort = sort;
		this.commentId = commentId;
		this.parents = parents;
		this.limit = limit;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof ThreadKey))
			return false;
		ThreadKey otherKey = (ThreadKey)other;
		return Utils.objectsEqual(linkId, otherKey.linkId) && Utils.objectsEqual(sort, otherKey.sort)
				&& Utils.objectsEqual(commentId, otherKey.commentId) && parents == otherKey.parents;
	}
	
	@Override
	public int hashCode() {
		int h = 31 + (commentId == null ? 0 : commentId.hashCode());
		h = h * 31 + (linkId == null ? 0 : linkId.hashCode());
		h = h * 31 + parents;
		h = h * 31 + (sort == null ? 0 : sort.hashCode());
		return h;
	}
	
	@Override
	public String toString() {
		// For example link "abc", no sort, no comment, parents 0 and limit 200 give "abc///0/200",
		// which valueOf reads back into an equal key.
		StringBuilder builder = new StringBuilder();
		builder.append(linkId).append("/");
		builder.append(sort == null ? "" : sort).append("/");
		builder.append(commentId == null ? "" : commentId).append("/");
		builder.append(parents).append("/");
		builder.append(limit);
		return builder.toString();
	}
	
	/**
	 * Returns null unless the split yields exactly five parts. Empty sort or commentId parts
	 * become null, and a non-numeric count makes Integer.valueOf throw NumberFormatException.
	 */
	public static ThreadKey valueOf(String string) {
		ThreadKey key = null;
		String[] parts = StringUtils.split(string, '/');
		if (parts != null && parts.length == 5)
			key = new ThreadKey(parts[0], (parts[1].length()==0 ? null : parts[1]), 
					(parts[2].length()==0 ? null : parts[2]), 
					(parts[3] == null ? 0 : Integer.valueOf(parts[3])),
					(parts[4] == null ? 0 : Integer.valueOf(parts[4])));
		return key;
	}
}
