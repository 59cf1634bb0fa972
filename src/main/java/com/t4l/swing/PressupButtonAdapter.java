/*
 * Passes mouse events from the menu's button to the menu. A press sets menu.mousedown and starts a
 * thread that shows the menu after a delay. Exit, release and click clear the flag, and a click
 * with no default action opens the menu at once.
 */
package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressupButtonAdapter extends MouseAdapter {
    final PressupMenu menu;
    PressupButtonAdapter(PressupMenu menu) {
        super();
        this.menu = menu;
    }
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        menu.mousedown = true;
        Thread t = new Thread(menu.showPopup, "Show popup");
        t.start();
    }
    public void mouseClicked(MouseEvent e) {
        menu.mousedown = false;
        super.mouseClicked(e);
        // The isShowing check keeps this click from running displayPopup on an open menu, which
        // would close it.
        if (!menu.hasDefault && !menu.isShowing()) {
            menu.displayPopup.run();
        }
    }
    public void mouseExited(MouseEvent e) {
        menu.mousedown = false;
        super.mouseExited(e);
    }
    public void mouseReleased(MouseEvent e) {
        menu.mousedown = false;
        super.mouseReleased(e);
    }
}
