package com.t4l.doc.swing;

/**
 * Listens to the debugger for the frame's repaint overlay: the overlay is shown, and tints every
 * repaint, only while the debugger's repaint mask is on.
 */
class DebuggerRepaintListener extends RepaintPanelVisibilityListener {
    DebuggerRepaintListener(ApplicationFrame.RepaintPanel panel) {
        super(panel);
    }
}
