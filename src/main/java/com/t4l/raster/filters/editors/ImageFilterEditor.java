package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The base of the panels that edit an image filter's settings. Listeners are
 * told every time the user changes a setting.
 */
public abstract class ImageFilterEditor {
	/**
	 * The insets between the controls of the editors' panels.
	 */
	public static Insets normalInsets = new Insets(3, 3, 3, 3);

	Vector changeListeners = new Vector();

	public ImageFilterEditor(ImageFilter filter) {
	}

	/**
	 * The panel with the controls.
	 */
	public abstract JPanel getPanel();

	/**
	 * Sets the controls from the filter's settings.
	 */
	public abstract void updatePanel();

	/**
	 * Makes the editor edit another filter of its kind.
	 * 
	 * @throws IllegalArgumentException
	 *             for a filter of another kind.
	 */
	public abstract void setImageFilter(ImageFilter filter);

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void fireChangeListener(ChangeEvent e) {
		Object[] l = changeListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ChangeListener) l[a]).stateChanged(e);
		}
	}
}
