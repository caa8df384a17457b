/*
 * Runs fixed inputs through the HTML parser, the HTML-to-Spannable converter and the CSS parser,
 * and logs every mismatch to the Android log. runHtml and runCss each sum the 0-or-1 results of
 * the helper checks and log the total. Every helper returns 1 on failure and 0 on success.
 * Failures are reported through parseError, so each one becomes a single warning line. An
 * exception in any case ends that run early and counts as one more error. The helpers build a
 * fresh parser for each comparison instead of passing parse results between checks.
 */
package com.cysario.baconreader.parser;

import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;

import com.cysario.baconreader.data.Spoiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RedditParserTest {
	/**
	 * Tag used for every log line these checks write.
	 */
	private static final String TAG = "RedditParserTest";
	
	/**
	 * Runs the HTML cases in order and logs how many failed; cases after one that throws are not
	 * run.
	 */
	public static void runHtml() {
		Log.i(TAG, "test started");
		int errors = 0;
		
		try {
			// try starting/ending conditions
			errors += parseRootsTest("r01", null);
			// An empty input with no expected names passes whether the parser returns null
			// children or an empty list.
			errors += parseRootsTest("r02", "");
			// An empty expected name stands for a text node, so plain text must come back as one
			// text root.
			errors += parseRootsTest("r03", "text string", "");
			errors += parseRootsTest("r10", "<tag/>", "tag");
			errors += parseRootsTest("r20", "  <spaced /> ", "spaced");
			errors += parseRootsTest("r21", "\t<spaced />\n", "spaced");
			errors += parseRootsTest("r30", "<tag zork=\"gork\"/>", "tag");
			errors += parseRootsTest("r40", "<tag>text</tag>", "tag");
			// Entity-escaped markup is expected to parse like raw markup, giving a root element
			// named "tag".
			errors += parseRootsTest("r50", "&lt;tag&gt;text&lt;/tag&gt;", "tag");
			errors += parseRootsTest("r70", "<a>text</a><b/>", "a", "b");
			errors += parseRootsTest("r75", "<a>text</a>other", "a", "");
			
			// incorrect html
			errors += parseRootsTest("r80", "<tag name=\"unclosed/>", "");
			// A mangled closing tag is expected to leave the whole input as a single text root.
			errors += parseRootsTest("r81", "<a>text/a>other", "");
			errors += parseRootsTest("r90", "<a>text<b></b></a>", "a");
			errors += parseRootsTest("r92", "<a>text/a>other", "");
			errors += parseRootsTest("r93", "<a>text<b></a>", "a");
			// The ">" inside the quoted attribute value must not end the tag.
			errors += parseRootsTest("r94", "<a attr=\">\"></a>", "a");
			// No expected pairs, so the check accepts either a null attribute map or an empty one.
			errors += parseAttrTest("a00", "<tag/>");
			errors += parseAttrTest("a10", "<tag name=\"value\"/>", "name", "value");
			errors += parseAttrTest("a20", "<tag name=\"value\"></tag>", "name", "value");
			errors += parseAttrTest("a30", "<tag a1=\"b\" a2=\"c\"/>", "a1", "b", "a2", "c");
			// Angle brackets inside quoted values are kept verbatim.
			errors += parseAttrTest("a40", "<tag a1=\"2>3\"/>", "a1", "2>3");
			errors += parseAttrTest("a50", "<tag a1=\"3<2\"/>", "a1", "3<2");
			
			// incorrect html
			errors += parseAttrTest("a80", "<tag name=unopened\"/>");
			// Unquoted values are expected to give no attributes at all.
			errors += parseAttrTest("a85", "<tag name=noquotes/>");
			errors += parseAttrTest("a90", "<tag blabbitibla trash/>");
			// Bare words before an attribute are skipped, but the attribute after them is still
			// read.
			errors += parseAttrTest("a91", "<tag trash a1=\"moo\"/>", "a1", "moo");
			// A null expectation passes only when the element's child list is null; an empty list
			// fails the size check.
			errors += parseTextTest("t01", "<a/>", "a", null);
			errors += parseTextTest("t02", "<a></a>", "a", null);
			errors += parseTextTest("t10", "<a>text</a>", "a", "text");
			
			// Inside pre, leading, inner and trailing whitespace, including tabs and newlines, is
			// kept as is.
			errors += parseTextTest("t40", "<pre> preformat\n line\t\t</pre>", "pre", " preformat\n line\t\t");
			// The source is escaped twice, and the text node must hold ">" for each "&amp;gt;", so
			// both levels are decoded.
			errors += parseTextTest("t50", "&lt;a&gt;more &amp;gt;&amp;gt;&lt;/a&gt;", "a", "more >>");

			// The escaped wrapper comment and div are parsed; they are stripped only from the
			// logged text. An empty Range array requires the result to have no spans at all.
			errors += spannerTest("s10", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;test1&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "test1",
					new Range[0]);
			errors += spannerTest("s11", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;line1&lt;br/&gt;\nline2&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "line1\nline2",
					new Range[0]);
			errors += spannerTest("s12", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;para1&lt;/p&gt;\n\n&lt;p&gt;para2&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "para1\n\npara2",
					new Range[0]);
			// Each of em and strong gives one span: "word1" covers 0-5 and "word2" covers 6-11.
			errors += spannerTest("s13", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;&lt;em&gt;word1&lt;/em&gt; &lt;strong&gt;word2&lt;/strong&gt;&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "word1 word2",
					new Range[] { new Range(0, 5), new Range(6, 11) });
			// The trailing newline inside code is dropped, so "code1\ncode2" is 11 characters long
			// and the pre and code spans both cover 0-11.
			errors += spannerTest("s14", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;pre&gt;&lt;code&gt;code1\ncode2\n&lt;/code&gt;&lt;/pre&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "code1\ncode2",
					new Range[] { new Range(0, 11), new Range(0, 11) });
			// A link gives one span over its label.
			errors += spannerTest("s15", "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;&lt;a href=\"http://link1.com\"&gt;link1&lt;/a&gt;&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;", "link1",
					new Range[] { new Range(0, 5) });
			
			// No Range array is passed, so only the text is compared. Runs of whitespace collapse
			// to one space and are trimmed at the paragraph edges.
			errors += spannerTest("s20", "<p> <i>word1</i> <i>word2 </i></p>", "word1 word2");
			// Elements that are empty or hold only spaces leave no text.
			errors += spannerTest("s21", "<p> <i></i> <i>word1</i> <i> </i> </p>", "word1");
			// Paragraphs are joined by exactly one blank line, however much whitespace surrounds
			// them.
			errors += spannerTest("s22", "<p> word1 \n</p> <p> word2\n </p>\n", "word1\n\nword2");
			// "word1 " is 6 characters, so the italic span over "word2" is 6-11.
			errors += spannerTest("s23", "word1 <i>word2</i> word3", "word1 word2 word3",
					new Range[] { new Range(6, 11) });
			
			// The name s30 is used again for the spoiler case below, so both sets of warnings
			// carry it.
			errors += spannerTest("s30", "Use a <b>[Stories]</b> post tag", "Use a [Stories] post tag");
			
			// A heading yields two spans over its text and is followed by a blank line.
			errors += spannerTest("s40", "<h2>headr</h2>text", "headr\n\ntext", new Range[]{ new Range(0, 5), new Range(0, 5) });
			errors += spannerTest("s41", "<h6>head1</h6><h6>head2</h6>", "head1\n\nhead2");
			// The heading's two spans cover all of "head1 link1" (0-11); the link adds a third
			// span at 6-11.
			errors += spannerTest("s42", "<h1>head1 <a href=\"#\">link1</a></h1>", "head1 link1", new Range[] { new Range(0, 11),new Range(0, 11), new Range(6, 11) });

			// A horizontal rule renders as twelve dashes with a blank line on each side.
			errors += spannerTest("s45", "text <hr/> text", "text\n\n------------\n\ntext");

			// Each row becomes "header: cell" lines closed by a dash line, and only the header
			// labels are spanned. "hd1: cell11\n" is 12 characters, so hd2 sits at 12-15. Adding
			// "hd2: cell12\n" (12) and the dash line (13) puts the second row's hd1 at 37-40, and
			// 12 more puts its hd2 at 49-52.
			errors += spannerTest("s50", "<table><thead><tr><th>hd1</th><th>hd2</th></tr></thead><tbody><tr><td>cell11</td><td>cell12</td></tr><tr><td>cell21</td><td>cell22</td></tr></tbody></table><p>text</p>",
					"hd1: cell11\nhd2: cell12\n------------\nhd1: cell21\nhd2: cell22\n------------\n\ntext",
					new Range[] { new Range(0, 3), new Range(12, 15), new Range(37, 40), new Range(49, 52) });
			// Without th cells, each cell is emitted with no label.
			errors += spannerTest("s51", "text<table><tr><td>aaa</td></tr></table>text",
					"text\n\naaa\n------------\n\ntext");
			errors += spannerTest("s52", "text<table><tr><td><p>aaa</p></td></tr></table>text",
					"text\n\naaa\n------------\n\ntext");

			// Unordered items get a bullet prefix, and the list is followed by a blank line.
			errors += spannerTest("s56", "<ul><li>item1</li><li>item2</li></ul><p>text</p>", "\u2022 item1\n\u2022 item2\n\ntext", new Range[0]);
			// Ordered items are numbered from 1.
			errors += spannerTest("s57", "<ol><li>item1</li><li>item2</li></ol><p>text</p>", "1. item1\n2. item2\n\ntext", new Range[0]);
			errors += spannerTest("s58", "<ol><li>item1</li></ol>", "1. item1");
			errors += spannerTest("s59", "text<ol><li>item1</li></ol>text", "text\n\n1. item1\n\ntext");
			// Paragraphs inside list items add no blank lines between the items.
			errors += spannerTest("s510", "text<ol><li><p>item1</p></li><li><p>item2</p></li></ol>text", "text\n\n1. item1\n2. item2\n\ntext");

			// A blockquote gives one span over its text.
			errors += spannerTest("s63", "<blockquote>quote</blockquote><p>text</p>", "quote\n\ntext", new Range[] { new Range(0, 5) });
			// "------------\n\n" is 14 characters, so both the quote span and the link span cover
			// "Status" at 14-20.
			errors += spannerTest("s64", "<hr/><blockquote><a href=\"#\">Status</a></blockquote>", "------------\n\nStatus",
					new Range[] { new Range(14, 20), new Range(14, 20) });
			// "text1\n\n" is 7 characters, and the leading br adds one newline inside the quote,
			// so both spans run from 7 to 13 and include that newline.
			errors += spannerTest("s65", "<p>text1</p><blockquote><i><br/>text2</i></blockquote>", "text1\n\n\ntext2", new Range[] { new Range(7, 13), new Range(7, 13) });
			errors += spannerTest("s66", "<p>text1</p><blockquote><a href=\"/foo\"><br/>text2</a></blockquote>", "text1\n\n\ntext2", new Range[] { new Range(7, 13), new Range(7, 13) });
			errors += spannerTest("s67", "text1<blockquote><p>text2</p></blockquote>", "text1\n\ntext2", new Range[] { new Range(7, 12) });
			errors += spannerTest("s68", "<hr/><blockquote><p>test1</p></blockquote>", "------------\n\ntest1", new Range[] { new Range(14, 19) });
			// "t1\n\n" (4) plus "------------\n\n" (14) puts the quoted heading at 18. The t3 and
			// t4 links are at 18-20 and 21-23, the heading's two spans are at 18-23, and the quote
			// span covers 18-27 through "t2". The first three spans come from the h3 and its link.
			errors += spannerTest("s69", "<h3><a href=\"#\">t1</a></h3>\n\n<hr/>\n\n<blockquote>\n<h2><a href=\"#\">t3</a> <a href=\"#\">t4</a></h2>\n\n<p>t2</p>\n</blockquote>", "t1\n\n------------\n\nt3 t4\n\nt2",
					new Range[] { new Range(0, 2), new Range(0, 2), new Range(0, 2), new Range(18, 20), new Range(21, 23), new Range(18, 23), new Range(18, 23), new Range(18, 27) });
			
			// Spaces at the edges of pre content survive.
			errors += spannerTest("s70", "<pre> text </pre>", " text ", new Range[] { new Range(0, 6), new Range(0, 6) });
			// One newline right after the opening pre and one before the closing tag are dropped.
			errors += spannerTest("s71", "<pre>\n text \n</pre>", " text ");
			// Only a single newline is removed at each end; the rest of the whitespace is kept.
			errors += spannerTest("s72", "<pre>\n\n  \ntext  \n\n</pre>", "\n  \ntext  \n");
			// The double escape "&amp;amp;" decodes to "&", and the newlines inside italics within
			// pre are kept.
			errors += spannerTest("s74", "<pre> <i>\ntext&amp;amp;\n</i> </pre>", " \ntext&\n ");
			// A pre nested in a p still keeps its inner spaces.
			errors += spannerTest("s75", "<p> <pre> text </pre> </p>", " text ");
			// A pre block is set off by blank lines on both sides.
			errors += spannerTest("s76", "text<pre>aaa</pre>text", "text\n\naaa\n\ntext");

			// Whitespace-only content gives an empty string, not a space.
			errors += spannerTest("s80", "<a> \n </a>", "");
			// Named t81 but this is a spanner check: whitespace and newlines collapse and the ends
			// are trimmed.
			errors += spannerTest("t81", "<a> spaced\n text\t\t</a>", "spaced text");
			
			// A link to /spoiler gives two spans over its text.
			errors += spannerTest("s30", "<a href=\"/spoiler\">hide1</a>", "hide1", new Range[] { new Range(0, 5), new Range(0, 5) });
			// The title is appended after the label with a space, and both spans cover only the
			// title at 6-11.
			errors += spannerTest("s31", "<a href=\"/spoiler\" title=\"hide1\">label</a>", "label hide1", new Range[] { new Range(6, 11), new Range(6, 11) });
		} catch (Exception e) {
			// A thrown exception counts as one error; the cases after it are skipped.
			errors++;
			Log.e(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}
		
		Log.i(TAG, "test completed with " + errors + " errors");
	}

	/**
	 * Logs one warning in the form name "source": message, with the source unescaped for reading.
	 */
	private static void parseError(String testName, String source, String error) {
		Log.w(TAG, testName + " \"" + formatLog(source) + "\": " + error);
	}

	/**
	 * A null input returns null, so a null source logs as the text "null".
	 */
	private static String formatLog(String s) {
		if (s == null)
			return null;
		// &lt; and &gt; are replaced before &amp;, so only one level of escaping is undone:
		// "&amp;gt;" logs as "&gt;". Newlines become [BR] so each warning stays on one log line.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("\n", "[BR]");
	}
	
	/**
	 * lv0 lists the expected root names in order, and an empty name expects a text node. Null
	 * children pass only when nothing is expected. A null text is passed straight to the parser by
	 * the r01 case.
	 */
	private static int parseRootsTest(String testName, String text, String... lv0) {
		RedditParser.Document document = new RedditParser(text).parse();
		if (document == null) {
			parseError(testName, text, "null document");
			return 1;
		}
		
		if (document.children == null) {
			if (lv0.length > 0) {
				parseError(testName, text, "no roots, expected " + lv0.length);
				return 1;
			}
		}
		else if (document.children.size() != lv0.length) {
			parseError(testName, text, "roots.length " + document.children.size() + ", expected " + lv0.length);
			return 1;
		}
		else {
			// compare all top level nodes; an empty name expects a text node
			for (int i = 0; i < lv0.length; i++) {
				String exp = lv0[i];
				RedditParser.Node node = document.children.get(i);
				// The empty-name check comes first, so a text root never reaches the element cast
				// below.
				if (exp.length() == 0 && !(node instanceof RedditParser.Text)) {
					parseError(testName, text, "root " + i + " is not text");
					return 1;
				}
				 
				if (exp.length() > 0 && !(node instanceof RedditParser.Element)) {
					parseError(testName, text, "root " + i + " is not element");
					return 1;
				}
				if (exp.length() > 0) {
					String name = ((RedditParser.Element) node).name;
					if (!name.equals(exp)) {
						parseError(testName, text, "root " + i + " is \"" + name + "\", expected \"" + exp + "\"");
						return 1;
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * attrs holds name/value pairs, so the expected count is attrs.length / 2. The input must
	 * first parse to exactly one root named "tag".
	 */
	private static int parseAttrTest(String testName, String text, String... attrs) {
		if (parseRootsTest(testName, text, "tag") > 0)
			return 1;
		// The input is parsed again because parseRootsTest does not return its document; the check
		// above guarantees the cast is valid.
		RedditParser.Element tag = (RedditParser.Element) new RedditParser(text).parse().children.get(0);
		
		if (tag.attributes == null) {
			if (attrs.length > 0) {
				parseError(testName, text, "no attributes, expected " + attrs.length / 2);
				return 1;
			}
		}
		else if (tag.attributes.size() != attrs.length / 2) {
			parseError(testName, text, "attributes.length " + tag.attributes.size() + ", expected " + attrs.length / 2);
			return 1;
		}
		else {
			// attrs holds name/value pairs
			for (int i = 0; i < attrs.length; i += 2) {
				String name = attrs[i];
				String exp = attrs[i+1];
				// A missing attribute comes back as null and is reported as a mismatch.
				String val = tag.attributes.get(name);
				if (val == null || !val.equals(exp)) {
					parseError(testName, text, name + "=\"" + val + "\", expected \"" + exp + "\"");
					return 1;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Expects a single root named exp1 with exactly one text child whose text equals exp2. A null
	 * exp2 expects no child list at all.
	 */
	private static int parseTextTest(String testName, String text, String exp1, String exp2) {
		if (parseRootsTest(testName, text, exp1) > 0)
			return 1;
		
		RedditParser.Element tag = (RedditParser.Element) new RedditParser(text).parse().children.get(0);
		
		if (tag.children == null) {
			if (exp2 != null) {
				parseError(testName, text, "tag has no children, expected one");
				return 1;
			}
		} else if (tag.children.size() != 1 || !(tag.children.get(0) instanceof RedditParser.Text)) {
			parseError(testName, text, "expected tag with one text child");
			return 1;
		} else {
			// getText returns the decoded text; t50 relies on both escape levels being undone.
			String val = ((RedditParser.Text) tag.children.get(0)).getText();
			if (val == null || !val.equals(exp2)) {
				parseError(testName, text, "text \"" + formatLog(val) + "\", expected \"" + formatLog(exp2) + "\"");
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * A null Range array makes the check compare only the rendered text.
	 */
	private static int spannerTest(String testName, String text, String exp) {
		return spannerTest(testName, text, exp, null);
	}
	
	/**
	 * Parses, converts with a null second argument and compares the string. When spans is
	 * non-null, the total span count must match and each Range must consume a distinct span with
	 * the same start and end, in any order. Two equal Ranges therefore need two separate spans.
	 */
	private static int spannerTest(String testName, String text, String exp, Range[] spans) {
		// The wrapper is removed only from the logged copy; the parser still sees the full text.
		String log = text.replace("&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;", "");
		log = log.replace("&lt;/div&gt;&lt;!-- SC_ON --&gt;", "");
		
		RedditParser.Document document = new RedditParser(text).parse();
		RedditSpanner spanner = new RedditSpanner(document, null);
		Spannable span = spanner.getSpannable();
		
		if (span == null) {
			parseError(testName, log, "null response");
			return 1;
		}
		
		String resp = span.toString();
		if (resp == null || !resp.equals(exp)) {
			parseError(testName, log, "parsed to \"" + formatLog(resp) + "\", expected \"" + formatLog(exp) + "\"");
			return 1;
		}
		
		if (spans != null) {
			boolean ret = false;
			// Querying Object.class returns every span regardless of its style type.
			Object[] span1 = span.getSpans(0, span.length(), Object.class);
			if (spans.length == span1.length) {
				List<Object> list2 = new ArrayList<Object>();
				Collections.addAll(list2, span1);
				
				for (Range r : spans) {
					boolean match = false;
					Iterator<Object> iterator = list2.iterator();
					while (iterator.hasNext()) {
						Object o = iterator.next();
						int start = span.getSpanStart(o);
						int end = span.getSpanEnd(o);
						if (start == r.start && end == r.end) {
							// Removing the span stops it matching a later equal Range. The break
							// is required because the list is changed outside its iterator.
							list2.remove(o);
							match = true;
							break;
						}
					}
					// One unmatched Range fails the case, and the remaining Ranges are not
					// checked.
					if (!match) {
						ret = true;
						break;
					}
				}
			}
			else { 
				ret = true;
			}
			
			// On failure, every actual span is logged with its offsets and the text it covers, to
			// show how it differs from the expected list.
			if (ret) {
				parseError(testName, log, "parsed to \"" + formatLog(resp) + "\"");
				Log.w(TAG, span.getSpans(0, span.length(), Object.class).length + " spans in parsed");
				for (Object o : span.getSpans(0, span.length(), Object.class)) {
					int i1 = span.getSpanStart(o);
					int i2 = span.getSpanEnd(o);
					Log.w(TAG, "(" + i1+ "," + i2 + ") \"" + formatLog(span.toString().substring(i1, i2)) + "\"");
				}
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Expected span offsets, compared exactly with getSpanStart and getSpanEnd, so end is
	 * exclusive.
	 */
	private static class Range {
		public int start;
		public int end;
		
		public Range(int s, int e) {
			start = s;
			end = e;
		}
	}
	
	/**
	 * Runs the CSS parser cases in order and logs the failure count; an exception ends the run as
	 * one error.
	 */
	public static void runCss() {
		Log.i(TAG, "test started");
		int errors= 0;
		
		try {
			errors += parseBlocksTest("b00", "");
			// A stylesheet that is only a comment yields no blocks. The name b00 is used twice.
			errors += parseBlocksTest("b00", "/*p { color: red }*/");
			errors += parseBlocksTest("b01", "p { color: red }", "p");
			errors += parseBlocksTest("b02", "p { color: red } div { color: green }", "p", "div");
			errors += parseBlocksTest("b03", "p { color: red }\r\ndiv { color: green }", "p", "div");
			errors += parseBlocksTest("b04", "p{color:red}div{color:green}", "p", "div");
			// In the expectation, commas separate rules and spaces separate selectors. Each
			// selector is compared only by its value part.
			errors += parseBlocksTest("b05", "p span, div span i {}", "p span,div span i");
			// ",,p,div".split(",") gives ["", "", "p", "div"], because Java keeps leading empty
			// strings. That is four rules, and selectors with no element name are expected to have
			// an empty value.
			errors += parseBlocksTest("b06", ".classB, *[href=\"none\"], p.classA.classB, div#idA {}", ",,p,div");
			
			// The arguments are the expected id, the comma-joined classes, the comma-joined
			// states, then attribute name/value pairs.
			errors += parseAttrsTest("a01", "a {}", null, null, null);
			errors += parseAttrsTest("a02", "a[name=value1] {}", null, null, null, "name", "value1");
			errors += parseAttrsTest("a03", "a[name1=value1][name2=value2] {}", null, null, null, "name1", "value1", "name2", "value2");
			// Only the name and the unquoted value are kept; the match operator is not stored in
			// the map.
			errors += parseAttrsTest("a05", "a[name$=\"#FF0000\"] {}", null, null, null, "name", "#FF0000");
			errors += parseAttrsTest("a06", "a[color |= red] {}", null, null, null, "color", "red");
			errors += parseAttrsTest("a07", "a:hover {}", null, null, "hover");
			errors += parseAttrsTest("a08", "a.classA {}", null, "classA", null);
			errors += parseAttrsTest("a09", "a#idA:hover[name=\"supername\"] {}", "idA", null, "hover", "name", "supername");
			errors += parseAttrsTest("a10", "a::after {}", null, null, "after");
			// Pseudo-classes and pseudo-elements both land in cssState, in source order.
			errors += parseAttrsTest("a11", "a:hover::after {}", null, null, "hover,after");
			errors += parseAttrsTest("a12", "a.class1.class2 {}", null, "class1,class2", null);
			errors += parseAttrsTest("a13", "a[href=\"/s\"]::after{}", null, null, "after", "href", "/s");
			
			errors += parsePropsTest("p01", "a { color: red }", "color", "red");
			errors += parsePropsTest("p02", "a { }");
			// Quotes around property values are stripped.
			errors += parsePropsTest("p03", "a { color: #FF0000; font: 20%; text-size: \"small\" }", "color", "#FF0000", "font", "20%", "text-size", "small");
			errors += parsePropsTest("p05", "a { margin: 0 10px; border: 2px 2px }", "margin", "0 10px", "border", "2px 2px");
			// The !important suffix is dropped from the value.
			errors += parsePropsTest("p06", "a { color:#000!important }", "color", "#000");
			// Whitespace inside attr() parentheses is removed.
			errors += parsePropsTest("p07", "a { content:attr(title); content2: attr( title ) }", "content", "attr(title)", "content2", "attr(title)");
			errors += parsePropsTest("p08", "a { background:url(\"none\") no-repeat; }", "background", "url(none) no-repeat");
			
			// Comments are skipped even when they contain braces or quotes.
			errors += parsePropsTest("c01", "a /* {color:blue} */ { color: red }", "color", "red");
			errors += parsePropsTest("c02", "a { color: /* \" */ \"red\" }", "color", "red");
			errors += parsePropsTest("c03", "a { color: /* \" */ \"r/*ed\" }", "color", "r/*ed");
			
			// The "&" still leaves one selector "a", and a bare word with no colon is dropped.
			errors += parsePropsTest("m01", "a&b { maroon; color: red; }", "color", "red");
			errors += parsePropsTest("m02", "a { color: red; sdfgiu4, ;3523ksdcs }", "color", "red");
			// An unterminated block still keeps its properties.
			errors += parsePropsTest("m03", "a { color: red ", "color", "red");
			// A block with no selector yields one rule whose selector value is empty.
			errors += parseBlocksTest("m04", "{ blue } a { red } b { maroon }", "", "a", "b");
			errors += parsePropsTest("m05", "a { prop1: red;\n prop2: @&%!;\n prop3: blue; }", "prop1", "red", "prop3", "blue");
			// An unclosed url string must not swallow the block that follows.
			errors += parseBlocksTest("m10", "a { content:url(\"unclosed\" } b { }", "a", "b");
			// The property with the unclosed string is dropped, leaving a non-null but empty
			// property map.
			errors += parsePropsTest("m11", "a { content:url(\"unclosed\" }");
			// Both the unclosed url and the property after it are expected to be dropped.
			errors += parsePropsTest("m12", "a { content:url(\"unclosed\" no-repeat; -moz-transition:0.2s ease-in-out }");
			
			// spoiler test
			String css = "a[href$=\"/spoiler\"],a[href$=\"#spoiler\"]{background:#000!important;color:#000!important;padding:0 10px}" +
				"a[href$=\"#google\"]{color:red}a[href=\"/s\"]{background:#000;color:#000;}a[href=\"/s\"]::after{content:attr(title);" + 
				"background:#000;color:#000;}";
			
			// Exactly three spoilers are expected, in this order and with these toString forms.
			// The "#google" rule must not count as one.
			RedditCssParser p = new RedditCssParser(css);
			List<Spoiler> spoilers = p.getSpoilers();
			if (spoilers.size() != 3 || !spoilers.get(0).toString().equals("1/spoiler") || !spoilers.get(1).toString().equals("1#spoiler") ||
					!spoilers.get(2).toString().equals("2/s")) {
				Log.w(TAG, "wrong spoiler parse result");
				errors++;
			}
		}
		catch (Exception e) {
			// An exception counts as one error.
			errors++;
			Log.e(TAG, "error: " + e.getMessage());
			e.printStackTrace();
		}
		
		Log.i(TAG, "test completed with " + errors + " errors");
	}
	
	/**
	 * Logs each parsed block as a selector line, its properties and a closing brace. Selectors are
	 * rebuilt from value, id, classes, states and attributes.
	 */
	private static void printResult(String css) {
		List<CssParser.Block> blocks = new CssParser(css).parse();
		for (CssParser.Block block : blocks) {
			
			String selString = "";
			for (List<CssParser.Selector> rule : block.rules) {
				if (selString.length() > 0)
					selString += ",";
				for (CssParser.Selector sel : rule) {
					if (selString.length() > 0)
						selString += " ";
							
					selString += sel.value;
					if (sel.cssId != null)
						selString += "#" + sel.cssId;
					if (sel.cssClass != null)
						for (String cl : sel.cssClass)
							selString += "." + cl;
					if (sel.cssState != null)
						for (String s : sel.cssState)
							selString += ":" + s;
					if (sel.attributes != null)
						for (Map.Entry<String,String> attr : sel.attributes.entrySet())
							selString += "[" + attr.getKey() + "=" + attr.getValue() + "]";
				}
			}
			Log.i(TAG, selString + " {");
			
			for (Map.Entry<String,String> prop : block.properties.entrySet()) {
				Log.i(TAG, "  " + prop.getKey() + ": " + prop.getValue() + ";" );
			}
			Log.i(TAG, "}");
		} 
	}
	
	/**
	 * Parses the same stylesheet 100 times, logs the total milliseconds, then logs the spoilers
	 * from the last run.
	 */
	private static void cssPerformanceTest() {
		long t = System.currentTimeMillis();
		List<Spoiler> spoilers = null;
		String css = " <insert large css> ";
		for (int i = 0; i < 100; i++) {
			RedditCssParser p = new RedditCssParser(css);
			spoilers = p.getSpoilers();
		}
		Log.i(TAG, "perf test time (x 100) " + (System.currentTimeMillis() - t));
		
		// Holds only the last iteration's result; the loop always runs, so spoilers is set here.
		for (Spoiler s : spoilers)
			Log.i(TAG, s.toString());
	}
	
	private static void performanceTest() {
		
	}
	
	/**
	 * Each entry in rules describes one block: commas split it into rules and spaces into selector
	 * values. The block count must match exactly.
	 */
	private static int parseBlocksTest(String testName, String text, String... rules) {
		CssParser parser = new CssParser(text);
		List<CssParser.Block> blocks = parser.parse();
		
		if (blocks == null) {
			parseError(testName, text, "null blocks");
			return 1;
		}
			
		if (blocks.size() != rules.length) {
			parseError(testName, text, blocks.size() + " blocks, expected " + rules.length);
			return 1;
		}
		
		for (int i = 0; i < blocks.size(); i++) {
			CssParser.Block block = blocks.get(i);
			
			// Every block must have at least one rule, even a block with no selector (see m04).
			if (block.rules == null || block.rules.size() == 0) {
				parseError(testName, text, "block " + i + ": no rules");
				return 1;
			}
				
			// "".split(",") gives [""], so an empty expectation means one rule holding one empty
			// selector.
			String[] exp = rules[i].split(",");
			if (exp.length != block.rules.size()) {
				parseError(testName, text, "block " + i + ": " + block.rules.size() + " rules, expected " + exp.length);
				return 1;
			}
			
			for (int j = 0; j < block.rules.size(); j++) {
				List<CssParser.Selector> rule = block.rules.get(j);
				String[] exp2 = exp[j].split(" ");
				if (exp2.length != rule.size()) {
					parseError(testName, text, "block " + i + " rule " + j + ": " + rule.size() + " selectors, expected " + exp2.length);
					return 1;
				}
				
				for (int k = 0; k < rule.size(); k++) {
					CssParser.Selector sel = rule.get(k);
					
					if (!sel.value.equals(exp2[k])) {
						parseError(testName, text, "block " + i + " rule " + j + " sel " + k + ": \"" + sel.value + "\", expected \"" + exp2[k] + "\"");
						return 1;
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Checks only the first selector of the first rule, after requiring a single block with
	 * selector "a". Classes and states are compared as comma-joined strings.
	 */
	private static int parseAttrsTest(String testName, String text, String cssId, String cssClass, String cssState, String... attrs) {
		int ret = parseBlocksTest(testName, text, "a");
		if (ret > 0)
			return ret;
		
		CssParser parser = new CssParser(text);
		List<CssParser.Block> blocks = parser.parse();

		CssParser.Selector sel = blocks.get(0).rules.get(0).get(0);
		// A null attribute map passes only when no pairs are expected, so the lookup below never
		// runs on null.
		if (sel.attributes == null) {
			if (attrs.length > 0) {
				parseError(testName, text, "null attributes");
				return 1;
			}
		}
		else if (sel.attributes.size() != (attrs.length / 2)) {
			parseError(testName, text, sel.attributes.size() + " attrs, expected " + (attrs.length / 2));
			for (Map.Entry<String,String> a1 : sel.attributes.entrySet())
				Log.w(TAG, a1.getKey() + ": " + a1.getValue());
			return 1;
		}
		
		// err collects every mismatch, so all of them are logged before the single failure is
		// returned.
		boolean err = false;
		
		// A null expected id passes only when the parsed id is also null.
		if ((sel.cssId == null && cssId != null) || (sel.cssId != null && !sel.cssId.equals(cssId))) {
			parseError(testName, text, "cssId " + sel.cssId + ", expected " +  cssId);
			err = true;
		}
		
		if ((sel.cssClass == null && cssClass != null) ||
				(sel.cssClass != null && !TextUtils.join(",", sel.cssClass).equals(cssClass))) {
			parseError(testName, text, "cssClass " + sel.cssClass + ", expected " +  cssClass);
			err = true;
		}
		
		if ((sel.cssState == null && cssState != null) ||
				(sel.cssState != null && !TextUtils.join(",", sel.cssState).equals(cssState))) {
			parseError(testName, text, "cssState " + sel.cssState + ", expected " +  cssState);
			err = true;
		}
		
		// validate attributes
		
		for (int i = 0; i < attrs.length / 2; i++) {
			String key = attrs[(i*2)+0];
			String exp = attrs[(i*2)+1];
			String val = sel.attributes.get(key);
			
			// Comparing from exp keeps a missing attribute (null) from throwing.
			if (!exp.equals(val)) {
				parseError(testName, text, "prop " + i + " \"" + key + "\": \"" + val + "\", expected \"" + exp + "\"");
				err = true;
			}
		}
		
		if (err)
			return 1;
		return 0;
	}
	
	/**
	 * Properties must be a non-null map even when none are expected (see p02 and m11). Pairs are
	 * compared by key, so order does not matter.
	 */
	private static int parsePropsTest(String testName, String text, String... props) {
		int ret = parseBlocksTest(testName, text, "a");
		if (ret > 0)
			return ret;
		
		CssParser parser = new CssParser(text);
		List<CssParser.Block> blocks = parser.parse();

		CssParser.Block block = blocks.get(0);
		if (block.properties == null) {
			parseError(testName, text, "null properties");
			return 1;
		}
		// A size mismatch logs every parsed property to show the extra or missing ones.
		if (block.properties.size() != (props.length / 2)) {
			parseError(testName, text, block.properties.size() + " props, expected " + (props.length / 2));
			for (Map.Entry<String,String> a1 : block.properties.entrySet())
				Log.w(TAG, a1.getKey() + ": " + a1.getValue());
			return 1;
		}

		boolean err = false;
		for (int i = 0; i < props.length / 2; i++) {
			String key = props[(i*2)+0];
			String exp = props[(i*2)+1];
			String val = block.properties.get(key);
			
			// A missing key comes back as null and fails this check.
			if (!exp.equals(val)) {
				parseError(testName, text, "prop " + i + " \"" + key + "\": \"" + val + "\", expected \"" + exp + "\"");
				err = true;
			}
		}
		
		if (err)
			return 1;
		return 0;
	}
}
