package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.io.Serializable;

/**
 * A width and height with a unit of measure (see UnitConversion: pixels,
 * inches, centimeters or points).
 */
public class MeasuredDimension2D implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public float width;

	public float height;

	int units;

	/**
	 * A size in pixels.
	 */
	public MeasuredDimension2D(float width, float height) {
		this(width, height, UnitConversion.PIXELS);
	}

	public MeasuredDimension2D(float width, float height, int units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public MeasuredDimension2D(double width, double height, int units) {
		this((float) width, (float) height, units);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public int getUnits() {
		return units;
	}

	/**
	 * Converts the width and height to other units.
	 * 
	 * @param resolution
	 *            pixels per inch, used when converting to or from pixels.
	 */
	public void setUnits(int newUnits, double resolution) {
		if (newUnits == units)
			return;
		width = (float) UnitConversion.convert(width, units, newUnits,
				resolution);
		height = (float) UnitConversion.convert(height, units, newUnits,
				resolution);
		units = newUnits;
	}

	public Object clone() {
		return new MeasuredDimension2D(width, height, units);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MeasuredDimension2D))
			return false;
		MeasuredDimension2D d = (MeasuredDimension2D) obj;
		return d.width == width && d.height == height && d.units == units;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) + 31
				* Float.floatToIntBits(height) + units;
	}

	public String toString() {
		return "MeasuredDimension2D[ " + width + " x " + height + " "
				+ UnitConversion.english.getUnitsName(units) + "]";
	}
}
