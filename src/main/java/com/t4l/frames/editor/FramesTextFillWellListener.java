/*
 * Pushes the colour well's paint into the editor as the text fill whenever the well fires, unless
 * the panel is busy updating the well itself.
 */
package com.t4l.frames.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FramesTextFillWellListener implements ActionListener {
    final FramesTextFillEditor.SimplePanel panel;

    FramesTextFillWellListener(final FramesTextFillEditor.SimplePanel simple) {
        this.panel = simple;

    }

    public void actionPerformed(ActionEvent e) {
        // This guard is the counterpart of SimplePanel.updatePanel: paint set there must not be
        // applied back to the selection.
        if (panel.adjusting > 0) return;
        panel.adjusting++;

        panel.editor.setFill(panel.well1.getPaint());

        panel.adjusting--;
    }
}
