package com.dordaza.icap.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IcapSdkUtils {
	/**
	 * Day uses a single "d", so day 5 formats as "5", not "05". "S" is milliseconds without
	 * padding. "Z" gives an offset such as -0600, not -06:00.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-d'T'HH:mm:ss.SZ";
	
	/**
	 * Convenience function to format a {@link Date} object in the format the ICAP uses.
	 * 
	 * @param date
	 * 	The date object which should be formatted.
	 * @return
	 * 		The date as a string in ICAP format
	 */
	public static String dateToISO8601(Date date) {
		// A new formatter for each call, because SimpleDateFormat is not thread-safe. It uses the
		// default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

		return simpleDateFormat.format(date); 
	}
	
	/**
	 * 
	 * Convenience function to convert a string representation of time, returned by the ICAP, into a java <code>java.util.Date</code> object.
	 * @param iso8601DateString
	 * 		The date and time as a string which should be used to produce the date object.
	 * @return
	 * 		A java.util.Date object of the given time. 
	 */
	public static Date iso8601toDate(String iso8601DateString) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return simpleDateFormat.parse(iso8601DateString);
		} catch (ParseException e) {
			// Turns the checked ParseException into the unchecked IcapSdkException.
			throw new IcapSdkException("Could not parse date: " + iso8601DateString, e);
		}
	}
}
