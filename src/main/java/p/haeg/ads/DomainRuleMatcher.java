/*
 * Decides whether URLs hit domain block rules held in JSON config. matchRule takes the URL host
 * and checks the debug block domains first. It then tries each domain suffix, from the full host
 * down to the two-label suffix, as reversed strings that serve as config keys. An object value
 * holds per-path rules tried by matchRuleForDomain, and a string value is a whole-domain rule.
 * checkUrl tries the click-domain config first for IFRAME, collectMatches walks a JSON body
 * recursively, and hits are cached in rules so each BlockMatch can say whether its rule is new.
 */
package p.haeg.ads;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainRuleMatcher {

	/**
	 * Last rule matched per key, mostly the URL. isCachedRule compares against it, and the last
	 * BlockMatch argument is true only when no equal rule was cached for that key.
	 */
	public final Map<String, DomainRule> rules = new HashMap<>();

	public JSONObject rulesJson = new JSONObject();

	public final JSONObject getSdkConfig() {
		return SdkManager.INSTANCE.getBlockListConfig().getClkDomains();
	}

	public final JSONObject getRulesConfig() {
		return SdkManager.INSTANCE.getBlockListConfig().getDomains();
	}

	/**
	 * Only rdType "IFRAME" in any case consults the click-domain config. A hit there gets rdType
	 * 2; otherwise, and for any other type, the general domain config decides.
	 */
	public BlockMatch checkUrl(String url, String rdType) throws JSONException {
		if (rdType != null && rdType.equalsIgnoreCase("IFRAME")) {
			BlockMatch result = matchRule(url, getSdkConfig());
			if (result.isMatch()) {
				result.rdType = 2;
				return result;
			}
		}
		return matchRule(url, getRulesConfig());
	}

	public void clear() {
		rules.clear();
	}

	/**
	 * A null or empty body gives an empty set without reading the config.
	 */
	public Set<BlockMatch> collectMatches(@Nullable JSONObject bodyJson) throws JSONException {
		HashSet<BlockMatch> results = new HashSet<>();

		if (bodyJson == null || bodyJson.length() < 1) {
			return results;
		}
		return collectMatchesRecursive(bodyJson, getRulesConfig(), results);
	}

	/**
	 * A null or empty URL is a non-match without any parsing.
	 */
	public BlockMatch checkUrlSafe(String url) throws JSONException {
		if (TextUtils.isEmpty(url)) {
			return new BlockMatch(Boolean.FALSE);
		}
		return matchRule(url, getRulesConfig());
	}

	/**
	 * Strings are matched as URLs and objects are recursed into. Arrays are turned into an object
	 * using the names from JsonUtils.range over their length, then recursed. Numbers, booleans and
	 * nulls are skipped, and all matches go into the one results set passed down.
	 */
	public final Set<BlockMatch> collectMatchesRecursive(JSONObject bodyJson,
												   JSONObject rulesJson,
												   Set<BlockMatch> results) throws JSONException {
		Iterator<String> keys = bodyJson.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			Object value = bodyJson.get(key);

			if (value instanceof String || value instanceof URL) {
				BlockMatch matchResult = matchRule(bodyJson.getString(key), rulesJson);
				if (matchResult.isMatch()) {
					results.add(matchResult);
				}
			} else if (value instanceof JSONObject) {
				JSONObject jsonObject = bodyJson.getJSONObject(key);
				results = collectMatchesRecursive(jsonObject, rulesJson, results);
			} else if (value instanceof JSONArray) {
				JSONArray jsonArray = bodyJson.getJSONArray(key);

				if (jsonArray.length() > 0) {
					JSONObject jsonObject = jsonArray.toJSONObject(JsonUtils.range(jsonArray.length()));
					results = collectMatchesRecursive(jsonObject, rulesJson, results);
				}
			}
		}

		return results;
	}

	/**
	 * Example: "a.b.c.com" yields ["c.com","b.c.com","a.b.c.com"]. The last single label is never
	 * emitted, and a host without a dot yields an empty list.
	 */
	public final List<String> splitDomainSuffixes(String domain) {
		List<String> suffixes = new ArrayList<>();
		String[] parts = new StringBuilder(domain).toString().split("\\.");
		for (int i = 0; i < parts.length - 1; i++) {
			StringBuilder ac = new StringBuilder(parts[i]);
			for (int j = i + 1; j < parts.length; j++) {
				ac.append("." + parts[j]);
			}
			suffixes.add(ac.toString());
		}
		Collections.reverse(suffixes);
		return suffixes;
	}

	public final void cacheRule(String url, DomainRule rule) {
		rules.put(url, rule);
	}

	/**
	 * Returns a non-match when the URL has no host. Config keys are reversed domain strings, for
	 * example "moc.c" for c.com.
	 */
	public final BlockMatch matchRule(String url, JSONObject config) {
		String host = Uri.parse(url).getHost();

		BlockMatch matchResult = new BlockMatch(Boolean.FALSE);
		if (host == null) return matchResult;

		// Debug rules take priority over the configuration and are checked before any suffix.
		BlockMatch maybeDebug = matchDebugDomains(url, new StringBuilder(host).reverse().toString());
		if (maybeDebug != null) {
			return maybeDebug;
		}

		List<String> domainSuffixes = splitDomainSuffixes(host);

		List<String> reversedDomainSuffixes = reverseDomains(domainSuffixes);

		// Candidates run from the full host down to the shortest suffix; for a.b.c.com they are
		// "moc.c.b.a", "moc.c.b" and "moc.c". The first configured key decides, unless its rules
		// yield nothing and the loop moves on.
		for (int i = 0; i < reversedDomainSuffixes.size(); i++) {
			String matchedDomain = reversedDomainSuffixes.get(i);
			if (!config.has(matchedDomain)) continue;

			// For an object value, every suffix of the host is passed, shortest first, not only
			// this one. A null result moves on to the next shorter suffix.
			if (config.optJSONObject(matchedDomain) != null) {

				List<String> domainsWithValues = new ArrayList<>(reversedDomainSuffixes);
				Collections.reverse(domainsWithValues);

				BlockMatch domainMatch = matchRuleForDomain(url, matchedDomain, domainsWithValues, config);
				if (domainMatch != null) return domainMatch;

			} else {
				// For a string value, path rules on the suffixes from the shortest up to this one
				// are tried first. Only if none match does the string itself become the
				// whole-domain rule, and the loop stops. An empty string value skips the key.
				String matchedConfigurationValue = config.optString(matchedDomain);
				if (!TextUtils.isEmpty(matchedConfigurationValue)) {
					// Example at i=1 for a.b.c.com: subList gives ["moc.c.b","moc.c"], reversed to
					// ["moc.c","moc.c.b"].
					List<String> domainsWithValues = new ArrayList<>(reversedDomainSuffixes.subList(i, reversedDomainSuffixes.size()));
					Collections.reverse(domainsWithValues);

					BlockMatch domainMatch = matchRuleForDomain(url, matchedDomain, domainsWithValues, config);
					if (domainMatch != null) return domainMatch;

					DomainRule rule = new DomainRule(matchedDomain, matchedConfigurationValue);
					matchResult = new BlockMatch(Boolean.TRUE, url, matchedDomain, matchedConfigurationValue, !isCachedRule(url, rule));
					cacheRule(url, rule);
					break;
				}
			}
		}
		return matchResult;
	}

	/**
	 * Checks each listed domain's rule object in order. Keys containing "*" are wildcard patterns
	 * matched against the whole URL; other keys must be non-empty substrings of the URL with a
	 * non-empty value. An empty key acts as the domain's fallback after the other keys miss.
	 * Returns null when nothing matches, including for an empty list; the BlockMatch carries
	 * domainWithValue while the cached rule carries reversedMatchedDomain.
	 */
	@Nullable
	public final BlockMatch matchRuleForDomain(String url,
										  String reversedMatchedDomain,
										  List<String> domainsWithValues,
										  JSONObject config) {
		if (domainsWithValues.isEmpty()) return null;
		for (String domainWithValue : domainsWithValues) {
			JSONObject domainRules = config.optJSONObject(domainWithValue);
			if (domainRules == null) continue;

			// names() is null for an empty rules object
			JSONArray keys = domainRules.names();
			for (int i = 0; keys != null && i < keys.length(); i++) {
				String key = keys.optString(i);
				String value = domainRules.optString(key);

				if (key.contains("*")) {
					if (url.matches(toWildcardRegex(key))) {
						DomainRule rule = new DomainRule(reversedMatchedDomain, key, value);
						BlockMatch matchResult = new BlockMatch(Boolean.TRUE, url, domainWithValue, value, key, !isCachedRule(url, rule));
						cacheRule(url, rule);
						return matchResult;
					}
				} else if (url.contains(key) && !key.isEmpty() && !TextUtils.isEmpty(value)) {
					DomainRule rule = new DomainRule(reversedMatchedDomain, key, value);
					BlockMatch matchResult = new BlockMatch(Boolean.TRUE, url, domainWithValue, value, key, !isCachedRule(url, rule));
					cacheRule(url, rule);
					return matchResult;
				}
			}

			if (domainRules.has("")) {
				String value = domainRules.optString("");
				DomainRule rule = new DomainRule(reversedMatchedDomain, value);
				BlockMatch matchResult = new BlockMatch(Boolean.TRUE, url, domainWithValue, value, !isCachedRule(url, rule));
				cacheRule(url, rule);
				return matchResult;
			}
		}
		return null;
	}

	/**
	 * Reverses each string and then the list order; for example ["c.com","b.c.com"] becomes
	 * ["moc.c.b","moc.c"].
	 */
	public final List<String> reverseDomains(List<String> domainSuffixes) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < domainSuffixes.size(); i++) {
			String domain = domainSuffixes.get(i);
			result.add(new StringBuilder(domain).reverse().toString());
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * True only when the key already holds a rule with equal domain, key and value.
	 */
	public final boolean isCachedRule(String key, DomainRule rule) {
		DomainRule cachedRule = rules.get(key);
		return cachedRule != null && cachedRule.equals(rule);
	}

	/**
	 * Active only when the SDK configuration has debug enabled. Block-all, or an empty debug
	 * domain list, returns a fixed test match for any URL, cached under the reversed test domain.
	 * Otherwise the host must equal a listed domain exactly, compared reversed, with no suffix
	 * matching. Returns null when debug is off or nothing matches.
	 */
	@Nullable
	public final BlockMatch matchDebugDomains(String url, String reversedDomain) {
		if (MibeFen.getGeSdkConfiguration() != null &&
				MibeFen.getGeSdkConfiguration().getDebugConfig() != null &&
				MibeFen.getGeSdkConfiguration().getDebugConfig().isDebug()) {

			if (MibeFen.getGeSdkConfiguration().getDebugConfig().isBlockAll() ||
					MibeFen.getGeSdkConfiguration().getDebugConfig().getBlockDomains().isEmpty()) {
				String domain = "testing.blocked-site.example";
				String reversedDomainDebug = new StringBuilder(domain).reverse().toString();
				DomainRule rule = new DomainRule(reversedDomainDebug, null, "1#11:m");
				BlockMatch matchResult = new BlockMatch(Boolean.TRUE, "https://debug.blocked-site.example", reversedDomainDebug, "1#11:m", !isCachedRule(reversedDomainDebug, new DomainRule(reversedDomainDebug, null, "1#11:m")));
				cacheRule(reversedDomainDebug, rule);

				return matchResult;
			}

			for (String domain : MibeFen.getGeSdkConfiguration().getDebugConfig().getBlockDomains()) {
				String reversedDomainDebug = new StringBuilder(domain).reverse().toString();
				if (reversedDomainDebug.equals(reversedDomain)) {
					DomainRule rule = new DomainRule(reversedDomainDebug, null, "1#11:m");
					BlockMatch matchResult = new BlockMatch(Boolean.TRUE, url, reversedDomainDebug, "1#11:m", !isCachedRule(url, rule));
					cacheRule(url, rule);

					return matchResult;
				}
			}
		}
		return null;
	}

	/**
	 * Each "*"-separated part becomes a "+" group followed by ".*"; for example "ad*x" gives
	 * ".*(ad)+.*(x)+.*", and "ad*" gives ".*(ad)+.*". Parts are inserted as written, so regex
	 * characters in the key such as "." keep their regex meaning.
	 */
	public final String toWildcardRegex(String key) {
		StringBuilder regex = new StringBuilder(".*");
		for (String part : key.split("\\*")) {
			regex.append("(");
			regex.append(part);
			regex.append(")+");
			regex.append(".*");
		}
		return regex.toString();
	}

	/**
	 * A matched rule. Equality covers all three fields, which isCachedRule relies on.
	 */
	public class DomainRule {
		public String domain;
		public String key;
		public String value;

		public DomainRule(String domain, String key, String value) {
			this.domain = domain;
			this.key = key;
			this.value = value;
		}

		/**
		 * Whole-domain rule, with the empty string as its key.
		 */
		public DomainRule(String domain, String value) {
			this.domain = domain;
			this.key = "";
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DomainRule that = (DomainRule) o;
			return Objects.equals(domain, that.domain) && Objects.equals(key, that.key) && Objects.equals(value, that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(domain, key, value);
		}
	}

}
