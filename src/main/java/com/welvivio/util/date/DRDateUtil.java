/*
 * Produces Date values for day-based ranges: the start or end of a given or parsed day, and
 * midnight of today shifted by a number of days. String input goes through stringDateToCal, and
 * then dateRangeStart or dateRangeEnd sets the time of day on a clone of that calendar. The
 * relative helpers start from getMidnightDate, and all of them except today shift that value
 * through calcWithMidnightDate. Several methods print their result to standard output.
 */
package com.welvivio.util.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DRDateUtil {

	// Parses a "MM/dd/yyyy" string; otherwise the current date is kept.
	protected static Calendar stringDateToCal(String date) {
		// Starts from the current date and time, so a parsed date keeps the current time of day
		// until a range method resets it.
		Calendar calendar = GregorianCalendar.getInstance();
		if (date!=null && date.contains("/")) {
			String[] month_day_year = date.split("/");
			if (month_day_year.length>2) {
				// Calendar months are zero-based, so text month 1 becomes 0 (January). A
				// non-numeric part throws NumberFormatException out of this method. Out-of-range
				// values such as month 13 roll into the next year because a Calendar is lenient by
				// default.
				int month=Integer.parseInt(month_day_year[0])-1;
				int day=Integer.parseInt(month_day_year[1]);
				int year=Integer.parseInt(month_day_year[2]);
				calendar.set(year, month, day);
			}
		}
		return calendar;
	}
	
	public static Date dateRangeStart(String date) {
		return dateRangeStart(stringDateToCal(date));
	}
	public static Date dateRangeEnd(String date) {
		return dateRangeEnd(stringDateToCal(date));
	}
	
	// Current date at 00:00:00.000
	static Calendar getMidnightDate() {
	    Calendar c = null;
	    Calendar cal = GregorianCalendar.getInstance();				// get the current calendar
		if (cal!=null) {
		    c = (Calendar)cal.clone();
		    // HOUR is the 12-hour field, so midnight also needs AM_PM set to AM; together they
		    // give 00:00:00.000.
		    c.set(Calendar.HOUR,0);
		    c.set(Calendar.MINUTE,0); 
		    c.set(Calendar.SECOND,0);
		    c.set(Calendar.MILLISECOND,0);
		    c.set(Calendar.AM_PM,Calendar.AM);
		}
	    return c;
	}
	
	public static Date calcWithMidnightDate(int field, int amount) {
		Date result = null;
		try {
			Calendar cal = getMidnightDate();
			if (cal!=null) {
				cal.add(field, amount);
				
				// Calendar.add carries across month and year ends, so one day after the last day
				// of a month is the first of the next.
				result = new Date(cal.getTimeInMillis());
				System.out.println( "calcWithMidnightDate[" + amount + "]:"+result );
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public static Date today() {
		// Unlike calcWithMidnightDate, this prints nothing and catches nothing.
		return new Date(getMidnightDate().getTimeInMillis());
	}
	
	public static Date tomorrow() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 1);
	}
	
	public static Date never() {
		// The literal counts seconds. The L suffix makes the multiplication by 1000 long
		// arithmetic, because the product is outside the int range.
		return new Date(2086307365L * 1000);
	}
	
	public static Date yesterday() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, -1);
	}
	
	public static Date last30Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, -30);
	}
	
	public static Date next30Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 30);
	}
	public static Date last90Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, -90);
	}
	
	public static Date next120Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 120);
	}
	
	public static Date next60Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 60); 
	}
	
	
	
	public static Date next90Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 90); 
	}
	
	/**
	 * Negative days move into the past, and zero gives the same instant as today().
	 */
	public static Date nextDays(int days) {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, days); 
	}
	
	public static Date last365Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, -365);
	}
	
	public static Date next365Days() {
		return calcWithMidnightDate(Calendar.DAY_OF_MONTH, 365);
	}
	
	public static Date dateRangeStart(Calendar day) {
		Date start = null;
	    Calendar c = null;
		// A null calendar yields null, which is still printed.
		if (day!=null) {
		    c = (Calendar)day.clone();
		    c.set(Calendar.HOUR,0);
		    c.set(Calendar.MINUTE,0); 
		    c.set(Calendar.SECOND,0);
		    c.set(Calendar.MILLISECOND,0);
		    c.set(Calendar.AM_PM,Calendar.AM);
		    start = new Date(c.getTimeInMillis());
		}
		System.out.println("start:"+start);
		return start;
	}
	
	public static Date dateRangeEnd(Calendar day) {
		Date end = null;
	    Calendar c = null;
		if (day!=null) {
		    c = (Calendar)day.clone();
		    // Hour 11 with PM is 23 on the 24-hour clock, so the end is 23:59:59.000 and the last
		    // 999 milliseconds of the day fall after it.
		    c.set(Calendar.HOUR,11);
		    c.set(Calendar.MINUTE,59);
		    c.set(Calendar.SECOND,59);
		    c.set(Calendar.MILLISECOND,0);
		    c.set(Calendar.AM_PM,Calendar.PM);
		    end = new Date(c.getTimeInMillis());
		}
		System.out.println("end:"+end);
		return end;
	}
	
}
