/*
 * Extracts creative data from a JSON ad response located inside an ad object. parseResponse finds
 * the response once through JsonFieldSearcher using the configured data path. It then reads the
 * "webview" elements keyed by template params such as "{% adm %}" and classifies the result as XML
 * markup, a video ad turned into markupJson, or empty. getPayload returns the raw markup for XML
 * or empty results and markupJson otherwise. reset clears every field so that a new response can
 * be parsed.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMarkupParser implements AdPayload<Object> {

	public final ChartboostAdConfig infoProvider;
	public final AdSdk sdk;
	public final AdFormat format;
	public JSONObject adResponse;
	public JSONObject markupJson;

	public String creativeId;
	public String impressionId;
	public String videoLink;
	public String markup;
	public String appName;
	public String description;
	public String landingPage;

	public boolean isXmlMarkup;
	public boolean hasVideo;
	public boolean isEmpty;

	public AdMarkupParser(ChartboostAdConfig infoProvider, AdSdk sdk, AdFormat format) {
		this.infoProvider = infoProvider;
		this.sdk = sdk;
		this.format = format;
	}

	/**
	 * The first element whose param is "{% encoding %}" and that has a "value" wins. With none,
	 * the markup is read as ContentEncoding.NONE. An element that is not a JSON object makes
	 * getJSONObject throw.
	 */
	public final ContentEncoding findParamEncoding(final JSONArray elements) throws JSONException {
		for (int i = 0; i < elements.length(); i++) {
			final JSONObject entry = elements.getJSONObject(i);
			final String paramValue = entry.optString("param", "");
			if (paramValue.equalsIgnoreCase("{% encoding %}") && entry.has("value")) {
				return ContentEncoding.fromName(entry.getString("value"));
			}
		}
		return ContentEncoding.NONE;
	}

	/**
	 * org.json's put with a null value removes the key, so fields never found are simply absent
	 * from markupJson.
	 */
	public final void buildJsonMarkup() {
		markupJson = new JSONObject();
		try {
			markupJson.put("landingPage", landingPage);
			markupJson.put("video_link", videoLink);
			markupJson.put("creativeId", creativeId);
			markupJson.put("impressionId", impressionId);
			markupJson.put("description", description);
			markupJson.put("appName", appName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCreativeId() {
		return creativeId;
	}

	public String getImpressionId() {
		return impressionId;
	}

	public String getMarkup() {
		return markup;
	}

	public String getMarkupText() {
		return markup;
	}

	public boolean isVideoAd() {
		return hasVideo;
	}

	public boolean isXmlAd() {
		return isXmlMarkup;
	}

	public void reset() {
		adResponse = null;
		markupJson = null;
		isXmlMarkup = false;
		hasVideo = false;
		isEmpty = false;
		markup = null;
		creativeId = null;
		impressionId = null;
		videoLink = null;
		description = null;
		appName = null;
		landingPage = null;
	}

	/**
	 * The work runs only while adResponse is null, so once a response is found, later calls do
	 * nothing until reset. A missing ad or missing response leaves every field unchanged.
	 */
	public void parseResponse(WeakReference<Object> adRef) {
		if (adRef == null || adRef.get() == null) return;

		if (adResponse == null) {
			adResponse = JsonFieldSearcher.findJsonObject(adRef.get(), infoProvider.getDataConfig().getMe(), infoProvider.getDataConfig().getKeys(),
					infoProvider.getDataConfig().getActualMd(sdk, format));
			if (adResponse == null) {
				return;
			}

			try {
				JSONObject webView;
				JSONArray elements;

				// Leaves landingPage as it was (null after reset()) when "link" is missing.
				landingPage = adResponse.optString("link", landingPage);
				// getJSONObject throws when "webview" is absent. The empty catch then skips
				// classification, and because adResponse is already set, later calls will not try
				// again.
				webView = adResponse.getJSONObject("webview");
				if (webView.has("elements")) {
					isXmlMarkup = false;
					hasVideo = false;
					isEmpty = false;
					elements = webView.getJSONArray("elements");
					// The encoding is resolved before the loop so that "{% adm %}" decodes
					// correctly even when the encoding entry comes after it.
					final ContentEncoding encoding = findParamEncoding(elements);
					for (int i = 0; i < elements.length(); i++) {
						final JSONObject entry = elements.getJSONObject(i);
						final String param = entry.optString("param", "");

						if (param.equalsIgnoreCase("{% impression_id %}")) {
							impressionId = entry.optString("value", null);
						} else if (param.equalsIgnoreCase("{% crid %}")) {
							creativeId = entry.optString("value", null);
						} else if (param.equalsIgnoreCase("{% adm %}")) {
							markup = encoding.decode(entry.optString("value", ""));
						} else if (param.equalsIgnoreCase("{% video_link %}")) {
							videoLink = entry.optString("value", "");
							hasVideo = true;
						} else if (param.equalsIgnoreCase("{% description %}")) {
							description = entry.optString("value", "");
						} else if (param.equalsIgnoreCase("{% app_name %}")) {
							appName = entry.optString("value", "");
						}
					}
				}

				// Example: markup "<?xml ..." gives XML. Markup "<html>" with a video link builds
				// markupJson. Markup "<html>" or null without a video link sets isEmpty, so
				// getPayload returns that markup or null.
				if (markup != null && markup.startsWith("<?xml")) {
					isXmlMarkup = true;
				} else {
					if (hasVideo) {
						buildJsonMarkup();
					} else {
						isEmpty = true;
					}
				}
			} catch (JSONException ignored) {
			}
		}
	}

	@Override
	public Object getPayload() {
		if (isXmlMarkup || isEmpty) {
			return markup;
		} else {
			return markupJson;
		}
	}

	public void release() {

	}

}
