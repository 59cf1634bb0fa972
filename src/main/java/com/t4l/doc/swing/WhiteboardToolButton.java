/*
 * Toolbar button tied to a WhiteboardToolPanel that passes its settings to ToolbarButton and
 * leaves updateIcon empty, so calls to it change nothing.
 */
package com.t4l.doc.swing;

import com.t4l.swing.ToolbarButton;

class WhiteboardToolButton extends ToolbarButton {
    WhiteboardToolButton(final WhiteboardToolPanel panel, String name,
            String label, String iconName, int id, boolean shiftDowns,
            boolean ignoreDisable) {
        super(name, label, iconName, id, shiftDowns, ignoreDisable);
        this.panel = panel;
    }

    protected void updateIcon() {}

    final WhiteboardToolPanel panel;
}
