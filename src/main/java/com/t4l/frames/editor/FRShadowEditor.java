/*
 * Edits the drop shadow of the selected objects through two Swing panels: a compact one with an
 * on/off checkbox and an edit button, and a detailed one with on/off radio buttons, opacity and
 * blur sliders, an angle and displacement dial, and a global checkbox. updatePanel records the
 * leading selection's shadow and then loads both panels from the editor's getters. The detailed
 * panel writes its control values back through setShadow. A shared eventKey marks the control the
 * user is pressing, so slider and dial changes are saved only when they come from that control and
 * not from load().
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.ShadowEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRShadowEditor extends ShadowEditor {
    /**
     * Holds the component under the current mouse or key press, or null after release; the
     * detailed panel's change listener saves only when an event's source equals it.
     */
    Object eventKey;
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
            eventKey = null;
        }

        public void mousePressed(MouseEvent e) {
            eventKey = e.getSource();
        }
    };

    /**
     * Key counterpart of the mouse listener; both are attached to the same sliders and dial, so
     * either input sets eventKey.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            eventKey = null;
        }

        public void keyPressed(KeyEvent e) {
            eventKey = e.getSource();
        }
    };

    /**
     * These are declared after the two eventKey listeners, so DetailedPanel's constructor finds
     * those listeners already initialized; frw, displayer and selectionModel are still null while
     * these run.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    DetailedPanel detailedPanel = new DetailedPanel(this, true);

    /**
     * Set to the editing panel that registered the detailed panel; the edit button asks it to show
     * that panel.
     */
    DisplaysPanels displayer; // for detailed panel
    SelectionModel selectionModel;
    FRWindow frw;
    LocalizedMenuItem shadowItem;

    public FRShadowEditor(FRWindow f, EditingPanel ep) {
        super(f.getSelectionModel(), f.getDocumentManager());
        frw = f;
        // The key "shadow" must match the one the edit button passes to showPanel.
        ep.registerPanel(detailedPanel, "shadow", "SHADOW_DISPLAY_NAME");
        displayer = ep;
        selectionModel = f.getSelectionModel();
    }

    static class SimplePanel extends JPanel {
        LocalizedCheckBox shadowButton;

        LocalizedButton editButton;

        /**
         * True only while load() sets the checkbox from the editor's state.
         */
        boolean adjustingControls;

        ItemListener itemListener;

        ActionListener actionListener;

        final FRShadowEditor editor;

        public void load() {
            adjustingControls = true;
            shadowButton.setSelected(editor.isShadowActive());
            adjustingControls = false;
        }

        public SimplePanel(final FRShadowEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            adjustingControls = false;

            itemListener = new LevelListener() {
                public void handleChange(ItemEvent e) {
                    // Unchecking reloads both panels through updatePanel so the detailed controls
                    // show the shadow as off; checking only calls notifyChange.
                    editor.setShadowActive(shadowButton.isSelected());
                    if (!shadowButton.isSelected())
                        editor.updatePanel();
                    else
                        editor.notifyChange();

                }
            };

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editor.displayer.showPanel(editor.detailedPanel, "shadow");
                }
            };

            editButton = new LocalizedButton("SHADOW_EDIT_BUTTON");
            editButton.setToolTipText(Strings.DEFAULT, "SHADOW_EDIT_BUTTON_TIP");
            editButton.setFont(preferedFont);
            // On Mac the edit button gets PadButtonUI and loses its border.
            if (OSTricks.usingMac) {
                editButton.setUI(new PadButtonUI());
                editButton.setBorder(null);
            }

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = normalInsets;

            // The checkbox sits in column 0 anchored west and the edit button in column 1 anchored
            // east, on one row.
            shadowButton = new LocalizedCheckBox("SHADOW_BUTTON");
            shadowButton.setToolTipText(new LocalizedString.Basic("SHADOW_BUTTON_TIP"));
            add(shadowButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            add(editButton, c);

            shadowButton.addItemListener(itemListener);
            editButton.addActionListener(actionListener);

            Editor.setFont(this, preferedFont, null);
        }
    }

    public void updatePanel() {
        // The leading selection's shadow is recorded first, because both load() calls read it back
        // through the editor's getters.
        recordShadow(selectionModel.getLeadingSelection());
        detailedPanel.load();
        simplePanel.load();
    }

    @Override
    public boolean shouldShow() {
        // Hidden in capture mode, and hidden when there is no canvas panel or it is in any mode
        // other than NO_MODE.
        if (frw.isCaptureMode())
            return false;
        if (frw.getVisualCanvasPanel() != null && frw.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) {
            return super.shouldShow();
        } else
            return false;
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    static class DetailedPanel extends SaveablePanel {
        /**
         * A counter rather than a flag; load() raises it while it sets controls, and both
         * listeners ignore events while it is non-zero.
         */
        int adjustingControls;

        LocalizedCheckBox globalCheckbox;

        LocalizedLabel onLabel;

        LocalizedRadioButton onButton;

        LocalizedRadioButton offButton;

        LocalizedLabel transparencyLabel; // alpha

        LocalizedSlider transparencySlider; // alpha

        LocalizedLabel diffusionLabel; // radius

        LocalizedSlider diffusionSlider; // radius

        LocalizedLabel angleLabel;

        AnglePanel anglePanel;

        ItemListener itemListener;

        ChangeListener changeListener;

        /**
         * True for the panel embedded in the editing panel, false for the one the menu dialog
         * builds; when false, slider and dial changes do not call save() from the change listener.
         */
        boolean liveInteraction;

        final FRShadowEditor editor;

        private HasDropShadow[] getSelectedShadowedObjects() {
            // Two passes over the selection: the first counts HasDropShadow objects to size the
            // array, the second fills it in selection order; an empty selection gives an empty
            // array.
            Object[] obj = editor.selectionModel.getSelection();
            int ctr = 0;
            for (int i = 0; i < obj.length; i++)
                if (obj[i] instanceof HasDropShadow)
                    ctr++;
            HasDropShadow[] h = new HasDropShadow[ctr];
            ctr = 0;
            for (int i = 0; i < obj.length; i++)
                if (obj[i] instanceof HasDropShadow)
                    h[ctr++] = (HasDropShadow) obj[i];
            return h;
        }

        public DetailedPanel(final FRShadowEditor editor, boolean liveInteraction) {
            this.editor = editor;

            adjustingControls = 0;

            globalCheckbox = new LocalizedCheckBox("SHADOW_GLOBAL_CHECKBOX");

            onLabel = new LocalizedLabel("SHADOW_LABEL");

            onButton = new LocalizedRadioButton("SHADOW_ON_BUTTON");
            offButton = new LocalizedRadioButton("SHADOW_OFF_BUTTON");

            transparencyLabel = new LocalizedLabel("SHADOW_OPACITY_LABEL");
            // Both sliders run 0 to 100; load() and save() scale them to the editor's units.
            transparencySlider = new LocalizedSlider(0, 100);

            diffusionLabel = new LocalizedLabel("SHADOW_BLUR_LABEL");
            diffusionSlider = new LocalizedSlider(0, 100);

            angleLabel = new LocalizedLabel("SHADOW_DISPLACEMENT_LABEL");
            anglePanel = new AnglePanel(true);

            itemListener = new ItemListener() {
                boolean adjusting = false;

                public void itemStateChanged(ItemEvent e) {
                    // Re-entry guard: events fired by setEnabled or save while handling one are
                    // dropped, and so are those of load() setting the controls (as in the change
                    // listener), which would save controls not loaded yet.
                    if (adjusting == true || adjustingControls != 0) // keeps this from ricochetting around
                        return;
                    adjusting = true;
                    boolean active = onButton.isSelected();
                    // Every control except the on/off buttons and their label follows the on
                    // button, so turning the shadow off greys out opacity, blur, dial and global
                    // checkbox.
                    MiscAWT.setEnabled(DetailedPanel.this, active, new Component[] { onButton, offButton, onLabel });
                    save();
                    adjusting = false;
                }
            };
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (adjustingControls != 0)
                        return;
                    // A change is saved only when it came from the control the user is pressing; a
                    // successful save then refreshes the toolbar.
                    if (DetailedPanel.this.liveInteraction == true && editor.eventKey == e.getSource() && save() == true) {
                        editor.updateToolBar();
                    }
                }
            };
            this.liveInteraction = liveInteraction;

            BufferedImage grayGradient = new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = grayGradient.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.lightGray, grayGradient.getWidth(), 0, Color.black));
            g.fillRect(0, 0, grayGradient.getWidth(), grayGradient.getHeight());

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(1, 3, 1, 3);

            ButtonGroup group = new ButtonGroup();
            group.add(onButton);
            group.add(offButton);

            // row1 is the on/off row
            JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));

            row1.add(onLabel, c);
            row1.add(onButton, c);
            row1.add(offButton, c);

            // row2 is transparency
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;

            JPanel row2 = new JPanel(new GridBagLayout());
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;

            row2.add(transparencyLabel, c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            Dimension d = transparencySlider.getPreferredSize();
            // Both sliders share this preferred size with width 100, so they line up at the same
            // width.
            d.width = 100;
            c.weightx = 1;
            transparencySlider.setPreferredSize(d);
            diffusionSlider.setPreferredSize(d);
            row2.add(transparencySlider, c);

            // row5 and row6 are the angle label and panel
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            JComponent row5 = angleLabel;
            JComponent row6 = anglePanel;
            anglePanel.setPreferredSize(new Dimension(100, 100));

            JPanel contents = this;

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(3, 3, 3, 3);
            c.gridwidth = GridBagConstraints.REMAINDER;

            // row1, row2 and the angle label and dial each span the full width; the blur label and
            // slider share the next row, and the global checkbox goes below.
            contents.add(row1, c);

            c.gridy++;
            contents.add(row2, c);

            c.gridy++;
            contents.add(row5, c);
            c.gridy++;
            contents.add(row6, c);

            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.gridwidth = 1;
            contents.add(diffusionLabel, c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            contents.add(diffusionSlider, c);

            c.gridx = 0;
            c.gridy++;
            contents.add(globalCheckbox, c);

            // Press and release on these three controls set and clear eventKey, which gates the
            // change listener.
            transparencySlider.addMouseListener(editor.eventKeyMouseListener);
            transparencySlider.addKeyListener(editor.eventKeyKeyListener);
            diffusionSlider.addMouseListener(editor.eventKeyMouseListener);
            diffusionSlider.addKeyListener(editor.eventKeyKeyListener);
            anglePanel.addMouseListener(editor.eventKeyMouseListener);
            anglePanel.addKeyListener(editor.eventKeyKeyListener);

            transparencySlider.addChangeListener(changeListener);
            diffusionSlider.addChangeListener(changeListener);
            anglePanel.addChangeListener(changeListener);
            // The dial turns on an arrow key before eventKeyKeyListener records it (a press is
            // recorded first); its action (a release or key) is the user's own, so it is recorded
            // and saved then.
            anglePanel.addActionListener(e -> {
                // Setting eventKey first makes the change listener's source check pass for this
                // dial action.
                editor.eventKey = anglePanel;
                changeListener.stateChanged(new ChangeEvent(anglePanel));
            });
            onButton.addItemListener(itemListener);
            offButton.addItemListener(itemListener);
            globalCheckbox.addItemListener(itemListener);

            Editor.setFont(this, preferedFont, null);

            onButton.setToolTipText("SHADOW_ON_BUTTON_TIP");
            offButton.setToolTipText("SHADOW_OFF_BUTTON_TIP");

            transparencySlider.setToolTipText("SHADOW_OPACITY_TIP");
            diffusionSlider.setToolTipText("SHADOW_BLUR_TIP");
            anglePanel.setToolTipText(Strings.DEFAULT, "ROTATE_ANGLEPANEL_TIP");
            globalCheckbox.setToolTipText("SHADOW_GLOBAL_TIP");
        }

        public void load() {
            // While the counter is raised, the setValue and setSelected calls below fire no saves.
            adjustingControls++;
            boolean active = editor.isShadowActive();
            onButton.setSelected(active);
            offButton.setSelected(!active);

            MiscAWT.setEnabled(this, active, new Component[] { onButton, offButton, onLabel });

            // The blur slider shows four times the diffusion, rounded: diffusion 2.5 gives 10.5
            // then 10, and save() turns 10 back into 10 * 25 / 100 = 2.5, so the slider covers
            // diffusion 0 to 25.
            diffusionSlider.setValue((int) (4 * editor.getShadowDiffusion() + .5f));
            // Alpha 0.37 gives 37.5, truncated to 37; save() divides by 100, giving 0.37.
            transparencySlider.setValue((int) (100 * editor.getShadowAlpha() + .5f));
            globalCheckbox.setSelected(editor.isGlobal());
            anglePanel.setAngle(editor.getShadowTheta());
            // The dial's displacement is the offset divided by 50; an offset of 25 gives 0.5, and
            // save() multiplies by 50 to get 25 back.
            anglePanel.setDisplacement(editor.getShadowOffset() / 50f);

            adjustingControls--;
        }

        public boolean save() {
            // Sends every control at once, with black as the color; the on button, not the off
            // button, decides whether the shadow is active.
            editor.setShadow(globalCheckbox.isSelected(), onButton.isSelected(), transparencySlider.getValue()
                    / 100f, diffusionSlider.getValue() * 25f / 100f, Color.black, anglePanel.getAngle(),
                    anglePanel.getDisplacement() * 50f, null);
            return true;
        }

        public boolean isDirty() {
            return true;
        }
    }

    @Override
    public void updateObjectMenu(JMenu objectMenu) {
        // A separator is added only when the menu already holds items, so the shadow item never
        // opens with one.
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();

        // The menu item and its listener are made once and reused on later menu rebuilds.
        if (shadowItem == null) {
            shadowItem = new LocalizedMenuItem("SHADOW_MENU_ITEM");
            shadowItem.addActionListener(new ActionListener() {
                DetailedPanel dp;

                public void actionPerformed(ActionEvent e) {
                    // The dialog's panel is built once with live interaction off, then reloaded
                    // from the editor on each opening so it shows the current shadow.
                    if (dp == null)
                        dp = new DetailedPanel(FRShadowEditor.this, false);
                    dp.load();
                    dp.showDialog(frw, Strings.Get("SHADOW_DIALOG_TITLE"));
                }
            });
        }

        objectMenu.add(shadowItem);
    }
}
