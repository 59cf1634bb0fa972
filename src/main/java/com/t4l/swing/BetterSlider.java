package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A JSlider that jumps straight to the point clicked on its track (instead of paging towards it)
 * and that follows the mouse wheel, one step per notch.
 */
public class BetterSlider extends JSlider
{
	public BetterSlider()
	{
		super();
		init();
	}

	public BetterSlider(BoundedRangeModel brm)
	{
		super(brm);
		init();
	}

	public BetterSlider(int orientation)
	{
		super(orientation);
		init();
	}

	public BetterSlider(int min, int max)
	{
		super(min, max);
		init();
	}

	public BetterSlider(int min, int max, int value)
	{
		super(min, max, value);
		init();
	}

	public BetterSlider(int orientation, int min, int max, int value)
	{
		super(orientation, min, max, value);
		init();
	}

	private void init()
	{
		// Runs after the UI's own listener. A press on the track has started the UI's paging, which
		// marks the value adjusting, and the thumb jumps under the pointer. A press on the thumb has
		// started a drag and the thumb stays, so the press changes nothing before the slider's
		// later listeners (as an editor's record of the pressed control) hear it.
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled() || e.getButton() != MouseEvent.BUTTON1 || !getValueIsAdjusting())
					return;
				SliderUI ui = getUI();
				if (ui instanceof BasicSliderUI)
				{
					BasicSliderUI b = (BasicSliderUI) ui;
					int v = getOrientation() == HORIZONTAL ? b.valueForXPosition(e.getX()) : b.valueForYPosition(e.getY());
					setValue(v);
				}
			}
		});
		addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				if (!isEnabled())
					return;
				int step = getWheelStep();
				int notches = e.getWheelRotation();
				// wheel down moves a horizontal slider left and a vertical one down
				setValue(getValue() - notches * step);
			}
		});
	}

	/**
	 * One hundredth of the range, but at least 1.
	 */
	protected int getWheelStep()
	{
		return Math.max(1, (getMaximum() - getMinimum()) / 100);
	}

	/**
	 * The UI's listeners are added when it is installed, in the constructor, so they come before
	 * the jump-to-click above.
	 */
	public void updateUI()
	{
		super.updateUI();
	}
}
