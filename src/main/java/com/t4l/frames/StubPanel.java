package com.t4l.frames;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The strip under the frame list and storyboard tabs: it holds the add-frame toolbar and the
 * onion-skin check box. It is transparent, so the window background shows through, and it never
 * grows taller than its contents.
 */
public class StubPanel extends JPanel {

	public StubPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/**
	 * The preferred height is also the largest height, so the tabs above take any extra room.
	 */
	public java.awt.Dimension getMaximumSize() {
		java.awt.Dimension d = super.getMaximumSize();
		d.height = getPreferredSize().height;
		return d;
	}
}
