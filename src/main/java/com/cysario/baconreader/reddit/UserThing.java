/*
 * Accepted only when kind is t2 and the user data has a name.
 */
package com.cysario.baconreader.reddit;

/**
 * Answer of user/{name}/about.json.
 */
public class UserThing implements Validated {
	public String kind;
	public User data;

	@Override
	public boolean isValid() {
		return "t2".equals(kind) && data != null && data.name != null;
	}
}
