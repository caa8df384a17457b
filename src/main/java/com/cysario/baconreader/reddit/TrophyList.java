package com.cysario.baconreader.reddit;

import java.util.ArrayList;
import java.util.List;

/**
 * {"kind": "TrophyList", "data": {"trophies": [{"kind": "t6", "data": {...}}]}}.
 */
public class TrophyList {
	public String kind;
	public TrophyListData data;

	public static class TrophyListData {
		public List<TrophyThing> trophies;
	}

	public static class TrophyThing {
		public String kind;
		public Trophy data;
	}

	/**
	 * The trophies in order. Empty rather than null.
	 */
	public List<Trophy> getTrophies() {
		List<Trophy> items = new ArrayList<Trophy>();
		if (data == null || data.trophies == null) return items;
		for (TrophyThing thing : data.trophies) {
			if (thing != null && thing.data != null) items.add(thing.data);
		}
		return items;
	}
}
