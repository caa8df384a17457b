/*
 * Parses a stylesheet once on construction and turns anchor rules that select by href and set a
 * background into Spoiler entries.
 */
package com.cysario.baconreader.parser;

import com.cysario.baconreader.data.Spoiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RedditCssParser {
	
	private final List<CssParser.Block> blocks;
	
	public RedditCssParser(String cssData) {
		blocks = new CssParser(cssData).parse();
	}
	
	public List<Spoiler> getSpoilers() {
		List<Spoiler> spoilers = new ArrayList<>();
		
		for (CssParser.Block block : blocks) {
			for (List<CssParser.Selector> selectors : block.rules) {
				if (selectors.size() == 0) { continue; }
				
				CssParser.Selector selector = selectors.get(selectors.size() - 1);
				// Only the rightmost selector of each chain is checked, so "div a[href=x]" matches
				// as well as "a[href=x]".
				if (!"a".equals(selector.value) || selector.attributes == null || selector.attributes.size() == 0) { continue; }
				
				String href = selector.attributes.get("href");
				if (href == null) { continue; }
				
				String bgImage = block.properties.get("background");
				String txtColor = block.properties.get("color");
				if (bgImage == null) { continue; }
				
				// Type 1 is a plain anchor rule and type 2 one whose only pseudo-class is after;
				// any other pseudo-class drops the rule.
				int type = 1;
				if (selector.cssState == null || selector.cssState.size() == 0) { }
				else if (selector.cssState.size() == 1 && "after".equals(selector.cssState.get(0))) { type = 2; }
				else { continue; }
				
				// A later rule for the same href replaces the earlier one and moves it to the end
				// of the list.
				for (Iterator<Spoiler> it = spoilers.iterator(); it.hasNext(); ) {
					if (it.next().href.equals(href)) { it.remove(); }
				}
				
				spoilers.add(new Spoiler(type, href));
			}
		}
		
		return spoilers;
	}
}
