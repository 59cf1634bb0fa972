/*
 * Resize listener that acts when an ApplicationFrame grows wider than 2000 pixels: it prints the
 * width, reports it once through ErrorManager and repacks the frame.
 */
package com.t4l.doc.swing;

import com.t4l.error.ErrorManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameWidthLimiter extends ComponentAdapter {
    final ApplicationFrame frame;

    FrameWidthLimiter(ApplicationFrame frame) {
        this.frame = frame;
    }

    public void componentResized(ComponentEvent event) {
        int w = frame.getBounds().width;
        if (w > 2000) {
            System.err
                    .println("Window width exceeds 2000 pixels: " + w);
            ErrorManager
                    .printOnce(new IllegalArgumentException(
                            "Window width exceeds 2000 pixels: " + w));
            // Repacking sets the frame to its layout's preferred size in place of the oversized
            // width.
            frame.pack();
        }

    }
}
