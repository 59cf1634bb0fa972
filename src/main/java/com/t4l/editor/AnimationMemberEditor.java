/*
 * Editor for animation members other than GIF ones. It shows no panel of its own. A static helper
 * applies loop, show-controls and autoplay settings as a SetAnimationOptionsAction, and
 * getAnimation finds the member those settings concern. It listens to the document manager and
 * calls updatePanel after each such action.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetAnimationOptionsAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class AnimationMemberEditor extends Editor {
	DocumentManager docManager;

	/**
	 * Performs the action through the editor's action manager; a LockedException is caught here
	 * and does not reach the caller.
	 */
	public static void setAnimationSettings(DocumentEditor docEditor, boolean newLoop, boolean newShowControls, boolean newAutoplay) {
		try {
			SetAnimationOptionsAction action = new SetAnimationOptionsAction(docEditor, newLoop, newShowControls, newAutoplay);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}


    public DocumentManager getDocumentManager() { return docManager; }

	public AnimationMemberEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
        // actionListener is set by a field initializer, which runs before this constructor body,
        // so it is not null here even though it is declared below.
        docManager.addActionListener(actionListener);
	}

    ActionListener actionListener = new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              if (e.getSource() instanceof SetAnimationOptionsAction) {
                  updatePanel();
              }
            }
        };

	public JPanel getPanel() {
		return null;
	}
	
	public void updatePanel() {
    }
    
	public boolean acceptsObject(DocumentNode obj) { 
		if(obj instanceof VisualAnimationMember && !(obj instanceof VisualGIFAnimationMember)) return true;
		return false;
	}

	/**
	 * Checks the selection's leaf objects, so every leaf must be an animation member that is not a
	 * GIF member.
	 */
	public boolean shouldShow() {
        return acceptsAllObjects(getSelectionModel().getLeafObjects(), true);
	}    
    
	/**
	 * Prefers the leading selection, then the first qualifying node in the selection, and returns
	 * null when none qualifies.
	 */
	public VisualAnimationMember getAnimation() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualAnimationMember && !(obj instanceof VisualGIFAnimationMember)) {
			return (VisualAnimationMember) obj;
		}

		Object[] members = selectionModel.getSelection();
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof VisualAnimationMember && !(members[i] instanceof VisualGIFAnimationMember)) {
				return (VisualAnimationMember) members[i];
			}
		}
		return null;
	}


}
