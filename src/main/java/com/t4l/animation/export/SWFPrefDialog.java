/*
 * A modal dialog that loads the two Flash export preferences when it is built, falling back on the
 * exporter's defaults, and shows them as a pair of radio buttons and a quality slider. Choosing a
 * button only enables or disables the JPEG controls; nothing reaches the preferences until OK
 * calls save(), and Cancel closes without writing.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The settings of Flash (SWF) export: how the pictures are stored (PNG, lossless, or JPEG with a
 * quality). The choice is written to the preferences ("swf.export.usePNG",
 * "swf.export.jpegQuality") when the user presses OK.
 */
public class SWFPrefDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	final PreferenceManager prefs;
	JRadioButton pngButton, jpegButton;
	JSlider qualitySlider;
	JLabel qualityLabel;
	JButton okButton, cancelButton;

	public SWFPrefDialog(JFrame parent, PreferenceManager prefs) {
		super(parent, text("SWFPrefDialog.Title", "Flash Settings"), true);
		this.prefs = prefs;

		pngButton = new JRadioButton(text("PNGImageEncoding", "PNG (lossless) pictures"));
		jpegButton = new JRadioButton(text("JPEGImageCompression", "JPEG pictures"));
		// The group makes the two buttons exclusive, so selecting one deselects the other.
		ButtonGroup group = new ButtonGroup();
		group.add(pngButton);
		group.add(jpegButton);

		qualityLabel = new JLabel(text("SWFPrefDialog.Quality", "JPEG quality:"));
		qualitySlider = new JSlider(0, 100);
		Hashtable labels = new Hashtable();
		labels.put(new Integer(0), new JLabel(text("SWFPrefDialog.Low", "Low")));
		labels.put(new Integer(100), new JLabel(text("SWFPrefDialog.High", "High")));
		qualitySlider.setLabelTable(labels);
		qualitySlider.setPaintLabels(true);

		boolean usePNG = prefs.getBoolean("swf.export.usePNG",
				NewSWFAnimationExporter.DEFAULT_USE_PNG);
		float quality = prefs.getFloat("swf.export.jpegQuality",
				NewSWFAnimationExporter.DEFAULT_JPEG_QUALITY);
		pngButton.setSelected(usePNG);
		jpegButton.setSelected(!usePNG);
		// The stored quality runs from 0 to 1 and the slider from 0 to 100: a stored 0.85 shows as
		// 85.
		qualitySlider.setValue(Math.round(quality * 100));
		// Called before the listeners are attached, so the JPEG controls match the loaded choice
		// from the start.
		updateEnabled();

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateEnabled();
			}
		};
		// Both buttons are watched because the group fires a change on the one being deselected as
		// well as on the one selected.
		pngButton.addChangeListener(changeListener);
		jpegButton.addChangeListener(changeListener);

		okButton = new JButton(text("okButton", "OK"));
		cancelButton = new JButton(text("cancelButton", "Cancel"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saving happens before the dialog is disposed; the Cancel path skips it, so the
				// preferences keep their earlier values.
				save();
				setVisible(false);
				dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});

		JPanel contents = new JPanel(new GridBagLayout());
		contents.setBorder(new EmptyBorder(10, 10, 5, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		contents.add(pngButton, c);
		c.gridy++;
		contents.add(jpegButton, c);
		c.gridy++;
		c.gridwidth = 1;
		// The wider left inset sets the quality row in under the radio buttons.
		c.insets = new Insets(3, 23, 3, 3);
		contents.add(qualityLabel, c);
		c.gridx++;
		c.insets = new Insets(3, 3, 3, 3);
		// Only the slider fills and takes the extra width, so resizing stretches it rather than
		// the label.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		contents.add(qualitySlider, c);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(okButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contents, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter acts as OK and saves.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(parent);
	}

	void updateEnabled() {
		boolean b = jpegButton.isSelected();
		// The slider keeps its value while disabled, and save() writes that value even when PNG is
		// chosen.
		qualitySlider.setEnabled(b);
		qualityLabel.setEnabled(b);
	}

	/** Writes the choice to the preferences. */
	void save() {
		prefs.setBoolean("swf.export.usePNG", pngButton.isSelected());
		// The inverse of the load step: a slider value of 85 is stored as 0.85.
		prefs.setFloat("swf.export.jpegQuality", qualitySlider.getValue() / 100f);
	}

	private static String text(String key, String defaultText) {
		String s = Strings.Get(key);
		// When Strings.Get has no text for the key, the given English text is shown.
		if (s == null)
			return defaultText;
		return s;
	}
}
