/*
 * Adds Group and Ungroup commands to the object menu and to the right-click menu, and runs them
 * against the document editor currently selected in the document manager. Grouping filters the
 * leaf selection down to unlocked members, swaps a member inside a scroll pane for the pane
 * itself, then calls VisualGroup.group. Ungrouping collects eligible groups and performs an
 * UngroupAction through the editor's action manager. canGroup and canUngroup set which items are
 * enabled, and both rely on acceptsObject. The context-menu items are created lazily and
 * relabelled by updateEditorLocale.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * An implementation of the Editor class for operations which
 * create groups of visual objects.
 */

public class GroupingEditor extends Editor {

LocalizedMenuItem		group;
LocalizedMenuItem		ungroup;

DocumentManager		docManager;

public void group (boolean asButton) {
	DocumentEditor ed = docManager.getSelectedDocumentEditor();
	DocumentNode[] obj = ed.getSelectionModel().getLeafObjects();
	
		//	Check to see if there's a locked object in there and, if there is,
		//	either filter it out or, if there's fewer than 2 left, create
		//	an error dialog
		
	int ctr = 0;
	// A member inside a scroll pane is replaced by the pane, so the pane gets grouped and the
	// count reflects the pane's own lock. Nodes that are not VisualMember are never counted, so
	// they also force the filtering pass below.
	for (int i=0; i<obj.length; i++) {
		if (obj[i] instanceof VisualMember) {
			VisualMember m = (VisualMember)obj[i];
			DocumentNode parent = m.getParent();
			if (!m.isLocked() && parent instanceof VisualScrollPane) {
				obj[i] = parent;
				m = (VisualMember)parent;
			}
			if (!m.isLocked()) {
				ctr++;
			}
		}
	}
	
	// Dialogs only appear when something was dropped. For example, 3 leaves with one locked give
	// ctr 2, a warning, then a two-object group. A selection that needs no filtering goes straight
	// to grouping, whatever its size.
	if (obj.length != ctr) {
		DocumentNode[] t = new DocumentNode[ctr];
		ctr = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				VisualMember m = (VisualMember)obj[i];
				if (!m.isLocked()) {
					t[ctr++] = m;
				}
			}
		}
		obj = t;
		
		if (obj.length == 0) {
			MessageDialog.showErrorDialog(
				ed.getRootFrame(),
				Strings.Get("GroupingEditor.Error0"));
			return;
		} else if (obj.length == 1){
			MessageDialog.showErrorDialog(
				ed.getRootFrame(),
				Strings.Get("GroupingEditor.Error1"));
			return;
		} else {
			MessageDialog.showWarningDialog(
				ed.getRootFrame(),
				Strings.Get("GroupingEditor.Error2"),
				"locked.group.objects");
		}						
	}
	
	// Selecting the filtered array first makes the selection match what gets grouped, substituted
	// scroll panes included.
	ed.getSelectionModel().setSelection(obj);
	VisualGroup.group(ed, obj, asButton);
}

public void ungroup () {
	DocumentEditor ed = docManager.getSelectedDocumentEditor();
	DocumentNode[] nodes = getUngroupables (
		ed.getSelectionModel().getLeafObjects());
	
	// A LockedException is swallowed, so ungrouping then does nothing and shows no message.
	try {
		UngroupAction action = new UngroupAction (ed, nodes);
		ed.getActionManager().perform(action);
	} catch (LockedException e) { }
}

/**
 * Text bubbles are always taken, whatever their own ungroupable flag; when everythingUngroupable is
 * set, every group is taken.
 */
private DocumentNode[] getUngroupables (DocumentNode[] obj) {
	Vector v = new Vector();
	for (int i=0; i<obj.length; i++) {
		DocumentNode node = obj[i];
		// Only VisualGroup nodes survive, and their lock state is not checked here, unlike in
		// canUngroup.
		if (node instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup)node;
			if (TextBubbleEditor.isTextBubble(vg) ||
					everythingUngroupable || vg.isUngroupable()) {
				v.add(vg);
			}
		}
	}
	return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
}

/**
 * Shared by both object-menu items and dispatches on the event source; the menu always groups with
 * asButton false.
 */
ActionListener actionListener = new ActionListener () {
	public void actionPerformed (ActionEvent e) {
		if (e.getSource() == group) {
			group (false);
		} else if (e.getSource() == ungroup) {
			ungroup ();
		}
	}
};

/**
 * When true, the per-group isUngroupable flag is ignored, both in getUngroupables and in
 * canUngroup.
 */
boolean everythingUngroupable;

public GroupingEditor (SelectionModel selectionModel, DocumentManager docManager, boolean everythingUngroupable) {
	super(selectionModel);
	
	this.everythingUngroupable = everythingUngroupable;
		
	group = makeMenuItem (
		Strings.Get("GroupingEditor.Group"),
		Strings.Get("GroupingEditor.GroupShortcut"),
		Strings.getDefaultStrings(),
		"GroupingEditor.Group");
	ungroup = makeMenuItem (
		Strings.Get("GroupingEditor.Ungroup"),
		Strings.Get("GroupingEditor.UngroupShortcut"),
		Strings.getDefaultStrings(),
		"GroupingEditor.Ungroup");
		
	group.addActionListener (actionListener);
	ungroup.addActionListener (actionListener);
	
	this.docManager = docManager;
}

public void updateObjectMenu (JMenu objectMenu) {
	// The separator is only added when earlier editors already put items in the menu, so an empty
	// menu never starts with one.
	if (objectMenu.getItemCount() > 0) {
		objectMenu.addSeparator();
	}
	objectMenu.add (group);
	objectMenu.add (ungroup);
}

public void updateEditorLocale (Locale l) {
	group.updateLocale(l);
	ungroup.updateLocale(l);
	// The contextual items are plain JMenuItems that exist only after the first context menu.
	// Their text is re-read after the default strings are switched to the new locale.
	if (groupContextualItem != null) {
		Strings.getDefaultStrings().setLocale(l);
		groupContextualItem.setText(Strings.Get("GroupingEditor.Group"));
		ungroupContextualItem.setText(Strings.Get("GroupingEditor.Ungroup"));
	}
}

public boolean shouldShow () {
	if (!acceptsAllInSelection(true)) {
		return false;
	}
	// are all in the same visual canvas?
	DocumentNode[] b = getSelection();
	if (!checkSingleParentCanvas(b)) {
		return false;
	}
	return true;
}

/**
 * Compares each node's nearest VisualCanvas ancestor, by reference, with the first node's. An
 * empty array passes.
 */
protected boolean checkSingleParentCanvas(DocumentNode[] b) {
	if (b.length < 1) {
		return true;
	}
	DocumentNode a1 = b[0];
	DocumentNode groupParent = a1.getAncestor(VisualCanvas.class);
	for (int i = 1; i < b.length; i++) {
		DocumentNode a2 = b[i];
		DocumentNode myParent = a2.getAncestor(VisualCanvas.class);
		if(myParent != groupParent) {
			return false;
		}
	}
	return true;
}
	

public boolean acceptsObject (DocumentNode obj) {
	// Accepts only a member sitting directly on a VisualCanvas that is neither inside a table nor
	// itself a table, netcast, channel or episode.
	if (obj instanceof VisualMember) {
	    VisualMember m = (VisualMember) obj;
	    if(m.isDescendantOf(VisualTable.class)) { return false; }
	    if(!(m.getParent() instanceof VisualCanvas)) {
			return false;
	    }
	    //can't group tables
	    if(m instanceof VisualTable) { return false; }
	    // can't group netcast items
	    if ((m instanceof VisualNetcast)
	    	|| (m instanceof VisualNetcastChannel)
	    	|| (m instanceof VisualNetcastEpisode)
	    	)
	    {
	    	return false;
	    }
	    
	    return true;
	}
	return false;
}

public void updatePanel () {
	DocumentNode[] obj = selectionModel.getSelection();
	group.setEnabled(canGroup(obj));
	ungroup.setEnabled(canUngroup(obj));
}

public JPanel getPanel () {
	return null;
}

	JMenuItem groupContextualItem;

	JMenuItem ungroupContextualItem;
	
	/**
	 * Holds the nodes the contextual action selects before grouping or ungrouping; each
	 * updateContextualMenu call rewrites it.
	 */
	DocumentNode[] contextualArray=new DocumentNode[0];

public void updateContextualMenu (
	JPopupMenu menu,
	DocumentNode clickedObject,
	Point2D p
) {
	contextualArray = new DocumentNode[]{clickedObject};
	
	if (groupContextualItem==null) {
		groupContextualItem = new JMenuItem (Strings.Get("GroupingEditor.Group"));
		ungroupContextualItem = new JMenuItem (Strings.Get("GroupingEditor.Ungroup"));

		ActionListener actionListener =
			new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					Object src = e.getSource();

					// Reselecting the remembered nodes makes group and ungroup, which read the
					// live selection, act on what the menu was opened for. Any source other than
					// the group item ungroups.
					select(contextualArray, true);

					if (src == groupContextualItem) {
						group (false);
					} else {
						ungroup ();
					}
				}
			};
			
		groupContextualItem.addActionListener (actionListener);
		ungroupContextualItem.addActionListener (actionListener);
	}

	SelectionModel s = getSelectionModel();
	boolean canGroup, canUngroup;
	
	// Right-clicking inside the current selection offers actions on the whole selection. Clicking
	// outside it offers only ungrouping of the clicked object, because a single object can never
	// be grouped.
	if (s.contains(contextualArray)) {
		DocumentNode[] selection =
			s.getSelection();
		contextualArray = selection;
		canUngroup = canUngroup(selection);
		canGroup = canGroup(selection);
	} else {
		VisualComponent c = (VisualComponent)clickedObject;
		DocumentNode[] selection = new DocumentNode[] { c };
		canGroup = false;
		canUngroup = canUngroup (selection);
	}
	boolean shouldShow = canGroup || canUngroup;
	// A click on the canvas itself shows nothing, and shouldShow still vets the current selection
	// before the items are added.
	if (clickedObject instanceof VisualCanvas) {
		shouldShow = false;
	}
	if (shouldShow) {
		shouldShow = shouldShow();
	}
	
	if (shouldShow) {
		groupContextualItem.setEnabled (canGroup);
		ungroupContextualItem.setEnabled (canUngroup);
	
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menu.add (groupContextualItem);
		menu.add (ungroupContextualItem);
	}
}

/**
 * Needs all nodes under one canvas and more than one unlocked, accepted member. For example, 3
 * members with one locked give eligible 2, so grouping is allowed; non-member nodes add nothing to
 * the count.
 */
protected boolean canGroup (DocumentNode[] selection) {
	if(!checkSingleParentCanvas(selection)) {
		return false;
	}
	int eligible = 0;
	for (int i=0; i<selection.length; i++) {
		if (selection[i] instanceof VisualMember) {
			if (((VisualMember)selection[i]).isLocked()) {
				continue;
			}
			if(!acceptsObject(selection[i])) {
				continue;
			}
			eligible++;
		}
	}
	
	if (eligible > 1) {
		return true;
	}
	return false;
}

/**
 * Returns true at the first group that is ungroupable (or everythingUngroupable is set), unlocked
 * and accepted, so one such group is enough in a mixed selection.
 */
protected boolean canUngroup (DocumentNode[] selection) {
	for (int i=0; i<selection.length; i++) {
		if (selection[i] instanceof VisualGroup) {
			VisualGroup g = (VisualGroup)selection[i];
			if ((everythingUngroupable || g.isUngroupable()) && !g.isLocked()) {
				if(acceptsObject(g)) {
					return true;
				}
			}
		}
	}
	
	return false;
}

}
