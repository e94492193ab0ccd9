/*
 * Stand-in for the host's date/time utility: current date and time, clearing the time of day,
 * calendar arithmetic on milliseconds, month bounds, differences in days and minutes, building dates,
 * HHMMSS numbers as times, and formatting/parsing of dates (dd/MM/yyyy and ISO forms).
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	private static final long DIA = 24L * 60 * 60 * 1000;
	private static final String[] FORMATOS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
			"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/** A span of time given in milliseconds. */
	public static class Intervalo {
		private final long millis;

		public Intervalo(long millis) {
			this.millis = millis;
		}

		/** Whole days in the span. */
		public long getDias() {
			return millis / DIA;
		}
	}

	private static Calendar cal(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The current date and time in the given SimpleDateFormat pattern. */
	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Today at 00:00, in milliseconds. */
	public static long getToday() {
		return clearTime(System.currentTimeMillis());
	}

	public static long clearTime(long time) {
		Calendar c = cal(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static Timestamp clearTime(Timestamp t) {
		return t == null ? null : new Timestamp(clearTime(t.getTime()));
	}

	/** time plus amount units of the Calendar field (e.g. Calendar.DATE, Calendar.MINUTE). */
	public static long add(long time, int amount, int calendarField) {
		Calendar c = cal(time);
		c.add(calendarField, amount);
		return c.getTimeInMillis();
	}

	/** time with the Calendar field set to value. */
	public static long set(long time, int value, int calendarField) {
		Calendar c = cal(time);
		c.set(calendarField, value);
		return c.getTimeInMillis();
	}

	/** The largest value the field can take in the month/year of t (e.g. 28..31 for DAY_OF_MONTH). */
	public static int getMaximum(Timestamp t, int calendarField) {
		return cal(t.getTime()).getActualMaximum(calendarField);
	}

	public static int getDayOfMonth(Timestamp t) {
		return cal(t.getTime()).get(Calendar.DAY_OF_MONTH);
	}

	/** First day of the month of time, at 00:00. */
	public static long getMonthStart(long time) {
		return set(clearTime(time), 1, Calendar.DAY_OF_MONTH);
	}

	/** Last moment (23:59:59.999) of the last day of the month of time. */
	public static long getMonthEnd(long time) {
		return add(add(getMonthStart(time), 1, Calendar.MONTH), -1, Calendar.MILLISECOND);
	}

	/** Whole minutes between the two instants, whatever their order. */
	public static long getDifferenceInMinutes(Timestamp t1, Timestamp t2) {
		return Math.abs(t2.getTime() - t1.getTime()) / 60000L;
	}

	/** Calendar days from t2 to t1 (t1 - t2, times of day ignored); absolute drops the sign. */
	public static int getDifference(Timestamp t1, Timestamp t2, boolean absolute) {
		int dias = (int) Math.round((clearTime(t1.getTime()) - clearTime(t2.getTime())) / (double) DIA);
		return absolute ? Math.abs(dias) : dias;
	}

	public static int getDifference(Timestamp t1, Timestamp t2) {
		return getDifference(t1, t2, true);
	}

	public static String formataDDMMYYYY(Timestamp t) {
		return t == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(t);
	}

	/** The date at 00:00; month counts from 0 as in Calendar.MONTH, and overflowing values roll over. */
	public static Timestamp buildData(int day, int month, int year) {
		Calendar c = cal(0);
		c.clear();
		c.set(year, month, day);
		return new Timestamp(c.getTimeInMillis());
	}

	/** A time of day given as the number HHMMSS (e.g. 83000 is 08:30:00), on 1970-01-01. */
	public static Timestamp bigDecimal2Timestamp(BigDecimal hhmmss) {
		int v = hhmmss.intValue();
		Calendar c = cal(0);
		c.clear();
		c.set(1970, Calendar.JANUARY, 1, v / 10000, v / 100 % 100, v % 100);
		return new Timestamp(c.getTimeInMillis());
	}

	/** Reads dd/MM/yyyy [HH:mm[:ss]] or yyyy-MM-dd [HH:mm[:ss[.SSS]]]; null or blank gives null. */
	public static Timestamp toTimestamp(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String s = text.trim();
		for (String formato : FORMATOS) {
			SimpleDateFormat df = new SimpleDateFormat(formato);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return new Timestamp(d.getTime());
			}
		}
		throw new IllegalArgumentException("Data inválida: " + text);
	}
}
