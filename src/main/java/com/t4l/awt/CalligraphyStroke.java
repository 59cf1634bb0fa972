package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A stroke drawn with a flat nib held at a fixed angle, as with a calligraphy
 * pen: the line is wide where the path crosses the nib and thin where it runs
 * along it.
 */
public class CalligraphyStroke extends StyledStroke {
	static final long serialVersionUID = 1L;

	/**
	 * The angle of the nib, in radians.
	 */
	public float angle;

	public CalligraphyStroke(float width, float angle) {
		super(width);
		this.angle = angle;
	}

	public Shape createStrokedShape(Shape s) {
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		float nx = (float) (width / 2 * Math.cos(angle));
		float ny = (float) (width / 2 * Math.sin(angle));
		float[][] lines = getPolylines(s, 0.25);
		float[] quad = new float[8];
		for (int a = 0; a < lines.length; a++) {
			float[] p = lines[a];
			// A single point still leaves the mark of the nib.
			if (p.length == 2 || (p.length == 4 && p[0] == p[2] && p[1] == p[3])) {
				path.moveTo(p[0] - nx, p[1] - ny);
				path.lineTo(p[0] + nx, p[1] + ny);
				continue;
			}
			// The nib sweeps a parallelogram over every segment; they are
			// all turned the same way so they fill as one shape.
			for (int b = 0; b + 3 < p.length; b += 2) {
				quad[0] = p[b] - nx;
				quad[1] = p[b + 1] - ny;
				quad[2] = p[b] + nx;
				quad[3] = p[b + 1] + ny;
				quad[4] = p[b + 2] + nx;
				quad[5] = p[b + 3] + ny;
				quad[6] = p[b + 2] - nx;
				quad[7] = p[b + 3] - ny;
				appendOriented(path, quad);
			}
		}
		return path;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CalligraphyStroke))
			return false;
		CalligraphyStroke c = (CalligraphyStroke) obj;
		return c.width == width && c.angle == angle;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) + 31 * Float.floatToIntBits(angle);
	}

	public String toString() {
		return "CalligraphyStroke[ width=" + width + " angle=" + angle + "]";
	}
}
