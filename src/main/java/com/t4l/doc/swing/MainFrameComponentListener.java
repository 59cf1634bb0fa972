package com.t4l.doc.swing;

/**
 * Watches the size of the main frame: a frame made wider than the screens it is meant for is
 * reported and put back to its saved bounds.
 */
class MainFrameComponentListener extends FrameWidthLimiter {
    MainFrameComponentListener(ApplicationFrame frame) {
        super(frame);
    }
}
