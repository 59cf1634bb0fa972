/*
 * Rotates the selected visual members of the frame's current document, either as one group around
 * the center of their combined bounds or each around its own center, by building a
 * SetTransformAction and performing it through the document editor's action manager. A lazily
 * filled list of cloned members holds the pre-rotation state. It is emptied when the selection
 * changes, when a document action other than a transform or object change fires, and after
 * replacing or quick rotations. In the separate mode, replacing rotations cache one center per
 * member for each event key, so calls that share a key turn around the same points. Quick
 * rotations first offer the request to the document editor's transform controls.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class RotatableEditor extends Editor {
	ApplicationFrame frame;
	// cached copies of original selection
	Vector originals;
	/**
	 * Empties the cached originals whenever the selection changes, so the next getOriginalMembers
	 * call clones the new selection.
	 */
	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (originals != null)
				originals.clear();
		}
	};
	/**
	 * Key of the replacing separate rotation whose centers are held in lastCenters; null means the
	 * centers are recomputed on the next such call.
	 */
	private Object lastEventKey;
	/**
	 * Maps each member's ID, boxed as a Long, to the center of its bounds captured when the
	 * current event key began.
	 */
	private Hashtable lastCenters;
	/**
	 * Most recent dialog panel opened by rotate(String); each call replaces it.
	 */
	DialogPanel dp;

	/**
	 * Returns clones of the top-level visual members in the current selection. The cache is filled
	 * only when it is empty, so repeated calls between clears all see the same pre-rotation state.
	 * Images are cloned with clone(true) and every other member with cloneNode, and each copy
	 * takes its source's ID so it can be matched back to the live member.
	 */
	private VisualMember[] getOriginalMembers() {
		if (originals == null) {
			originals = new Vector();
		}
		if (originals.size() == 0) {

			DocumentNode[] selected = frame.getSelectionModel().getSelection();
			VisualMember[] members = SetTransformAction.isolateVisualMembers(selected);

			//find just the top level shapes
			members = (VisualMember[]) DocumentNodeUtils.filterRootObjects(members);

			for (int i = 0; i < members.length; i++) {
				VisualMember copy;
				if (members[i] instanceof VisualImage) {
					copy = ((VisualImage) members[i]).clone(true);
				} else {
					copy = (VisualMember) members[i].cloneNode();
				}

				copy.requestID(members[i].getID()); // make id's the same
				originals.add(copy);
			}
		}

		return (VisualMember[]) originals.toArray(new VisualMember[originals.size()]);

	}

	/**
	 * After a SetTransformAction or ChangeObjectsAction the panel is refreshed and the clones are
	 * kept. Any other action with a non-null source empties the cache, because the document may no
	 * longer match the clones.
	 */
	public RotatableEditor(ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;

		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == null)
					return;

				if (src instanceof SetTransformAction || src instanceof ChangeObjectsAction) {
					updatePanel();
				} else {
					if (originals != null)
						originals.clear();
				}
			}
		});

		frame.getSelectionModel().addChangeListener(selectionListener);
	}

	/**
	 * When true, rotate turns each member around its own center instead of turning the selection
	 * as a whole; this class returns false.
	 */
	public boolean isRotatingSeparately() {
		return false;
	}

	public boolean isReplacingTransform() {
		return false;
	}

	/**
	 * Drops every node that is the parent of a selected ImageSelection, so that the image
	 * selection is rotated rather than its whole parent. Matches are nulled in the caller's array
	 * itself, and size counts them down. If nothing was removed, the same array is returned;
	 * otherwise a compacted copy is returned. Example: [P, S (selection in P), Q] gives [S, Q].
	 */
	private DocumentNode[] filter(DocumentNode[] nodes) {
		int size = nodes.length;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof ImageSelection) {
				DocumentNode p = ((ImageSelection) nodes[i]).getParent();

				for (int j = 0; j < nodes.length; j++) {
					if (nodes[j] == p && p != null) {
						nodes[j] = null;
						size--;
					}
				}
			}
		}

		if (size == nodes.length) {
			return nodes;
		}

		DocumentNode[] result = new DocumentNode[size];
		int count = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null)
				result[count++] = nodes[i];
		}

		return result;
	}

	/**
	 * In group mode, degrees is a relative turn. In separate mode with replacingTransform, it is
	 * the absolute angle each member ends at. Nothing happens when no document editor is open.
	 */
	public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
		float theta = (float) Math.toRadians(degrees);
		DocumentEditor docEditor = frame.getDocumentEditor();

		if (docEditor == null)
			return;
		SelectionModel s = docEditor.getSelectionModel();
		DocumentNode obj[] = s.getSelection();
		// Image selections replace their parents before root filtering.
		obj = filter(obj);

		// filter in case children and parents are selected
		obj = DocumentNodeUtils.filterRootObjects(obj);

		// rotate the whole selection around the center of its combined bounds
		if (!isRotatingSeparately()) {
			// r becomes the union of the bounds of every VisualComponent. Other nodes add nothing
			// to r but are still passed to the action.
			Rectangle2D r = null;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) obj[i];
					if (r == null) {
						r = c.getBounds();
					} else {
						r.add(c.getBounds());
					}
				}
			}

			// This is reached when no selected node is a VisualComponent, which includes an empty
			// selection.
			if (r == null) {
				throw new RuntimeException("No rotatable components were selected.");
			}

			AffineTransform t = new AffineTransform();
			// Example: union bounds (0, 0, 100, 50) turn around (50, 25).
			t.setToRotation(theta, r.getCenterX(), r.getCenterY());

			try {
				// If building or performing the action throws LockedException, the stack trace is
				// printed and rotate returns normally.
				SetTransformAction action = new SetTransformAction(docEditor, obj, t, replacingTransform, eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		} else {
			// Members come from the raw selection, not from the filtered obj array used by the
			// group branch.
			VisualMember m[] = SetTransformAction.isolateVisualMembers(s.getSelection());

			// find just the top level shapes
			m = (VisualMember[]) DocumentNodeUtils.filterRootObjects(m);

			if (m.length == 0)
				return;

			AffineTransform t[] = new AffineTransform[m.length];

			// Absolute mode turns each member to theta, whatever its current angle, around a
			// center that stays fixed for the event key.
			if (replacingTransform) {
				// A null key, or a key different from the stored one, starts a new event. The same
				// key reuses the stored centers, so successive calls turn around the same points
				// even after the bounds change.
				if (eventKey == null || (lastEventKey != null && !lastEventKey.equals(eventKey)))
					lastEventKey = null; // new event, so the rotation centers are recomputed

				if (lastEventKey == null) {
					lastEventKey = eventKey;

					// Save all rotation references
					if (lastCenters == null)
						lastCenters = new Hashtable();
					lastCenters.clear();
					for (int i = 0; i < m.length; i++) {
						Rectangle2D r = m[i].getBounds();
						lastCenters.put(new Long(m[i].getID()), new Point2D.Float((float) r.getCenterX(), (float) r.getCenterY()));
					}
				}

				// Rotate each member to the requested angle; if its canvas constrains children and the
				// rotated outline doesn't fit, try angles increasingly further from the requested one
				GeneralPath[] scratch = new GeneralPath[m.length];
				// happy stays false while some member's rotated outline leaves its constraining
				// canvas. Each failed pass widens incr and recomputes every member, and the inner
				// loop stops at the first member that doesn't fit.
				boolean happy = false;
				float incr = 0;
				AffineTransform target = new AffineTransform();
				AffineTransform rotation = new AffineTransform();
				Rectangle2D scratchR = new Rectangle2D.Double();
				for (int i = 0; i < t.length; i++)
					t[i] = new AffineTransform();
				while (!happy) {
					happy = true;
					for (int i = 0; i < m.length && happy; i++) {
						// Shapes start from their applied transform and other members from
						// getTransform. preConcatenate applies the rotation after that base.
						AffineTransform base = m[i].getTransform();
						if (m[i] instanceof VisualShape)
							base = ((VisualShape) m[i]).getAppliedTransform();

						// Centers come from the cache rather than the current bounds.
						double cx = ((Point2D) lastCenters.get(new Long(m[i].getID()))).getX();
						double cy = ((Point2D) lastCenters.get(new Long(m[i].getID()))).getY();

						// Original angle
						if (incr == 0) {
							// Subtracting the current angle makes the turn absolute. Example: a
							// member at 30 degrees with theta at 90 degrees turns by 60 degrees
							// about its cached center.
							rotation.setToRotation(-Math.toRadians(m[i].getRotation()) + theta, cx, cy);
							target = t[i];
							target.setTransform(base);
							target.preConcatenate(rotation);
							// Only canvases that constrain children are checked. The outline is
							// computed once per member, and its bounds under this rotation must
							// lie inside the canvas bounds.
							if (m[i].getCanvas().isConstrainingChildren()) {
								if (scratch[i] == null)
									scratch[i] = m[i].getOutline(true, null);
								if (!m[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR)))
									happy = false;
								else
									happy = true;
							}
							t[i] = target;
						} else {
							// Try rotation plus an increment
							rotation.setToRotation(-Math.toRadians(m[i].getRotation()) + theta + incr, cx, cy);
							target = t[i];
							target.setTransform(base);
							target.preConcatenate(rotation);
							if (m[i].getCanvas().isConstrainingChildren()) {
								if (scratch[i] == null)
									scratch[i] = m[i].getOutline(true, null);
								if (!m[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR)))
									happy = false;
								else
									happy = true;
							}
							t[i] = target;
							if (!happy) {
								// Try rotation minus an increment
								rotation.setToRotation(-Math.toRadians(m[i].getRotation()) + theta - incr, cx, cy);
								target = t[i];
								target.setTransform(base);
								target.preConcatenate(rotation);
								if (m[i].getCanvas().isConstrainingChildren()) {
									if (scratch[i] == null)
										scratch[i] = m[i].getOutline(true, null);
									if (!m[i].getCanvas().getBounds().contains(MiscAWT.getBounds(scratch[i], rotation, scratchR)))
										happy = false;
									else
										happy = true;
								}
								t[i] = target;
							}
						}
					}
					if (!happy) {
						// The step is 0.01 radians, so about 315 failed passes run before incr
						// exceeds π.
						incr += .01;
						if (incr > Math.PI) {
							// Unable to place child within parent regardless of angle
							updatePanel();
							return;
						}
					}
				} // Loop until child within parent
			} else {
				// Relative mode: each member turns by theta around the center of its current
				// bounds.
				for (int i = 0; i < m.length; i++) {
					Rectangle2D r = m[i].getBounds();
					AffineTransform rotation = new AffineTransform();
					rotation.setToRotation(theta, r.getCenterX(), r.getCenterY());
					t[i] = rotation;
				}
			}

			try {
				// The cached clones are passed as the pre-rotation state. The selection after the
				// action is set to the selection before it, so the action leaves the selection as
				// it found it.
				SetTransformAction action = new SetTransformAction(docEditor, m, getOriginalMembers(), t, replacingTransform, eventKey);
				action.setSelectionAfterAction(action.getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);

			} catch (LockedException e) {
				e.printStackTrace();
			}
		}
		// Clearing after a replacing rotation makes the next call clone the members as they are at
		// that point.
		if (replacingTransform && originals != null) {
			originals.clear();
		}

	}

	/**
	 * Looks up the controls stored under "visualTransformControls". Returns null when no document
	 * editor is open or nothing is stored under that key.
	 */
	private VisualTransformControls getVisualTransformControls() {
		DocumentEditor d = frame.getDocumentEditor();
		if (d == null) {
			return null;
		}
		return (VisualTransformControls) d.get("visualTransformControls", null);
	}

	/**
	 * If the controls report that they handled the turn, nothing else happens. Otherwise a
	 * relative 90-degree turn is made with no event key, and the clone cache is emptied.
	 */
	public void rotateClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotateClockwise()) {
			return;
		}

		rotate(90, false, null);
		if (originals != null) {
			originals.clear();

		}

	}

	/**
	 * angle is in radians; it is converted to degrees for rotate, which converts back to radians.
	 */
	public void rotate(double angle) {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotate(angle)) {
			return;
		}

		rotate((float) Math.toDegrees(angle), false, null);
		if (originals != null) {
			originals.clear();
		}
	}

	/**
	 * A numeric field between two labels. Saving applies the field's value as a replacing
	 * rotation.
	 */
	static class DialogPanel extends SaveablePanel {

		FloatPanel rotationField;
		JLabel rotationLabel, degreesLabel;
		final RotatableEditor editor;

		public DialogPanel(RotatableEditor editor) {
			super();
			this.editor = editor;
			rotationField = new FloatPanel(6, -360, 360, 0, 1);
			rotationLabel = new JLabel(Strings.Get("RotatableEditor.Rotate"));
			degreesLabel = new JLabel(Strings.Get("RotatableEditor.Degrees"));

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.insets = new Insets(3, 3, 3, 3);
			add(rotationLabel, c);
			c.gridx++;
			add(rotationField, c);
			c.gridx++;
			add(degreesLabel, c);
			c.gridx++;
			// Only the trailing empty panel takes extra width, which keeps the three controls
			// packed to the left.
			c.weightx = 1;
			add(new JPanel(), c);
		}

		protected String getRevertText() {
			return null;
		}

		public void load() {
			rotationField.setFloat(editor.getRotation());
		}

		public boolean isDirty() {
			// Dirty while the field differs from the leading member's rotation. This is an exact
			// float comparison.
			if (rotationField.getFloat() != editor.getRotation())
				return true;
			else
				return false;
		}

		public boolean save() {
			// The field is committed before its value is read. The rotation is applied with no
			// event key, so the centers are recomputed.
			rotationField.commit();
			editor.rotate(rotationField.getFloat(), true, null);
			return true;
		}

	}

	/**
	 * Creates a fresh panel, loaded with the current rotation, and shows it over the frame.
	 */
	public void rotate(String dialogTitle) {

		dp = new DialogPanel(this);
		dp.load();
		dp.showDialog(frame, dialogTitle);
	}

	public void rotateCounterClockwise() {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null && vtc.rotateCounterClockwise()) {
			return;
		}
		rotate(-90, false, null);
		if (originals != null) {
			originals.clear();
		}
	}

	public boolean shouldShow() {
		// call acceptsObject on all selected objects
		return acceptsAllInSelection(false);
	}

	/**
	 * Accepts unlocked visual members only.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualMember && !((VisualMember) obj).isLocked())
			return true;
		else
			return false;
	}

	/**
	 * Returns the leading selection if it is a visual member, otherwise the first visual member in
	 * selection order, or null.
	 */
	public VisualMember getVisualMember() {
		SelectionModel sm = frame.getSelectionModel();

		Object obj = sm.getLeadingSelection();
		if (obj instanceof VisualMember) {
			return (VisualMember) obj;
		}

		Object[] selected = sm.getSelection();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualMember) {
				return (VisualMember) selected[i];
			}
		}
		return null;
	}

	/**
	 * The first pass counts the visual members so the array is sized exactly; the second pass
	 * fills it in selection order.
	 */
	public VisualMember[] getVisualMembers() {
		SelectionModel sm = frame.getSelectionModel();
		Object[] selected = sm.getSelection();

		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualMember) {
				count++;
			}
		}
		VisualMember[] result = new VisualMember[count];

		count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualMember) {
				result[count++] = (VisualMember) selected[i];
			}
		}
		return result;
	}

	/**
	 * Returns 0 when no visual member is selected.
	 */
	public float getRotation() {
		VisualMember m = getVisualMember();
		if (m == null) {
			return 0;
		}

		return m.getRotation();
	}
}
