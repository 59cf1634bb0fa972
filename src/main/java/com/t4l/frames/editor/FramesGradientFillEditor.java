/*
 * Decides when the gradient and texture fill inspector applies inside the frames window, and
 * narrows the objects it may edit. Text and text bubbles, transition canvases and groups that are
 * not ungroupable are refused. The inspector is also hidden in capture mode, when there is no
 * canvas panel, and while the panel is in freehand, polygon or shape drawing mode. The opacity
 * control is withheld whenever a canvas or canvas group is part of the selection.
 */
package com.t4l.frames.editor;

import com.t4l.editor.TextBubbleEditor;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FramesGradientFillEditor extends BasicGradientFillableEditor
{
    public FramesGradientFillEditor(FRWindow window, DisplaysPanels displays)
    {
        super(window.getSelectionModel(), window.getDocumentManager(), displays);
        this.window = window;
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        if (TextBubbleEditor.isTextOrTextBubble(obj))
        {
            return false;
        }

        if (obj instanceof TransitionCanvas)
        {
            return false;
        }

        if (obj instanceof VisualGroup && !((VisualGroup) obj).isUngroupable())
        {
            return false;
        }

        return super.acceptsObject(obj);
    }

    public boolean shouldShow()
    {
        if (window.isCaptureMode()) return false;

        // Checked before getMode is called, since the mode tests that follow would otherwise call
        // it on a null panel.
        if (window.getVisualCanvasPanel() == null) return false;

        if (window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE
                || window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE
                || window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)
        {
            return false;
        }

        // Ungroupable groups in the selection are expanded, so their members are checked here
        // rather than the group node itself. Every resulting node must be accepted, or the editor
        // hides.
        DocumentNode[] sel = VisualGroup.expandUngroupable(getSelection(), true);

        if (!acceptsAllObjects(sel, true)) return false;

        return super.shouldShow();
    }

    public boolean chooseTexturePaintFile()
    {
        // Always passes true to the overload that takes a flag.
        return chooseTexturePaintFile(true);
    }

    protected boolean allowOpacityControl()
    {
        DocumentNode[] selection = getSelection();
        for (int i = 0; i < selection.length; i++)
        {
            // A single canvas or canvas group anywhere in the selection is enough to turn off
            // opacity control, even if every other selected node would allow it.
            if (selection[i] instanceof VisualCanvas || selection[i] instanceof VisualCanvasGroup)
            {
                return false;
            }
        }

        return super.allowOpacityControl();
    }

    FRWindow window;
}
