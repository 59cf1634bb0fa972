/*
 * When the ApplicationFrame's window is closing, cancels every FeedbackMonitor in its
 * progressBarPanel and removes each one, leaving other components in place.
 */
package com.t4l.doc.swing;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ProgressCancelOnClose extends WindowAdapter {
    final ApplicationFrame frame;

    ProgressCancelOnClose(ApplicationFrame frame) {
        this.frame = frame;
    }

    public void windowClosing(
            WindowEvent e) {
        // The count is read again on each pass because removals shrink the panel.
        for (int i = 0; i < frame.progressBarPanel.getComponentCount(); i++) {
            Component c = frame.progressBarPanel.getComponent(i);
            if (c instanceof FeedbackMonitor) {
                ((FeedbackMonitor)c).cancel();
                frame.progressBarPanel.remove(c);
                // the next component has shifted into this index
                i--;
            }
        }
    }
}
