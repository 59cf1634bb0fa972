/*
 * Abstract editor offering a menu of radio items that switch the selected document's transform
 * handles between off, scale, rotate, skew and, where the subclass supports them, perspective and
 * warp. The menu drives a VisualTransformControls fetched from the selected document editor.
 * updatePanel keeps the radio states and the menu's enabled state in step with that object's
 * visibility and mode. The constructor registers the instance in the document manager and calls
 * resetForNewObject whenever an AddAction is reported.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public abstract class HandleEditor extends Editor {

	/**
	 * Key under which the constructor stores the instance in the DocumentManager.
	 */
	public static final String 	HANDLE_EDITOR_KEY	=
		"handle editor ptr";

LocalizedMenu menu = new LocalizedMenu(Strings.getDefaultStrings(),
	"HandleEditor");

JRadioButtonMenuItem offItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Off"));
JRadioButtonMenuItem scaleItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Scale"));
JRadioButtonMenuItem rotateItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Rotate"));
JRadioButtonMenuItem skewItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Skew"));
JRadioButtonMenuItem perspectiveItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Perspective"));
JRadioButtonMenuItem warpItem = new JRadioButtonMenuItem(
	Strings.Get("HandleEditor.Warp"));


public JMenu getMenu() {
	return menu;
}
	
public abstract boolean isPerspectiveSupported();

public abstract boolean isWarpSupported();

{
	// Runs before any constructor body, including the subclass's, so the subclass's own fields are
	// not yet initialised when isPerspectiveSupported and isWarpSupported are called, and those
	// methods must not depend on them. The items used here are already set because their
	// declarations come earlier.
	menu.add(scaleItem);
	menu.add(rotateItem);
	menu.add(skewItem);
	if(isPerspectiveSupported()) { menu.add(perspectiveItem); }
	if(isWarpSupported()) { menu.add(warpItem); }
	menu.addSeparator();
	menu.add(offItem);
}

Repaintable repaintable;

DocumentManager docManager;

public HandleEditor (SelectionModel s, DocumentManager d, 
		Repaintable r) {
	super(s);
	
	docManager = d;
	
	repaintable = r;
	
	// Each AddAction reported by the document manager resets the subclass's handle state for the
	// newly added object.
	docManager.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof AddAction) {
				resetForNewObject();
			}	
		}
	});
	
	d.set (HANDLE_EDITOR_KEY, this);

	// menuActionListener is declared further down but, as a field initializer, is already set when
	// this constructor body runs.
	offItem.addActionListener(menuActionListener);
	scaleItem.addActionListener(menuActionListener);
	rotateItem.addActionListener(menuActionListener);
	skewItem.addActionListener(menuActionListener);
	warpItem.addActionListener(menuActionListener);
	perspectiveItem.addActionListener(menuActionListener);

	updatePanel();
}

public abstract void resetForNewObject();

ActionListener menuActionListener = new ActionListener () {
	public void actionPerformed(ActionEvent e) {
		// Only off, scale, rotate and skew change the controls here. The repaint flag follows
		// setMode's boolean result, while turning handles off always repaints.
		boolean repaint = false;

		Object src = e.getSource();
		
		if (src == offItem) {
			getTransforms().setVisible(false);
			repaint = true;
		} else if (src == scaleItem) {
			getTransforms().setVisible(true);
			repaint = getTransforms().setMode(
				getTransforms().MODE_SCALING);
		} else if (src == rotateItem) {
			getTransforms().setVisible(true);
			repaint = getTransforms().setMode(
					getTransforms().MODE_ROTATING);
		} else if (src == skewItem) {
			getTransforms().setVisible(true);
			repaint = getTransforms().setMode(
				getTransforms().MODE_SHEARING);
		}
		
		AbstractButton b = (AbstractButton)src;

		// Exclusivity among these four items is kept by hand. updatePanel then reselects whichever
		// item matches the controls' real state.
		if (offItem != b) { offItem.setSelected(false); }
		if (scaleItem != b) { scaleItem.setSelected(false); }
		if (rotateItem != b) { rotateItem.setSelected(false); }
		if (skewItem != b) { skewItem.setSelected(false); }
		
		if (repaint) {
			repaintable.repaint(docManager.getSelectedDocumentEditor()
				.getSelectionModel().getSelection());		
		}

		updatePanel();
	}
};

public void updatePanel () {
	VisualTransformControls vtc = getTransforms();
		
	Object[] s = selectionModel.getSelection();
	boolean shouldShow = false;
	for (int i=0; i<s.length; i++) {
		if (s[i] instanceof VisualMember) {
			shouldShow = true;
		}
	}
		
	// The menu is enabled only when the selected editor has transform controls and at least one
	// selected node is a VisualMember. A mode matching no branch leaves the radio states as they
	// were.
	if (vtc != null && shouldShow) {
		menu.setEnabled(true);
		if (!vtc.isActive()) {
			offItem.setSelected(true);
			scaleItem.setSelected(false);
			rotateItem.setSelected(false);
			skewItem.setSelected(false);
			warpItem.setSelected(false);
			perspectiveItem.setSelected(false);
		} else if (vtc.getMode() == VisualTransformControls.MODE_SCALING) {
			offItem.setSelected(false);
			scaleItem.setSelected(true);
			rotateItem.setSelected(false);
			skewItem.setSelected(false);
			warpItem.setSelected(false);
			perspectiveItem.setSelected(false);
		} else if (vtc.getMode() == VisualTransformControls.MODE_ROTATING) {
			offItem.setSelected(false);
			scaleItem.setSelected(false);
			rotateItem.setSelected(true);
			skewItem.setSelected(false);
			warpItem.setSelected(false);
			perspectiveItem.setSelected(false);
		} else if (vtc.getMode() == VisualTransformControls.MODE_SHEARING) {
			offItem.setSelected(false);
			scaleItem.setSelected(false);
			rotateItem.setSelected(false);
			skewItem.setSelected(true);
			warpItem.setSelected(false);
			perspectiveItem.setSelected(false);
		} else if (vtc.getMode() == VisualTransformControls.MODE_PERSPECTIVE) {
			offItem.setSelected(false);
			scaleItem.setSelected(false);
			rotateItem.setSelected(false);
			skewItem.setSelected(false);
			warpItem.setSelected(false);
			perspectiveItem.setSelected(true);
		} else if (vtc.getMode() == VisualTransformControls.MODE_WARPING) {
			offItem.setSelected(false);
			scaleItem.setSelected(false);
			rotateItem.setSelected(false);
			skewItem.setSelected(false);
			warpItem.setSelected(true);
			perspectiveItem.setSelected(false);
		}			
	} else {
		menu.setEnabled(false);
	}
}

public boolean shouldShow () {
	return acceptsLeadingSelection();
}

public boolean acceptsObject (DocumentNode obj) {
	return obj instanceof VisualMember;
}

/**
 * Reads the controls from the selected editor's property store under "visualTransformControls",
 * and returns null when no editor is selected.
 */
public VisualTransformControls getTransforms () {
	DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
	if (docEditor != null) {
		return (VisualTransformControls)docEditor.get("visualTransformControls", null);
	}
	return null;
}

public void updateEditorLocale (Locale l) {
	// The radio items are plain Swing items, so their labels are re-read from the strings table
	// here.
	menu.updateLocale(l);
	offItem.setText(Strings.Get("HandleEditor.Off"));
	scaleItem.setText(Strings.Get("HandleEditor.Scale"));
	rotateItem.setText(Strings.Get("HandleEditor.Rotate"));
	skewItem.setText(Strings.Get("HandleEditor.Skew"));
	perspectiveItem.setText(Strings.Get("HandleEditor.Perspective"));
	warpItem.setText(Strings.Get("HandleEditor.Warp"));
}

}
