/*
 * Resolves the current selection to text boxes, then reads or changes their vertical alignment
 * through undoable actions. A selected item counts as a text box directly, through a scroll pane's
 * first child, or through the children of a button group. getTextBoxes collects the distinct boxes
 * that both the setter and the getter use. The constructor listens on the document manager so that
 * the panel refreshes after any vertical-alignment action runs.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class TextVerticalAlignmentEditor extends Editor {

	public TextVerticalAlignmentEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame.getSelectionModel());
    docManager = applicationFrame.getDocumentManager();
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof TextVerticalAlignmentAction) {
          updatePanel();
        }
      }
    });
	}

	DocumentManager docManager;

	public boolean shouldShow() {
    return acceptsAllInSelection(true);
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    obj = getTextBox(obj);
    if (obj instanceof VisualTextBox) {
      return true;
    }
    return false;
	}

	/**
	 * Returns the text box an object stands for, or null when it stands for none. A group flagged
	 * as a button is searched child by child, and a scroll pane is unwrapped to its first child.
	 */
	protected VisualTextBox getTextBox(Object obj) {
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup)obj;
			if (vg.isButton()) {
				// Scanning from the last child means a later text box in the group is picked over
				// an earlier one.
				for (int i = vg.getChildCount() - 1; i >= 0; i--) {
					VisualMember m = (VisualMember)vg.getChildAt(i);
					if (m instanceof VisualScrollPane) {
						m = (VisualMember)m.getChildAt(0);
					}
					if (m instanceof VisualTextBox) {
						return (VisualTextBox)m;
					}
				}
			}
		}
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			return (VisualTextBox)obj;
		}
		return null;
	}
	
	/**
	 * Replaces each selected object by its text box in place and nulls repeats, then copies the
	 * survivors in selection order. For example, the selection [button holding T, T, plain shape]
	 * becomes [T, null, null] and yields [T], so T is counted once.
	 */
	public VisualTextBox[] getTextBoxes() {
		Object[] obj = getSelectionModel().getSelection();
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			obj[i] = getTextBox(obj[i]);
			for (int j = 0; j < i; j++) {
				if (obj[i] == obj[j]) {
					obj[i] = null;
				}
			}
			if (obj[i] != null) {
				ctr++;
			}
		}
		VisualTextBox[] tb = new VisualTextBox[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {
				tb[ctr++] = (VisualTextBox)obj[i];
			}
		}
		return tb;
	}

	/**
	 * With no text boxes this returns before asking for a document editor, so nothing is
	 * performed. Any failure while building or performing the action is printed, not thrown.
	 */
	public void setVerticalTextAlignment(int alignment) {
		VisualTextBox[] tb = getTextBoxes();
		if (tb.length == 0) {
			return;
		}
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(docEditor, tb, alignment);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
  }
  
  /**
   * Prefers the leading selection's text box and falls back to the first distinct one from
   * getTextBoxes. When the selection holds no text box, it returns the constant 1.
   */
  public int getVerticalTextAlignment() {
		Object obj = getSelectionModel().getLeadingSelection();
		obj = getTextBox(obj);
		if (obj == null) {
			Object[] textBoxes = getTextBoxes();
			if (textBoxes.length > 0) {
				obj = textBoxes[0];
			}
		}
		if (obj == null) {
			return 1;
		}
    return ((VisualTextBox)obj).getVerticalAlignment();
  }
}
