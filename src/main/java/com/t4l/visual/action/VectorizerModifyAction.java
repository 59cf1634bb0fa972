package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

/**
 * A change of a shape that is being drawn (a corner added to a polygon, the path closed...).
 * Build it before the change and perform it after: the points of the shape's vectorizer and its
 * values are recorded at both times. Changes with the same event key (one shape) are not merged,
 * so each corner can be undone on its own.
 */
public class VectorizerModifyAction extends ChangeObjectsAction {

	final VisualShape shape;
	final Object eventKey;
	final Object[] pointsBefore;
	Object[] pointsAfter;

	public VectorizerModifyAction(DocumentEditor docEditor, VisualShape shape, Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { shape });
		this.shape = shape;
		this.eventKey = eventKey;
		this.pointsBefore = getPoints(shape.getVectorizer());
	}

	/** @return the x (float[]), y (float[]) and time (long[]) of every point of the vectorizer, or null. */
	static Object[] getPoints(SimpleVectorizer v) {
		if (v == null) return null;
		float[] x = new float[v.size()];
		float[] y = new float[v.size()];
		long[] t = new long[v.size()];
		for (int a = 0; a < x.length; a++) {
			x[a] = v.getX(a);
			y[a] = v.getY(a);
			t[a] = v.getTime(a);
		}
		return new Object[] { x, y, t };
	}

	/** Gives the vectorizer exactly the recorded points. */
	static void setPoints(SimpleVectorizer v, Object[] p) {
		if (v == null || p == null) return;
		float[] x = (float[]) p[0];
		float[] y = (float[]) p[1];
		long[] t = (long[]) p[2];
		v.clear();
		for (int a = 0; a < x.length; a++) {
			v.addPoint(x[a], y[a], t[a]);
		}
	}

	protected void doWork() throws Exception {
		boolean first = (after == null);
		super.doWork();
		if (first) {
			pointsAfter = getPoints(shape.getVectorizer());
		} else {
			setPoints(shape.getVectorizer(), pointsAfter);
		}
		shape.setDirty(true);
	}

	protected void undoWork() throws Exception {
		super.undoWork();
		setPoints(shape.getVectorizer(), pointsBefore);
		shape.setDirty(true);
	}

	public Object getEventKey() {
		return eventKey;
	}
}
