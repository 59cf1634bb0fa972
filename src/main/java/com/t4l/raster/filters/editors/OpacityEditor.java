/*
 * Provides the settings panel for an Opacity filter: a single slider from 0 to 1 bound to the
 * filter's amount. The editor holds the filter and the adjustingControls flag, and its nested
 * SimplePanel builds the slider and its listener. Moving the slider writes the amount into the
 * filter and calls fireChangeListener. updatePanel pushes the filter's amount into the slider with
 * the flag raised, so the listener skips that update.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OpacityEditor extends ImageFilterEditor {
    /**
     * Initialized before the constructor body runs, so it is set when SimplePanel reads it.
     */
    String OPACITY_LABEL = Strings.Get("OpacityEditor.Label");

    Opacity filter;
    SimplePanel simplePanel;


    public OpacityEditor(Opacity filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }
    
    /**
     * Guard shared by the listener and updatePanel; while it is true, slider events are ignored.
     */
    boolean adjustingControls = false;
    static class SimplePanel extends JPanel {
        FloatSlider slider;
        ChangeListener changeListener;

        final OpacityEditor editor;
        /**
         * Raising the flag makes the slider's own change event return early instead of echoing the
         * value back into the filter.
         */
        public void updatePanel() {
            editor.adjustingControls = true;
            
            slider.setFloatValue(editor.filter.getAmount());

            editor.adjustingControls = false;
        }


        public SimplePanel(final OpacityEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) { return; }
                    editor.adjustingControls = true;

                    Object src = e.getSource();
                    boolean fireChanges = false;
                    if (src == slider) {
                        float alpha = slider.getFloatValue();
                        // Notifies only when the amount really changes; an event carrying the
                        // current amount is dropped.
                        if (editor.filter.getAmount() != alpha) {
                            editor.filter.setAmount(alpha);
                            fireChanges = true;
                        }
                    }
                    // The event's source is the listener object itself, not the slider.
                    if (fireChanges) { editor.fireChangeListener(new ChangeEvent(this)); }
                    editor.adjustingControls = false;
                }
            };
            slider = new FloatSlider(0.0f, 1.0f);

            slider.setToolTipText(Strings.Get("OpacityEditor.SliderTooltip"));
            slider.addChangeListener(changeListener);

            // The label is right-aligned in column 0, and the slider in column 1 stretches to fill
            // the extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            add(new JLabel(editor.OPACITY_LABEL), c);
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0f;
            add(slider, c);

            // A filler panel in row 1 spans all columns and absorbs extra height, so the slider
            // row stays at the top.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1.0f;
            add(new JPanel(), c);            
        }
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /**
     * Rejects filters of any other type with an IllegalArgumentException naming the filter. The
     * slider keeps its old value until updatePanel runs.
     */
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof Opacity) {
            this.filter = (Opacity)filter;
        } else {
            throw new IllegalArgumentException(Strings.Get("OpacityEditor.UnknownFilterError") + filter.getName());
        }
    }
}
