/*
 * Sends grow and shrink button clicks to the editor. adjustingValues stays set for the whole call,
 * so slider or combo events raised meanwhile are ignored by their listeners.
 */
package com.t4l.editor.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SizeButtonListener implements ActionListener {

    final BasicFontEditor.SimplePanel panel;

    SizeButtonListener(BasicFontEditor.SimplePanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        panel.editor.adjustingValues = true;

        if (e.getSource() == panel.embiggenButton) {
            panel.editor.increaseFontSize();
        } else if (e.getSource() == panel.emsmallenButton) {
            panel.editor.decreaseFontSize();
        }

        panel.editor.adjustingValues = false;
    }

}
