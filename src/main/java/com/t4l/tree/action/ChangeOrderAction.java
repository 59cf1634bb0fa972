/*
 * Reorders a set of sibling document nodes inside their shared parent as an undoable action, using
 * one of five moves chosen by the type constants. The constructor filters the selection to root
 * objects and requires at least one node, all with the same parent. doWork numbers the parent's
 * children by their old positions, applies the move through the tree model, then records the old
 * index found at each new position. undoWork uses those two lists to move every child back to its
 * recorded slot.
 */
package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public class ChangeOrderAction extends Action {

    public static final int TYPE_MOVE_UP = 0;

    public static final int TYPE_MOVE_DOWN = 1;

    public static final int TYPE_TO_FRONT = 2;

    public static final int TYPE_TO_BACK = 3;

    public static final int TYPE_TO_INDEX = 4;

    /**
     * One of the TYPE_ constants; a value matching no case moves nothing, though the before and
     * after lists are still recorded.
     */
    int type;

    /**
     * Read only for TYPE_TO_INDEX; constructors that take no index leave it at 0.
     */
    int insertAt;

    /**
     * Only the ID is kept, so undoWork looks the parent up again through the document.
     */
    long parentID; // object ID

    DefaultTreeModel treeModel; // tree model

    /**
     * before holds 0..n-1; after holds, for each new position, the child's old index. For children
     * A, B, C, moving C to the front gives after = {2, 0, 1}.
     */
    Vector before, after;

    public ChangeOrderAction(ApplicationFrame f, int type, DocumentNode[] selection) throws LockedException {
        super(f.getDocumentEditor(), DocumentNodeUtils.filterRootObjects(selection));
        this.type = type;
        DocumentNode[] obj = getChangedObjects();

        // sanity check:
        if (obj.length == 0) {
            throw new RuntimeException("At least one object must be selected");
        }

        // check to make sure that all the items have the same parent:
        DocumentNode parent = obj[0].getParent();

        // Parents are compared by identity, so nodes under different parents are rejected before
        // any work.
        for (int i = 0; i < obj.length; i++) {
            if (obj[i].getParent() != parent) {
                throw new RuntimeException("All the elements of a  move up/move down command must share the same parent.");
            }
        }
        treeModel = f.getTreeModel();
    }

    public ChangeOrderAction(ApplicationFrame f, int type) throws LockedException {
        this(f, type, f.getDocumentEditor().getSelectionModel().getSelection());
    }

    public ChangeOrderAction(ApplicationFrame f, int type, int insertAt) throws LockedException {
        this(f, type);
        this.insertAt = insertAt;
    }

    public ChangeOrderAction(ApplicationFrame f, int type, DocumentNode[] selection, int insertAt) throws LockedException {
        this(f, type, selection);
        this.insertAt = insertAt;
    }

    public boolean concatenateAfter(Action action) {
        return false;
    }

    public boolean isVisual() {
        return isVisual(getChangedObjects());
    }

    public static boolean isVisual(Object[] obj) {
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) {
                return true;
            }
        }
        return false;
    }

    public void doWork() {

        //
        // Remember the particulars of the operation:
        //
        DocumentNode[] obj = getChangedObjects();
        // The constructor guaranteed every changed node shares this parent.
        DocumentNode parent = obj[0].getParent();
        parentID = parent.getID();

        // sort the objects into the order they are in on the parent's child
        // list:
        parent.sortChildren(obj);

        // create a hashtable that maps each child to its index before the
        // change has been performed:
        Hashtable temp = new Hashtable();

        before = new Vector();

        for (int i = 0; i < parent.getChildCount(); i++) {
            Integer n = new Integer(i);
            temp.put(parent.getChildAt(i), n);
            before.add(n);
        }

        switch (type) {

        case TYPE_MOVE_UP:
            parent.moveUp(obj, treeModel);
            break;

        case TYPE_MOVE_DOWN:
            parent.moveDown(obj, treeModel);
            break;

        case TYPE_TO_FRONT:
            parent.toFront(obj, treeModel);
            break;

        case TYPE_TO_BACK:
            parent.toBack(obj, treeModel);
            break;

        case TYPE_TO_INDEX:
            parent.toIndex(obj, insertAt, treeModel);
        }

        // save for later so that when we undo it we can put stuff back in
        // the right place:
        after = new Vector();
        for (int i = 0; i < parent.getChildCount(); i++) {
            Integer n = (Integer) temp.get(parent.getChildAt(i));
            after.add(n);
        }
        // Saved so undoWork can read it back and reselect the same nodes.
        setSelectionAfterAction(obj);
    }

    public static String toString(Vector v) {
        return toString(v.toArray());
    }

    /**
     * Produces "{}" for an empty array and "{ a, b }" for several elements.
     */
    public static String toString(Object[] obj) {
        String s = "{";
        if (obj.length == 0) {
            return "{}";
        } else if (obj.length == 1) {
            return "{ " + obj[0] + " }";
        } else {
            s += " " + obj[0];
            for (int i = 1; i < obj.length; i++) {
                s += ", " + obj[i];
            }
            s += " }";
        }
        return s;
    }

    public void undoWork() {

        Hashtable temp = new Hashtable();

        DocumentNode[] obj = getSelectionAfterAction();

        DocumentNode parent = getDocument().getObjectID(parentID);

        // Maps each old index to the node now sitting at that position; with after = {2, 0, 1}
        // over C, A, B this gives 2→C, 0→A, 1→B.
        for (int index = 0; index < after.size(); index++) {
            Integer n = (Integer) after.get(index);
            temp.put(n, parent.getChildAt(index));
        }

        // Fixes positions from left to right, so earlier slots never change again. Tracing C, A,
        // B: slot 0 holds C but wants A, so A is removed and reinserted at 0, giving A, C, B; slot
        // 1 then gets B, giving A, B, C.
        for (int index = 0; index < before.size(); index++) {
            Integer n = (Integer) before.get(index);
            DocumentNode currentChild = parent.getChildAt(index);
            DocumentNode intendedChild = (DocumentNode) temp.get(n);

            if (currentChild != intendedChild) {
                TreePosition.removeNodeFromParent(treeModel, new DocumentNode[] { intendedChild });
                TreePosition p = TreePosition.forChildIndex(parent, index);
                p.insertNode(intendedChild, treeModel, false);
            }

        }
        setSelectionBeforeAction(obj);
    }

}
