package com.cysario.baconreader.reddit;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One subreddit rule. kind says what it covers: "link", "comment" or "all".
 */
public class Rule {
	public String kind;
	@JsonProperty("short_name") public String shortName;
	@JsonProperty("description_html") public String descriptionHtml;
}
