/*
 * Date helpers for stats: they align timestamps to the start of an hour, day, Monday-based week or
 * month, format and parse those units, and expand comma-separated dates and ranges into lists of
 * timestamps. Each thread gets its own formatter through a ThreadLocal, because SimpleDateFormat
 * keeps mutable state. Week math relies on firstWeekOfYear, a per-year cache of the Monday that
 * starts week 1, filled lazily by tsOfWeek and WeekDateFormat.format with 0 meaning not yet
 * computed. Every format extends CSMDateFormat, which keeps the pattern string that
 * parseTimestamps uses to spot ranges.
 */
package com.quadeno.csm;

import com.quadeno.csm.thrift.TStatsUnit;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CSMDate {
	/**
	 * Kept in ascending char order, which Arrays.binarySearch in parseTimestamps needs.
	 */
	private static final char[] DATETIME_RANGE_DELIMITER = "-/_".toCharArray();

	public static interface DateStepCounter {

		long calculate(long timestamp);
	}
	public static final long MILLISECONDS_PER_HOUR = 3600 * 1000L;
	public static final long MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;
	public static final long MILLISECONDS_PER_WEEK = 7 * MILLISECONDS_PER_DAY;
	/**
	 * Indexed directly by calendar year, so only years 0 to 2999 can be cached.
	 */
	private static final long[] firstWeekOfYear = new long[3000];


	static {
		Arrays.fill(firstWeekOfYear, 0);
	}
	private static final TimeZone TIMEZONE_VIETNAM = TimeZone.getTimeZone("Asia/Saigon");
	private final static ThreadLocal<CSMDateFormat> yyyymmDf = new ThreadLocal<CSMDateFormat>() {

		@Override
		protected CSMDateFormat initialValue() {
			CSMDateFormat df = new CSMSimpleDateFormat("yyyy-MM");
			df.setTimeZone(TIMEZONE_VIETNAM);
			return df;
		}
	};
	private final static ThreadLocal<CSMDateFormat> yyyymmddDf = new ThreadLocal<CSMDateFormat>() {

		@Override
		protected CSMDateFormat initialValue() {
			CSMDateFormat df = new CSMSimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(TIMEZONE_VIETNAM);
			return df;
		}
	};
	private final static ThreadLocal<CSMDateFormat> yyyymmddhhmmDf = new ThreadLocal<CSMDateFormat>() {

		@Override
		protected CSMDateFormat initialValue() {
			CSMDateFormat df = new CSMSimpleDateFormat("yyyy-MM-dd HH:mm");
			df.setTimeZone(TIMEZONE_VIETNAM);
			return df;
		}
	};
	private final static ThreadLocal<CSMDateFormat> yyyymmddhhmmssDf = new ThreadLocal<CSMDateFormat>() {

		@Override
		protected CSMDateFormat initialValue() {
			CSMDateFormat df = new CSMSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TIMEZONE_VIETNAM);
			return df;
		}
	};
	private final static ThreadLocal<CSMDateFormat> weekDf = new ThreadLocal<CSMDateFormat>() {

		@Override
		protected CSMDateFormat initialValue() {
			CSMDateFormat df = new WeekDateFormat();
			df.setTimeZone(TIMEZONE_VIETNAM);
			return df;
		}
	};

	/**
	 * MONTH formats the timestamp as "yyyy-MM" and parses it back, which yields the first instant
	 * of that month; a parse failure returns the input unchanged.
	 */
	public static long alignTimestamp(TStatsUnit unit, long timestamp) {
		switch (unit) {
			case DAY:
				return startOfDay(timestamp);
			case HOUR:
				return timestamp - (timestamp % MILLISECONDS_PER_HOUR);
			case MONTH:
				try {
					return getYYYYMMDateFormat().parse(getMonthString(timestamp)).getTime();
				} catch (ParseException ex) {
					return timestamp;
				}
			case WEEK:
				return tsOfWeek(timestamp);
			default:
				return timestamp;
		}
	}

	public static String getMonthString() {
		return getYYYYMMDateFormat().format(new Date());
	}

	public static String getMonthString(long timestamp) {
		return getYYYYMMDateFormat().format(new Date(timestamp));
	}

	/**
	 * Shifts by seven hours so the day boundary falls at midnight of a UTC+7 clock, e.g. 20:00 UTC
	 * becomes 27:00, truncates to 24:00 and returns 17:00 UTC.
	 */
	public static long startOfDay(long ts) {
		ts += CSMDate.MILLISECONDS_PER_HOUR * 7;
		return ts - (ts % CSMDate.MILLISECONDS_PER_DAY) - CSMDate.MILLISECONDS_PER_HOUR * 7;
	}

	/**
	 *
	 * @param year year in 4-digits
	 * @param week week number in year
	 * @return timestamp of <year> <week> or 0 if <year> is not from constraint [0,2999]
	 */
	public static long tsOfWeek(short year, short week) {
		if (year < 0 || year > 2999) {
			return 0;
		}
		long firstWeek = firstWeekOfYear[year];
		Calendar c = Calendar.getInstance();
		if (firstWeek == 0) {
			c.setTimeZone(CSMDate.TIMEZONE_VIETNAM);
			// With seven minimal days and a Monday start, week 1 is the first Monday-started week
			// lying wholly in the year, and startOfDay moves it to midnight; week 3 then maps to
			// firstWeek plus two weeks.
			c.setMinimalDaysInFirstWeek(7);
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.setWeekDate(year, 1, Calendar.MONDAY);
			firstWeek = startOfDay(c.getTimeInMillis());
			firstWeekOfYear[year] = firstWeek;
		}
		return firstWeek + (week - 1) * MILLISECONDS_PER_WEEK;
	}

	public static long tsOfWeek(long ts) {
		Calendar c = Calendar.getInstance();
		// The year comes from a Calendar in the default time zone; the zone is switched only while
		// filling the cache entry.
		c.setTimeInMillis(ts);
		int year = c.get(Calendar.YEAR);
		long firstWeek = firstWeekOfYear[year];
		if (firstWeek == 0) {
			c.setTimeZone(CSMDate.TIMEZONE_VIETNAM);
			c.setMinimalDaysInFirstWeek(7);
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.setWeekDate(year, 1, Calendar.MONDAY);
			firstWeek = startOfDay(c.getTimeInMillis());
			firstWeekOfYear[year] = firstWeek;
		}
		// Floor division, so a day before the first week aligns to the Monday before it.
		int week = (int) Math.floorDiv(ts - firstWeek, MILLISECONDS_PER_WEEK);
		return firstWeek + week * MILLISECONDS_PER_WEEK;
	}

	/**
	 *
	 * @param ts timestamp to find the start of hour
	 * @return the start of the hour containing ts
	 */
	public static long startOfHour(long ts) {
		return ts - (ts % CSMDate.MILLISECONDS_PER_HOUR);
	}

	public static abstract class CSMDateFormat extends DateFormat {

		private final String format;

		/**
		 * The calendar is set here because DateFormat.setTimeZone writes to it, and the
		 * ThreadLocal initializers call setTimeZone right after construction.
		 */
		protected CSMDateFormat(String format) {
			super();
			this.format = format;
			this.calendar = new GregorianCalendar();
		}

		public String getFormat() {
			return format;
		}
	}

	public static CSMDateFormat getYYYYMMDateFormat() {
		return yyyymmDf.get();
	}

	public static CSMDateFormat getYYYYMMDDDateFormat() {
		return yyyymmddDf.get();
	}

	public static CSMDateFormat getYYYYMMDDHHMMDateFormat() {
		return yyyymmddhhmmDf.get();
	}

	public static CSMDateFormat getYYYYMMDDHHMMSSDateFormat() {
		return yyyymmddhhmmssDf.get();
	}

	public static CSMDateFormat getWeekFormat() {
		return weekDf.get();
	}

	/**
	 * Splits on commas; a range such as "2020-01-01/2020-01-03" with a one-day step yields three
	 * timestamps, with both ends included.
	 */
	public static List<Long> parseTimestamps(String s, CSMDateFormat df, final DateStepCounter stepCounter) throws ParseException {
		String[] a = s.split(",");
		List<Long> rs = new ArrayList();
		// A range is two full dates joined by one delimiter, e.g. "yyyy-MM-dd" gives 10 * 2 + 1 =
		// 21 characters with the delimiter at index 10.
		int lenOfRange = df.getFormat().length() * 2 + 1;
		for (String ss : a) {
			boolean isRange = false;
			int len = ss.length();
			if (len == lenOfRange) {
				char c = ss.charAt(len / 2);
				if (Arrays.binarySearch(DATETIME_RANGE_DELIMITER, c) >= 0) {
					isRange = true;
				}
			}
			if (isRange) {
				long ts = df.parse(ss.substring(0, len / 2)).getTime();
				long last = df.parse(ss.substring(len / 2 + 1)).getTime();
				while (ts <= last) {
					rs.add(ts);
					// The step is computed from the current timestamp, so a counter can return a
					// different length for each step.
					ts += stepCounter.calculate(ts);
				}
			} else {
				rs.add(df.parse(ss).getTime());
			}
		}
		return rs;
	}

	public static List<Long> parseTimestamps(String s, CSMDateFormat df, final long step) throws ParseException {
		return parseTimestamps(s, df, new DateStepCounter() {

			@Override
			public long calculate(long timestamp) {
				return step;
			}
		});
	}

	public static class WeekDateFormat extends CSMDateFormat {

		public WeekDateFormat() {
			super("yyyy-ww");
		}

		@Override
		public StringBuffer format(Date date, StringBuffer sb, FieldPosition fp) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int year = c.get(Calendar.YEAR);
			long firstWeek = firstWeekOfYear[year];
			if (firstWeek == 0) {
				c.setTimeZone(CSMDate.TIMEZONE_VIETNAM);
				c.setMinimalDaysInFirstWeek(7);
				c.setFirstDayOfWeek(Calendar.MONDAY);
				c.setWeekDate(year, 1, Calendar.MONDAY);
				firstWeek = startOfDay(c.getTimeInMillis());
				firstWeekOfYear[year] = firstWeek;
			}
			// Weeks are 1-based and padded to two digits, so week 5 prints as "-05"; days before
			// the first week fall in week 00.
			int week = (int) Math.floorDiv(date.getTime() - firstWeek, MILLISECONDS_PER_WEEK) + 1;
			sb.append(year);
			sb.append('-');
			if (week < 10) {
				sb.append('0');
			}
			sb.append(week);
			return sb;
		}

		@Override
		public Date parse(String source, ParsePosition pos) {
			// Only exactly seven characters are accepted: the year comes from characters 0-3 and
			// the week from characters 5-6, and character 4 is not checked.
			if (source.length() != 7) {
				pos.setErrorIndex(7);
				return null;
			}
			short year;
			try {
				year = Short.parseShort(source.substring(0, 4));
			} catch (NumberFormatException ex) {
				pos.setErrorIndex(0);
				return null;
			}
			short week;
			try {
				week = Short.parseShort(source.substring(5));
			} catch (NumberFormatException ex) {
				pos.setErrorIndex(8);
				return null;
			}
			pos.setIndex(source.length());
			// tsOfWeek returns 0 for a year outside 0 to 2999, so such input parses to the epoch.
			return new Date(tsOfWeek(year, week));
		}
	}

	public static class CSMSimpleDateFormat extends CSMDateFormat {

		private final SimpleDateFormat sdf;

		public CSMSimpleDateFormat(String format) {
			super(format);
			sdf = new SimpleDateFormat(format);
		}

		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			return sdf.format(date, toAppendTo, fieldPosition);
		}

		@Override
		public Date parse(String source, ParsePosition pos) {
			return sdf.parse(source, pos);
		}

		@Override
		public void setTimeZone(TimeZone zone) {
			// The zone goes both to the inherited calendar and to the wrapped SimpleDateFormat,
			// because format and parse delegate only to the latter.
			super.setTimeZone(zone);
			sdf.setTimeZone(zone);
		}
	}
}
