/*
 * Forwards clicks on the fill panel's "choose file" button to its editor's chooseTexturePaintFile,
 * always with true as the argument.
 */
package com.t4l.frames.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FramesTextFillChooseFileListener
    implements ActionListener
{
    final FramesTextFillEditor.SimplePanel panel;

    FramesTextFillChooseFileListener(FramesTextFillEditor.SimplePanel simple)
    {
        this.panel = simple;

    }


    public void actionPerformed(ActionEvent e)
    {
        panel.editor.chooseTexturePaintFile(true);
    }
}
