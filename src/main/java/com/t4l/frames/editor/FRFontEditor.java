/*
 * Font editor for an FRWindow that is hidden in capture mode, supplies its own size slider and
 * gives BasicFontEditor a fixed big-button size of 18.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.LabeledSlider;

public class FRFontEditor extends BasicFontEditor {

    FRWindow frame;
    
    public FRFontEditor(FRWindow frame)
    {
        super(frame);
        this.frame = frame;
    }

    protected LabeledSlider getLabeledSlider()
    {
        // The slider spans getMinFontsize to getMaxFontsize, and a fresh slider is built on every
        // call.
        return new LabeledSlider(getMinFontsize(),getMaxFontsize(),false)
        {
            protected int labelOrientation() {
                return 4;
            }
        };
    }
    public boolean shouldShow() {
        if (frame.isCaptureMode())
            return false;
        return super.shouldShow();
    }
    
    protected int getBigButtonSize()
    {
        return 18;
    }
    
    
}
