/*
 * Edits whether a selected object shows a background fill, and its color, through a check box and
 * a color well. The panel's listener writes both values back through the inherited setters, and
 * updatePanel copies the current values into the controls. The adjustingControls counter makes the
 * listener ignore events fired during that copy. Changing the fill while a text box is being
 * edited schedules a repeating task that pulls keyboard focus to the canvas content panel.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManager;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * FRBackgroundFillableEditor:  this class is responsible for editing the background
 * color of an object, using a check box and a color well.
 */
public class FRBackgroundFillableEditor extends BackgroundFillableEditor {
    SimplePanel simplePanel;
    DocumentManager docManager;
    SelectionModel selectionModel;
    FRWindow frw;

    //////////////////
    // Constructors //
    //////////////////
    public FRBackgroundFillableEditor(FRWindow frame) {
        super(frame.getSelectionModelDelegate(), frame.getDocumentManager());
        frw = frame;
        selectionModel = frame.getSelectionModelDelegate();
        docManager = frame.getDocumentManager();
        simplePanel = new SimplePanel(this);
    }

    /**
     * Time of the latest fill change; the focus task stops itself once more than 750 ms have
     * passed since then.
     */
    long lastFillSet = 0;
    public void setBackgroundFill(Color newPaint) {
        super.setBackgroundFill(newPaint);
        if (isEditingTextBox()) {
            // Steal focus from the text box by repeatedly requesting it.
            lastFillSet = System.currentTimeMillis();
            ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
        }
    }
    Runnable stealFocusRunnable = new Runnable() {
                                      public void run() {
                                          VisualCanvasPanel vcp = frw.getVisualCanvasPanel();
                                          if (vcp != null) vcp.getContentPanel().requestFocus();

                                          // Each run reads the current lastFillSet, so a fill
                                          // change made while the task is running pushes back its
                                          // stop time.
                                          if (System.currentTimeMillis() - lastFillSet > 750) {
                                              ActionManager.stopRunnable(stealFocusRunnable);
                                          }
                                      }
                                  };

    static class SimplePanel extends JPanel {
        ColorWell colorWell;
        JCheckBox checkBox;
        ActionListener actionListener;
        final FRBackgroundFillableEditor owner;

        // Sets the panel to represent the current background data
        public void updatePanel() {
            Color c = owner.getBackgroundFill();
            checkBox.setSelected(owner.isBackgroundFillActive());
            colorWell.setColor(c);
        }

        public SimplePanel(FRBackgroundFillableEditor editor) {
            super(new GridBagLayout());
            owner = editor;
            colorWell = new ColorWell(Color.black);
            checkBox = new JCheckBox(Strings.Get("backgroundFillableEditorShowBackgroundLabel"));
            actionListener = new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     // Ignores events caused by updatePanel setting the controls,
                                     // which would otherwise write the displayed values straight
                                     // back to the object.
                                     if (owner.adjustingControls > 0) return;

                                     // Both controls share this listener, so changing either one
                                     // writes both the active flag and the color.
                                     owner.setBackgroundFillActive(checkBox.isSelected());
                                     owner.setBackgroundFill(colorWell.getColor());
                                 }
                             };
            colorWell.addActionListener(actionListener);
            checkBox.addActionListener(actionListener);

            colorWell.addMouseListener(editor.eventKeyMouseListener);
            colorWell.addKeyListener(editor.eventKeyKeyListener);
            checkBox.setToolTipText(Strings.Get("backgroundFillableEditorShowBackgroundTooltip"));
            colorWell.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = c.WEST;
            c.fill = c.NONE;
            c.insets = normalInsets;
            add(checkBox, c);

            c.weightx = 1;
            c.gridx++;
            c.insets = normalInsets;
            add(colorWell, c);

            Editor.setFont(this, preferedFont, null);
        }
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    /**
     * A counter rather than a flag, so nested updatePanel calls keep the listener muted until the
     * outermost call finishes.
     */
    int adjustingControls = 0;
    public void updatePanel() {
        adjustingControls++;
        if (simplePanel != null) {
            simplePanel.updatePanel();
        }
        adjustingControls--;
    }


    ///////////////////////////////////
    // Method for the Editor Manager //
    ///////////////////////////////////

    public boolean shouldShow() {
        // Hidden in capture mode, which is exactly when FRCameraModeEditor shows.
        if (frw.isCaptureMode())
        return false;
        return super.shouldShow();
    }

    public boolean acceptsObject(DocumentNode obj) {
        // A scroll pane is judged by its first child, so a scroll pane wrapping a canvas or text
        // box is rejected.
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }
        if (obj instanceof VisualCanvas)
        return false;
        if (obj instanceof VisualTextBox)
        return false;
        if (obj instanceof BackgroundFillable)
        return true;
        return false;
    }

    public boolean isMenuItemVisible() {
        return true;
    }
}
