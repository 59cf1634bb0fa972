/*
 * Handles a mouse release on the popup's invoker while the popup is visible, mapping the point
 * into popup coordinates to find the component there. A selected or armed item is clicked, the
 * event is stored on the menu, and the popup is hidden. On Mac, a release over any other component
 * is forwarded to that component's mouse listeners.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

class PressupReleaseAdapter extends MouseAdapter {
    final PressupMenu menu;
    PressupReleaseAdapter(PressupMenu menu) {
        super();
        this.menu = menu;
    }
    public void mouseReleased(MouseEvent e) {
        Component c2 = (Component) menu.getInvoker();
        // translate from invoker coordinates to popup coordinates (popup sits below the invoker, or to its right in a vertical toolbar)
        int x = menu.isHorizontal() ? e.getPoint().x : e.getPoint().x - c2.getWidth();
        int y = menu.isHorizontal() ? e.getPoint().y - c2.getHeight() : e.getPoint().y;
        Component c = menu.getComponentAt(x, y);
        boolean b = false;
        if (c instanceof AbstractButton || (c instanceof JMenuItem)) {
            b = true;
            boolean clicked = false;
            // JMenuItem extends AbstractButton, so this cast holds on either side of the test
            // above.
            if (((AbstractButton)c).isSelected()) {
                ((AbstractButton)c).doClick();
                clicked = true;
            }
            if (c instanceof JMenuItem && ((JMenuItem)c).isArmed()) {
                ((JMenuItem)c).doClick();
                clicked = true;
            }
            // Only a release that clicked an item is stored, so the hide handler replays this
            // event instead of building a synthetic one.
            if (clicked) {
                menu.mouseReleasedEvent = e;
                menu.setVisible(false);
            }
        }

        if (!OSTricks.usingMac) return;

        if (c != null && b==false) {
            // Coordinates are made relative to c, and a scroll pane hands the release to its
            // viewport's view.
            MouseEvent me2 = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiers(), x - c.getX(), y - c.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
            if (c instanceof JScrollPane) {
                c = (Component) ((JViewport)(((JScrollPane)c).getComponent(0))).getComponent(0);
            }
            MouseListener[] ml = c.getMouseListeners();
            if (ml != null) {
                for (int a=0; a < ml.length; a++) {
                    ml[a].mouseReleased(me2);
                }
            }
        }
    }
}
