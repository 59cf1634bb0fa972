/*
 * Provides the settings panel for a MergeImage filter: a button that loads a second image from
 * disk into the filter and, when enabled at construction, a 0 to 1 slider for the filter's alpha.
 * The editor holds the filter reference and the shared adjustingControls flag, and the nested
 * SimplePanel reads both. Changes made through the controls are written straight into the filter
 * and announced with fireChangeListener. updatePanel copies the filter's alpha back into the
 * slider with the flag raised, so this programmatic update is not treated as user input.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.wb.VisualMemberConverter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MergeImageEditor extends ImageFilterEditor {
    /**
     * Instance field initializers run right after super(filter) and before the rest of the
     * constructor body, so these localized strings are set when SimplePanel reads them.
     */
    String TRANSPARENCY_LABEL = Strings.Get("MergeImageEditor.TransparencyLabel");
    String BROWSE_BUTTON = Strings.Get("MergeImageEditor.BrowseButton");
    String BROWSE_LABEL = Strings.Get("MergeImageEditor.ChooseFileLabel");


    MergeImage filter;
    SimplePanel simplePanel;
    /**
     * When false, the transparency label and slider are built but never added to the panel,
     * leaving only the browse row visible.
     */
    boolean showTransparency = false;
    public MergeImageEditor(MergeImage filter) {
        // Defaults to hiding the transparency controls.
        this(filter, false);
    }
    public MergeImageEditor(MergeImage filter, boolean showTransparency) {
        super(filter);
        this.filter = filter;
        this.showTransparency = showTransparency;
        // Built last, because SimplePanel reads filter, showTransparency and the label strings
        // from this editor.
        simplePanel = new SimplePanel(this);
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /**
     * Swaps the filter that the controls write to. Any filter that is not a MergeImage is rejected
     * with an IllegalArgumentException whose message ends with the filter's name. The slider is
     * not refreshed here, so a call to updatePanel is what shows the new filter's alpha.
     */
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof MergeImage) {
            this.filter = (MergeImage)filter;
        } else {
            throw new IllegalArgumentException(Strings.Get("MergeImageEditor.ImageFilterError")+filter.getName());
        }
    }

    /**
     * Re-entry guard shared by both listeners and updatePanel. While it is true, control events
     * return at once, so a programmatic slider change, or an event raised during a file load, is
     * not written back to the filter.
     */
    boolean adjustingControls = false;
    static class SimplePanel extends JPanel {
        FloatSlider slider;
        JButton browseButton;

        ActionListener actionListener;
        ChangeListener changeListener;

        final MergeImageEditor editor;
        /**
         * Copies the filter's alpha into the slider. The flag is raised around the call so that
         * the slider's own change event is ignored by changeListener, instead of calling setAlpha
         * and firing a change.
         */
        public void updatePanel() {
            editor.adjustingControls = true;

            slider.setFloatValue(editor.filter.getAlpha());

            editor.adjustingControls = false;
        }


        public SimplePanel(final MergeImageEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (editor.adjustingControls) { return; }
                    editor.adjustingControls = true;
                    Object obj = e.getSource();
                    if (obj == browseButton) {
                        
                        FilenameFilter fileFilter;
                        // Accepts any file that either of the two filters accepts, under one
                        // description shown in the dialog.
                        fileFilter = new CombinedFilenameFilter(new FilenameFilter[] {
                                Tech4Learning.getGraphicFileFilter(),
                                ImageUtilities.getFilenameFilter(),
                            }, Strings.Get("MergeImageEditor.SupportedImages"));
                        
                        
                        // Opens a file dialog owned by the filter's frame. A null result means no
                        // file was chosen.
                        File file = MiscFileDialog.openFileDialog(
                            null, editor.filter.getFrame(), 
                            fileFilter,
                            Strings.Get("MergeImageEditor.SupportedImages"));
                        
                        // The flag must be cleared before this early return; otherwise every later
                        // control event would be ignored.
                        if (file == null) {
                            editor.adjustingControls = false;
                            return;
                        }
                        
                        BufferedImage image = null;
                        String type = MiscIO.getFileType(file, true);
                        // Formats that ImageUtilities can read are loaded through it, and any
                        // other type is handed to VisualMemberConverter.
                        if (ImageUtilities.supportsReadingFileType(type)) {
                            image = ImageUtilities.createBufferedImage(file);
                        } else {
                            image = VisualMemberConverter.getBufferedImage(file);
                        }
                        
                        // A file that yields no image leaves the filter unchanged and fires
                        // nothing.
                        if (image != null) {
                            editor.filter.setImage(image);
                            // The event source here is the browse button.
                            editor.fireChangeListener(new ChangeEvent(obj));
                        }
                    }
                    editor.adjustingControls = false;
                }
            };
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) { return; }
                    editor.adjustingControls = true;

                    Object src = e.getSource();
                    boolean fireChanges = false;
                    if (src == slider) {
                        float alpha = slider.getFloatValue();
                        // Exact float comparison: a slider event carrying the alpha already in the
                        // filter produces no change notification.
                        if (editor.filter.getAlpha() != alpha) {
                            editor.filter.setAlpha(alpha);
                            fireChanges = true;
                        }
                    }
                    // The event's source is this listener, not the slider.
                    if (fireChanges) { editor.fireChangeListener(new ChangeEvent(this)); }
                    editor.adjustingControls = false;
                }
            };

            browseButton = new JButton(editor.BROWSE_BUTTON);
            // The range of 0 to 1 matches alpha. The slider is always created and listened to,
            // even when it is not added to the panel.
            slider = new FloatSlider(0.0f, 1.0f);

            browseButton.setToolTipText(Strings.Get("MergeImageEditor.BrowseButtonTooltip"));
            slider.setToolTipText(Strings.Get("MergeImageEditor.TransparecySliderTooltip"));

            browseButton.addActionListener(actionListener);
            slider.addChangeListener(changeListener);

            // Column 0 holds right-aligned labels with no horizontal weight, and column 1 holds
            // the controls and takes all extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            add(new JLabel(editor.BROWSE_LABEL), c);
            c.gridy++;
            if (editor.showTransparency) { add(new JLabel(editor.TRANSPARENCY_LABEL), c); }

            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 1.0f;
            add(browseButton, c);
            c.gridy++;
            c.fill = GridBagConstraints.BOTH;
            if (editor.showTransparency) { add(slider, c); }

            // A blank panel in the next row spans both columns and takes all extra height, keeping
            // the controls pinned to the top. With showTransparency false, row 1 stays empty and
            // the filler sits in row 2.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1.0f;
            add(new JPanel(), c);            
        }
    }
}
