package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Edits the background of the selected objects that can paint one (see BackgroundFillable):
 * whether it is painted, and its color. Every change is one undoable action; the changes made
 * during one gesture (while a control is pressed) are undone together.
 */
public abstract class BackgroundFillableEditor extends Editor {
	protected DocumentManager docManager;

	/** Set while the user presses a control, so that the changes of one gesture go together. */
	protected Object eventKey;

	private Object lastEventKey;

	/** Starts a gesture when a control is pressed with the mouse and ends it on release. */
	public MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = new Object();
		}

		public void mouseReleased(MouseEvent e) {
			eventKey = null;
		}
	};

	/** Starts a gesture when a key is pressed on a control and ends it on release. */
	public KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = new Object();
		}

		public void keyReleased(KeyEvent e) {
			eventKey = null;
		}
	};

	public BackgroundFillableEditor(SelectionModel model, DocumentManager manager) {
		super(model);
		this.docManager = manager;
		manager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ChangeObjectsAction && shouldShow())
					updatePanel();
			}
		});
	}

	/** Shown when every selected object can paint a background. */
	public boolean shouldShow() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return getBackgroundFillable(obj) != null;
	}

	/** The object that paints the background for this node (a scroll pane's content), or null. */
	static DocumentNode getBackgroundFillable(DocumentNode node) {
		if (node instanceof VisualScrollPane && node.getChildCount() > 0)
			node = node.getChildAt(0);
		if (node instanceof BackgroundFillable)
			return node;
		return null;
	}

	/** The selected objects that paint a background, the leading selection first. */
	protected DocumentNode[] getBackgroundFillables() {
		Vector v = new Vector();
		SelectionModel model = getSelectionModel();
		if (model == null)
			return new DocumentNode[0];
		DocumentNode leading = getBackgroundFillable(model.getLeadingSelection());
		if (leading != null)
			v.add(leading);
		DocumentNode[] s = model.getSelection();
		for (int a = 0; a < s.length; a++) {
			DocumentNode n = getBackgroundFillable(s[a]);
			if (n != null && !v.contains(n))
				v.add(n);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	/** Whether the background of the first edited object is painted. */
	public boolean isBackgroundFillActive() {
		DocumentNode[] n = getBackgroundFillables();
		if (n.length == 0)
			return false;
		return ((BackgroundFillable) n[0]).isBackgroundFillActive();
	}

	/** The background color of the first edited object (white if it has none). */
	public Color getBackgroundFill() {
		DocumentNode[] n = getBackgroundFillables();
		if (n.length == 0)
			return Color.white;
		Color c = getColor(n[0]);
		return c == null ? Color.white : c;
	}

	/** Turns the painting of the background of the selected objects on or off. */
	public void setBackgroundFillActive(final boolean active) {
		change(new Change() {
			boolean isNeeded(DocumentNode n) {
				return ((BackgroundFillable) n).isBackgroundFillActive() != active;
			}

			void apply(DocumentNode n) {
				((BackgroundFillable) n).setBackgroundFillActive(active);
			}
		});
	}

	/** Sets the background color of the selected objects. */
	public void setBackgroundFill(final Color color) {
		if (color == null)
			return;
		change(new Change() {
			boolean isNeeded(DocumentNode n) {
				return !color.equals(getColor(n));
			}

			void apply(DocumentNode n) {
				setColor(n, color);
			}
		});
	}

	private static abstract class Change {
		abstract boolean isNeeded(DocumentNode n);

		abstract void apply(DocumentNode n);
	}

	private void change(Change change) {
		DocumentNode[] all = getBackgroundFillables();
		Vector v = new Vector();
		for (int a = 0; a < all.length; a++) {
			if (!all[a].isLocked() && change.isNeeded(all[a]))
				v.add(all[a]);
		}
		if (v.size() == 0)
			return;
		DocumentNode[] nodes = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor, nodes);
			for (int a = 0; a < nodes.length; a++)
				change.apply(nodes[a]);
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			if (eventKey != null && eventKey == lastEventKey)
				action.setTransparent(true);
			lastEventKey = eventKey;
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// locked objects keep their background
		}
	}

	/** The background color of an object, read through its getBackgroundFill() method. */
	static Color getColor(DocumentNode n) {
		if (n instanceof VisualCanvas)
			return ((VisualCanvas) n).getBackgroundFill();
		try {
			Method m = n.getClass().getMethod("getBackgroundFill", new Class[0]);
			Object c = m.invoke(n, new Object[0]);
			if (c instanceof Color)
				return (Color) c;
		} catch (NoSuchMethodException e) {
			// the color is kept as a value, as canvases keep it
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object c = n.getValue(VisualCanvas.BACKGROUND_FILL_KEY);
		return (c instanceof Color) ? (Color) c : null;
	}

	/** Sets the background color of an object, through its setBackgroundFill(Color) method. */
	static void setColor(DocumentNode n, Color color) {
		if (n instanceof VisualCanvas) {
			((VisualCanvas) n).setBackgroundFill(color);
			return;
		}
		try {
			Method m = n.getClass().getMethod("setBackgroundFill", new Class[] { Color.class });
			m.invoke(n, new Object[] { color });
			return;
		} catch (NoSuchMethodException e) {
			// the color is kept as a value, as canvases keep it
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		n.setValue(VisualCanvas.BACKGROUND_FILL_KEY, color);
	}
}
