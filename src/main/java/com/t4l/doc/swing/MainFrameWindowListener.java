package com.t4l.doc.swing;

import com.t4l.window.WindowManager;

import java.awt.event.WindowEvent;

/**
 * The window events of a main frame. Activation refreshes the menus on Mac and counts as
 * activity for the idle memory clean-up; closing the window asks to save its documents and closes it
 * through the window manager (closing the last window quits, except on Mac); a closed window frees memory.
 */
class MainFrameWindowListener extends FrameActivationListener {
    MainFrameWindowListener(ApplicationFrame frame) {
        super(frame);
    }

    public void windowClosing(WindowEvent e) {
        if (WindowManager.systemClosing) {
            return;
        }
        // off the event thread, so a document can be saved from the question
        new Thread("close") { public void run() { WindowManager.tryToClose(frame, true); } }.start();
    }
}
