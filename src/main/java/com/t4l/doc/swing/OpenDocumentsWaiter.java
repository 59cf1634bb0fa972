/*
 * Blocks its thread until the holder of the shared one-element ready array sets its first element,
 * polling every 15 ms and yielding if the sleep is interrupted.
 */
package com.t4l.doc.swing;

class OpenDocumentsWaiter implements Runnable {
    final ApplicationFrame.OpenDocumentsThread thread;

    OpenDocumentsWaiter(ApplicationFrame.OpenDocumentsThread thread, boolean[] ready) {
        this.thread = thread;
        this.ready = ready;
    }

    public void run() {
        while (!ready[0]) {
            try {
                Thread.sleep(15);
            }
            catch (Exception e) {
                Thread.yield();
            }
        }
    }

    private final boolean[] ready;

}
