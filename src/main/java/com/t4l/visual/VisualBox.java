package com.t4l.visual;

/**
 * The box of older documents. Boxes are read as rectangle shapes
 * (see VisualShape.convertVisualBox()); this type remains so that the editors that accept
 * boxes accept the kinds of member derived from it.
 */
public abstract class VisualBox extends VisualShape {
	static final long serialVersionUID = 4183625064380372231L;

	protected VisualBox() {
		super();
	}
}
