package com.t4l.awt;

import java.awt.Color;

/**
 * A surface that can show a grid of lines.
 */
public interface Grid {
	public MeasuredDimension2D getGridSize();

	public void setGridSize(MeasuredDimension2D size);

	public boolean isGridVisible();

	public void setGridVisible(boolean visible);

	public Color getGridColor();

	public void setGridColor(Color color);
}
