package com.t4l.editor;

import com.t4l.tree.DocumentNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Several editors shown as one: one panel holds the panels of those that apply to the selection
 * (each shows or hides itself as its own editor decides), and the menus get the items of each.
 */
public class CompoundObjectEditor extends Editor {
	protected final Editor[] editors;

	/** The panel of each editor in the default layout (null entries for editors without one). */
	private JPanel[] editorPanels;

	private JPanel panel;

	public CompoundObjectEditor(Editor[] editors) {
		super(getSelectionModel(editors));
		this.editors = (editors == null) ? new Editor[0] : editors;
	}

	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4) {
		this(new Editor[] { e1, e2, e3, e4 });
	}

	private static com.t4l.doc.SelectionModel getSelectionModel(Editor[] editors) {
		if (editors == null)
			return null;
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].getSelectionModel() != null)
				return editors[a].getSelectionModel();
		}
		return null;
	}

	/** The editors joined here. */
	public Editor[] getEditors() {
		Editor[] copy = new Editor[editors.length];
		System.arraycopy(editors, 0, copy, 0, editors.length);
		return copy;
	}

	/** Shown when any of its editors is. */
	public boolean shouldShow() {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].shouldShow())
				return true;
		}
		return false;
	}

	public boolean acceptsObject(DocumentNode obj) {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].acceptsObject(obj))
				return true;
		}
		return false;
	}

	/** The joined panel, made the first time it is asked for. */
	public JPanel getPanel() {
		if (panel == null) {
			panel = createPanel(editors);
			updateVisibility();
		}
		return panel;
	}

	/**
	 * Makes the joined panel. By default the panels of the editors are stacked, in the order of
	 * the editors.
	 */
	protected JPanel createPanel(Editor[] objects) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		editorPanels = new JPanel[objects.length];
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		for (int a = 0; a < objects.length; a++) {
			if (objects[a] == null)
				continue;
			JPanel sub = objects[a].getPanel();
			if (sub == null)
				continue;
			editorPanels[a] = sub;
			p.add(sub, c);
			c.gridy++;
		}
		return p;
	}

	/** Shows the panel of each editor that applies now and hides the others. */
	private void updateVisibility() {
		if (editorPanels == null)
			return;
		for (int a = 0; a < editorPanels.length && a < editors.length; a++) {
			if (editorPanels[a] != null)
				editorPanels[a].setVisible(editors[a].shouldShow());
		}
	}

	/** Updates the editors that apply now. */
	public void updatePanel() {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].shouldShow())
				editors[a].updatePanel();
		}
		updateVisibility();
		if (panel != null) {
			panel.revalidate();
			panel.repaint();
		}
	}

	/** Every editor that accepts the clicked object adds its items. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].acceptsObject(clickedObject))
				editors[a].updateContextualMenu(menu, clickedObject, p);
		}
	}

	/** Every editor that applies now adds its items. */
	public void updateObjectMenu(JMenu objectMenu) {
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null && editors[a].shouldShow())
				editors[a].updateObjectMenu(objectMenu);
		}
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] != null)
				editors[a].updateLocale(locale);
		}
	}
}
