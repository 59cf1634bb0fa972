/*
 * Provides one object-menu item that flattens the current selection into an image by performing a
 * FlattenToImageAction on the selected document editor's action manager; updatePanel decides when
 * the item is enabled.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Used to convert a selection to an image. Can only be used on a
 * selection containing more than one object, or on a single object
 * that is not an image, and only if nothing selected is locked.
 */

public class ImageConverterEditor extends Editor {

public ImageConverterEditor (
	SelectionModel 	selectionModel,
	DocumentManager docManager
) {
	super (selectionModel);
	
	this.docManager = docManager;
	// This class keeps its own selectionModel field, used by the listener and by updatePanel, and
	// sets it to the same model that is passed to super.
	this.selectionModel = selectionModel;

	menuItem = new LocalizedMenuItem(
		Strings.getDefaultStrings(), "ImageConverterEditor.Menu");
	// actionListener is a field initializer, so it is already set when this line runs.
	menuItem.addActionListener(actionListener);
}

LocalizedMenuItem menuItem;
ActionListener actionListener = new ActionListener () {
	public void actionPerformed (ActionEvent e) {
		// The whole selection is passed, non-members included, and a LockedException is swallowed
		// without a message.
		try {
			FlattenToImageAction action = new FlattenToImageAction(
				docManager.getSelectedDocumentEditor(),
				selectionModel.getSelection());
			docManager.getSelectedDocumentEditor().getActionManager().
				perform (action);
		} catch (LockedException ex) {
		}
	}
};

public boolean shouldShow (){
    return acceptsLeadingSelection();
}

public boolean acceptsObject(DocumentNode obj){
	if(obj instanceof VisualMember) { return true; }
	return false; 
}

public JPanel getPanel(){ return null; }

public void updatePanel(){
	Object[] obj = selectionModel.getSelection();
	int ctr = 0;
	boolean allImages = true;
	boolean anyLocked = false;
	
	for (int i=0; i<obj.length; i++){
		if (obj[i] instanceof VisualComponent){
			if (((VisualComponent)obj[i]).isLocked()){
				anyLocked = true;
			}
		}
		// Non-member entries are nulled out in the returned array and not counted.
		if (obj[i] instanceof VisualMember){ 
			ctr++; 
		    if (!(obj[i] instanceof VisualImage)){
		    	allImages = false;
		    }
		} else {
		    obj[i] = null;
		}
	}
	
	// Disabled when there are no members, a single image member, or any locked component. For
	// example, an image plus one other member gives ctr 2 and enables the item.
	if (ctr == 1 && allImages ||
		ctr == 0 ||
		anyLocked
	) {
		menuItem.setEnabled(false);
	} else {
		menuItem.setEnabled(true);
	}
}

public void updateObjectMenu (JMenu objectMenu){
	if (objectMenu.getItemCount() > 0) {
	    objectMenu.addSeparator();
	}
	objectMenu.add(menuItem);
}

DocumentManager docManager;
SelectionModel selectionModel;

public void updateEditorLocale (Locale l) {
	menuItem.updateLocale(l);
}

}
