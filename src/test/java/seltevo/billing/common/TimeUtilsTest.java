/*
 * Pins the calendar helpers in TimeUtils: comparing Calendar and Date by day only, month
 * differences, truncation in place, and parsing that returns null on failure together with
 * formatting.
 */
package seltevo.billing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

	@Test
	void dateBeforeComparesDaysOnly() {
		Calendar morning = new GregorianCalendar(2020, Calendar.MARCH, 10, 1, 0);
		Calendar evening = new GregorianCalendar(2020, Calendar.MARCH, 10, 23, 0);
		Calendar nextDay = new GregorianCalendar(2020, Calendar.MARCH, 11, 0, 0);
		// The same day at 01:00 and 23:00 is not "before". 23:00 against 00:00 on the next day is,
		// although they are only an hour apart.
		assertFalse(TimeUtils.dateBefore(morning, evening));
		assertTrue(TimeUtils.dateBefore(evening, nextDay));
		assertTrue(TimeUtils.dateBefore(new GregorianCalendar(2019, Calendar.DECEMBER, 31), morning));
		assertFalse(TimeUtils.dateBefore(morning.getTime(), evening.getTime()));
		assertTrue(TimeUtils.dateBefore(evening.getTime(), nextDay.getTime()));
	}

	@Test
	void monthsDeltaCountsCalendarMonths() {
		// Only year and month count. 30 November 2019 to 1 January 2020 gives 2, though the dates
		// are 32 days apart, and 1 February back to 31 January gives -1.
		assertEquals(2, TimeUtils.monthsDelta(new GregorianCalendar(2019, Calendar.NOVEMBER, 30), new GregorianCalendar(2020, Calendar.JANUARY, 1)));
		assertEquals(-1, TimeUtils.monthsDelta(new GregorianCalendar(2020, Calendar.FEBRUARY, 1), new GregorianCalendar(2020, Calendar.JANUARY, 31)));
	}

	@Test
	void clearMutatesAndReturnsSameCalendar() {
		Calendar time = new GregorianCalendar(2020, Calendar.MARCH, 10, 13, 45, 30);
		time.set(Calendar.MILLISECOND, 500);
		// The calendar passed in is changed and returned, so any other holder of it sees the
		// truncation. 13:45:30.500 becomes 13:00, then midnight.
		assertSame(time, TimeUtils.clear_MIN_MIL_SEC(time));
		assertEquals(new GregorianCalendar(2020, Calendar.MARCH, 10, 13, 0).getTime(), time.getTime());
		assertSame(time, TimeUtils.clear_HOUR_MIN_MIL_SEC(time));
		assertEquals(new GregorianCalendar(2020, Calendar.MARCH, 10).getTime(), time.getTime());
	}

	@Test
	void parseAndFormat() {
		// Failures return null instead of throwing, both for unparseable text and for null input.
		assertNull(TimeUtils.parseDate("not a date", "dd.MM.yyyy"));
		assertNull(TimeUtils.parseCalendar(null, "dd.MM.yyyy"));
		Date date = TimeUtils.parseDate("05.03.2020 07:08:09", "dd.MM.yyyy HH:mm:ss");
		assertEquals("05.03.2020 07:08:09", TimeUtils.format(date, "dd.MM.yyyy HH:mm:ss"));
		assertEquals("05.03.2020", TimeUtils.formatDate(TimeUtils.convertStringToCalendar("05.03.2020")));
		// A null end prints as nothing after the separator.
		assertEquals("05.03.2020 - ", TimeUtils.formatPeriod(date, null));
	}
}
