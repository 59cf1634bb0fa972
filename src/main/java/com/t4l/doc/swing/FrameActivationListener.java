/*
 * Window listener for an ApplicationFrame. On activation it refreshes each top-level menu on the
 * Mac and records the time in ApplicationFrame.lastWindowActivated. On close it calls
 * ActionManager.cleanMemory.
 */
package com.t4l.doc.swing;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

class FrameActivationListener extends WindowAdapter {
    final ApplicationFrame frame;

    FrameActivationListener(ApplicationFrame frame) {
        this.frame = frame;
    }

    public void windowActivated(
            WindowEvent e) {
        if (OSTricks.usingMac) {
            JMenuBar mb = frame.getJMenuBar();

            for (int i = 0; i < mb.getMenuCount(); i++) {
                JMenu m = mb.getMenu(i);

                // Flipping the enabled state and flipping it back leaves each menu as it was,
                // while each call still fires its enabled change.
                m.setEnabled(!m.isEnabled());
                m.setEnabled(!m.isEnabled());
            }
        }
        ApplicationFrame.lastWindowActivated = System.currentTimeMillis();
    }

    public void windowClosed(WindowEvent e) {
        ActionManager.cleanMemory();
    }

}
