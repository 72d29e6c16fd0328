package com.welritro.customerkeeper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date text and time zone helpers. A Date here is read by its wall-clock value in the device's
 * zone: a "UTC date" is one whose local wall clock shows the UTC time. Stored dates use the
 * fixed-width form yyyy-MM-dd HH:mm:ss, so the SQL can compare them as text.
 */
public class DateHelper {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Day header of the upcoming and past lists. It starts with the date, so comparing two headers
	 * as text orders them by day, e.g. "2016-10-01 Saturday".
	 */
	public static final String DATE_FORMAT_WEEK = "yyyy-MM-dd EEEE";

	/**
	 * Formats as yyyy-MM-dd HH:mm:ss, the stored form.
	 */
	public static String formatDate(Date date) {
		return formatDate(date, DATE_FORMAT);
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The first second of the local day of a UTC date, as stored UTC text. For example, in UTC+8
	 * the UTC date 2016-10-01 02:00 (local 10:00) gives "2016-09-30 16:00:00".
	 */
	public static String formatLocalDayStart(Date date) {
		String day = formatDate(getLocalByUTC(date), "yyyy-MM-dd");
		return formatDate(String2UTCDate(day + " 00:00:00"));
	}

	/**
	 * The last second of the local day of a UTC date, as stored UTC text. For example, in UTC+8
	 * the UTC date 2016-10-01 02:00 gives "2016-10-01 15:59:59".
	 */
	public static String formatLocalDayEnd(Date date) {
		String day = formatDate(getLocalByUTC(date), "yyyy-MM-dd");
		return formatDate(String2UTCDate(day + " 23:59:59"));
	}

	/**
	 * Reads yyyy-MM-dd HH:mm:ss. Returns null for null text or text that does not parse.
	 */
	public static Date parseDate(String text) {
		return parseDate(text, DATE_FORMAT);
	}

	public static Date parseDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Moves a local date to UTC by the zone's offset at that moment, daylight saving included.
	 * For example, in UTC+8 local 10:00 becomes 02:00.
	 */
	public static Date getUTCByLocal(Date date) {
		long time = date.getTime();
		return new Date(time - TimeZone.getDefault().getOffset(time));
	}

	/**
	 * The reverse of getUTCByLocal: in UTC+8, UTC 02:00 becomes local 10:00.
	 */
	public static Date getLocalByUTC(Date date) {
		long time = date.getTime();
		return new Date(time + TimeZone.getDefault().getOffset(time));
	}

	/**
	 * The local date of a UTC date, cut to what the pattern keeps. With "yyyy-MM-dd" the result is
	 * local midnight of that day, so two results compare by day.
	 */
	public static Date UTCDate2LocalDate(Date date, String pattern) {
		return parseDate(formatDate(getLocalByUTC(date), pattern), pattern);
	}

	/**
	 * Reads local yyyy-MM-dd HH:mm:ss text and returns it as a UTC date, or null when the text does
	 * not parse.
	 */
	public static Date String2UTCDate(String text) {
		Date date = parseDate(text);
		if (date == null) {
			return null;
		}
		return getUTCByLocal(date);
	}

	/**
	 * A UTC date shown as local yyyy-MM-dd HH:mm:ss text.
	 */
	public static String formatDateUTC2Local(Date date) {
		return formatDate(getLocalByUTC(date));
	}

	public static String formatDateUTC2Local(Date date, String pattern) {
		return formatDate(getLocalByUTC(date), pattern);
	}

	/**
	 * A UTC date shown as its local day with the weekday, e.g. "2016-10-01 Saturday".
	 */
	public static String formatDateUTC2LocalWeek(Date date) {
		return formatDate(getLocalByUTC(date), DATE_FORMAT_WEEK);
	}
}
