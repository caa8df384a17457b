package com.cysario.baconreader.reddit;

import java.util.List;

/**
 * A "more" placeholder in a comment thread: count replies not sent yet, whose fullnames are in
 * children, all under parent_id.
 */
public class More extends ThingData {
	public int count;
	public String parent_id;
	public List<String> children;
}
