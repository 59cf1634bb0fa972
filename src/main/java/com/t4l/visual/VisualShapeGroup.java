package com.t4l.visual;

import com.t4l.awt.HasStroke;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.Hashtable;

/**
 * A group whose members are all shapes (or groups of shapes). Its fill and stroke are the
 * ones of its first shape, and setting them sets them on every shape in it.
 */
public class VisualShapeGroup extends VisualFillableGroup implements HasStroke {

	static final long serialVersionUID = 3321890246172044581L;

	public VisualShapeGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}

	protected VisualShapeGroup() {
		super();
	}

	/** The first member that has a stroke, looked for through the nested groups. */
	private HasStroke getFirstStroked() {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasStroke) return (HasStroke)obj;
		}
		return null;
	}

	public Stroke getStroke() {
		HasStroke s = getFirstStroked();
		return s == null ? null : s.getStroke();
	}

	public void setStroke(Stroke stroke) {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasStroke) ((HasStroke)obj).setStroke(stroke);
		}
		clearCachedInfo(true, true);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		HasStroke s = getFirstStroked();
		return s == null ? Color.black : s.getStrokePaint();
	}

	public void setStrokePaint(Paint paint) {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasStroke) ((HasStroke)obj).setStrokePaint(paint);
		}
		clearCachedImage();
		setDirty(true);
	}

	public boolean isStrokeActive() {
		HasStroke s = getFirstStroked();
		return s != null && s.isStrokeActive();
	}

	public void setStrokeActive(boolean active) {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasStroke) ((HasStroke)obj).setStrokeActive(active);
		}
		clearCachedInfo(true, true);
		setDirty(true);
	}

	/** The union of the stroked outlines of the members, in the group's coordinates. */
	public Shape getStrokedShape() {
		Area area = new Area();
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasStroke && ((HasStroke)obj).isStrokeActive()) {
				Shape s = ((HasStroke)obj).getStrokedShape();
				if(s != null) area.add(new Area(((VisualMember)obj).getTransform().createTransformedShape(s)));
			}
		}
		return area;
	}

	public com.t4l.tree.DocumentNode cloneNode() {
		VisualShapeGroup g = new VisualShapeGroup();
		copy(this, g);
		return g;
	}
}
