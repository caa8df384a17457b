package com.cysario.baconreader.reddit;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads {"kind": ..., "data": {...}} and parses data into the class that belongs to the kind.
 * A "Listing" becomes a Listing; any other kind a plain Thing. A value that is not an object,
 * such as the empty string the site sends for a comment without replies, gives null.
 */
public class ThingDeserializer extends JsonDeserializer<Thing> {

	private static Class<? extends ThingData> dataClass(String kind) {
		if ("t1".equals(kind)) return Comment.class;
		if ("t2".equals(kind)) return User.class;
		if ("t3".equals(kind)) return Link.class;
		if ("t4".equals(kind)) return Message.class;
		if ("t5".equals(kind)) return Subreddit.class;
		if ("more".equals(kind)) return More.class;
		if ("Listing".equals(kind)) return Listing.ListingData.class;
		return ThingData.class;
	}

	@Override
	public Thing deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			jp.skipChildren();
			return null;
		}
		JsonNode node = jp.readValueAsTree();
		JsonNode kindNode = node.get("kind");
		String kind = kindNode != null ? kindNode.getTextValue() : null;

		Thing thing = "Listing".equals(kind) ? new Listing() : new Thing();
		thing.kind = kind;
		JsonNode dataNode = node.get("data");
		if (dataNode != null && dataNode.isObject()) {
			thing.data = jp.getCodec().treeToValue(dataNode, dataClass(kind));
		}
		return thing;
	}
}
