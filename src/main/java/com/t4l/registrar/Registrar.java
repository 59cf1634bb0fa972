/*
 * Serves as the base class for product registration: subclasses supply the codes, the state checks
 * and the application name, while this class shows the registration dialog and opens the purchase
 * page. showDialog builds the dialog on the event dispatch thread and stores it in d. It then
 * blocks the calling thread until the dialog is hidden, and disposes it. getDialog and
 * registerOnline work on that stored dialog.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class Registrar {
    public abstract String register(String code, String serialNum, boolean fromDialog);
    public abstract String normalize(String repr);

    public abstract boolean isLockedDown();
    public abstract boolean canRegister();
    public abstract boolean isRegistered();
    public abstract String getApplicationName();
    public abstract String getText();

    public abstract void unregister();

    /**
     * Null until showDialog has run. It is kept after dispose, so getDialog and registerOnline
     * refer to the last dialog shown.
     */
    RegistrationDialog d;


    public BufferedImage getImage() {
        return Tech4Learning.getImage("registrar/registration.png");
    }

    public abstract String getCompletionURL();

    public void buyCode() {
        // The page path is the application name in lower case.
        OSTricks.openURL("http://www.software-vendor.example/" + getApplicationName().toLowerCase() + "/");
    }

    public boolean isPurchasable() {
        return true;
    }

    public String registrationDialogTitle() {
        return getApplicationName() + " "+Strings.Get("Registrar.RegistrationDialogTitle");
    }

    public void showDialog() {
        // Swing components are made on the event dispatch thread; the caller waits below.
        Runnable create = new Runnable() {
            public void run() {
        d = new RegistrationDialog(Registrar.this);
        d.pack();
        d.pack();
        // A dialog taller than 800 pixels after packing is logged with its size, then laid out and
        // packed once more.
        if (d.getHeight() > 800) {
            System.err.println("Registration Dialog HUGE Bounds: "+d.getSize());
            d.invalidate();
            d.validate();
            d.pack();
        }
        WindowManager.centerWindow(d);

        d.setVisible(true);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            create.run();
        } else {
            try {
                // Blocks until the dialog is created and made visible. Any failure is rethrown as
                // a RuntimeException carrying only the exception's text.
                SwingUtilities.invokeAndWait(create);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        // Polls every 50 ms until the dialog is hidden, then releases its resources. Interrupts
        // are swallowed, so the wait continues.
        do {
            try { Thread.sleep(50); } catch (InterruptedException ex) { }
        } while (d.isVisible());
        d.dispose();
    }

    public JFrame getDialog() {
        return d;
    }

    public boolean registerOnline() {
        // Requires showDialog to have run first, since d is set only there.
        return d.registerOnline();
    }
}
