package com.cysario.baconreader.reddit;

/**
 * One trophy of a user, with its icons in two sizes.
 */
public class Trophy {
	public String name, description, icon_40, icon_70;
}
