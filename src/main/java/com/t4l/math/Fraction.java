/*
 * Holds a ratio of two ints whose denominator is checked to be nonzero when constructed; reduce
 * relies on gcd to bring it to lowest terms with a positive denominator, and equals compares
 * values so that 2/4 and 1/2 match.
 */
package com.t4l.math;

import java.io.Serializable;

/**
 * A fraction of two ints.
 */
public class Fraction implements Serializable {
	static final long serialVersionUID = 1L;

	public int numerator;

	public int denominator;

	public Fraction(int numerator, int denominator) {
		if (denominator == 0)
			throw new IllegalArgumentException("The denominator is zero.");
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * Divides the numerator and denominator by their greatest common divisor,
	 * and keeps the denominator positive: 1200/2400 becomes 1/2.
	 */
	public void reduce() {
		int gcd = gcd(Math.abs(numerator), Math.abs(denominator));
		if (gcd > 1) {
			numerator /= gcd;
			denominator /= gcd;
		}
		if (denominator < 0) {
			numerator = -numerator;
			denominator = -denominator;
		}
	}

	public static int gcd(int a, int b) {
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		// When both inputs are zero, a ends at 0; returning 1 keeps reduce from dividing by zero.
		return a == 0 ? 1 : a;
	}

	public double doubleValue() {
		return ((double) numerator) / denominator;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Fraction))
			return false;
		Fraction f = (Fraction) obj;
		// Cross-multiplies in long so products of large ints cannot overflow: comparing 1/2 with
		// 2/4 gives 4 == 4.
		return ((long) f.numerator) * denominator == ((long) numerator)
				* f.denominator;
	}

	public int hashCode() {
		return Double.valueOf(doubleValue()).hashCode();
	}

	public String toString() {
		return numerator + "/" + denominator;
	}
}
