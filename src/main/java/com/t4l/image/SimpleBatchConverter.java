/*
 * Builds a panel, shown in a non-modal dialog, where the user picks source images, a destination
 * folder, an output format and an optional size to shrink into. Pressing Convert copies those
 * choices and starts one background thread that calls the static convert for each file in turn.
 * Each result is posted back to the event thread with invokeLater, where the progress bar and
 * status line are updated. The converting flag is set on the event thread before the thread starts
 * and cleared by the last posted task, and updateControls reads it to lock the inputs while a
 * batch runs.
 */
package com.t4l.image;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * A dialog that converts a batch of image files to another format, and can
 * shrink them to fit a size on the way. The converted files go into a chosen
 * folder under their old names with the new suffix; existing files are not
 * overwritten.
 */
public class SimpleBatchConverter extends JPanel {
	static final long serialVersionUID = 1L;

	/**
	 * The order must match the entries of formatBox, because convert() picks the suffix by the
	 * combo box index: "JPEG" at index 1 becomes "jpg".
	 */
	static final String[] FORMATS = new String[] { "png", "jpg", "gif", "bmp" };

	/**
	 * Starts as an empty array, not null, so the length checks in updateControls work before any
	 * files are chosen.
	 */
	File[] sourceFiles = new File[0];

	File destination;

	JLabel sourceLabel = new JLabel();

	JLabel destinationLabel = new JLabel();

	JButton sourceButton = new JButton(text("BatchConverter.ChooseFiles",
			"Choose Images..."));

	JButton destinationButton = new JButton(text(
			"BatchConverter.ChooseFolder", "Choose Folder..."));

	JComboBox formatBox = new JComboBox(new String[] { "PNG", "JPEG", "GIF",
			"BMP" });

	JCheckBox scaleBox = new JCheckBox(text("BatchConverter.ScaleToFit",
			"Shrink to fit within"));

	JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(640, 1,
			10000, 1));

	JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(480, 1,
			10000, 1));

	JButton convertButton = new JButton(text("BatchConverter.Convert",
			"Convert"));

	JButton closeButton = new JButton(text("BatchConverter.Close", "Close"));

	JProgressBar progress = new JProgressBar();

	JLabel statusLabel = new JLabel(" ");

	JDialog dialog;

	/**
	 * Only read or written on the event thread: convert() runs from the button listener, and the
	 * flag is cleared inside an invokeLater task.
	 */
	boolean converting = false;

	/**
	 * Falls back to the English text when Strings.Get has no entry for the key.
	 */
	static String text(String key, String english) {
		String s = Strings.Get(key);
		return s == null ? english : s;
	}

	/**
	 * Makes the dialog, shows it, and returns it so it can be shown again
	 * later.
	 * 
	 * @param welcomeText
	 *            the text shown at the top of the dialog.
	 */
	public static JDialog makeDialog(Frame owner, String title,
			String welcomeText) {
		// A null title falls back to the localized default; false makes the dialog non-modal.
		JDialog d = new JDialog(owner, title == null ? text(
				"BatchConverterDialogTitle", "Batch Converter") : title, false);
		SimpleBatchConverter c = new SimpleBatchConverter(welcomeText);
		// Set before the dialog is shown so that updateControls can repack it and Close can hide
		// it; during the constructor it is still null, so no pack happens then.
		c.dialog = d;
		d.getContentPane().add(c);
		d.pack();
		d.setLocationRelativeTo(owner);
		d.setVisible(true);
		return d;
	}

	public SimpleBatchConverter(String welcomeText) {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		// The welcome text spans all three columns and moves the following rows down by one row
		// only when it is given.
		if (welcomeText != null) {
			JTextArea welcome = new JTextArea(welcomeText);
			welcome.setEditable(false);
			welcome.setOpaque(false);
			welcome.setLineWrap(true);
			welcome.setWrapStyleWord(true);
			welcome.setColumns(30);
			add(welcome, c);
			c.gridy++;
		}
		c.gridwidth = 1;
		c.weightx = 0;
		add(new JLabel(text("BatchConverter.Images", "Images:")), c);
		c.gridx = 1;
		c.weightx = 1;
		add(sourceLabel, c);
		c.gridx = 2;
		c.weightx = 0;
		add(sourceButton, c);
		c.gridy++;
		c.gridx = 0;
		add(new JLabel(text("BatchConverter.Destination", "Save into:")), c);
		c.gridx = 1;
		c.weightx = 1;
		add(destinationLabel, c);
		c.gridx = 2;
		c.weightx = 0;
		add(destinationButton, c);
		c.gridy++;
		c.gridx = 0;
		add(new JLabel(text("BatchConverter.Format", "Format:")), c);
		c.gridx = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		add(formatBox, c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		JPanel sizePanel = new JPanel();
		sizePanel.add(scaleBox);
		sizePanel.add(widthSpinner);
		sizePanel.add(new JLabel("x"));
		sizePanel.add(heightSpinner);
		add(sizePanel, c);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(progress, c);
		c.gridy++;
		add(statusLabel, c);
		c.gridy++;
		JPanel buttons = new JPanel(new BorderLayout());
		JPanel right = new JPanel();
		right.add(closeButton);
		right.add(convertButton);
		buttons.add(right, BorderLayout.EAST);
		add(buttons, c);

		// One listener serves every control and chooses what to do by the event source.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == sourceButton) {
					chooseSources();
				} else if (src == destinationButton) {
					chooseDestination();
				} else if (src == convertButton) {
					convert();
				} else if (src == closeButton) {
					if (dialog != null)
						dialog.setVisible(false);
				} else if (src == scaleBox) {
					updateControls();
				}
			}
		};
		sourceButton.addActionListener(listener);
		destinationButton.addActionListener(listener);
		convertButton.addActionListener(listener);
		closeButton.addActionListener(listener);
		scaleBox.addActionListener(listener);
		updateControls();
	}

	void updateControls() {
		sourceLabel.setText(sourceFiles.length == 0 ? text(
				"BatchConverter.NoImages", "None chosen") : sourceFiles.length
				+ " " + text("BatchConverter.ImageCount", "image(s)"));
		destinationLabel.setText(destination == null ? text(
				"BatchConverter.NoFolder", "None chosen") : destination
				.getAbsolutePath());
		// The size spinners are editable only while shrinking is ticked and no batch is running.
		widthSpinner.setEnabled(scaleBox.isSelected() && !converting);
		heightSpinner.setEnabled(scaleBox.isSelected() && !converting);
		// Convert needs at least one source file and a folder.
		convertButton.setEnabled(!converting && sourceFiles.length > 0
				&& destination != null);
		sourceButton.setEnabled(!converting);
		destinationButton.setEnabled(!converting);
		formatBox.setEnabled(!converting);
		scaleBox.setEnabled(!converting);
		// Repacks because the label texts change length, for example when a long folder path is
		// shown.
		if (dialog != null)
			dialog.pack();
	}

	void chooseSources() {
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				// Folders are accepted so the user can still open them in the chooser.
				return f.isDirectory() || ImageUtilities.accepts(f);
			}

			public String getDescription() {
				return text("BatchConverter.ImageFiles", "Images");
			}
		});
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			sourceFiles = fc.getSelectedFiles();
			// The folder of the first chosen image becomes the destination, but only when no
			// folder was set yet.
			if (destination == null && sourceFiles.length > 0)
				destination = sourceFiles[0].getParentFile();
		}
		updateControls();
	}

	void chooseDestination() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (destination != null)
			fc.setCurrentDirectory(destination);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			destination = fc.getSelectedFile();
		}
		updateControls();
	}

	void convert() {
		// Every setting is copied into final locals here, so changes made in the UI during the
		// batch do not affect the running thread.
		final File[] files = sourceFiles.clone();
		final File folder = destination;
		// getSelectedIndex returns -1 when nothing is selected; Math.max then falls back to "png".
		final String format = FORMATS[Math.max(0, formatBox.getSelectedIndex())];
		final boolean scale = scaleBox.isSelected();
		final int maxW = ((Number) widthSpinner.getValue()).intValue();
		final int maxH = ((Number) heightSpinner.getValue()).intValue();
		// The flag is set before updateControls, so all inputs are disabled before the thread
		// starts.
		converting = true;
		progress.setMinimum(0);
		progress.setMaximum(files.length);
		progress.setValue(0);
		updateControls();
		Thread t = new Thread("Batch converter") {
			public void run() {
				final Vector failed = new Vector();
				int done = 0;
				for (int a = 0; a < files.length; a++) {
					try {
						// A null result (an unreadable image) and a thrown exception both count as
						// failed, and the loop moves on to the next file.
						File out = convert(files[a], folder, format, scale,
								maxW, maxH);
						if (out == null)
							failed.add(files[a].getName());
						else
							done++;
					} catch (Exception e) {
						failed.add(files[a].getName());
					}
					// value is a + 1, so after the last file the bar reaches its maximum of
					// files.length.
					final int value = a + 1;
					final String name = files[a].getName();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							progress.setValue(value);
							statusLabel.setText(name);
						}
					});
				}
				final int converted = done;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Cleared on the event thread so that the next updateControls enables the
						// inputs again.
						converting = false;
						String s = converted + " "
								+ text("BatchConverter.Converted", "converted");
						// The failed names are appended using the Vector's own list form, such as
						// "[a.png, b.gif]".
						if (failed.size() > 0)
							s = s + ", " + failed.size() + " "
									+ text("BatchConverter.Failed", "failed")
									+ ": " + failed;
						statusLabel.setText(s);
						updateControls();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Converts one file.
	 * 
	 * @return the new file, or null when the image could not be read.
	 */
	public static File convert(File source, File folder, String format,
			boolean scale, int maxW, int maxH) throws java.io.IOException {
		BufferedImage bi = ImageUtilities.createBufferedImage(source);
		if (bi == null)
			return null;
		// Only shrinks, never enlarges: a 1600x1200 image into 640x480 scales by min(0.4, 0.4) and
		// becomes 640x480, while a 300x200 image stays as it is; false keeps the read image out of
		// the pool.
		if (scale && (bi.getWidth() > maxW || bi.getHeight() > maxH))
			bi = ImageUtilities.createScaledImage(bi, maxW, maxH, true, false);
		String name = source.getName();
		// i > 0 keeps a name that starts with a dot, such as ".hidden", whole, while "photo.tiff"
		// becomes "photo".
		int i = name.lastIndexOf('.');
		if (i > 0)
			name = name.substring(0, i);
		File out = new File(folder, name + "." + format);
		// Finds a free name: if "photo.png" exists it tries "photo 2.png", then "photo 3.png", and
		// so on.
		int n = 2;
		while (out.exists()) {
			out = new File(folder, name + " " + n + "." + format);
			n++;
		}
		// Any format other than png, jpg or gif is written as BMP; JPEG and BMP output is
		// flattened onto white by writeImage.
		if (format.equals("png"))
			ImageUtilities.writePNG(bi, out);
		else if (format.equals("jpg"))
			ImageUtilities.writeJPEG(bi, out);
		else if (format.equals("gif"))
			ImageUtilities.writeGIF(bi, out);
		else
			ImageUtilities.writeBMP(bi, out);
		return out;
	}
}
