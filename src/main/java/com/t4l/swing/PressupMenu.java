/*
 * Popup menu tied to a button. It opens after the button has been held for PRESSUP_DELAY
 * milliseconds, or at once on a click when hasDefault is false. A press starts showPopup on a new
 * thread; after sleeping, it queues displayPopup on the event thread if mousedown is still set and
 * no newer press has replaced pressupThread. While the popup is visible, mListener and mmListener
 * sit on the invoker, so a drag and release that start on the button can pick an item. They are
 * removed when the popup hides, and a release event is then replayed to the button's own
 * listeners.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PressupMenu extends JPopupMenu {

    /**
     * Milliseconds a press must be held before the menu appears; each showPopup thread reads it
     * when it starts sleeping.
     */
    int PRESSUP_DELAY = 250;

    AbstractButton button;
    /**
     * When true, a quick click is left to the button's own action instead of opening the menu.
     */
    boolean hasDefault = false;

    PopupMenuListener popupMenuListener = new PopupMenuListener() {

        // Attaches the drag and release listeners to the invoker for as long as the popup is
        // visible. On Mac it also clears selection and arming left from an earlier showing, so no
        // item starts highlighted.
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            JPopupMenu p = (JPopupMenu) e.getSource();
            Component c = p.getInvoker();
            if (c instanceof AbstractButton) {
                ((AbstractButton)c).addMouseListener(mListener);
                ((AbstractButton)c).addMouseMotionListener(mmListener);
            }
            if (c instanceof JMenuItem) {
                ((JMenuItem) c).addMouseListener(mListener);
                ((JMenuItem) c).addMouseMotionListener(mmListener);
            }
            if (OSTricks.usingMac) {
                for (int a=0; a < p.getComponentCount(); a++) {
                    c = p.getComponent(a);
                    if (c instanceof AbstractButton) {
                        ((AbstractButton)c).setSelected(false);
                    }
                    if (c instanceof JMenuItem) {
                        ((JMenuItem)c).setArmed(false);
                    }
                }
            }
            // Cleared so that a release recorded during an earlier showing is not replayed when
            // this one hides.
            mouseReleasedEvent = null;
        }
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            final JPopupMenu p = (JPopupMenu) e.getSource();
            Component c = p.getInvoker();
            if (c instanceof AbstractButton) {
                ((AbstractButton)c).removeMouseListener(mListener);
                ((AbstractButton)c).removeMouseMotionListener(mmListener);
            }
            if (c instanceof JMenuItem) {
                ((JMenuItem) c).removeMouseListener(mListener);
                ((JMenuItem) c).removeMouseMotionListener(mmListener);
            }
            // If the release adapter recorded no release, a MOUSE_RELEASED at (1,1) on the button
            // is built instead. The button's listeners, including buttonAdapter, which clears
            // mousedown, then get a release each time the popup hides. mListener was removed just
            // above, so the release adapter does not receive this replay.
            if (mouseReleasedEvent == null) {
                mouseReleasedEvent = new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false);
            }
            if (mouseReleasedEvent != null) {
                MouseListener[] ml = button.getMouseListeners();
                for (int a=0; a < ml.length; a++) {
                    ml[a].mouseReleased(mouseReleasedEvent);
                }
            }
        }
        public void popupMenuCanceled(PopupMenuEvent e) {}
    };

    MouseAdapter mListener = new PressupReleaseAdapter(this);
    MouseMotionListener mmListener = new MouseMotionListener() {
        public void mouseMoved(MouseEvent e) {}
        // On Mac, this highlights the popup item under the pointer and unhighlights the rest,
        // because the drag events arrive at the invoker, not at the popup.
        public void mouseDragged(MouseEvent e) {
            if (!OSTricks.usingMac) return;

            Component c2 = (Component) getInvoker();
            // translate from invoker coordinates to popup coordinates (popup sits below the invoker, or to its right in a vertical toolbar)
            int x = isHorizontal() ? e.getPoint().x : e.getPoint().x - c2.getWidth();
            int y = isHorizontal() ? e.getPoint().y - c2.getHeight() : e.getPoint().y;
            // For example, in a horizontal layout with a 20-pixel-high button, a drag at (5, 30)
            // on the button maps to (5, 10) in the popup.
            Component c = getComponentAt(x, y);
            boolean b = false;
            if (c instanceof AbstractButton) {
                ((AbstractButton)c).setSelected(true);
                b = true;
            }
            if (c instanceof JMenuItem) {
                ((JMenuItem) c).setArmed(true);
                b = true;
            }
            for (int a=0; a < getComponentCount(); a++) {
                c2 = getComponent(a);
                if (c2 != c) {
                    if (c2 instanceof AbstractButton) {
                        ((AbstractButton)c2).setSelected(false);
                    }
                    if (c2 instanceof JMenuItem) {
                        ((JMenuItem)c2).setArmed(false);
                    }
                }
            }
            // A component under the pointer that is neither a button nor a menu item gets the drag
            // as mouseMoved, in its own coordinates. For a scroll pane, the event goes to the
            // viewport's view, while me2 keeps the scroll pane as its source.
            if (c != null && b==false) {
                MouseEvent me2 = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiers(), x - c.getX(), y - c.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
                if (c instanceof JScrollPane) {
                    c = (Component) ((JViewport)(((JScrollPane)c).getComponent(0))).getComponent(0);
                }
                MouseMotionListener[] mml = c.getMouseMotionListeners();
                if (mml != null) {
                    for (int a=0; a < mml.length; a++) {
                        mml[a].mouseMoved(me2);
                    }
                }
            }
        }
    };
    public PressupMenu(AbstractButton j, boolean hasDefault) {
        super();
        init(j, hasDefault);
    }

    public PressupMenu(String name, AbstractButton j, boolean hasDefault) {
        super(name);
        init(j, hasDefault);
    }

    /**
     * Both constructors end here. buttonAdapter is attached to the button so that presses on it
     * drive the delay.
     */
    public void init(AbstractButton j, boolean hasDefault) {
        addPopupMenuListener(popupMenuListener);
        this.hasDefault = hasDefault;
        button = j;
        button.addMouseListener(buttonAdapter);
    }

    /**
     * Set by buttonAdapter on a press and cleared on click, exit and release. It is volatile
     * because the showPopup thread reads it after sleeping.
     */
    volatile boolean mousedown = false;

    /**
     * The delay thread of the most recent press; an older one does not show the menu.
     */
    volatile Thread pressupThread = null;

    MouseAdapter buttonAdapter = new PressupButtonAdapter(this);

    Runnable showPopup = new Runnable() {
        public void run() {
            // Each press records its own thread, and a later press overwrites it. For example,
            // press, release, then press again within 250 ms: the first thread wakes with
            // mousedown true but is no longer pressupThread, so only the second one shows the
            // menu.
            Thread self = Thread.currentThread();
            pressupThread = self;

            try {
                Thread.sleep(PRESSUP_DELAY);
            } catch (InterruptedException ex) {
                // An interrupted sleep still falls through to the check below, possibly before the
                // full delay has passed.
                Thread.yield();
            }
            if (mousedown && pressupThread == self) {
                // Queued with invokeLater because Swing components are shown from the event
                // dispatch thread.
                SwingUtilities.invokeLater(displayPopup);
            }
        }
    };

    Runnable displayPopup = new Runnable() {
        public void run() {
            // If the popup is already showing, this hides it and clicks any selected menu item;
            // otherwise it only hides it.
            if (isShowing()) {
                boolean consumed = false;
                for (int a=0; a < getComponentCount(); a++) {
                    Component c = getComponent(a);
                    if (c instanceof JMenuItem) {
                        JMenuItem i = (JMenuItem)c;
                        if (i.isSelected()) {
                            setVisible(false);
                            i.doClick();
                            consumed = true;
                        }
                    }
                }
                if (consumed == false) {
                    setVisible(false);
                }
            } else if (isHorizontal()) {
                // The menu opens below the button in horizontal layouts and to its right in a
                // vertical toolbar. The drag and release handlers subtract this same offset.
                show(button, 0, button.getHeight());
            } else {                
                show(button, button.getWidth(), 0);
            }
        }
    };
    
    /**
     * Holds the release that clicked an item; the release adapter sets it, and the hide handler
     * replays it to the button's listeners.
     */
    MouseEvent mouseReleasedEvent = null;

    /**
     * True unless the button's direct parent is a JToolBar with vertical orientation.
     */
    public boolean isHorizontal() {
        boolean is = true;
        Container t = button.getParent();
        if (t instanceof JToolBar) {
            if (((JToolBar)t).getOrientation() == JToolBar.VERTICAL)
                is = false;
        }
        return is;
    }

}
