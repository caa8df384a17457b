/*
 * Maps the JSON reply to a comment post: errors, captcha and the created things all sit under
 * json. getThing returns the data of the first thing only when its class is exactly the requested
 * one, so a subclass does not match, and gives null otherwise.
 */
package com.cysario.baconreader.reddit;

import java.util.List;

public class CommentResponse extends FailsafeResponse {
	public CommentResponseJson json;

	public static class CommentResponseJson {
		public List<List<String>> errors;
		public String captcha;
		public CommentResponseData data;
	}
	
	public static class CommentResponseData {
		public List<Thing> things;
	}

	@SuppressWarnings("unchecked")
	public <T> T getThing(Class<T> clazz) {
		if (json != null && json.data != null && json.data.things != null && json.data.things.size() != 0) {
			ThingData data = json.data.things.get(0).data;
			if (data.getClass().equals(clazz)) { return (T)data; }
		}
		return null;
	}
	
	@Override
	public List<List<String>> getErrors() {
		return json != null ? json.errors : null; 
	}
}
