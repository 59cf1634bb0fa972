/*
 * Change listener that shows a RepaintPanel only while the debugger's repaint mask is on, caching
 * the mask in testingRepaint before updating visibility.
 */
package com.t4l.doc.swing;

import com.t4l.debug.Debugger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RepaintPanelVisibilityListener implements ChangeListener {
    final ApplicationFrame.RepaintPanel panel;

    RepaintPanelVisibilityListener(ApplicationFrame.RepaintPanel panel) {
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent e) {
        panel.testingRepaint = Debugger.getMask(Debugger.REPAINT_MASK);
        panel.setVisible(panel.testingRepaint);
    }
}
