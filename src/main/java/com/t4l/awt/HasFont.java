package com.t4l.awt;

import java.awt.Font;

/**
 * An object that draws text in one font.
 */
public interface HasFont {
	public Font getFont();

	public boolean isFontUnderline();
}
