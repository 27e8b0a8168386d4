package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time helpers. All methods are static; a null argument gives a null result.
 * Dates travel as text in the "dd.MM.yyyy" form.
 */
public class TimeUtils {

	private static final String DATE_PATTERN = "dd.MM.yyyy";

	public static String format(Calendar calendar, String pattern) {
		if (calendar == null)
			return null;
		return format(calendar.getTime(), pattern);
	}

	public static String format(Date date, String pattern) {
		if (date == null)
			return null;
		return new SimpleDateFormat(pattern).format(date);
	}

	/** The date as "dd.MM.yyyy". */
	public static String formatDate(Calendar calendar) {
		return format(calendar, DATE_PATTERN);
	}

	/** "dd.MM.yyyy - dd.MM.yyyy"; an open (null) end is left empty. */
	public static String formatPeriod(Date from, Date to) {
		return (from == null ? "" : format(from, DATE_PATTERN)) + " - " + (to == null ? "" : format(to, DATE_PATTERN));
	}

	/** Returns null when the text is null or does not parse. */
	public static Date parseDate(String text, String pattern) {
		if (text == null)
			return null;
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Returns null when the text is null or does not parse. */
	public static Calendar parseCalendar(String text, String pattern) {
		return convertDateToCalendar(parseDate(text, pattern));
	}

	/** Parses "dd.MM.yyyy". */
	public static Calendar convertStringToCalendar(String text) {
		return parseCalendar(text, DATE_PATTERN);
	}

	/** Parses "dd.MM.yyyy". */
	public static Date convertStringToDate(String text) {
		return parseDate(text, DATE_PATTERN);
	}

	public static Calendar convertDateToCalendar(Date date) {
		if (date == null)
			return null;
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(date.getTime());
		return calendar;
	}

	public static Date convertCalendarToDate(Calendar calendar) {
		if (calendar == null)
			return null;
		return calendar.getTime();
	}

	public static Calendar convertTimestampToCalendar(Timestamp timestamp) {
		return convertDateToCalendar(timestamp);
	}

	public static Timestamp convertCalendarToTimestamp(Calendar calendar) {
		if (calendar == null)
			return null;
		return new Timestamp(calendar.getTimeInMillis());
	}

	public static Timestamp convertDateToTimestamp(Date date) {
		if (date == null)
			return null;
		return new Timestamp(date.getTime());
	}

	public static java.sql.Date convertCalendarToSqlDate(Calendar calendar) {
		if (calendar == null)
			return null;
		return new java.sql.Date(calendar.getTimeInMillis());
	}

	/** Zeroes minutes, seconds and milliseconds of the given calendar and returns it. */
	public static Calendar clear_MIN_MIL_SEC(Calendar calendar) {
		if (calendar == null)
			return null;
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** Zeroes the time of day of the given calendar and returns it. */
	public static Calendar clear_HOUR_MIN_MIL_SEC(Calendar calendar) {
		if (calendar == null)
			return null;
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return clear_MIN_MIL_SEC(calendar);
	}

	/** True when the date of a is before the date of b; the time of day is ignored. */
	public static boolean dateBefore(Calendar a, Calendar b) {
		int yearA = a.get(Calendar.YEAR);
		int yearB = b.get(Calendar.YEAR);
		if (yearA != yearB)
			return yearA < yearB;
		return a.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR);
	}

	/** True when the date of a is before the date of b; the time of day is ignored. */
	public static boolean dateBefore(Date a, Date b) {
		return dateBefore(convertDateToCalendar(a), convertDateToCalendar(b));
	}

	/** Number of calendar months from the month of from to the month of to (negative when to is earlier). */
	public static int monthsDelta(Calendar from, Calendar to) {
		return (to.get(Calendar.YEAR) * 12 + to.get(Calendar.MONTH)) - (from.get(Calendar.YEAR) * 12 + from.get(Calendar.MONTH));
	}
}
