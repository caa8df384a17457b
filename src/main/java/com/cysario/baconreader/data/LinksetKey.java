/*
 * Value key for one listing, made of a RedditId, sort, sort time, search query and owner, used for
 * equality and hashing and as a CSV string. The constructor stores a sort of "best" as null, so
 * both spellings give the same key. Owners compare case-insensitively in both equals and hashCode,
 * which keeps the two consistent. toString and valueOf write and read the five fields in the same
 * order.
 */
package com.cysario.baconreader.data;

import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.Csv;
import com.cysario.baconreader.utils.Utils;

//represents key to a reddit linkset.
public class LinksetKey {
	public final RedditId redditId;
	public final String sort;
	public final String sortTime;
	public final String query;
	public final String owner;
	
	public LinksetKey(RedditId redditId, String sort, String sortTime, String query) { this(redditId, sort, sortTime, query, null); }
	public LinksetKey(RedditId redditId, String sort, String sortTime, String query, String owner) {
		this.redditId = redditId;
		// Normalising here means keys built with "best" and with null are equal and hash alike,
		// including keys parsed by valueOf.
		this.sort = "best".equals(sort) ? null : sort;
		this.sortTime = sortTime;
		this.query = query;
		this.owner = owner;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof LinksetKey)) return false;
		LinksetKey l = (LinksetKey)o;
		return Utils.objectsEqual(this.redditId, l.redditId)
			&& Utils.objectsEqual(this.sort, l.sort)
			&& Utils.objectsEqual(this.sortTime, l.sortTime)
			&& Utils.objectsEqual(this.query, l.query)
			&& ((this.owner == null && l.owner == null) || (this.owner != null && this.owner.equalsIgnoreCase(l.owner)));
	}

	@Override
	public int hashCode() {
		int hash = 31 + this.redditId.hashCode();
		hash = hash * 31 + (this.sort == null ? 0 : this.sort.hashCode());
        hash = hash * 31 + (this.sortTime == null ? 0 : this.sortTime.hashCode());
        hash = hash * 31 + (this.query == null ? 0 : this.query.hashCode());
        hash = hash * 31 + (this.owner == null ? 0 : this.owner.toLowerCase().hashCode());
        return hash;
	}

	@Override
	public String toString() {
		Csv.Builder b = new Csv.Builder();
		b.append(this.redditId == null ? null : this.redditId.toString());
		b.append(this.sort);
		b.append(this.sortTime);
		b.append(this.query);
		b.append(this.owner);
		return b.toString();
	}

	/**
	 * Reads the fields in toString's order and goes through the constructor, so "best" is
	 * normalised again.
	 */
	public static LinksetKey valueOf(String s) {
		Csv.Parser p = new Csv.Parser(s);
		RedditId redditId = RedditId.valueOf(p.readString());
		String sort = p.readString();
		String sortTime = p.readString();
		String query = p.readString();
		String owner = p.readString();
		return new LinksetKey(redditId, sort, sortTime, query, owner);
	}
	
	/**
	 * Examples: ("bob", false) gives "bob", (null, false) gives null, ("bob", true) gives
	 * "bob:widget", and (null, true) gives ":widget".
	 */
	public static String makeOwner(String username, boolean keepNulls) {
		if (username == null && !keepNulls) return null;
		return (username == null ? "" : username) + (keepNulls ? ":widget" : "");
	}

	public String getSortTitle() {
		String s = "";
		
		// for the search page
		if (query != null) {
			for (int i = 0; i < RedditApi.SEARCH_SORT_KEYS.length; i++) {
				// A null sort takes the first title, since the null check passes at i = 0; search
				// titles never include a sort time.
				if (sort == null || RedditApi.SEARCH_SORT_KEYS[i].equals(sort)) {
					s = RedditApi.SEARCH_SORT_TITLES[i];
					break;
				}
			}
			
			return s;
		}
		
		// for the home/all/friends/etc. pages
		for (int i = 0; i < RedditApi.SORT_KEYS.length; i++) {
			if (sort == null || RedditApi.SORT_KEYS[i].equals(sort)) {
				s = RedditApi.SORT_TITLES[i];
				break;
			}
		}
		
		// Appends the matching time title after a comma, e.g. "<sort title>, <time title>"; if
		// sort matched no key, the result starts with ", ".
		if (sortTime != null) {
			for (int i = 0; i < RedditApi.SORTTIME_KEYS.length; i++) {
				if (RedditApi.SORTTIME_KEYS[i].equals(sortTime)) {
					s = String.format("%s, %s", s, RedditApi.SORTTIME_TITLES[i]);
					break;
				}
			}
		}
		
		return s;
	}
}
