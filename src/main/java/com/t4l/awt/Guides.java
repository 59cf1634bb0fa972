package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Vector;

/**
 * The guide lines of a document and its snapping rules. Horizontal guides
 * are y positions, vertical guides are x positions, both in canvas pixels.
 * Points can snap to the guides, to the grid, or to both.
 */
public class Guides implements Serializable {
	static final long serialVersionUID = 1L;

	Vector horizontal = new Vector();

	Vector vertical = new Vector();

	boolean visible = true;

	boolean locked = false;

	boolean guideSnap = true;

	boolean gridSnap = false;

	/**
	 * The grid spacing in pixels.
	 */
	double gridWidth = 30, gridHeight = 30;

	public Guides() {
	}

	/**
	 * Sets the grid spacing.
	 * 
	 * @param resolution
	 *            pixels per inch, used to turn the size into pixels.
	 */
	public void setGrid(MeasuredDimension2D gridSize, double resolution) {
		if (gridSize == null)
			return;
		MeasuredDimension2D d = (MeasuredDimension2D) gridSize.clone();
		d.setUnits(UnitConversion.PIXELS, resolution);
		gridWidth = Math.abs(d.getWidth());
		gridHeight = Math.abs(d.getHeight());
	}

	public double getGridWidth() {
		return gridWidth;
	}

	public double getGridHeight() {
		return gridHeight;
	}

	public boolean areVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean areLocked() {
		return locked;
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public boolean isGuideSnapOn() {
		return guideSnap;
	}

	public void setGuideSnapOn(boolean b) {
		guideSnap = b;
	}

	public boolean isGridSnapOn() {
		return gridSnap;
	}

	public void setGridSnapOn(boolean b) {
		gridSnap = b;
	}

	public int getGuidesCount() {
		return horizontal.size() + vertical.size();
	}

	public int getHorizontalGuideCount() {
		return horizontal.size();
	}

	public int getVerticalGuideCount() {
		return vertical.size();
	}

	/**
	 * The y position of a horizontal guide.
	 */
	public double getHorizontalGuide(int index) {
		return ((Double) horizontal.get(index)).doubleValue();
	}

	/**
	 * The x position of a vertical guide.
	 */
	public double getVerticalGuide(int index) {
		return ((Double) vertical.get(index)).doubleValue();
	}

	/**
	 * Adds a horizontal guide at y and returns its index. Locked guides
	 * refuse changes and return -1.
	 */
	public int addHorizontalGuide(double y) {
		if (locked)
			return -1;
		horizontal.add(new Double(y));
		return horizontal.size() - 1;
	}

	public int addVerticalGuide(double x) {
		if (locked)
			return -1;
		vertical.add(new Double(x));
		return vertical.size() - 1;
	}

	public void setHorizontalGuide(int index, double y) {
		if (!locked)
			horizontal.set(index, new Double(y));
	}

	public void setVerticalGuide(int index, double x) {
		if (!locked)
			vertical.set(index, new Double(x));
	}

	public void removeHorizontalGuide(int index) {
		if (!locked)
			horizontal.remove(index);
	}

	public void removeVerticalGuide(int index) {
		if (!locked)
			vertical.remove(index);
	}

	/**
	 * Removes every guide, unless the guides are locked.
	 */
	public void clear() {
		if (locked)
			return;
		horizontal.clear();
		vertical.clear();
	}

	public double getMinHorizontalGuide() {
		return extreme(horizontal, true);
	}

	public double getMaxHorizontalGuide() {
		return extreme(horizontal, false);
	}

	public double getMinVerticalGuide() {
		return extreme(vertical, true);
	}

	public double getMaxVerticalGuide() {
		return extreme(vertical, false);
	}

	private static double extreme(Vector v, boolean min) {
		if (v == null || v.size() == 0)
			throw new IllegalStateException("There are no guides.");
		double d = ((Double) v.get(0)).doubleValue();
		for (int a = 1; a < v.size(); a++) {
			double e = ((Double) v.get(a)).doubleValue();
			d = min ? Math.min(d, e) : Math.max(d, e);
		}
		return d;
	}

	/**
	 * Moves the point onto the nearest guide within precision on each axis
	 * (when guide snapping is on and the guides show), and otherwise onto the
	 * nearest grid line (when grid snapping is on).
	 * 
	 * @return true if the point was moved.
	 */
	public boolean adjustPoint(Point2D p, float precision) {
		double x = p.getX();
		double y = p.getY();
		boolean snappedX = false, snappedY = false;
		if (guideSnap && visible) {
			double best = precision;
			for (int a = 0; a < vertical.size(); a++) {
				double g = ((Double) vertical.get(a)).doubleValue();
				if (Math.abs(g - p.getX()) <= best) {
					best = Math.abs(g - p.getX());
					x = g;
					snappedX = true;
				}
			}
			best = precision;
			for (int a = 0; a < horizontal.size(); a++) {
				double g = ((Double) horizontal.get(a)).doubleValue();
				if (Math.abs(g - p.getY()) <= best) {
					best = Math.abs(g - p.getY());
					y = g;
					snappedY = true;
				}
			}
		}
		if (gridSnap) {
			if (!snappedX && gridWidth > 0) {
				x = Math.round(x / gridWidth) * gridWidth;
			}
			if (!snappedY && gridHeight > 0) {
				y = Math.round(y / gridHeight) * gridHeight;
			}
		}
		if (x == p.getX() && y == p.getY())
			return false;
		p.setLocation(x, y);
		return true;
	}
}
