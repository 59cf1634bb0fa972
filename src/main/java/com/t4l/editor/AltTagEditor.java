/*
 * Lets the user set the alt tag of the selected images, animations, animation members, boxes,
 * groups and shapes through a text dialog, offered both in the object menu and in the contextual
 * menu. Both menu items share actionListener, which calls edit. edit prefills the dialog with the
 * leading node's name and applies the answer as one SetAltTagAction through the selected document
 * editor's action manager. The contextual item is only created on the first contextual menu, so
 * later code touching it checks for null.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Modify the alt tag of valid object(s) (images, animations, boxes, groups, shapes).
 */

public class AltTagEditor extends Editor {
    JMenuItem editTag;
    DocumentManager docManager;
    SelectionModel selectionModel;
    JMenuItem nameContextualItem;
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == editTag || src == nameContextualItem) {
                edit();
            }
        }
    };

    /**
     * Returns without change on an empty selection, a lead that is not a VisualMember, or null
     * dialog text. A dialog return value of -1 or 0 instead throws UserCancelledException to the
     * caller.
     */
    public void edit() {

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        Object[] objs = selectionModel.getSelection();

        if (objs.length < 1) return;
        Object lead = selectionModel.getLeadingSelection();
        if (lead instanceof VisualMember == false) return;

        String oldValue = ((VisualMember) lead).getName();

        String msg = Strings.Get("AltTagEditor.DialogMessage");
        String title = Strings.Get("AltTagEditor.Title");

        CustomInputDialog altTagEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
        Object newValue = altTagEditorDialog.getText();

        if (newValue == null) return;

        // handle the result now
        if (altTagEditorDialog.getReturnVal() == -1 || altTagEditorDialog.getReturnVal() == 0)
            throw new UserCancelledException();


        // Any failure while performing the action is reported to the user in an error dialog.
        try {
            // The new text goes to every selected node, not only the lead whose name prefilled the
            // dialog.
            Long key = new Long(System.currentTimeMillis());
            SetAltTagAction ta = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
            docEditor.getActionManager().perform(ta);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(docEditor.getRootFrame(), e.getMessage() != null ? e.getMessage() : e.toString(), title, JOptionPane.ERROR_MESSAGE);
        }


    }

    public AltTagEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;
        this.selectionModel = selectionModel;

        // The listener field is initialized before this body runs, so it can be attached here.
        editTag = makeMenuItem(Strings.Get("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");

        editTag.addActionListener(actionListener);

    }


    /**
     * Offered only when every selected node passes acceptsObject.
     */
    public boolean shouldShow() {
        return acceptsAllObjects(getSelectionModel().getSelection(), true);
    }

    /**
     * Rejects netcasts, episodes and channels; accepts images, animations,
     * animation members, boxes, groups and shapes.
     */
    public boolean acceptsObject(DocumentNode dn) {
        if (dn instanceof VisualNetcast || dn instanceof VisualNetcastChannel || dn instanceof VisualNetcastEpisode) return false;
        if (dn instanceof VisualImage) return true;
        if (dn instanceof VisualAnimation) return true;
        if (dn instanceof VisualAnimationMember) return true;
        if (dn instanceof VisualBox) return true;
        if (dn instanceof VisualGroup) return true;
        if (dn instanceof VisualShape) return true;
        return false;
    }

    public JPanel getPanel() {
        return null;
    }

    public void updatePanel() {
        return;
    }

    public void updateObjectMenu(JMenu objectMenu) {
        if (objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }
        objectMenu.add(editTag);
    }

    DocumentNode[] contextualArray = new DocumentNode[0];

    /**
     * The contextual item is built on first use and reused afterwards. It is added only for an
     * accepted clicked node, after a separator if the menu already has entries, and is disabled
     * while that node is locked.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        contextualArray = new DocumentNode[]{clickedObject};
        if (nameContextualItem == null) {
            nameContextualItem = makeMenuItem(Strings.Get("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");
            nameContextualItem.addActionListener(actionListener);
        }

        if (acceptsObject(clickedObject)) {
            boolean locked = ((VisualComponent) clickedObject).isLocked();
            nameContextualItem.setEnabled(locked == false);
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
            menu.add(nameContextualItem);

        }

    }

    /// Localization updates

    public void updateEditorLocale(Locale l) {
        ((LocalizedMenuItem) editTag).updateLocale(l);
        // Stays null until the first contextual menu has been built.
        if (nameContextualItem != null) {
            ((LocalizedMenuItem) nameContextualItem).updateLocale(l);
        }
    }
}
