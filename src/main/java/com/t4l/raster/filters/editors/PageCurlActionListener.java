/*
 * Handles action events from a PageCurlEditor panel's four corner buttons and its options box,
 * writing the choice into the editor's filter. It fires one change notification only when the
 * value differs. It shares the editor's adjustingControls flag, so events raised while controls
 * are being set are ignored.
 */
package com.t4l.raster.filters.editors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;

class PageCurlActionListener implements ActionListener {
    final PageCurlEditor.SimplePanel panel;

    PageCurlActionListener(PageCurlEditor.SimplePanel panel) {
    	this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		if (panel.editor.adjustingControls) {
			return;
		}
		panel.editor.adjustingControls = true;
		Object src = e.getSource();
		boolean fireChanges = false;
		// ulButton, urButton, llButton and lrButton map to corners 1, 2, 3 and 4. setCorner is
		// called even when the corner is unchanged, but only a different value fires a change.
		if (src == panel.ulButton) {
			if (panel.editor.filter.getCorner() != 1) {
				fireChanges = true;
			}
			panel.editor.filter.setCorner(1);
		} else if (src == panel.urButton) {
			if (panel.editor.filter.getCorner() != 2) {
				fireChanges = true;
			}
			panel.editor.filter.setCorner(2);
		} else if (src == panel.llButton) {
			if (panel.editor.filter.getCorner() != 3) {
				fireChanges = true;
			}
			panel.editor.filter.setCorner(3);
		} else if (src == panel.lrButton) {
			if (panel.editor.filter.getCorner() != 4) {
				fireChanges = true;
			}
			panel.editor.filter.setCorner(4);
		} else if (src == panel.optionsBox) {
			int selected = panel.optionsBox.getSelectedIndex();
			// An index outside bgList, such as -1 when nothing is selected, falls back to the
			// first entry.
			if (selected < 0 || selected >= panel.editor.bgList.length) {
				selected = 0;
			}
			Color selColor = panel.editor.simpleStringToColor(panel.editor.bgList[selected]);
			if (panel.editor.filter.getColor() != selColor) {
				fireChanges = true;
			}
			panel.editor.filter.setColor(selColor);
		}
		if (fireChanges) {
			panel.editor.fireChangeListener(new ChangeEvent(this));
		}
		// Cleared on every path, since no branch returns early after the flag is set.
		panel.editor.adjustingControls = false;
	}
}
