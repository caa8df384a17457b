/*
 * A page of things whose JSON is built by ThingDeserializer, with ListingData holding the children
 * and the before and after cursors. getChildren keeps children whose data is the requested type or
 * a subtype and passes isValid; getAfter returns the cursor or null.
 */
package com.cysario.baconreader.reddit;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using=ThingDeserializer.class)
public class Listing extends Thing {
	
	public static class ListingData extends ThingData {
		public String before, after;
		public List<Thing> children;
	}
	
	public <T> List<T> getChildren(Class<T> clazz) {
		List<T> items = new ArrayList<T>();
		
		// With no listing data or no children, an empty list is returned rather than null.
		if (data == null || !(data instanceof ListingData)) { return items; }

		ListingData listingData = (ListingData)data;
		if (data == null || listingData.children == null) { return items; }
		
		for (Thing instance : listingData.children) {
			if (instance.data == null || !clazz.isAssignableFrom(instance.data.getClass())) { continue; }
			if (!instance.data.isValid()) { continue; }

			items.add((T)instance.data);
		}
		
		return items;
	}
	
	public String getAfter() { return data != null && data instanceof ListingData ? ((ListingData)data).after : null; }
}
