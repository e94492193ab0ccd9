/*
 * Stand-in for the host's mask formatter: fills the '#' positions of a pattern with the characters
 * of a value, keeping every other pattern character as it is. A pattern ending in "%rev%" is filled
 * from the right (the value is right-aligned, e.g. "#####/2024%rev%" and "7" give "00007/2024");
 * otherwise from the left. '#' positions left over take the default char; value characters left
 * over all go to the last '#' filled, so nothing of the value is lost.
 */
package com.meldaria.util;

public class StringFormat {

	private static final String REVERSO = "%rev%";
	private String pattern = "";
	private char defaultChar = ' ';

	public void setPattern(String pattern) {
		this.pattern = pattern == null ? "" : pattern;
	}

	public void setDefaultChar(char defaultChar) {
		this.defaultChar = defaultChar;
	}

	public String format(String value) {
		String v = value == null ? "" : value;
		boolean reverso = pattern.endsWith(REVERSO);
		String mask = reverso ? pattern.substring(0, pattern.length() - REVERSO.length()) : pattern;
		int ultimo = reverso ? mask.indexOf('#') : mask.lastIndexOf('#');
		StringBuilder out = new StringBuilder();
		int n = mask.length();
		int j = reverso ? v.length() - 1 : 0;
		for (int k = 0; k < n; k++) {
			int i = reverso ? n - 1 - k : k;
			char c = mask.charAt(i);
			String s;
			if (c != '#') {
				s = String.valueOf(c);
			} else if (reverso ? j < 0 : j >= v.length()) {
				s = String.valueOf(defaultChar);
			} else if (i == ultimo) {
				s = reverso ? v.substring(0, j + 1) : v.substring(j);
				j = reverso ? -1 : v.length();
			} else {
				s = String.valueOf(v.charAt(j));
				j += reverso ? -1 : 1;
			}
			if (reverso) {
				out.insert(0, s);
			} else {
				out.append(s);
			}
		}
		return out.toString();
	}
}
