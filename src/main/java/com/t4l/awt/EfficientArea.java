package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * An Area that stays an EfficientArea when it is cloned, and that tells
 * which transforms it can apply to itself cheaply.
 */
public class EfficientArea extends Area {

	public EfficientArea() {
		super();
	}

	public EfficientArea(Shape s) {
		super(s);
	}

	/**
	 * True for transforms that only move and scale (including flips).
	 * Applying one of those to an area keeps its edges as they are, so it is
	 * cheaper than building a new area from the transformed outline.
	 */
	public static boolean isEfficientTransform(AffineTransform t) {
		if (t == null)
			return true;
		int allowed = AffineTransform.TYPE_TRANSLATION
				| AffineTransform.TYPE_UNIFORM_SCALE
				| AffineTransform.TYPE_GENERAL_SCALE
				| AffineTransform.TYPE_FLIP;
		return (t.getType() & ~allowed) == 0;
	}

	public Object clone() {
		return new EfficientArea(this);
	}
}
