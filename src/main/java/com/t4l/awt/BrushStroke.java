package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A stroke like a brush mark: full width in the middle of each subpath and
 * thinner towards its ends.
 */
public class BrushStroke extends StyledStroke {
	static final long serialVersionUID = 1L;

	float taper;

	int cap;

	/**
	 * @param width
	 *            the width in the middle of the mark.
	 * @param taper
	 *            how much thinner the ends get: 0 keeps the full width, 1
	 *            narrows the ends to a point.
	 * @param cap
	 *            BasicStroke.CAP_ROUND to round the joins and ends; any
	 *            other value leaves them square.
	 */
	public BrushStroke(float width, float taper, int cap) {
		super(width);
		this.taper = Math.max(0, Math.min(1, taper));
		this.cap = cap;
	}

	float getWidthAt(float f) {
		return (float) (width * (1 - taper * (1 - Math.sin(Math.PI * f))));
	}

	public Shape createStrokedShape(Shape s) {
		Area area = new Area();
		float[][] lines = getPolylines(s, 0.5);
		float[] quad = new float[8];
		for (int a = 0; a < lines.length; a++) {
			float[] p = lines[a];
			float total = 0;
			for (int b = 0; b + 3 < p.length; b += 2) {
				total += (float) Math.sqrt((p[b + 2] - p[b]) * (p[b + 2] - p[b])
						+ (p[b + 3] - p[b + 1]) * (p[b + 3] - p[b + 1]));
			}
			if (total == 0) {
				area.add(new Area(new Ellipse2D.Float(p[0] - width / 2,
						p[1] - width / 2, width, width)));
				continue;
			}
			GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			// the round joins all turn one way, as the quads do, so each set
			// fills as a union of its own
			GeneralPath dots = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			float travelled = 0;
			for (int b = 0; b + 3 < p.length; b += 2) {
				float dx = p[b + 2] - p[b], dy = p[b + 3] - p[b + 1];
				float length = (float) Math.sqrt(dx * dx + dy * dy);
				if (length == 0)
					continue;
				float w1 = getWidthAt(travelled / total) / 2;
				float w2 = getWidthAt((travelled + length) / total) / 2;
				float nx = -dy / length, ny = dx / length;
				quad[0] = p[b] + nx * w1;
				quad[1] = p[b + 1] + ny * w1;
				quad[2] = p[b + 2] + nx * w2;
				quad[3] = p[b + 3] + ny * w2;
				quad[4] = p[b + 2] - nx * w2;
				quad[5] = p[b + 3] - ny * w2;
				quad[6] = p[b] - nx * w1;
				quad[7] = p[b + 1] - ny * w1;
				appendOriented(path, quad);
				if (cap == BasicStroke.CAP_ROUND) {
					if (travelled == 0)
						dots.append(new Ellipse2D.Float(p[b] - w1,
								p[b + 1] - w1, 2 * w1, 2 * w1), false);
					dots.append(new Ellipse2D.Float(p[b + 2] - w2,
							p[b + 3] - w2, 2 * w2, 2 * w2), false);
				}
				travelled += length;
			}
			area.add(new Area(path));
			area.add(new Area(dots));
		}
		return area;
	}
}
