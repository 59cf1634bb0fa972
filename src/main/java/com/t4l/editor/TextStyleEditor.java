/*
 * Edits the alignment of text boxes in the selection, whether they are selected directly, through
 * a scroll pane or inside a button group. The panel is refreshed whenever the document manager
 * reports a SetAlignmentAction. recordAlignment writes each text box's alignment into the selected
 * document editor under "alignment." plus a class name, for menu states. setAlignment applies a
 * new alignment through a SetAlignmentAction on the deduplicated text boxes from getTextBoxes.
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
import com.t4l.visual.action.SetAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public abstract class TextStyleEditor extends FontEditor {

    /**
     * Class names seen by recordAlignment, created lazily; used to clear every recorded key when
     * null is passed.
     */
    private Vector registeredTypes;
    DocumentManager docManager;

    public TextStyleEditor(ApplicationFrame f) {
        super(f.getSelectionModelDelegate(), f.getDocumentManager());
        this.docManager = f.getDocumentManager();
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof SetAlignmentAction) {
                    updatePanel();
                }
            }
        });
    }

    public boolean shouldShow() {
        return acceptsLeafNodesInSelection(false);
    }

    /**
     * Uses this class's getTextBox, so a group is accepted only when it is a button.
     */
    public boolean acceptsObject(DocumentNode obj) {
        obj = getTextBox(obj);
        if (obj instanceof VisualTextBox) {
            return true;
        }
        return false;
    }

    /**
     * The key comes from the class of obj before unwrapping, so a scroll pane records its child's
     * alignment under the scroll pane's class name. The method then recurses into the node's
     * children, so a group's descendants record their own keys.
     */
    public void recordAlignment(Object obj) {
        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }
        String key = null;
        if (obj != null) {
            key = obj.getClass().getName();
            if (!registeredTypes.contains(key)) {
                registeredTypes.add(key);
            }
        }
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }
        if (obj instanceof VisualTextBox) {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return;
            }
            docEditor.set(
            new StringBuffer("alignment.").append(key).toString(),
            new Integer(((VisualTextBox)obj).getAlignment()));
        }
        else if (obj == null) { //signal to clear menu states
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return;
            }
            for (int a=0; a<registeredTypes.size(); a++) {
                key = (String)registeredTypes.get(a);
                docEditor.set(new StringBuffer("alignment.").append(key).toString(), null);
            }
        }
        if (obj instanceof DocumentNode) {
            DocumentNode node = (DocumentNode)obj;
            int count = node.getChildCount();
            for (int a=0; a<count; a++) {
                recordAlignment(node.getChildAt(a));
            }
        }
    }

    public int getAlignment() {
        return getAlignment(getVisualTextBox());
    }

    public int getAlignment(VisualTextBox tb) {
        if (tb == null) {
            return 0;
        }
        return tb.getAlignment();
    }

    /**
     * Returns the alignment shared by all selected text boxes, or -1 when there are none or they
     * differ: alignments 0 and 0 give 0, while 0 and 2 give -1.
     */
    public int getSharedAlignment() {
        int a = -1;
        VisualTextBox[] vtb = getTextBoxes();
        for (int i=0; i<vtb.length; i++) {
            int va = vtb[i].getAlignment();
            if (a == -1) {
                a = va;
            }
            else if (a != va) {
                return a = -1;
            }
        }
        return a;
    }

    /**
     * The leading selection is tried first and also updates the menu state; the fallback scan over
     * leaf objects does not.
     */
    protected VisualTextBox getVisualTextBox() {
        VisualTextBox vtb = getTextBox(selectionModel.getLeadingSelection());
        if (vtb != null) {
            recordAlignment(vtb); //set the menu state
            return vtb;
        }
        Object[] leafObjects = selectionModel.getLeafObjects();
        for (int a=0; a<leafObjects.length; a++) {
            VisualTextBox textBox = getTextBox(leafObjects[a]);
            if (textBox != null) {
                return textBox;
            }
        }
        return null;
    }

    protected int getVisualTextBoxCount() {
        return getTextBoxes().length;
    }

    /**
     * Alignment codes as used here: 0 is left, 1 is center, 2 is right.
     */
    public void setLeftAlignment() {
        setAlignment(0);
    }

    public void setRightAlignment() {
        setAlignment(2);
    }

    public void setCenterAlignment() {
        setAlignment(1);
    }

    /**
     * Does nothing when no text boxes are selected. Any exception, including one from a missing
     * document editor, is printed and no action is performed; the selection stays unchanged.
     */
    public void setAlignment(int z) {
        VisualTextBox[] tb = getTextBoxes();
        if (tb.length == 0) {
            return;
        }
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            SetAlignmentAction action = new SetAlignmentAction(
            docEditor, tb, z
            );
            action.setSelectionAfterAction(
            docEditor.getSelectionModel().getSelection()
            );
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is replaced by its text box and nulled if an earlier entry gave the same one, so
     * a scroll pane selected together with its text box yields one result.
     */
    public VisualTextBox[] getTextBoxes() {
        Object[] obj = getSelectionModel().getSelection();
        int ctr = 0;
        //remove redundant entries and non-VisualTextBoxes
        for (int a=0; a<obj.length; a++) {
            obj[a] = getTextBox(obj[a]);
            for (int b=0; b<a; b++) {
                if (obj[a] == obj[b]) {
                    obj[a] = null;
                }
            }
            if (obj[a] != null) {
                ctr++;
            }
        }
        VisualTextBox[] tb = new VisualTextBox[ctr];
        ctr = 0;
        for (int a=0; a<obj.length; a++) {
            if (obj[a] != null) {
                tb[ctr++] = (VisualTextBox)obj[a];
            }
        }
        return tb;
    }

    /**
     * Only groups that are buttons are searched, from the last child to the first; other groups
     * give null.
     */
    protected VisualTextBox getTextBox(Object obj) {
        if (obj instanceof VisualGroup) {
            VisualGroup vg = (VisualGroup)obj;
            if (vg.isButton()) {
                for (int a=vg.getChildCount() - 1; a>=0; a--) {
                    VisualMember m = (VisualMember)vg.getChildAt(a);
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

}
