/*
 * Flip editor for an FRWindow that shows only outside capture mode and while the window's canvas
 * panel exists and is in NO_MODE, then defers to BasicFlipEditor.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.frames.FRWindow;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FRFlipEditor extends BasicFlipEditor {

    private FRWindow frame;

    public FRFlipEditor(FRWindow frame) {
        super(frame);
        this.frame = frame;
    }
    
    public boolean shouldShow() {
        
        if (frame.isCaptureMode())
            return false;
        // A missing canvas panel hides the editor instead of failing on the mode check.
        if (frame.getVisualCanvasPanel() != null && 
            frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE)
        {
            return super.shouldShow();
        }else
            return false;
    }
}
