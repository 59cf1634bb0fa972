/*
 * Resize listener that pushes an ApplicationFrame back up to a minimum size after each resize,
 * growing only the dimensions that fell short.
 */
package com.t4l.doc.swing;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameMinimumSizeEnforcer extends ComponentAdapter {
    final ApplicationFrame frame;

    FrameMinimumSizeEnforcer(ApplicationFrame frame, Dimension dimension) {
        this.frame = frame;
        minSize = dimension;
    }

    public void componentResized(ComponentEvent event) {
        // Example: with a 400x300 minimum, a resize to 350x500 becomes 400x500.
        frame.setSize(frame.getWidth() < minSize.width ? minSize.width : frame
                .getWidth(), frame.getHeight() < minSize.height ? minSize.height
                : frame.getHeight());
    }

    private final Dimension minSize;

}
