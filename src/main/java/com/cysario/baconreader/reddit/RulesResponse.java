package com.cysario.baconreader.reddit;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of r/{name}/about/rules.json.
 */
public class RulesResponse {
	public List<Rule> rules;

	/**
	 * Every rule. Empty rather than null.
	 */
	public List<Rule> getRules() {
		return rules != null ? rules : new ArrayList<Rule>();
	}

	/**
	 * The rules that apply to type ("link" or "comment"): those of that kind and those for all.
	 */
	public List<Rule> getRules(String type) {
		List<Rule> items = new ArrayList<Rule>();
		for (Rule rule : getRules()) {
			if (type.equals(rule.kind) || "all".equals(rule.kind)) items.add(rule);
		}
		return items;
	}
}
