package com.t4l.visual.effects;

import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * The page effect (pan and zoom...) of one canvas: the name of the effect, its option
 * and its data (for pan and zoom the target rectangle), as the canvas stores them, and the
 * painting of the canvas at a tick through the CanvasAnimationManager.
 */
public class ManagedCanvasAnimation {
	final VisualCanvas canvas;
	final String name;
	final String option;
	final Object data;

	public ManagedCanvasAnimation(VisualCanvas canvas, String name, String option, Object data) {
		this.canvas = canvas;
		this.name = name;
		this.option = option;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}

	/** The data of the effect, such as the rectangle a zoom ends in; may be null. */
	public Object getData() {
		return data;
	}

	/**
	 * Paints the canvas as the effect shows it at the tick (MIN_TICK to MAX_TICK). The
	 * canvas is painted at its top left corner.
	 */
	public void paint(float tick, Graphics g, boolean topleft, boolean paintChildren) {
		float progress = tick / VisualCanvas.MAX_TICK;
		if(progress < 0) progress = 0;
		if(progress > 1) progress = 1;
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			CanvasAnimationManager.paintAnimation(g2, canvas, name, option, data, progress);
		} finally {
			g2.dispose();
		}
	}

	public String toString() {
		return "ManagedCanvasAnimation[" + name + ", " + option + ", " + data + "]";
	}
}
