package com.t4l.awt;

/**
 * An object that can paint a background behind its contents.
 */
public interface BackgroundFillable {
	public boolean isBackgroundFillActive();

	public void setBackgroundFillActive(boolean active);
}
