package com.t4l.swing;

import java.awt.image.BufferedImage;

/**
 * Image panel holding a reference to the AboutBox that owns it.
 */
class AboutBoxImagePanel extends ImagePanel {
	final AboutBox aboutBox;

	AboutBoxImagePanel(AboutBox box, BufferedImage image) {
		super(image);
		aboutBox = box;
	}
	/**
	 * Lets the panel take keyboard focus so it can consume its own
	 * keystrokes.
	 */
	public boolean isFocusTraversable() {
		return true;
	}
}
