package com.t4l.awt;

/**
 * A fill that can be switched off.
 */
public interface HasOptionalFill extends Fillable {
	public boolean isFillActive();

	public void setFillActive(boolean active);
}
