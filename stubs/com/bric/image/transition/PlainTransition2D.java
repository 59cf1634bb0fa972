/*
 * Stand-in for the image transitions of com.bric.image.transition (an outside graphics library that
 * no registry serves), written on Java2D. One plain transition from the first input image to the
 * second, shaped by the arguments its constructor gets:
 *   RIGHT, LEFT, UP, DOWN           - the new image is wiped in, moving that way;
 *   CLOCKWISE, COUNTER_CLOCKWISE    - the new image is swept in like a clock hand;
 *   OUT, IN                         - the new image grows out from the centre, or the old image
 *                                     shrinks into it;
 *   HORIZONTAL, VERTICAL (+ in/out) - the new image opens from the middle (out) or closes in from
 *                                     both edges (in);
 *   TOP_LEFT ... BOTTOM_RIGHT       - the new image is wiped in diagonally from that corner;
 *   a cell size in pixels           - the new image appears in a grid of growing diamonds;
 *   no argument                     - the images cross-fade (with the boolean true, the old image
 *                                     fades out first and then the new one fades in).
 * The named transitions of the spunk and vanilla packages are thin subclasses of this one.
 */
package com.bric.image.transition;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;
import com.bric.animation2d.instructions.ImageInstruction;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class PlainTransition2D extends Animation2D {
	public static final int RIGHT = 1;
	public static final int LEFT = 2;
	public static final int UP = 3;
	public static final int DOWN = 4;
	public static final int COUNTER_CLOCKWISE = 5;
	public static final int CLOCKWISE = 6;
	public static final int IN = 7;
	public static final int OUT = 8;
	public static final int HORIZONTAL = 9;
	public static final int VERTICAL = 10;
	public static final int TOP_LEFT = 14;
	public static final int TOP_RIGHT = 15;
	public static final int BOTTOM_LEFT = 16;
	public static final int BOTTOM_RIGHT = 17;

	/** No direction: a cross-fade. */
	protected static final int NONE = 0;
	/** A grid of growing diamonds; the cell size is in pixels. */
	protected static final int CELLS = -1;

	protected final int type;
	protected final boolean flag;
	protected final int cellSize;

	/** A cross-fade. */
	public PlainTransition2D() {
		this(NONE, false, 0);
	}

	/** A cross-fade; true fades the old image out before the new one fades in. */
	public PlainTransition2D(boolean sequential) {
		this(NONE, sequential, 0);
	}

	/** A transition in one of the directions above. */
	public PlainTransition2D(int type) {
		this(type, false, 0);
	}

	/** A transition in one of the directions above; for HORIZONTAL and VERTICAL true means in. */
	public PlainTransition2D(int type, boolean flag) {
		this(type, flag, 0);
	}

	protected PlainTransition2D(int type, boolean flag, int cellSize) {
		if (type != NONE && type != CELLS && (type < RIGHT || type > VERTICAL) && (type < TOP_LEFT || type > BOTTOM_RIGHT))
			throw new IllegalArgumentException("unrecognized transition type: " + type);
		this.type = type;
		this.flag = flag;
		this.cellSize = cellSize;
	}

	/** The old and the new image. */
	public int getInputImageCount() {
		return 2;
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		Instruction2D from = new ImageInstruction(0);
		Instruction2D to = new ImageInstruction(1);
		if (progress <= 0)
			return new Instruction2D[] { from };
		if (progress >= 1)
			return new Instruction2D[] { to };
		double w = size.width, h = size.height;
		double p = progress;
		switch (type) {
		case NONE:
			if (flag) {
				if (p < 0.5)
					return new Instruction2D[] { from.derive(null, (float) (1 - 2 * p), 0) };
				return new Instruction2D[] { to.derive(null, (float) (2 * p - 1), 0) };
			}
			return new Instruction2D[] { from, to.derive(null, progress, 0) };
		case RIGHT:
			return over(from, to, new Rectangle2D.Double(0, 0, w * p, h));
		case LEFT:
			return over(from, to, new Rectangle2D.Double(w * (1 - p), 0, w * p, h));
		case DOWN:
			return over(from, to, new Rectangle2D.Double(0, 0, w, h * p));
		case UP:
			return over(from, to, new Rectangle2D.Double(0, h * (1 - p), w, h * p));
		case CLOCKWISE:
		case COUNTER_CLOCKWISE: {
			double r = Math.sqrt(w * w + h * h);
			double extent = 360 * p * (type == CLOCKWISE ? -1 : 1);
			Shape arc = new Arc2D.Double(w / 2 - r, h / 2 - r, 2 * r, 2 * r, 90, extent, Arc2D.PIE);
			return over(from, to, arc);
		}
		case OUT: {
			double r = p * Math.sqrt(w * w + h * h) / 2;
			return over(from, to, new Ellipse2D.Double(w / 2 - r, h / 2 - r, 2 * r, 2 * r));
		}
		case IN: {
			double r = (1 - p) * Math.sqrt(w * w + h * h) / 2;
			return over(to, from, new Ellipse2D.Double(w / 2 - r, h / 2 - r, 2 * r, 2 * r));
		}
		case HORIZONTAL:
			if (flag) {
				GeneralPath edges = new GeneralPath();
				edges.append(new Rectangle2D.Double(0, 0, w * p / 2, h), false);
				edges.append(new Rectangle2D.Double(w - w * p / 2, 0, w * p / 2, h), false);
				return over(from, to, edges);
			}
			return over(from, to, new Rectangle2D.Double(w / 2 - w * p / 2, 0, w * p, h));
		case VERTICAL:
			if (flag) {
				GeneralPath edges = new GeneralPath();
				edges.append(new Rectangle2D.Double(0, 0, w, h * p / 2), false);
				edges.append(new Rectangle2D.Double(0, h - h * p / 2, w, h * p / 2), false);
				return over(from, to, edges);
			}
			return over(from, to, new Rectangle2D.Double(0, h / 2 - h * p / 2, w, h * p));
		case TOP_LEFT:
			return over(from, to, corner(0, 0, w, h, p));
		case TOP_RIGHT:
			return over(from, to, corner(w, 0, -w, h, p));
		case BOTTOM_LEFT:
			return over(from, to, corner(0, h, w, -h, p));
		case BOTTOM_RIGHT:
			return over(from, to, corner(w, h, -w, -h, p));
		case CELLS: {
			double cell = Math.max(2, cellSize);
			double half = cell * p;
			GeneralPath diamonds = new GeneralPath();
			for (double y = 0; y < h + cell; y += cell) {
				for (double x = 0; x < w + cell; x += cell) {
					double cx = x + cell / 2, cy = y + cell / 2;
					diamonds.moveTo((float) (cx - half), (float) cy);
					diamonds.lineTo((float) cx, (float) (cy - half));
					diamonds.lineTo((float) (cx + half), (float) cy);
					diamonds.lineTo((float) cx, (float) (cy + half));
					diamonds.closePath();
				}
			}
			return over(from, to, diamonds);
		}
		}
		return new Instruction2D[] { from, to.derive(null, progress, 0) };
	}

	/** The bottom image whole, and the top image inside the shape. */
	private static Instruction2D[] over(Instruction2D bottom, Instruction2D top, Shape shape) {
		return new Instruction2D[] { bottom, top.clipTo(shape) };
	}

	/** A triangle from the corner (x, y) whose diagonal edge has swept the whole image at p = 1. */
	private static Shape corner(double x, double y, double dx, double dy, double p) {
		GeneralPath path = new GeneralPath();
		path.moveTo((float) x, (float) y);
		path.lineTo((float) (x + 2 * dx * p), (float) y);
		path.lineTo((float) x, (float) (y + 2 * dy * p));
		path.closePath();
		return path;
	}

	public String toString() {
		return super.toString() + "[ type = " + type + (flag ? ", true" : "") + (cellSize > 0 ? ", " + cellSize + " px" : "") + " ]";
	}
}
