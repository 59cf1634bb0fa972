package com.t4l.awt;

import java.awt.Paint;

/**
 * An object whose inside is painted with a fill.
 */
public interface Fillable {
	public Paint getFill();

	public void setFill(Paint paint);
}
