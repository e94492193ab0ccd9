/*
 * Stand-in for the host's string utility: blank checks (null or only spaces counts as empty),
 * null/empty conversions, padding, joining, line splitting, date formatting and text replacement
 * in strings and buffers.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	/** Decimals are written without exponent. */
	public static String getNullAsEmpty(Object o) {
		return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
	}

	public static String formatTimestamp(Timestamp t, String pattern) {
		return t == null ? null : new SimpleDateFormat(pattern).format(t);
	}

	/** Right-aligns the text in the given length, filling on the left with c (e.g. 80000 -> 080000). */
	public static String padr(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.insert(0, c);
		}
		return sb.toString();
	}

	public static String padr(BigDecimal value, int length, char c) {
		return padr(value == null ? "" : value.toPlainString(), length, c);
	}

	/** The number with zeros on the left up to length; with truncate, only the last length digits. */
	public static String stringZero(long value, int length, boolean truncate) {
		String s = padr(String.valueOf(value), length, '0');
		return truncate && s.length() > length ? s.substring(s.length() - length) : s;
	}

	public static String joinArray(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			sb.append(i > 0 ? separator : "").append(getNullAsEmpty(items[i]));
		}
		return sb.toString();
	}

	/** The lines of the text, without line breaks; empty lines are left out. */
	public static Collection<String> getLines(String text) {
		Collection<String> lines = new ArrayList<String>();
		if (text != null) {
			for (String line : text.split("\r?\n|\r")) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Replaces every occurrence of from by to in text. */
	public static String replaceString(String text, String from, String to) {
		return text == null ? null : text.replace(from, to);
	}

	public static void replaceString(String from, String to, StringBuffer buf) {
		replaceString(from, to, buf, false);
	}

	/** Replaces, in place, every occurrence of from in buf by to; ignoreCase makes the search case-insensitive. */
	public static void replaceString(String from, String to, StringBuffer buf, boolean ignoreCase) {
		Matcher m = Pattern.compile(Pattern.quote(from), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
				.matcher(buf.toString());
		String replaced = m.replaceAll(Matcher.quoteReplacement(to == null ? "" : to));
		buf.setLength(0);
		buf.append(replaced);
	}
}
