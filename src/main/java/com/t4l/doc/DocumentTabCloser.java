/*
 * Decides whether a document tab may close and then closes it. A clean editor closes at once; a
 * dirty one closes only if WindowManager.askToClose, shown over the tab's frame ancestor, returns
 * true. The close itself is queued on the event thread.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.window.WindowManager;

import java.awt.Frame;

import javax.swing.SwingUtilities;

class DocumentTabCloser implements Runnable {
    final TabbedDocumentPanel.DocumentTab tab;

    DocumentTabCloser(TabbedDocumentPanel.DocumentTab tab) {
        this.tab = tab;
    }

    public void run() {
        try {
            boolean close = false;
            if (tab.docEditor.isDirty()) {
                Frame host = MiscAWT.getFrameAncestor(tab);
                {
                    boolean b = WindowManager.askToClose(tab.docEditor, true,
                                                         host);

                    if (b) {
                        close = true;
                    }
                }
            }
            else {
                close = true;
            }
            if (close) {
                SwingUtilities.invokeLater(tab.closeRunnable);
            }
        }
        finally {
            // Runs in finally so closingRequest drops by one even when the prompt throws.
            tab.closingRequest--;
        }
    }
}
