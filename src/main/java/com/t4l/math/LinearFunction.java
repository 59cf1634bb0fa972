package com.t4l.math;

import java.io.Serializable;

/**
 * The straight line through two points (x1, y1) and (x2, y2): it maps x to
 * y, and y back to x.
 */
public class LinearFunction implements Serializable {
	static final long serialVersionUID = 1L;

	final double slope;

	final double intercept;

	/**
	 * @throws IllegalArgumentException
	 *             if x1 equals x2, so the line would be vertical.
	 */
	public LinearFunction(double x1, double y1, double x2, double y2) {
		if (x1 == x2)
			throw new IllegalArgumentException("x1 and x2 are both " + x1);
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	public double getSlope() {
		return slope;
	}

	public double getIntercept() {
		return intercept;
	}

	/**
	 * The y of the line at x.
	 */
	public float evaluate(double x) {
		return (float) (slope * x + intercept);
	}

	/**
	 * The x at which the line reaches y. A flat line reaches only its own
	 * height, so it gives NaN.
	 */
	public float evaluateInverse(double y) {
		if (slope == 0)
			return Float.NaN;
		return (float) ((y - intercept) / slope);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof LinearFunction))
			return false;
		LinearFunction f = (LinearFunction) obj;
		return f.slope == slope && f.intercept == intercept;
	}

	public int hashCode() {
		return Double.valueOf(slope).hashCode() * 31
				+ Double.valueOf(intercept).hashCode();
	}

	public String toString() {
		return "LinearFunction[ y = " + slope + " * x + " + intercept + "]";
	}
}
