/*
 * Supplies four draw-order commands (one step forward, one step backward, to front, to back) for
 * selected document nodes, both in the object menu and in a right-click popup. Each command, from
 * either menu, ends in a ChangeOrderAction built from the root frame and a direction code and
 * performed through the selected document editor's action manager. shouldShow decides whether the
 * commands appear at all, while canMoveUp and canMoveDown decide which ones are enabled.
 * updatePanel reruns those checks on the current selection whenever the document manager reports a
 * ChangeOrderAction. The popup items are created on first use and share one listener that
 * reselects the clicked object before running the same move methods.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Editor for changing the order in which objects are drawn on the screen.
 */
public class OrderEditor extends Editor {

    /**
     * Object-menu items, each built with a shortcut; their enabled state is set in pairs by
     * setMoveUpEnabled and setMoveDownEnabled.
     */
    LocalizedMenuItem moveUp;
    LocalizedMenuItem moveDown;
    LocalizedMenuItem toFront;
    LocalizedMenuItem toBack;
    /**
     * Source of the selected document editor and the root frame for every move, and of
     * ChangeOrderAction notifications.
     */
    DocumentManager docManager;
    SelectionModel selectionModel;

    /** Move a document object up one step (e.g. forward) */
    public void moveUp() {
        // The action is performed on whichever document editor is selected at call time, not on
        // one stored in this editor.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            // direction 0: one step forward
            ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame)docManager.getRootFrame(), 0);
            // A LockedException from perform is caught and dropped, so callers of these move
            // methods never see it.
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) { /* ignore */
        }
    }

    /** Move document object down one step (e.g. backward) */
    public void moveDown() {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            try {
                // direction 1: one step backward
                ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame)docManager.getRootFrame(), 1);
                docEditor.getActionManager().perform(action);
            } catch (LockedException e) { /* ignore */
            }
    }

    /** Move document object to the top */
    public void moveToFront() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            // direction 2: to the front
            ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame)docManager.getRootFrame(), 2);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) { /* ignore */
        }
    }

    /** Move document object to the back */
    public void moveToBack() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            // direction 3: to the back
            ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame)docManager.getRootFrame(), 3);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) { /* ignore */
        }
    }

    /**
     * Listener for menu commands
     */
    ActionListener actionListener = new ActionListener() {
        // Dispatches by comparing the event source with the four object-menu items by identity;
        // any other source is ignored.
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj == moveUp) {
                moveUp();
            } else if (obj == moveDown) {
                moveDown();
            } else if (obj == toFront) {
                moveToFront();
            } else if (obj == toBack) {
                moveToBack();
            }
        }
    };

    /**
     * Set only by the public constructor, after the private one has finished; updateContextualMenu
     * reads it.
     */
    ApplicationFrame applicationFrame;
    
    public OrderEditor(ApplicationFrame frame) {
        // A null frame fails here with a NullPointerException, before the private constructor's
        // own null check runs.
        this(frame.getSelectionModel(), frame.getDocumentManager());
        applicationFrame = frame;
    }

    private OrderEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        // Both collaborators are required because every move, menu check and refresh goes through
        // them.
        if (selectionModel == null || docManager == null) {
            throw new NullPointerException();
        }

        this.docManager = docManager;
        this.selectionModel = selectionModel;

        // Create menu items

        moveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"),
                              Strings.Get("OrderEditor.BringForwardShortcut"),
                              Strings.getDefaultStrings(),
                              "OrderEditor.BringForwardMenu");
        
        moveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"),
                                Strings.Get("OrderEditor.SendBackwardShortcut"),
                                Strings.getDefaultStrings(),
                                "OrderEditor.SendBackwardMenu");
        
        toFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"),
                               Strings.Get("OrderEditor.BringToFrontShortcut"),
                               Strings.getDefaultStrings(),
                               "OrderEditor.BringToFrontMenu");
        
        toBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"),
                              Strings.Get("OrderEditor.SendToBackShortcut"),
                              Strings.getDefaultStrings(),
                              "OrderEditor.SendToBackMenu");

        // All four items share one listener, which tells them apart by event source.
        moveUp.addActionListener(actionListener);
        moveDown.addActionListener(actionListener);
        toFront.addActionListener(actionListener);
        toBack.addActionListener(actionListener);

        // Keeps the enabled states current: after any reorder is performed, the items are
        // recomputed for the new positions.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof ChangeOrderAction) {
                    updatePanel();
                }
            }
        });

    }

    /**
     * @return true if the order commands should be shown.  This is true
     *         when the canvas panel is not in marquee mode, no selected
     *         object is a visual canvas, and the selected objects all have
     *         the same parent on the current canvas.
     */
    public boolean shouldShow() {
        VisualCanvas currentCanvas = null;

        if (docManager.getRootFrame() instanceof ApplicationFrame) {
            VisualCanvasPanel vcp = ((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
            if (vcp != null) {
                int mode = vcp.getMode();
                // In marquee mode nothing is offered, whatever is selected.
                if (mode == VisualCanvasPanel.MARQUEE_MODE) {
                    return false;
                }
                currentCanvas = vcp.getCanvas();
            }
            if (vcp == null || vcp.getCanvas() == null) // if there is no canvas...don't show
                return false;
        }

        VisualCanvas leadingCanvas = null;

        DocumentNode leading = getSelectionModel().getLeadingSelection();

        // A selected canvas itself cannot be reordered, so the commands are hidden.
        if (leading instanceof VisualCanvas)
            return false;

        if (leading instanceof VisualMember)
            leadingCanvas = ((VisualMember) leading).getCanvas();

        // Hides the commands when the leading selection lives on a canvas other than the one shown
        // in the panel.
        if (leadingCanvas != null && leadingCanvas != currentCanvas) {
            return false;
        }

        DocumentNode[] obj = getSelectionModel().getSelection();
        // Only root objects of the selection are compared, so the loop below works on the filtered
        // array rather than every selected node.
        obj = DocumentNodeUtils.filterRootObjects(obj);

        DocumentNode parent = null;

        for(int i =0; i < obj.length; i++) {
            // instanceof is false for null, so null entries are skipped without affecting the
            // parent check.
            if (obj[i] instanceof DocumentNode) {
                DocumentNode n = obj[i].getParent();
                if (obj[i] instanceof VisualCanvas) {
                    return false;
                }
                // The first parent that is a VisualMember fixes leadingCanvas if it was still
                // unset; any later parent on a different canvas hides the commands.
                if (n instanceof VisualMember) {
                    if (leadingCanvas == null)
                        leadingCanvas = ((VisualMember) n).getCanvas();
                    else if (((VisualMember) n).getCanvas() != leadingCanvas)
                        return false;
                }

                // Example: nodes A and B under group G, then C under group H; A sets parent to G,
                // B matches, C finds H differs from G and returns false.
                if (parent != null && parent != n) {
                    // This object has a different parent than the previous
                    // one.  So, this selection does not have objects that
                    // all derive from the same parent.
                    return false;
                }
                parent = n;
            }
        }
        // Also reached for an empty selection, since the loop then never runs.
        return true;
    }

    /**
     * Rejects canvases; instanceof also makes null return false.
     */
    public boolean acceptsObject(DocumentNode obj) {
        // no canvas
        if (obj instanceof VisualCanvas) return false;
        // Must be a document object
        return (obj instanceof DocumentNode);
    }

    /**
     * No settings panel is supplied; this editor works only through menu items.
     */
    public JPanel getPanel() {
        return null;
    }

    /**
     * True when at least one parent of the given nodes reports it can move them up, unless a
     * selected VisualComponent is locked. Example: two nodes whose single parent says yes, one of
     * them locked, gives false. No parents at all gives false.
     */
    public boolean canMoveUp(DocumentNode[] obj) {
        boolean canMoveUp = false;
        DocumentNode[] parents = DocumentNodeUtils.getParents(obj);
        if (parents.length != 0) {
            for (int i=0; i < parents.length ; i++) {
                if (parents[i].canMoveUp(obj))
                    canMoveUp = true;
            }
        }

        // The lock check overrides any parent's answer, so one locked component disables moving
        // the whole set.
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                if (((VisualComponent) obj[i]).isLocked()) {
                    return false;
                }
            }
        }

        return canMoveUp;
    }

    /**
     * Mirrors canMoveUp, asking each parent canMoveDown; an empty parent list or any locked
     * VisualComponent yields false.
     */
    public boolean canMoveDown(DocumentNode[] obj) {
        boolean canMoveDown = false;
        DocumentNode[] parents = DocumentNodeUtils.getParents(obj);

        if (parents.length != 0) {
            for (int i=0; i < parents.length ; i++) {
                if (parents[i].canMoveDown(obj))
                    canMoveDown = true;
            }
        }

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                if (((VisualComponent) obj[i]).isLocked()) {
                    return false;
                }
            }
        }
        
        return canMoveDown;
    }

    public void updatePanel() {
        // Reads the raw selection, not the root-filtered array that shouldShow uses.
        DocumentNode[] obj = selectionModel.getSelection();

        setMoveUpEnabled(canMoveUp(obj));
        setMoveDownEnabled(canMoveDown(obj));
    }

    public void setMoveUpEnabled(boolean enabled) {
        // Bring-to-front is tied to bring-forward because both move toward the front; if one step
        // forward is impossible, so is moving to the front.
        moveUp.setEnabled(enabled);
        toFront.setEnabled(enabled);
    }

    public void setMoveDownEnabled(boolean enabled) {
        // Send-to-back is likewise tied to send-backward.
        moveDown.setEnabled(enabled);
        toBack.setEnabled(enabled);
    }

    public void updateObjectMenu(JMenu objectMenu) {

        if (!shouldShow())
            return;

        // Adds a separator only when other editors have already put items in the menu, so the menu
        // never starts with one.
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();

        objectMenu.add(toFront);
        objectMenu.add(moveUp);
        objectMenu.add(toBack);
        objectMenu.add(moveDown);
    }

    public void updateEditorLocale(Locale locale) {
        moveUp.updateLocale(locale);
        moveDown.updateLocale(locale);
        toFront.updateLocale(locale);
        toBack.updateLocale(locale);

        // The four contextual items are created together in updateContextualMenu, so checking one
        // for null covers all four; before the first popup they do not exist.
        if (contextualToFront != null) {
            contextualToFront.updateLocale(locale);
            contextualMoveUp.updateLocale(locale);
            contextualToBack.updateLocale(locale);
            contextualMoveDown.updateLocale(locale);
        }            
    }

    /**
     * Returns true here, so updateContextualMenu passes its first check unless a subclass
     * overrides this.
     */
    public boolean useContextualMenus() {
        return true;
    }

    /**
     * Holds the object most recently right-clicked; the single contextual listener reads it at
     * click time, not when the popup was built.
     */
    DocumentNode[] contextualObjectArray = new DocumentNode[0];
    /**
     * Guards against adding the contextual listener again on every popup, which would run each
     * command once per added listener.
     */
    boolean contextListenerAdded;

    LocalizedMenuItem contextualToFront;
    LocalizedMenuItem contextualMoveUp;
    LocalizedMenuItem contextualToBack;
    LocalizedMenuItem contextualMoveDown;
    
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {

        if (!useContextualMenus())
            return;
        
        // No reordering while a text box is being edited
        if (applicationFrame.isTextBoxInEditingMode())
            return;

        // Check to see whether the order commands should be shown
        if (!shouldShow()) {
            return;
        }

        if (contextualToFront == null)  {
            // Unlike the object-menu items, these pass null where a shortcut string would go.
            contextualToFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"), null,
                                            Strings.getDefaultStrings(),
                                            "OrderEditor.BringToFrontMenu");
            contextualMoveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"), null,
                                            Strings.getDefaultStrings(),
                                            "OrderEditor.BringForwardMenu");
            contextualToBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"), null,
                                            Strings.getDefaultStrings(),
                                            "OrderEditor.SendToBackMenu");
            contextualMoveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"), null,
                                            Strings.getDefaultStrings(),
                                            "OrderEditor.SendBackwardMenu");
        }

        // Enabled states reflect only the clicked object, not the whole current selection.
        contextualObjectArray = new DocumentNode[] { clickedObject };
        boolean canMoveUp = canMoveUp(contextualObjectArray);
        boolean canMoveDown = canMoveDown(contextualObjectArray);

        contextualMoveUp.setEnabled(canMoveUp);
        contextualToFront.setEnabled(canMoveUp);
        contextualMoveDown.setEnabled(canMoveDown);
        contextualToBack.setEnabled(canMoveDown);

        if (!contextListenerAdded) {
            contextListenerAdded = true;
            // A separate local listener from the actionListener field; it is added once and serves
            // every later popup.
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Always select this object BEFORE a command is executed
                    select (contextualObjectArray,false);
                    // The move methods build a ChangeOrderAction from the frame and a direction
                    // code alone, with no object list, so the select call above has to run before
                    // the dispatch.
                    if (e.getSource() == contextualMoveUp)
                        moveUp();
                    else if (e.getSource() == contextualMoveDown)
                        moveDown();
                    else if (e.getSource() == contextualToBack) 
                        moveToBack();
                    else if (e.getSource() == contextualToFront)
                        moveToFront();
                }
            };

            contextualToFront.addActionListener(actionListener);
            contextualToBack.addActionListener(actionListener);
            contextualMoveUp.addActionListener(actionListener);
            contextualMoveDown.addActionListener(actionListener);
        }

        // Uses the component count so that a separator is added only after items that other
        // editors already placed in the popup.
        int count = menu.getComponentCount();

        if (count > 0) {
            menu.addSeparator();
        }

        // Same order as the object menu: to front, forward, to back, backward.
        menu.add(contextualToFront);
        menu.add(contextualMoveUp);
        menu.add(contextualToBack);
        menu.add(contextualMoveDown);
    }
    
}
