/*
 * Stacks four check boxes in one column, each one storing a drawing behavior under its own key.
 * load, isDirty and save loop over all four boxes in order.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * How the drawing tools behave: whether the arrow tool comes back after a shape, polygon
 * or freehand line is finished, and which freehand vectorizer is used (the shape listeners
 * read these keys).
 */
public class DrawingShapePreference extends Preference {
	final JPanel panel = new JPanel(new GridLayout(0, 1));
	/**
	 * Each box takes a key, its default state, a string key and a fallback label. Only the pencil
	 * box defaults to unchecked.
	 */
	final KeyCheckBox[] boxes = new KeyCheckBox[] {
		new KeyCheckBox("changeToolsAfterShapeCompletion", true, "DrawingShapePreference.AfterShape",
			"Return to the arrow tool after drawing a shape"),
		new KeyCheckBox("changeToolsAfterPolygonCompletion", true, "DrawingShapePreference.AfterPolygon",
			"Return to the arrow tool after drawing with the pen"),
		new KeyCheckBox("changeToolsAfterFreehandCompletion", false, "DrawingShapePreference.AfterFreehand",
			"Return to the arrow tool after drawing with the pencil"),
		new KeyCheckBox("new.vectorizer", true, "DrawingShapePreference.NewVectorizer",
			"Smooth pencil lines")};

	public DrawingShapePreference() {
		// Passes a null group.
		super(text("DrawingShapePreference.Title", "Drawing"), null);
		for (int a = 0; a < boxes.length; a++)
			panel.add(boxes[a]);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		for (int a = 0; a < boxes.length; a++)
			boxes[a].load();
	}

	public boolean isDirty() {
		for (int a = 0; a < boxes.length; a++) {
			if (boxes[a].isDirty())
				return true;
		}
		return false;
	}

	public boolean save() {
		for (int a = 0; a < boxes.length; a++)
			boxes[a].save();
		// Always returns false, so a change here never makes the dialog redraw the windows.
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("DrawingShapePreference.Title", "Drawing");
		for (int a = 0; a < boxes.length; a++)
			boxes[a].updateLocale();
	}
}
