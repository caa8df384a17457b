/*
 * Converts dates to and from text in the yyyy-MM-dd HH:mm:ss.SSSZ pattern, always in UTC. Each
 * call builds its own formatter, so no SimpleDateFormat instance is shared.
 */
package com.cysario.baconreader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {
	public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
	public static final TimeZone utc = TimeZone.getTimeZone("UTC");
	
	public static String dateToString(Date value) {
		if (value == null) { return null; }
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(utc);
		return formatter.format(value);
	}
	public static Date stringToDate(String value) {
		try {
			DateFormat formatter = new SimpleDateFormat(dateFormat);
			formatter.setTimeZone(utc);
			// Returns null for null input, through the caught NullPointerException, and for text
			// that does not parse.
			return formatter.parse(value);
		} catch (ParseException e) { return null; } 
		catch (NullPointerException e) { return null; }
	}
	
}
