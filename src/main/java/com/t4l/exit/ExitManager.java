/*
 * Installs an application exit hook. It prefers the newer Mac quit handler, then the older one,
 * and only when both constructors throw does it build a Swing Action for an exit menu item.
 * addExitHandler returns that Action or null, so callers must accept null when a Mac handler took
 * over.
 */
package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class ExitManager {
    public static Action addExitHandler() {
        // Alt+F4 is attached only on Windows; elsewhere the accelerator stays null and none is
        // set.
        KeyStroke acc = null;
        if(OSTricks.usingWindows)
            acc = KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK);

        return addExitHandler(new ExitHandler() {
            public void exit() {
                System.out.println("Received request to exit the application.");
                // off the event thread, so a document can be saved from the question
                new Thread("exit") { public void run() { WindowManager.tryToQuit(true,false); } }.start();
            }
        }, acc);
    }
    public static Action addExitHandler(final ExitHandler handler, KeyStroke keyAccelerator) {
        // Catching Throwable also covers class loading errors, so the fallback runs wherever the
        // Mac classes fail to load.
        try {
            new Mac141QuitHandler(handler);
        }
        catch (Throwable e) {
            try {
                new Mac131QuitHandler(handler);
            }
            catch (Throwable eee) {
                // No Mac quit hook available: hand back an action for a menu item
                Action action = new AbstractAction("exit") {
                    public void actionPerformed(ActionEvent e) {
                        handler.exit();
                    }
                };
                // The display name is replaced with the localized string for the "exit" key.
                action.putValue(Action.NAME, Strings.Get("exit"));
                if(keyAccelerator != null)
                    action.putValue(Action.ACCELERATOR_KEY, keyAccelerator);
                return action;
            }
        }
        return null;
    }
}
