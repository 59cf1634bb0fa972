/*
 * Modal dialog that previews a video capture in a PlaybackPanel. The constructor throws
 * NonReportedException unless QuickTime for Java works and the capture reports no setup error for
 * the preferred dimensions. Previewing follows the dialog's focus and visibility, and the capture
 * is disposed when focus is lost while the dialog is hidden.
 */
package com.t4l.doc.swing;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.util.Strings;

public class VideoCaptureDialog {
    public VideoCaptureDialog(ApplicationFrame frame) throws Exception {
        this.frame = frame;
        if (!QTMiddleMan.isQTJavaWorking()) {
            String msg = Strings.Get("VideoCaptureDialog.QuicktimeNotFound");
            throw new com.t4l.error.NonReportedException(msg);
        }
        // getVideoCapture builds the QTVideoCapture on its first call.
        capture = getVideoCapture();
        String s = capture.getSetupError(getDefaultDimension());
        if (s != null) throw new com.t4l.error.NonReportedException(s);
        PlaybackPanel ppanel = new PlaybackPanel(this, capture);
        // The panel asks for 320x240 whatever the capture size; paintComponent scales the image to
        // fit.
        ppanel.setPreferredSize(new java.awt.Dimension(320, 240));
        dialog = new javax.swing.JDialog(frame);
        dialog.addFocusListener(new java.awt.event.FocusListener() {
            public void focusGained(java.awt.event.FocusEvent e) {
                try {
                    capture.startPreviewing();
                }
                catch (Exception e1) {}
            }
            public void focusLost(java.awt.event.FocusEvent e) {
                try {
                    capture.stopPreviewing();
                }
                catch (Exception e1) {}
                // Losing focus while not visible is treated as closing, and releases the capture.
                if (!dialog.isVisible()){
                    capture.dispose();
                }
            }                              
        });
        java.awt.Container contents = dialog.getContentPane();
        contents.add(ppanel);
    }

    static class PlaybackPanel extends javax.swing.JPanel {
        public PlaybackPanel(VideoCaptureDialog dialog, AbstractVideoCapture capture) {
            this.dialog = dialog;
            this.capture = capture;
            // Repaints whenever the capture reports a change.
            capture.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    repaint();
                }
            });
        }

        protected void paintComponent(java.awt.Graphics g) {
            super.paintComponent(g);
            if (capture == null) return;
            java.awt.Graphics2D g2 = (java.awt.Graphics2D)g.create();
            // The latest playthrough image is stretched to the panel's full size.
            java.awt.image.BufferedImage i = capture.getPlaythroughImage();
            g2.drawImage(i, 0, 0, getWidth(), getHeight(), null);
            g2.dispose();
        }

        AbstractVideoCapture capture;
        final VideoCaptureDialog dialog;
    }

    /**
     * Previewing starts or stops before visibility changes; since the dialog is modal, showing it
     * blocks the caller until it is hidden.
     */
    public void setVisible(boolean b) throws java.lang.Exception {
        if (b) capture.startPreviewing();
        else capture.stopPreviewing();
        dialog.pack();
        dialog.setModal(true);
        dialog.setVisible(b);
    }

    public AbstractVideoCapture getVideoCapture() {
        // Returns null when QuickTime for Java is unavailable, a case the constructor checks
        // first.
        if (!QTMiddleMan.isQTJavaWorking()) return null;
        if (capture == null) {
            java.awt.Dimension d = getDefaultDimension();
            capture = new QTVideoCapture(frame, d);
        }
        return capture;
    }

    protected java.awt.Dimension getDefaultDimension() {
        // Read from roaming preferences, defaulting to 1024x768.
        java.awt.Dimension pd = com.t4l.prefs.PreferenceManager.roaming.getDimension(
                "video.capture.dimensions",
                new java.awt.Dimension(1024, 768));
        return pd;
    }

    ApplicationFrame frame;
    AbstractVideoCapture capture;
    javax.swing.JDialog dialog;
}
