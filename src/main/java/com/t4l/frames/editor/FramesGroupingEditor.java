/*
 * Extends grouping so that it also works on whole canvases, and sends each request to either the
 * canvas path or the ordinary path. checkSelectionState sorts the current selection into one of
 * three cases: no canvases, all canvases, or a mix. With no canvases, every call goes to
 * GroupingEditor. With all canvases, grouping and ungrouping go to FRWindow and the can-checks use
 * this class's own rules. With a mix, grouping and ungrouping do nothing, and the editor and its
 * can-checks report false.
 */
package com.t4l.frames.editor;

import com.t4l.editor.GroupingEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FramesGroupingEditor extends GroupingEditor
{
    public FramesGroupingEditor(FRWindow frame)
    {
        super(frame.getSelectionModel(), frame.getDocumentManager(), false);

        this.frame = frame;
    }

    /**
     * A closed set of three instances, made closed by the private constructor. Callers compare
     * them with ==.
     */
    protected static class SelectionState
    {
        private SelectionState()
        {
        }

        public static SelectionState ALL_CANVASES = new SelectionState();
        public static SelectionState NO_CANVASES = new SelectionState();
        public static SelectionState SOME_CANVASES = new SelectionState();
    }

    public boolean shouldShow()
    {
        if (frame.isCaptureMode()) return false;

        // Grouping is offered only when the canvas panel is not in any drawing mode.
        if (frame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE) return false;

        if (frame.getSelectionModel().getSelectionSize() <= 0) return false;

        SelectionState state = checkSelectionState(getSelection());
        if (state == SelectionState.NO_CANVASES)
            return super.shouldShow();

        if (state == SelectionState.ALL_CANVASES)
            return shouldShowForCanvases();

        return false;
    }

    protected boolean shouldShowForCanvases()
    {
        DocumentNode[] sel = getSelection();

        if (sel.length == 1)
        {
            // A single selected canvas is offered grouping only if it is already a canvas group,
            // which is the case where ungrouping can apply.
            return (sel[0] instanceof VisualCanvasGroup);
        }
        else if (sel.length > 1)
        {
            return true;
        }

        return false;
    }

    protected static SelectionState checkSelectionState(DocumentNode[] docs)
    {
        int count = 0;
        for (int i = 0; i < docs.length; i++)
        {
            if (docs[i] instanceof VisualCanvasGroup || docs[i] instanceof VisualCanvas)
            {
                count++;
            }
        }

        // The zero-count test comes first, so an empty array returns NO_CANVASES, not
        // ALL_CANVASES. For example, [canvas, shape] gives a count of 1 against a length of 2,
        // which is SOME_CANVASES.
        if (count == 0) return SelectionState.NO_CANVASES;
        if (count == docs.length) return SelectionState.ALL_CANVASES;

        return SelectionState.SOME_CANVASES;
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        // A node the superclass refuses is still accepted if it is a canvas or canvas group. A
        // node the superclass accepts is always accepted.
        if (!super.acceptsObject(obj))
        {
            if (obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup)
            {
                return true;
            }
            return false;
        }

        return true;
    }


    public final void group()
    {
        group(false);
    }

    /**
     * When the selection mixes canvases with other nodes, neither branch runs and the call does
     * nothing.
     */
    public void group(boolean force)
    {
        SelectionState state = checkSelectionState(getSelection());

        if (state == SelectionState.ALL_CANVASES)
        {
            frame.createNewGroup(true);
        }
        else if (state == SelectionState.NO_CANVASES)
        {
            super.group(force);
        }
    }

    public void ungroup()
    {
        SelectionState state = checkSelectionState(getSelection());
        if (state == SelectionState.ALL_CANVASES)
        {
            frame.ungroup();
        }
        else if (state == SelectionState.NO_CANVASES)
        {
            super.ungroup();
        }
    }

    public boolean canGroup(DocumentNode[] children)
    {
        // The case is decided from the editor's current selection, not from the children argument.
        // The argument only feeds the check made inside the chosen branch.
        SelectionState state = checkSelectionState(getSelection());
        if (state == SelectionState.ALL_CANVASES)
        {
            return canCanvasGroup(children);
        }
        else if (state == SelectionState.NO_CANVASES)
        {
            return super.canGroup(children);
        }

        return false;
    }

    public boolean canUngroup(DocumentNode[] children)
    {
        SelectionState state = checkSelectionState(getSelection());
        if (state == SelectionState.ALL_CANVASES)
        {
            return canCanvasUngroup(children);
        }
        else if (state == SelectionState.NO_CANVASES)
        {
            return super.canUngroup(children);
        }

        return false;
    }

    protected boolean canCanvasGroup(DocumentNode[] children)
    {
        // Only root objects are counted, so at least two of them must be left after filtering for
        // a canvas group to be made.
        children = DocumentNodeUtils.filterRootObjects(children);

        if (children.length > 1)
        {
            return true;
        }

        return false;
    }

    protected static boolean canCanvasUngroup(DocumentNode[] selection)
    {
        if (selection.length == 1 && selection[0] instanceof VisualCanvasGroup)
        {
            // Ungrouping needs exactly one canvas group that has at least one child.
            return ((VisualCanvasGroup) selection[0]).getChildCount() > 0;
        }

        return false;
    }

    FRWindow frame;
}
