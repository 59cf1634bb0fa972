package com.t4l.doc.swing;

import java.awt.Dimension;

/**
 * Keeps the frame at least as large as the given size when it is resized.
 */
class MinSizeComponentListener extends FrameMinimumSizeEnforcer {
    MinSizeComponentListener(ApplicationFrame frame, Dimension minSize) {
        super(frame, minSize);
    }
}
