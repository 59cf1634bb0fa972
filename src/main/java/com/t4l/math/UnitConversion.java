package com.t4l.math;

/**
 * Units of length and the conversions between them. Each instance names the
 * units in one language.
 */
public class UnitConversion {
	public static final int PIXELS = 0;

	public static final int INCHES = 1;

	public static final int CENTIMETERS = 2;

	public static final int POINTS = 3;

	/**
	 * The unit names in English: "pixels", "inches", "centimeters", "points".
	 */
	public static final UnitConversion english = new UnitConversion(
			new String[] { "pixels", "inches", "centimeters", "points" },
			new String[] { "px", "in", "cm", "pt" });

	String[] names;

	String[] abbreviations;

	public UnitConversion(String[] names, String[] abbreviations) {
		this.names = names;
		this.abbreviations = abbreviations;
	}

	public String getUnitsName(int units) {
		if (units < 0 || units >= names.length)
			return names[PIXELS];
		return names[units];
	}

	public String getAbbreviation(int units) {
		if (units < 0 || units >= abbreviations.length)
			return abbreviations[PIXELS];
		return abbreviations[units];
	}

	/**
	 * The units named by s (a full name, its singular or an abbreviation, in
	 * any case), or pixels when the name is unknown.
	 */
	public int parseUnits(String s) {
		if (s == null)
			return PIXELS;
		s = s.trim();
		for (int a = 0; a < names.length; a++) {
			String name = names[a];
			if (s.equalsIgnoreCase(name) || s.equalsIgnoreCase(abbreviations[a]))
				return a;
			if (name.endsWith("es")
					&& s.equalsIgnoreCase(name.substring(0, name.length() - 2)))
				return a;
			if (name.endsWith("s")
					&& s.equalsIgnoreCase(name.substring(0, name.length() - 1)))
				return a;
		}
		try {
			int i = Integer.parseInt(s);
			if (i >= 0 && i < names.length)
				return i;
		} catch (NumberFormatException e) {
		}
		return PIXELS;
	}

	/**
	 * How many pixels one unit is at the given resolution (pixels per inch).
	 */
	public static double getPixelsPerUnit(int units, double resolution) {
		switch (units) {
		case INCHES:
			return resolution;
		case CENTIMETERS:
			return resolution / 2.54;
		case POINTS:
			return resolution / 72.0;
		}
		return 1;
	}

	public static double convert(double value, int fromUnits, int toUnits,
			double resolution) {
		if (fromUnits == toUnits)
			return value;
		if (resolution <= 0)
			resolution = 72;
		return value * getPixelsPerUnit(fromUnits, resolution)
				/ getPixelsPerUnit(toUnits, resolution);
	}
}
