/*
 * Zoom control for an ApplicationFrame that keeps a float slider, an integer percent field and the
 * current VisualCanvasPanel's magnification in step. Changes pass through setMagnification, which
 * updates the slider and the field under adjusting counters so their own listeners ignore the
 * echo, then pushes the value to the canvas. A WeakHashMap remembers each canvas's last
 * magnification, and a property listener, attached once per canvas, feeds zoom changes made on the
 * canvas back in. A popup behind a round button offers zoom-to-everything, fit and 100% commands
 * that forward to the frame.
 */
package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MagnificationSlider extends JPanel {
    public float getMagnification() {
        return magnification;
    }

    public void setMagnification(float newMagnification) {
        setMagnification(newMagnification, false);
    }

    /**
     * Equal values are skipped unless forceUpdate is set; callers force it when switching canvases
     * or reacting to the canvas's own change, so the controls resync even if the stored value
     * already matches.
     */
    private void setMagnification(float newMagnification, boolean forceUpdate) {
        if (!forceUpdate && newMagnification == magnification) return;
        magnification = newMagnification;
        setSliderValue(newMagnification);
        adjustingIntPanel++;
        // Rounds to a whole percent and clamps to 10–1000, e.g. 0.123 gives 12.3 + 0.5 = 12.8,
        // which truncates to 12.
        int i = (int)((newMagnification * 100f) + 0.5f);
        if (i < 10) i = 10;
        if (i > 1000) i = 1000;
        intPanel.setInt(i);
        adjustingIntPanel--;
        // The canvas is changed only when its value differs and the new one lies within 0.1 to 10;
        // values outside that range still update the stored magnification and the controls.
        if (currentVCP != null) {
            float f = (float)(((VisualCanvasPanel)currentVCP).
                                                     getMagnification());
            if ((f != newMagnification) && (newMagnification >= 0.1) && (newMagnification <= 10)) {
                adjustingVCP++;
                currentVCP.setMagnification(newMagnification);
                adjustingVCP--;
            }
        }
        else {
            System.out.println(
                    "Can't set magnification, the current VCP is null.");
        }
    }

    /**
     * Enables the whole panel only while a canvas is set. The first time a canvas is seen, its
     * magnification is recorded and the listener attached; later visits restore the recorded
     * value, which the listener keeps current.
     */
    public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
        currentVCP = vcp;
        MiscAWT.setEnabled(this, (vcp != null));
        if (vcp == null) return;
        Float f = (Float)table.get(vcp);
        if (f == null) {
            table.put(vcp, new
                      Float(vcp.getMagnification()));
            vcp.addPropertyChangeListener(vcpListener);
            setMagnification((float)vcp.getMagnification(), true);
        }
        else setMagnification(f.floatValue(), true);
    }

    public void addChangeListener(ChangeListener l) {
        // The list is created lazily, so removing and firing do nothing until a listener has been
        // added.
        if (listeners == null) listeners = new java.util.Vector();
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        if (listeners == null) return;
        listeners.remove(l);
    }


    protected void fireChangeListener() {
        if (listeners == null) return;
        // Each listener gets its own ChangeEvent, and one that throws is logged while the rest are
        // still notified.
        for (int a = 0; a < listeners.size(); a++) {
            ChangeListener l = (ChangeListener)listeners.get(a);
            try {
                l.stateChanged(new ChangeEvent(this));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void zoomEverything() {
        frame.zoomEverything();
    }

    public void zoomToFit() {
        frame.zoomToFit();
    }

    public void zoom100() {
        frame.zoom100();
    }

    public void zoomIn() {
        if (Tech4Learning.isDebugging())
            System.out.println("Magnification Slider: received request to zoom in");
        frame.zoomIn();
    }
    public void zoomOut() {
        if (Tech4Learning.isDebugging())
            System.out.println("Magnification Slider: received request to zoom out");
        frame.zoomOut();
    }

    public MagnificationSlider(ApplicationFrame frame) {
        super(new java.awt.GridBagLayout());

        // The class is looked up once and cached in the static resourceClass, so the icon resource
        // resolves relative to this class's package.
        Class c = resourceClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.doc.swing.MagnificationSlider");
            }
            catch (java.lang.ClassNotFoundException e) {
                throw new java.lang.NoClassDefFoundError(e.getMessage());
            }
            resourceClass = c;
        }
        moreIcon = new javax.swing.ImageIcon(c.getResource(
                "resources/small_round_button.png"));
        moreButton = new javax.swing.JButton(moreIcon);
        popup = new javax.swing.JPopupMenu();
        this.frame = frame;
        // Lays out one row: label, slider (the only column given extra width), percent field and
        // popup button.
        java.awt.GridBagConstraints c1 = new java.awt.GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.weightx = 0;
        c1.weighty = 1;
        c1.fill = c1.NONE;
        c1.insets = new java.awt.Insets(3, 3, 3, 3);
        add(label, c1);
        c1.gridx++;
        c1.weightx = 1.0;
        c1.fill = c1.HORIZONTAL;
        add(slider, c1);
        c1.gridx++;
        c1.weightx = 0;
        c1.fill = c1.NONE;
        add(intPanel, c1);
        c1.gridx++;
        add(moreButton, c1);
        moreButton.setBorderPainted(false);
        moreButton.setContentAreaFilled(false);
        slider.addChangeListener(sliderListener);
        intPanel.addChangeListener(intPanelListener);
        zoomToEverything =
                new javax.swing.JMenuItem(Strings.Get("ApplicationFrame.ZoomToEverthingMenu"));
        zoomToFit =
                new javax.swing.JMenuItem(Strings.Get("ApplicationFrame.ZoomToFitMenu"));
        zoomToSize =
                new javax.swing.JMenuItem(Strings.Get("ApplicationFrame.ZoomToSizeMenu"));
        // The zoom-to-everything item is added only when the frame asks for it, though its
        // listener is attached either way.
        if (frame.includeZoomToEverything())
            popup.add(zoomToEverything);
        popup.add(zoomToFit);
        popup.add(zoomToSize);
        zoomToEverything.addActionListener(popupListener);
        zoomToFit.addActionListener(popupListener);
        zoomToSize.addActionListener(popupListener);
        java.awt.Dimension d = slider.getPreferredSize();
        d.width = 100;
        slider.setPreferredSize(d);
        moreButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (popup.isVisible())
                    popup.setVisible(false);
                else {
                    java.awt.Dimension dim = popup.getPreferredSize();
                    // A negative y offset equal to the popup's preferred height opens it above the
                    // button.
                    popup.show(moreButton, 0, 0 - dim.height);
                }
            }
        });
    }

    LocalizedLabel label = new LocalizedLabel(com.t4l.util.Strings
                                              .getDefaultStrings(),
                                              "ApplicationFrame.ZoomLabel");
    com.t4l.swing.FloatSlider slider = new com.t4l.swing.FloatSlider(0.0f, 1f);
    /**
     * Percent field; setMagnification clamps what it writes here to 10–1000.
     */
    com.t4l.swing.IntegerPanel intPanel = new com.t4l.swing.IntegerPanel(10,
            1000, 100, 5);
    javax.swing.Icon moreIcon;
    javax.swing.JButton moreButton;
    javax.swing.JPopupMenu popup;
    /**
     * These counters are nonzero while setMagnification writes to a control, so the matching
     * listener skips the change it caused.
     */
    private int adjustingSlider = 0;
    ChangeListener sliderListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (adjustingSlider > 0)
                return;
            setMagnification(getSliderValue());
        }
    };

    private int adjustingIntPanel = 0;
    ChangeListener intPanelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (adjustingIntPanel > 0)
                return;
            // Turns percent into a factor, e.g. 250 becomes 2.5.
            float f = (float)intPanel.getInt() / 100f;
            setMagnification(f);
        }
    };
    float magnification = 1.0f;

    private int adjustingVCP = 0;
    /**
     * Keys are canvases held weakly and values their last known magnification as a Float, so
     * discarded canvases drop out without explicit removal.
     */
    WeakHashMap table = new WeakHashMap();
    VisualCanvasPanel currentVCP;
    PropertyChangeListener vcpListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // Records the new value and forces a resync so the controls follow zooms made on the
            // canvas itself.
            if (e.getPropertyName().equals("magnification")) {
                VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
                table.put(vcp, new
                          Float((float)vcp.getMagnification()));
                setMagnification((float)vcp.getMagnification(), true);
            }
        }
    };
    protected Vector listeners;
    javax.swing.JMenuItem zoomToEverything;
    javax.swing.JMenuItem zoomToFit;
    javax.swing.JMenuItem zoomToSize;
    ActionListener popupListener = new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // Menu commands are ignored while no canvas is set.
            if (currentVCP == null)
                return;
            Object src = e.getSource();
            if (src == zoomToEverything)
                zoomEverything();
            else if (src == zoomToFit)
                zoomToFit();
            else if (src == zoomToSize)
                zoom100();
        }
    };
    ApplicationFrame frame;

    // The lower half of the slider maps to 10%-100%, the upper half to 100%-1000%.
    public float getSliderValue() {
        // Worked example: 0.25 maps to 0.5*90+10 = 55, giving 0.55; 0.75 maps to 0.5*900+100 =
        // 550, giving 5.5; 0.5 gives exactly 1.0.
        float f = slider.getFloatValue();
        if (f < 0.5) {
            f *= 2.0f;
            f *= 90.0f;
            f += 10;
            return (f / 100.0f);
        }
        else {
            f = (f - 0.5f) * 2;
            f *= 900;
            f += 100f;
            return (f / 100.0f);
        }
    }

    public void setSliderValue(float magnification) {
        // Inverse of getSliderValue after clamping to 0.1–10: 0.55 gives (0.45/0.9)/2 = 0.25, and
        // 5.5 gives (4.5/9)/2+0.5 = 0.75. The counter keeps sliderListener from feeding the value
        // back.
        adjustingSlider++;
        if (magnification < 0.1f)
            magnification = 0.1f;
        if (magnification > 10.0f)
            magnification = 10.0f;
        if (magnification < 1) {
            float f = magnification;
            f -= 0.1f;
            f /= 0.9;
            slider.setFloatValue(f / 2.0f);
        }
        else {
            float f = magnification;
            f -= 1.0f;
            f /= 9.0f;
            slider.setFloatValue((f / 2.0f) + 0.5f);
        }
        adjustingSlider--;
    }

    /**
     * Shared across instances so the lookup happens once.
     */
    static Class resourceClass = null;
}
