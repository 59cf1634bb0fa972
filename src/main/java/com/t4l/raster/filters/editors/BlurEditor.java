/*
 * Binds a Swing panel holding a single labeled slider to a Blur filter's amount. User moves of the
 * slider write the new amount into the filter and notify the editor's change listeners.
 * updatePanel pushes the filter's amount back into the slider. The adjustingControls flag keeps
 * that push from being written back. setImageFilter only swaps which filter is edited.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for a Blur filter: one slider for the amount of blur.
 */
public class BlurEditor extends ImageFilterEditor {
	Blur filter;

	JPanel panel = new JPanel(new GridBagLayout());

	FloatSlider slider = new FloatSlider(0.0f, 1.0f);

	/**
	 * Set while the slider is set by code, so its change is not written back.
	 */
	boolean adjustingControls = false;

	/**
	 * Falls back to the English text when Strings.Get has no entry for the key.
	 */
	static String text(String key, String english) {
		String s = Strings.Get(key);
		return s == null ? english : s;
	}

	public BlurEditor(Blur filter) {
		super(filter);
		this.filter = filter;
		slider.setToolTipText(text("BlurEditor.SliderTooltip",
				"The amount of blur"));
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				float amount = slider.getFloatValue();
				// Writes and notifies only when the amount actually differs, so an event that
				// reports the same value fires no change.
				if (BlurEditor.this.filter.getAmount() != amount) {
					BlurEditor.this.filter.setAmount(amount);
					fireChangeListener(new ChangeEvent(BlurEditor.this));
				}
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = normalInsets;
		panel.add(new JLabel(text("BlurEditor.Label", "Blur:")), c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		panel.add(slider, c);
		// An empty panel spanning the next row with weighty 1 takes up the spare height, keeping
		// the label and slider at the top.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		panel.add(new JPanel(), c);
		updatePanel();
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		// The flag stays set around setFloatValue so the slider's own change event is ignored by
		// the listener above.
		adjustingControls = true;
		slider.setFloatValue(filter.getAmount());
		adjustingControls = false;
	}

	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Blur) {
			this.filter = (Blur) filter;
		} else {
			throw new IllegalArgumentException("Not a blur filter: "
					+ filter.getName());
		}
	}
}
