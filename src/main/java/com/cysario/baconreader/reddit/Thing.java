package com.cysario.baconreader.reddit;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The site's wrapper of every object: a kind ("t1", "t3", "Listing", ...) and its data. The
 * deserializer picks the data class from the kind.
 */
@JsonDeserialize(using=ThingDeserializer.class)
public class Thing {
	public String kind;
	public ThingData data;
}
