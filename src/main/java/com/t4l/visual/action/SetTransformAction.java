package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * Transforms (rotates, scales...) members.
 * <p>
 * With one transform, every member is transformed by it. When it replaces (an absolute value
 * set with a slider, say), it is applied to the members as they were when the gesture began
 * (actions with the same event key form one gesture).
 * <p>
 * With one transform per member, a replacing transform is the member's new transform; otherwise
 * it is applied to the member.
 */
public class SetTransformAction extends ChangeObjectsAction {

	final VisualMember[] members;
	final AffineTransform transform;
	final AffineTransform[] transforms;
	final VisualMember[] originals;
	final boolean replacing;
	final Object eventKey;
	/** True once this action took over the record of the start of the gesture. */
	boolean concatenated = false;

	public SetTransformAction(DocumentEditor docEditor, DocumentNode[] nodes, AffineTransform transform,
			boolean replacing, Object eventKey) throws LockedException {
		super(docEditor, DocumentNodeUtils.filterRootObjects(isolateVisualMembers(nodes)));
		this.members = getChangedObjectsAs();
		this.transform = new AffineTransform(transform);
		this.transforms = null;
		this.originals = null;
		this.replacing = replacing;
		this.eventKey = eventKey;
	}

	/**
	 * @param originals copies of the members (with the same IDs) as they were when the gesture
	 * began; may be the members themselves.
	 */
	public SetTransformAction(DocumentEditor docEditor, VisualMember[] members, VisualMember[] originals,
			AffineTransform[] transforms, boolean replacing, Object eventKey) throws LockedException {
		super(docEditor, members);
		if (transforms.length != members.length)
			throw new IllegalArgumentException("There must be one transform for each member.");
		this.members = members.clone();
		this.transform = null;
		this.transforms = new AffineTransform[transforms.length];
		for (int a = 0; a < transforms.length; a++) {
			this.transforms[a] = new AffineTransform(transforms[a]);
		}
		this.originals = (originals == null) ? null : originals.clone();
		this.replacing = replacing;
		this.eventKey = eventKey;
	}

	private VisualMember[] getChangedObjectsAs() {
		DocumentNode[] n = getChangedObjects();
		VisualMember[] m = new VisualMember[n.length];
		System.arraycopy(n, 0, m, 0, n.length);
		return m;
	}

	/** @return the VisualMembers among the nodes. */
	public static VisualMember[] isolateVisualMembers(DocumentNode[] nodes) {
		return (VisualMember[]) DocumentNodeUtils.isolateInstancesOf(nodes, VisualMember.class);
	}

	/**
	 * @return the transform the member's geometry answers to: the applied transform of a shape (or
	 * of a group whose transforms go into its children), else its transform.
	 */
	static AffineTransform getBaseTransform(VisualMember m) {
		if (m instanceof VisualShape && ((VisualShape) m).getTransform().isIdentity()) {
			return ((VisualShape) m).getAppliedTransform();
		}
		if (m instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) m;
			if (g.isButton() || g.isUngroupable()) return g.getAppliedTransform();
		}
		return m.getTransform();
	}

	protected void applyChange() throws NoninvertibleTransformException {
		if (transform != null) {
			if (replacing && concatenated) before.restore();
			for (int a = 0; a < members.length; a++) {
				members[a].transform(transform);
			}
			return;
		}
		for (int a = 0; a < members.length; a++) {
			if (replacing) {
				AffineTransform delta = new AffineTransform(transforms[a]);
				delta.concatenate(getBaseTransform(members[a]).createInverse());
				members[a].transform(delta);
			} else {
				members[a].transform(transforms[a]);
			}
		}
	}

	protected boolean canConcatenate(ChangeObjectsAction previous) {
		SetTransformAction p = (SetTransformAction) previous;
		if (!sameKey(eventKey, p.eventKey)) return false;
		if (p.replacing != replacing || (p.transform == null) != (transform == null)) return false;
		concatenated = true;
		return true;
	}
}
