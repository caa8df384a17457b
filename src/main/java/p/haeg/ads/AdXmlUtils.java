/*
 * Pulls ad markup out of wrapped XML and collects its text. extractAdXml strips an outer CDATA
 * wrapper and then a tns:Ad element with two sliceBetween calls, and the output of the first feeds
 * the second. parseTextNodes walks XML with a namespace-aware pull parser and gathers each
 * non-blank text node, HTML-decoded, into a set.
 */
package p.haeg.ads;

import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdXmlUtils {

	/**
	 * Returns null or empty input as is. Example: "<![CDATA[<tns:Ad>x</tns:Ad>]]&gt;" slices to
	 * "<tns:Ad>x</tns:Ad>" and then to "x".
	 */
	public static String extractAdXml(final String adXml) {
		if (TextUtils.isEmpty(adXml)) {
			return adXml;
		}
		// The closing marker is the escaped form "]]&gt;". Each slice returns the trimmed input
		// unchanged when its start marker is absent.
		String xmlFromCdata = sliceBetween(adXml, "<![CDATA[", "]]&gt;");
		String xmlFromTnsAd = sliceBetween(xmlFromCdata, "<tns:Ad>", "</tns:Ad>");

		return xmlFromTnsAd;
	}

	/**
	 * Duplicate texts collapse because the result is a set, and malformed XML surfaces as an
	 * XmlPullParserException from next().
	 */
	public static Set<String> parseTextNodes(String adXml) throws XmlPullParserException, IOException {
		Set<String> result = new HashSet<>();

		if (TextUtils.isEmpty(adXml)) {
			return result;
		}

		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		xmlPullParserFactory.setNamespaceAware(true);
		XmlPullParser parser = xmlPullParserFactory.newPullParser();

		parser.setInput(new StringReader(adXml));

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.TEXT) {
				// Text is trimmed before the emptiness check so whitespace between tags is
				// skipped. Html.fromHtml then turns entities such as &amp; into plain characters.
				String text = parser.getText().trim();
				if (text.length() > 0) {
					result.add(Html.fromHtml(text).toString());
				}
			}

			eventType = parser.next();
		}

		return result;
	}

	/**
	 * Trims first, and only a start marker at the very beginning counts. If the start marker
	 * matches but the end marker is missing, the text after the start marker is returned and a log
	 * line is written. value must be non-null.
	 */
	public static String sliceBetween(String value, final String start, final String end) {
		String trimmed = value.trim();
		if (trimmed.length() > 0 && trimmed.startsWith(start)) {
			trimmed = trimmed.substring(start.length());

			int endIndex = trimmed.indexOf(end);
			if (endIndex != -1 && endIndex <= trimmed.length()) {
				trimmed = trimmed.substring(0, endIndex);
			} else {
				AdLogger.ignoreFlag("Slice - Didn't find: " + end, true);
			}
		}

		return trimmed;
	}
}
