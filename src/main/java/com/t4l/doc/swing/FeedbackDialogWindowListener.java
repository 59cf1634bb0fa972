package com.t4l.doc.swing;

/**
 * Closing the frame's shared progress dialog cancels every operation it shows.
 */
class FeedbackDialogWindowListener extends ProgressCancelOnClose {
    FeedbackDialogWindowListener(ApplicationFrame frame) {
        super(frame);
    }
}
