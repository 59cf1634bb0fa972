/*
 * Handles a combo box selection by setting the chosen family on the selected nodes, then returns
 * focus to the canvas. Selections made while the editor fills the controls are ignored, and so is
 * a repeat of the last applied name. The repeat check also drops the second event of a deselect
 * and select pair, because both report the same selected item.
 */
package com.t4l.editor.gui;

import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

class FontComboItemListener implements ItemListener {

    final BasicFontEditor.SimplePanel panel;

    FontComboItemListener(BasicFontEditor.SimplePanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (panel.editor.adjustingValues)
            return;
        if (e.getSource() == panel.comboBox) {
            String s = panel.comboBox.getSelectedItem().toString();
            if (s.equals(panel.lastSelected))
                return;
            panel.lastSelected = s;
            panel.editor.setComboBoxFont(panel.comboBox);
            // Deferred to run after the current event handling finishes; the list of nodes is read
            // only when the setter runs.
            SwingUtilities.invokeLater
                (new FontFamilySetter(this, s));

            VisualCanvasPanel vcp = panel.editor.f.getVisualCanvasPanel();
            if (vcp != null)
                vcp.getContentPanel().requestFocus();
        }
    }
}
