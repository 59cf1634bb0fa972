package com.t4l.awt;

import java.awt.Paint;

/**
 * A fill that can be switched off.
 */
public interface HasOptionalFill {
	public Paint getFill();

	public void setFill(Paint paint);

	public boolean isFillActive();

	public void setFillActive(boolean active);
}
