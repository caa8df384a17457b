package com.cysario.baconreader.data;

import android.text.TextUtils;

import com.cysario.baconreader.utils.Utils;

public class RedditId {
	
	public static final String FRONTPAGE = "Front Page";
	public static final String POPULAR = "Popular";
	public static final String ALL = "All";
	public static final String RANDOM = "Random";
	public static final String MYRANDOM = "My Random";
	public static final String FRIENDS = "Friends";
	
	private String name;
	private String owner;
	private boolean multi;
	
	public RedditId(String name, boolean multi) {
		this.name = (name == null) ? "" : name;
		this.multi = multi;
		this.owner = null;
	}
	
	public RedditId(String name, boolean multi, String owner) {
		this.name = (name == null) ? "" : name;
		this.multi = multi;
		this.owner = owner;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		
		if (!(other instanceof RedditId)) {
			return false;
		}
		
		RedditId o = (RedditId)other;
		return multi == o.multi 
				&& name.equalsIgnoreCase(o.name) 
				&& Utils.objectsEqual(owner, o.owner);
	};
	
	@Override
	public int hashCode() {
		int h = 31 + name.toLowerCase().hashCode();
		h = h * 31 + (multi ? 1 : 0);
		h = h * 31 + (owner == null ? 0 : owner.hashCode());
		return h;
	};
	
	public boolean isMulti() {
		return multi;
	}

	public boolean isPureSubreddit() {
		return !isMulti() 
				&& !TextUtils.isEmpty(name)
				&& !name.equals(FRONTPAGE)
				&& !name.equals(ALL)
				&& !name.equals(POPULAR)
				&& !name.equals(FRIENDS)
				&& !name.equals(RANDOM)
				&& !name.equals(MYRANDOM)
				;
	}

	public boolean isRandom() {
		return !isMulti() && (name.equals(RANDOM) || name.equals("myrandom"));
	}

	public String getName() {
		return name;
	}
	
	public String getOwner() {
		return owner;
	}
	
	@Override
	public String toString() {
		return (!multi) ? name : ((owner != null) ? "~" + owner + "/" : "~") + name;
	}

	public static RedditId valueOf(String name) {
		if (name == null || name.length() == 0) {
			return new RedditId("", false);
		}
		
		boolean isMulti = name.charAt(0) == '~';
		if (isMulti && name.length() == 1) {
			return new RedditId("", false);
		}
		
		String s = isMulti ? name.substring(1) : name;
		String user = null;
		
		if (s.contains("/")) {
			int x = s.indexOf("/");
			user = s.substring(0, x);
			s = s.substring(x + 1);
		}

		return new RedditId(s, isMulti, user);
	}

	public String getTitle() {
		return (name.length() == 0) ? FRONTPAGE 
				: name.equalsIgnoreCase("myrandom") ? MYRANDOM : toString();
	}
	
	public static RedditId fromTitle(String title) {
		return (title != null && title.equalsIgnoreCase(FRONTPAGE)) ? new RedditId("", false)
				: (title != null && title.equalsIgnoreCase(MYRANDOM)) ? new RedditId("myrandom", false) 
				: RedditId.valueOf(title);
	}

}
