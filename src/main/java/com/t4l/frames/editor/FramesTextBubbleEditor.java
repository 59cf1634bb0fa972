/*
 * Hides the text bubble editor while the frames window is in capture mode, and otherwise leaves
 * the decision to BasicTextBubbleEditor.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.gui.BasicTextBubbleEditor;
import com.t4l.frames.FRWindow;

public class FramesTextBubbleEditor extends BasicTextBubbleEditor
{
    public FramesTextBubbleEditor(FRWindow frame, EditingPanel editingPanel)
    {
        super(frame, editingPanel);
        this.frame = frame;
    }

    public boolean shouldShow()
    {
        if (frame.isCaptureMode()) return false;

        return super.shouldShow();
    }

    FRWindow frame;
}
