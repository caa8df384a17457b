package com.cysario.baconreader.reddit;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of api/morechildren: {"json": {"data": {"things": [...]}}}. The things come flat, each
 * after its parent.
 */
public class MoreChildrenResponse {
	public MoreChildrenJson json;

	public static class MoreChildrenJson {
		public MoreChildrenData data;
	}

	public static class MoreChildrenData {
		public List<Thing> things;
	}

	/**
	 * The data of every thing sent, in order. Empty rather than null.
	 */
	public List<ThingData> getChildren() {
		List<ThingData> items = new ArrayList<ThingData>();
		if (json == null || json.data == null || json.data.things == null) return items;
		for (Thing thing : json.data.things) {
			if (thing != null && thing.data != null) items.add(thing.data);
		}
		return items;
	}
}
