/*
 * Presents the frames document as a tree and keeps it in step with the owning FRWindow, whose tree
 * model, selection model, action managers and menus it reads and drives. Each row gets an icon
 * chosen from the node's type, and empty placeholder text boxes get a localized display name.
 * Expand and collapse events recount how many rows can be opened or closed, and menus refresh when
 * those counts change. Drops are handled two ways: external transferables become an AddAction,
 * while nodes dragged within the tree become a ReorderAction. A right-click popup reuses one menu
 * whose items mirror the window's own commands.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.swing.VisualTree;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

///////////////////////////////////////////////////////////////////////
/// Class: FRFrameTree
///////////////////////////////////////////////////////////////////////
class FRFrameTree extends VisualTree implements Localizable {
	/**
	 * Each icon is loaded once, when the class initializes, and getIcon(DocumentNode) picks among
	 * them.
	 */
	public static final Icon DEFAULT_TEXT_ICON = Tech4Learning.getIcon("frames/resources/fl_textobject.png");
        public static final Icon DEFAULT_SHAPE_ICON= Tech4Learning.getIcon("frames/resources/fl_shapeobject.png");
        public static final Icon DEFAULT_IMAGE_ICON = Tech4Learning.getIcon("frames/resources/fl_imageobject.png");
        public static final Icon DEFAULT_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_frame.png");
        public static final Icon DEFAULT_EMPTY_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_blankframe.png");
        public static final Icon DEFAULT_GROUP_ICON = Tech4Learning.getIcon("frames/resources/fl_framegroup.png");
        public static final Icon DEFAULT_TRANSITION_GROUP_ICON = Tech4Learning.getIcon("frames/resources/fl_transitiongroup.png");

        /**
         * Collapsible counts expanded visible rows and expandable counts collapsed visible rows
         * that have children; both are written only by updateCollapsibleCounts.
         */
        int collapsible = 0;
        int expandable = 0;
        /**
         * Rows are checked one by one: an expanded row adds to collapsible, and a collapsed row
         * adds to expandable only if its node has children, because leaves also report as
         * collapsed. Example: root expanded, one child collapsed holding two nodes, one leaf gives
         * collapsible 1 and expandable 1. Window menus are refreshed only when either count
         * differs from its previous value.
         */
        public void updateCollapsibleCounts() {
            int oldCollapsible = collapsible;
            int oldExpandable = expandable;
            collapsible = 0;
            expandable = 0;
            // getRowCount covers only visible rows, so nodes hidden under a collapsed ancestor are
            // not counted.
            for (int row=0; row < getRowCount(); row++) {
                if (isExpanded(row)) {
                    collapsible ++;
                } else if (isCollapsed(row)) {
                    TreePath path = getPathForRow(row);
                    if (path != null) {
                        TreeNode node = (TreeNode) path.getLastPathComponent();
                        if (node != null && node.getChildCount() > 0) {
                            expandable++;
                        }
                    }
                }
            }
            if (oldCollapsible!= collapsible || oldExpandable != expandable) {
                this.frWindow.updateMenus();
            }
        }
        /**
         * Registered in the constructor, this keeps both counts current after every expand and
         * collapse.
         */
        TreeExpansionListener treeExpansionListener = new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent e) {
                updateCollapsibleCounts();
            }
            public void treeExpanded(TreeExpansionEvent e) {
                updateCollapsibleCounts();
            }
        };
        /**
         * Returns the value stored by the last recount, not a fresh walk of the rows.
         */
        public int getCollapsibleNodeCount() {
            return collapsible;
        }
        public int getExpandableNodeCount() {
        	return expandable;
        }
        /**
         * The window this tree belongs to.
         */
        FRWindow frWindow;
        /**
         * Construct the tree editor
         */
        public FRFrameTree(FRWindow frWindow) {
            // The tree shares the document editor's selection model, so selecting a row and
            // selecting the node elsewhere are the same selection.
            super(frWindow.docEditor, frWindow.docEditor.getSelectionModel());
            this.setBackground(Color.white);
            this.frWindow = frWindow;

            // For cut,copy,paste we have to override our own actions
            this.getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME),
                                    new ClipboardAction(this,frWindow.actions.cut));
            // These entries, together with the cut entry just above, are keyed by the names of
            // TransferHandler's default actions, so the tree's standard key bindings reach
            // ClipboardAction and the window's handlers rather than the default transfer handling.
            this.getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME),
                                    new ClipboardAction(this,frWindow.actions.copy));
            this.getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME),
                                    new ClipboardAction(this,frWindow.actions.paste));

            // Must run after frWindow is assigned, because the reload reads frWindow.treeModel.
            this.reloadAnimation();
            this.addTreeExpansionListener(treeExpansionListener);
	    this.setBackground(Color.white);
	    // Selecting a node whose ancestors are collapsed will not expand them.
	    super.setExpandsSelectedPaths(false);
            // Used by showPopupMenu to decide whether grouping and ungrouping are enabled.
            this.groupEditor = new FramesGroupingEditor(frWindow);
        }

        /**
         * A VisualGroup parent refuses every child. For other document-node parents, only the
         * first candidate is tested with TreePosition.canAcceptChild. When the parent is not a
         * document-node view, or the first candidate is not a DocumentNode, the superclass
         * decides.
         */
        protected boolean canAcceptChildren(SurveyableNode parent, Object [] possibleChildren) {
            if (parent instanceof DocumentNode.TreeNodeView) {
                DocumentNode node = ((DocumentNode.TreeNodeView)parent).getDocumentNode();
                if (node instanceof VisualGroup) {
                    return false;
                }
                if (possibleChildren != null && possibleChildren.length > 0 && 
                    possibleChildren[0] instanceof DocumentNode) {
                    DocumentNode[] tn = new DocumentNode[] { (DocumentNode) possibleChildren[0] };
                    return TreePosition.canAcceptChild(node,tn,false);
                }
            }
            return super.canAcceptChildren(parent, possibleChildren);
        }
            
        /**
         * Collapsing a row hides its descendants and shifts later rows up, and the loop re-reads
         * getRowCount, so it moves on to the next visible row. Nested rows hidden by an earlier
         * collapse are never visited.
         */
        public void collapseNodes() {
            for (int row=0; row < getRowCount(); row++) {
                if (isExpanded(row)) {
                    collapseRow(row);
                }
            }
        }
        /**
         * Expanding a row inserts its children right after it, and the growing row count lets the
         * loop visit them, so one pass opens the visible tree down to its leaves.
         */
        public void expandNodes() {
            for (int row=0; row < getRowCount(); row++) {
                if (! isExpanded(row)) {
                    expandRow(row);
                }
            }
        }

/**
 * Keyboard clipboard commands go through this instead of the wrapped action's own actionPerformed.
 * A new ActionEvent is built with the wrapped action as source, id 0 and its NAME as the command
 * string, and it is handed to the window's action listener. A missing NAME gives a null command.
 */
static class ClipboardAction extends AbstractAction {
    AbstractAction action;
    final FRFrameTree frameTree;
    public ClipboardAction(FRFrameTree t, AbstractAction action) {
        this.frameTree = t;
        this.action = action;
    }
    public void actionPerformed(ActionEvent e) {
        Object name = action.getValue(Action.NAME);
        if (name != null) name = name.toString();
        frameTree.frWindow.actionListener.actionPerformed(
                                                          new ActionEvent(action, 0, (String) name));
    }
}
        /**
         * Only a text box with no "name" value that clears its text when editing begins gets the
         * localized empty-text-box label. Every other node returns null.
         */
        public String getPreferredRenderedName(DocumentNode obj) {
            if (TextBubbleEditor.isTextOrTextBubble(obj)) {
                VisualTextBox t = TextBubbleEditor.getTextBox((VisualMember)obj);
                if (t != null && t.getValue("name") == null && t.isDeleteTextWhenEditingBegins()) {
                    return Strings.Get("FrameListEmptyTextBoxName");
                }
            }
            return null;
        }
        /**
         * Never returns null: when nothing is being dragged, the result is an empty array.
         */
        public Object[] getDraggingObjects() { 
            if (draggedNode == null) {
                return new Object[0];
            }
            return draggedNode; 
        }
        /**
         * Only document-node views can be given icons; any other TreeNode throws
         * IllegalArgumentException.
         */
        public Icon getIcon(TreeNode t) {
            if (t instanceof DocumentNode.TreeNodeView) {
                return (getIcon(((DocumentNode.TreeNodeView)t).getDocumentNode()));
            }
            throw new IllegalArgumentException("Frames cannot get icon for generic TreeNode");
        }
        /**
         * A scroll pane is shown with the icon of its first child. The order of checks matters.
         * Text boxes are tested first. An ungroupable VisualGroup takes the shape icon before the
         * general VisualGroup test, which would otherwise give it the image icon. TransitionCanvas
         * is tested before VisualCanvas, so it wins if both apply. A canvas with no children gets
         * the blank-frame icon. A canvas group is shown as a transition only when its "transition"
         * value prints as "true". Anything else gets no icon.
         */
        public Icon getIcon(DocumentNode n) {
            if (n instanceof VisualScrollPane) {
                n = ((VisualScrollPane)n).getChildAt(0);
            }
            {
                boolean isUserGroup = (n instanceof VisualGroup && ((VisualGroup)n).isUngroupable());
        if (n instanceof VisualTextBox) return DEFAULT_TEXT_ICON;
        if (n instanceof VisualShape || isUserGroup) return DEFAULT_SHAPE_ICON;
        if (n instanceof VisualImage || n instanceof VisualGroup) return DEFAULT_IMAGE_ICON;

        if (n instanceof TransitionCanvas) {
            return DEFAULT_TRANSITION_GROUP_ICON;
        }
        if (n instanceof VisualCanvas) {
            VisualCanvas vc = (VisualCanvas) n;
            if (vc.getChildCount() > 0) {
                return DEFAULT_CANVAS_ICON;
            } else {
                return DEFAULT_EMPTY_CANVAS_ICON;
            }
        }
        if (n instanceof VisualCanvasGroup) {
                VisualCanvasGroup vcg = (VisualCanvasGroup) n;
                Object obj = vcg.getValue("transition");
                if (obj != null && obj.toString().equals("true")) {
                    return DEFAULT_TRANSITION_GROUP_ICON;
                } else {
                    return DEFAULT_GROUP_ICON;
                }
        } 
                return null;
	    }
        }

        /**
         * On the event thread the reload runs at once. Off it, invokeAndWait blocks until the
         * reload is done, and if that call throws, the reload runs on the calling thread instead.
         * The selection update is queued with invokeLater so it runs after events raised by the
         * model reload.
         */
        public void reloadAnimation() {
            Runnable runnable = new Runnable() {
                public void run() {
                    FRFrameTree.this.setModel(frWindow.treeModel);
                    frWindow.treeModel.reload();
                    SwingUtilities.invokeLater(updateSelectionModelRunnable);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (Exception e) {
                    runnable.run();
                }
            }
        }

/**
 *  Constants for types of drop actions this framelist understands
 */
    private static final String[] types = new String[] {
        "all"
    };

    ///////////////////////////////////////////////////////////////////////
    /// Popup Menu
    /////////////////////////////////////////////////////////////////////// 
    JMenuItem cutItem, copyItem, pasteItem, pasteMultipleItem, deleteItem;
    JMenuItem duplicateItem, selectAllItem, groupItem, ungroupItem, collapseItem, expandItem;
    LocalizedMenuItem renameItem; 
    FramesGroupingEditor groupEditor;


    ///////////////////////////////////////////////////////////////////////
    /// Drag And Drop
    /////////////////////////////////////////////////////////////////////// 
    /**
     * Decodes the dropped transferable into a DocumentNode and adds it
     * at the drop position.
     */
    public void drop(DropTargetDropEvent e, TreePosition droppedPosition) {
        Transferable t = e.getTransferable();
        try {

            // Decoding is requested with the single type "all".
            Object obj = ClipboardManager.decodeTransferable(t,types);
            if (obj instanceof List) {
                // Only the first element of a decoded list is used. A non-node element is
                // converted with createVisualMember. If that conversion fails, the exception is
                // swallowed, obj stays unconverted, and the drop falls through to the
                // unsupported-type branch.
                obj = ((List)obj).get(0);
                if (! (obj instanceof DocumentNode)) {
                    try {
                        VisualMember[] m = VisualMember.createVisualMember(obj,null);
                        if (m != null) {
                            obj = m[0];
                        }
                    } catch (Exception ex) {

                    }
                }
            }
            if ((obj instanceof DocumentNode)) {
                DocumentNode n = (DocumentNode) obj;
                // A rejected drop throws, and the catch below turns that into dropComplete(false).
                if (! TreePosition.canAcceptChild(droppedPosition.parent, n,false)) {
                    System.err.println("The parent node of type "+droppedPosition.parent.getClass().getName()+" rejected the file of type "+n.getClass().getName());
                    throw new RuntimeException(Strings.Get("DragNotCompletedError"));
                }
                try {
                    // Adding through the window's action manager, rather than editing the tree
                    // directly, keeps the insertion among the window's performed actions.
                    AddAction a = new AddAction(frWindow.getDocumentEditor(),
                                                droppedPosition, new DocumentNode[] { n }, false, 2);
                    this.frWindow.getActionManager().perform(a);
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                    throw new RuntimeException(Strings.Get("DragNotCompletedError"));
                }
                e.dropComplete(true);
            } else {
                throw new RuntimeException("Unsupported object type: "+obj.getClass().getName());
            }
        } catch (RuntimeException e2) {
            ErrorManager.println(e2);
            e.dropComplete(false);
        }
        this.repaint();
    }

	// Removes all descendants of n from v, so only the topmost dragged nodes remain.
	private void collapse(Vector v, DocumentNode n) {
		// Recurses to every depth. Example: dragging group G and its child C starts with [G, C];
		// collapse(v, G) removes C, leaving [G], so C moves only as part of G.
		for (int i=0; i<n.getChildCount(); i++) {
			v.remove(n.getChildAt(i));
			collapse(v, (DocumentNode)n.getChildAt(i));
		}
	}

/**
 * The deletion is delegated to the window and success is always reported. The computed row r is
 * not read.
 */
public boolean deleteSelection() {
    int r = this.getLeadSelectionRow() - 1;
    this.frWindow.deleteSelection(true,true);
    return true;
}
    /**
     * Tree-node views are mapped to their document nodes, then handled by the overload below.
     */
    public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition) {
        drop(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNodes), droppedPosition);
    }
    /**
     * Dropping a node onto itself or into one of its own descendants is refused: the method prints
     * a message and returns without changing anything. Otherwise, dragged nodes whose ancestor is
     * also dragged are removed, and the remaining top-level nodes move in one ReorderAction. A
     * LockedException is printed and leaves the document unchanged.
     */
    public void drop(DocumentNode[] draggedNodes, TreePosition droppedPosition) {
	try {
		for (int i=0; i<draggedNodes.length; i++) {
			if (draggedNodes[i] == droppedPosition.parent ||
				((DocumentNode)draggedNodes[i]).isAncestorOf(droppedPosition.parent)) {
				System.out.println("reordering below one of the nodes");
				return;
			}
		}
		Vector v = new Vector();
		for (int i=0; i < draggedNodes.length; i++) {
			v.add(draggedNodes[i]);
		}
		for (int i=0; i<draggedNodes.length; i++) {
			collapse(v, draggedNodes[i]);
		}
		draggedNodes = (DocumentNode[])v.toArray(new DocumentNode[v.size()]);

		ReorderAction action = new ReorderAction(frWindow.docEditor, draggedNodes, droppedPosition, this);
		frWindow.docEditor.getActionManager().perform(action);

		this.repaint(); 
	} catch (LockedException e) {
		e.printStackTrace();
	}
    }

    public void showPopupMenu(MouseEvent e) {
        showPopupMenu(e, true, true);
    }
    
    JPopupMenu menu = new JPopupMenu();
    /**
     * When changeSelection is set, right-clicking an unselected node replaces the selection with
     * that node. Right-clicking an already selected node keeps a multiple selection.
     * getClosestPathForLocation picks the nearest row, so a click below the last row acts on the
     * last row. A null path, when there are no rows, returns before the menu is shown.
     */
    public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls) {
        if (cutItem == null) {
            this.cutItem = new MimicMenuItem(frWindow.cutItem, false);
            this.copyItem = new MimicMenuItem(frWindow.copyItem, false);
            this.pasteItem = new MimicMenuItem(frWindow.pasteItem, false);
            this.deleteItem = new MimicMenuItem(frWindow.deleteItem, false);
            this.duplicateItem = new MimicMenuItem(frWindow.duplicateItem, false);
            this.selectAllItem = new MimicMenuItem(frWindow.selectAllItem, false);
            groupItem = frWindow.actions.makeMenuItem(frWindow.actions.group, false);
            groupItem.setIcon(null);
            ungroupItem = frWindow.actions.makeMenuItem(frWindow.actions.ungroup, false);
            ungroupItem.setIcon(null);
            this.renameItem = frWindow.actions.makeMenuItem(frWindow.actions.rename, false);
            this.renameItem.setIcon(null);
            this.collapseItem = new MimicMenuItem(frWindow.collapseItem, false);
            this.expandItem = new MimicMenuItem(frWindow.expandItem, false);
        }
       menu.removeAll();
       
       this.menu.add(cutItem);
       this.menu.add(copyItem);
       this.menu.add(pasteItem);
        this.menu.add(deleteItem);
        this.menu.add(duplicateItem);
        this.menu.add(selectAllItem);
        this.menu.addSeparator();
        this.menu.add(groupItem); 
        this.menu.add(ungroupItem);
        this.menu.addSeparator();
        this.menu.add(renameItem);

        if (showNodeControls) {
        menu.addSeparator();
        menu.add(this.collapseItem);
        menu.add(this.expandItem);
        }
        if (changeSelection) {
            TreePath p = getClosestPathForLocation(e.getX(), e.getY()); 
            if (p == null) return;
            DocumentNode clickedObj = ((DocumentNode.TreeNodeView) p.getLastPathComponent()).getDocumentNode();
            SelectionModel selectionModel = this.frWindow.getSelectionModel();
            if (!selectionModel.contains(clickedObj)) {
                selectionModel.setSingleSelection(clickedObj);
                this.frWindow.updateMenus();
            }
        }
        
        // Grouping availability comes from groupEditor. Rename is enabled only for exactly one
        // selected node.
        DocumentNode[] selection= frWindow.getSelectionModel().getSelection();
        this.groupItem.setEnabled(groupEditor.canGroup(selection));
        this.ungroupItem.setEnabled(groupEditor.canUngroup(selection));
        this.renameItem.setEnabled(frWindow.getSelectionModel().getSelectionSize() == 1);
        // Each mirrored item refreshes itself from the window item it copies.
        for (int i=0; i<menu.getComponentCount(); i++) {
            if (menu.getComponent(i) instanceof MimicMenuItem) {
                ((MimicMenuItem)menu.getComponent(i)).update();
            }
        }

       menu.show((JComponent)e.getSource(), e.getX(), e.getY());
    }

    /**
     * Before the first popup renameItem is still null, so there is nothing to relocalize yet.
     */
    public void updateLocale(Locale l) {
        if (renameItem != null) {
            renameItem.updateLocale(l);
        }
    }
    /**
     * Menus are refreshed after a rename because the enabled commands may depend on node names.
     */
    public void setName(TreeNode obj, String newName, Object eventKey) {
        super.setName(obj,newName,eventKey);
        frWindow.updateMenus();
    }


    public void repaint() {
        super.repaint();
    }
}
