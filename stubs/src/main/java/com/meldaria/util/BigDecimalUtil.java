/*
 * Stand-in for the host's BigDecimal utility: null-safe values, rounding half up to a number of
 * decimals, truncation and conversions.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class BigDecimalUtil {

	public static final MathContext MATH_CTX = new MathContext(20, RoundingMode.HALF_UP);
	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
	public static final BigDecimal CEM_VALUE = new BigDecimal(100);

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Null stays null. */
	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static double getRoundedDouble(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static BigDecimal truncate(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.DOWN);
	}

	/** True for null or zero. */
	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/** Null or blank text gives null. */
	public static BigDecimal valueOf(String value) {
		return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
	}

	public static BigDecimal valueOf(int value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}
}
