package com.t4l.doc.swing;

import javax.swing.SwingUtilities;

/**
 * Used when a frame that holds several documents opens files: it waits (on its own thread) until
 * the opening thread says it is done, and then brings the frame forward with its title and menus
 * up to date for the documents just opened.
 */
class MdiOpenDocumentsHelper {
    final ApplicationFrame.OpenDocumentsThread thread;
    final boolean[] ready;

    MdiOpenDocumentsHelper(ApplicationFrame.OpenDocumentsThread thread, boolean[] ready) {
        this.thread = thread;
        this.ready = ready;
        final OpenDocumentsWaiter waiter = new OpenDocumentsWaiter(thread, ready);
        Thread t = new Thread("MDI open documents") {
            public void run() {
                waiter.run();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        documentsOpened();
                    }
                });
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void documentsOpened() {
        ApplicationFrame frame = thread.owner;
        frame.updateFrameTitle();
        frame.updateMenus();
        if (frame.isVisible()) {
            frame.toFront();
        }
    }
}
