/*
 * Checks DRDateUtil's day-range and relative-day helpers against java.time values in the JVM
 * default zone.
 */
package com.welvivio.util.date;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DRDateUtilTest {
	/**
	 * Converts in the default zone, so comparisons hold whatever zone the machine uses.
	 */
	static LocalDateTime local(Date d) {
		return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
	}

	@Test
	void dayRangeFor20240315() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals("2024-03-15 00:00:00.000", f.format(DRDateUtil.dateRangeStart("03/15/2024")));
		// The range end stops at 23:59:59 with zero milliseconds.
		assertEquals("2024-03-15 23:59:59.000", f.format(DRDateUtil.dateRangeEnd("03/15/2024")));
		// Text that is no date falls back to today, while the slash form with non-numeric parts
		// throws.
		assertEquals(LocalDate.now().atStartOfDay(), local(DRDateUtil.dateRangeStart("no date")));
		assertThrows(NumberFormatException.class, () -> DRDateUtil.dateRangeStart("a/b/c"));
	}

	@Test
	void relativeDays() {
		LocalDate today = LocalDate.now();
		assertEquals(today.atStartOfDay(), local(DRDateUtil.today()));
		assertEquals(today.plusDays(1).atStartOfDay(), local(DRDateUtil.tomorrow()));
		assertEquals(today.minusDays(1).atStartOfDay(), local(DRDateUtil.yesterday()));
		assertEquals(today.minusDays(30).atStartOfDay(), local(DRDateUtil.last30Days()));
		assertEquals(today.plusDays(365).atStartOfDay(), local(DRDateUtil.next365Days()));
		assertEquals(today.plusDays(10).atStartOfDay(), local(DRDateUtil.nextDays(10)));
		// never() only has to fall after a year from now.
		assertTrue(DRDateUtil.never().after(DRDateUtil.next365Days()));
	}
}
