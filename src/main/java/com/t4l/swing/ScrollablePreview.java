package com.t4l.swing;

import java.awt.event.MouseWheelEvent;

/**
 * A view that can be zoomed and scrolled, so a PreviewMouseWheelListener can drive it with the
 * mouse wheel. The center is the point (in the view's own coordinates) shown in the middle.
 */
public interface ScrollablePreview {

	/**
	 * 1 shows the contents at their own size.
	 */
	public double getMagnification();

	public void setMagnification(double m);

	public double getCenterX();

	public void setCenterX(double x);

	public double getCenterY();

	public void setCenterY(double y);

	/**
	 * What the wheel does when the view does not handle it itself:
	 * PreviewMouseWheelListener.DEFAULT_ZOOM or DEFAULT_SCROLL.
	 */
	public int getMouseWheelDefaultBehavior();

	/**
	 * Lets the view handle a wheel event its own way first.
	 *
	 * @return true if the event was used.
	 */
	public boolean mouseWheelEvent(MouseWheelEvent e);
}
