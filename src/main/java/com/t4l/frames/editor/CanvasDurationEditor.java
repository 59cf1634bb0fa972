/*
 * Lets the user set one display duration for the canvases or canvas groups the selection resolves
 * to. The constructor registers a document-manager listener, so any SetDurationAction refreshes
 * the panel through updatePanel. getCanvasOrCanvasGroup picks a single lead target, and
 * getCanvasesOrCanvasGroups collects every distinct top-level target. setDuration expands groups
 * into their canvases and uses addFloats to build a duration array that lines up with them. It
 * then performs one SetDurationAction, unless durationsMatch shows that nothing would change.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class CanvasDurationEditor extends Editor {

    ApplicationFrame f;
    /**
     * Handed to each SetDurationAction this editor creates, as its event key.
     */
    Object eventKey;

    public CanvasDurationEditor(ApplicationFrame f) {
        super(f.getSelectionModel());
        this.f = f;
        // Any SetDurationAction passing through the document manager triggers a refresh, including
        // actions that came from elsewhere, so the panel re-reads the current durations.
        f.getDocumentManager().addActionListener(new ActionListener() {
                                                     public void actionPerformed(ActionEvent e) {
                                                         if (e.getSource() instanceof SetDurationAction)
                                                         updatePanel();
                                                     }
                                                 }
        );
    }

    /**
     * Canvases and groups are accepted as they are; any other node is accepted only if it has a
     * VisualCanvas somewhere above it.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup) return true;
        if (!obj.isDescendantOf(VisualCanvas.class)) return false;
        return true;
    }


    /**
     * Shows only when every node is accepted and either all are canvases, or none is a canvas and
     * all share one ancestor canvas. For example, two shapes on canvas A pass, a shape on A plus
     * one on B fails, and a canvas selected with one of its own shapes fails. An empty selection
     * that passes the accept check gives equal zero lengths and so returns true.
     */
    public boolean shouldShow() {
        boolean allOK = acceptsAllInSelection(false);
        if (!allOK) return false;

        DocumentNode selection[] = getSelection();
        DocumentNode canvases[] = DocumentNodeUtils.isolateInstancesOf(selection, VisualCanvas.class);
        // if all the items are visual canvases, we're ok
        if (canvases.length == selection.length) return true;
        // if some but not all the items are visual canvases, we're not okay
        if (canvases.length > 0) return false;

        com.t4l.visual.VisualCanvas parentCanvas = null;

        if (canvases.length > 0) {
            parentCanvas = (com.t4l.visual.VisualCanvas) canvases[0];
        }

        // every selected item must share the same ancestor canvas
        for (int i = 0; i < selection.length; i++) {
            // The first node fixes the canvas that every later node's ancestor must equal, and a
            // node with no canvas ancestor rejects the whole selection.
            if (parentCanvas == null) {
                com.t4l.visual.VisualCanvas c =
                        (com.t4l.visual.VisualCanvas)
                                selection[i].getAncestor(VisualCanvas.class);
                if (c == null) return false;
                parentCanvas = c;
            } else {
                if (selection[i] != parentCanvas &&
                    selection[i].getAncestor(VisualCanvas.class)
                    != parentCanvas) return false;
            }
        }
        return true;
    }

    /**
     * Returns 0.5 when no target can be found and -1 for a group with no children; a non-empty
     * group reports whatever its own getDuration gives.
     */
    public float getDuration() {
        DocumentNode c = getCanvasOrCanvasGroup();
        if (c == null) return 0.5f;

        if (c instanceof VisualCanvas) {
            return ((VisualCanvas) c).getDuration();
        } else {
            VisualCanvasGroup vcg = (VisualCanvasGroup) c;
            if (vcg.getChildCount() > 0) {
                return vcg.getDuration();
            }
            return -1;
        }
    }

    /**
     * Get canvases or canvas groups from the selection.  This method filters
     * canvases which are redundant (i.e., parented to another canvas in the
     * selection set) before returning.
     *
     * @return an array of com.t4l.visual.VisualCanvas and com.t4l.visual.VisualCanvasGroup
     */
    public DocumentNode[] getCanvasesOrCanvasGroups() {
        DocumentNode selection[] = f.getSelectionModel().getSelection();

        // A set, so a canvas reached both directly and through several of its selected children is
        // added once.
        Set parents = new HashSet();

        // make sure we get the current canvas
        com.t4l.tree.DocumentNode lead = getCanvasOrCanvasGroup();
        // The lead target is added even when it is not itself selected, for example the canvas
        // taken from the canvas panel.
        if (lead != null) parents.add(lead);

        for (int i = 0; i < selection.length; i++) {
            DocumentNode selected = selection[i];
            if (selected instanceof com.t4l.visual.VisualCanvas || selected instanceof com.t4l.visual.VisualCanvasGroup) {
                parents.add(selected);
            } else {
                DocumentNode ancestorCanvas = selected.getAncestor(VisualCanvas.class);
                if (ancestorCanvas != null) parents.add(ancestorCanvas);
            }
        }
        DocumentNode parentArray[] = DocumentNodeUtils.toDocumentNodeArray(parents);
        parentArray = DocumentNodeUtils.filterRootObjects(parentArray);
        return parentArray;
    }


    /**
     * Tries targets in order and stops at the first that gives a node: the leading selection if it
     * is a canvas or group, else that node's ancestor canvas, else the canvas shown in the canvas
     * panel, else the first canvas in the selection; if none does, it returns null.
     */
    public com.t4l.tree.DocumentNode getCanvasOrCanvasGroup() {
        com.t4l.tree.DocumentNode target = null;
        com.t4l.tree.DocumentNode obj;

        obj = f.getSelectionModel().getLeadingSelection();
        if (obj instanceof com.t4l.visual.VisualCanvas || obj instanceof com.t4l.visual.VisualCanvasGroup) {
            target = obj;
        }
        if (target == null && obj != null) {
            com.t4l.visual.VisualCanvas ancestorCanvas = (VisualCanvas) obj.getAncestor(VisualCanvas.class);
            if (ancestorCanvas != null) target = ancestorCanvas;
        }
        if (target == null && f.getVisualCanvasPanel() != null) {
            VisualCanvas c = f.getVisualCanvasPanel().getCanvas();
            if (c != null) target = c;
        }
        if (target == null) {
            Object t[] = f.getSelectionModel().getSelection();
            for (int i = 0; i < t.length; i++) {
                if (t[i] instanceof com.t4l.visual.VisualCanvas) {
                    target = (com.t4l.visual.VisualCanvas) t[i];
                    break;
                }
            }
        }
        if (target != null) {
            // if a parent of a target is selected, make the parent the target
            for (DocumentNode parent = target.getParent(); parent != null; parent = parent.getParent()) {
                // The walk runs up to the root, so the outermost selected ancestor wins; with
                // canvas C inside selected group G inside selected group H, the target becomes H.
                if (getSelectionModel().contains(parent))
                target = parent;
            }
            return target;
        }
        return target;
    }

    public void setDuration(float v) throws LockedException {
        // Values below 0.041666668 are raised to it, so zero or negative input still produces a
        // positive duration.
        if (v < 0.041666668f) {
            v = 0.041666668f;
        }

        DocumentNode trash = this.getCanvasOrCanvasGroup();

        /**
         * Get a list of all visual canvas elements that are descendants of
         * this object
         */
        DocumentNode oldSelection[] = getSelection();
        DocumentNode targets[] = getCanvasesOrCanvasGroups();
        ArrayList canvases = new ArrayList();
        float durations[] = (float[]) null;



        Class c = VisualCanvas.class;
        canvases.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(targets, c)));
        // Directly targeted canvases each get v; durations grows in step with canvases, so index i
        // in both refers to the same canvas.
        durations = addFloats(durations, v, canvases.size());


        // Separate into individual visual canvases
        c = VisualCanvasGroup.class;
        com.t4l.visual.VisualCanvasGroup groups[] = (com.t4l.visual.VisualCanvasGroup[])
                DocumentNodeUtils.isolateInstancesOf(targets, c);
        for (int i = 0; i < groups.length; i++) {
            com.t4l.visual.VisualCanvas children[] = groups[i].getAllCanvases();
            if (children != null) {
                // A group's value is split evenly over all its canvases, and each share is still
                // raised to the minimum. For example, v = 3 over 4 canvases gives 0.75 each, while
                // v = 0.05 over 4 gives 0.0125, which is raised to 0.041666668.
                float myV = (v / children.length);
                if (myV < 0.041666668f) myV = 0.041666668f;

                canvases.addAll(Arrays.asList(children));
                durations = addFloats(durations, myV, children.length);
            }
        }

        c = VisualCanvas.class;
        VisualCanvas[] canvasArray = (VisualCanvas[]) DocumentNodeUtils.toDocumentNodeArray(canvases, c);

        // When every canvas already holds its target value, nothing is performed, so no action is
        // broadcast and the panel is not refreshed.
        if (durationsMatch(canvasArray, durations))
        return;

        Action action = new SetDurationAction(f.getDocumentEditor(), canvasArray, durations, eventKey);
        // The selection from before the edit is reapplied once the action has run.
        action.setSelectionAfterAction(oldSelection);

        f.getDocumentEditor().getActionManager().perform(action);
    }

    /**
     * Uses exact float equality and relies on the two arrays being built in the same order by
     * setDuration.
     */
    private boolean durationsMatch(VisualCanvas[] canvasArray, float[] durations) {
        for (int i=0; i < canvasArray.length; i++) {
            if (canvasArray[i].getDuration() != durations[i])
            return false;
        }
        return true;
    }

    /**
     * Returns a new array made of original followed by n copies of f, treating a null original as
     * empty; for example ([2], 1.5, 2) gives [2, 1.5, 1.5].
     */
    private float[] addFloats(float[] original, float f, int n) {
        if (original == null) {
            original = new float[0];
        }
        float newValues[] = new float[n];
        Arrays.fill(newValues, f);
        float combined[] = new float[original.length + newValues.length];
        System.arraycopy(original, 0, combined, 0, original.length);
        System.arraycopy(newValues, 0, combined, original.length, newValues.length);
        return combined;
    }

	public int getEditingPanelAlignment() {
		return 3;
	}

}
