/*
 * Lets the user edit a Chromakey filter in a modal dialog, shown against a scaled copy of a
 * picture. The constructor saves the filter's old settings, builds the controls, and connects each
 * one to update(). update() writes the controls straight into the filter, then keys a fresh copy
 * of the preview for PreviewComponent to paint. Because the filter changes live, Cancel and the
 * window's close box restore the saved settings, while OK keeps them and sets result to 1.
 * showDialog returns result once the modal setVisible call comes back.
 */
package com.t4l.frames.editor;

import com.t4l.frames.FRWindow;
import com.t4l.raster.filters.Chromakey;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog of the project's chroma key: the color made transparent (picked with the color
 * well, or by clicking the picture), how wide a range of colors around it goes too, and whether
 * the key applies to every frame of the project. The picture shows the result live over a
 * checkerboard.
 */
public class FRChromakeyDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** The largest size the preview is shown at. */
	static final Dimension PREVIEW_SIZE = new Dimension(360, 270);

	/**
	 * The filter being edited; it is changed live on every update, not only on OK.
	 */
	final Chromakey filter;
	final BufferedImage image;
	/**
	 * The scaled, unkeyed copy of image; it is never changed after the constructor, so each update
	 * keys from the same pixels.
	 */
	final BufferedImage preview;
	/**
	 * Same size as preview; it holds the keyed result that is painted, and it is overwritten on
	 * each update.
	 */
	final BufferedImage filtered;

	JCheckBox keyingBox;
	JCheckBox globalBox;
	ColorWell colorWell;
	FloatSlider toleranceSlider;
	PreviewComponent previewComponent;
	int result = 0;
	/**
	 * While above zero, update() returns at once, so setting the controls in code cannot push
	 * half-set values into the filter.
	 */
	int adjusting = 0;

	/**
	 * Shows the dialog for the filter, previewed on the image, and waits until it is closed. The
	 * filter is changed only if the user presses OK.
	 * 
	 * @return 1 if the user pressed OK, 0 if the dialog was cancelled.
	 */
	public static int showDialog(FRWindow window, BufferedImage image, Chromakey filter) {
		FRChromakeyDialog d = new FRChromakeyDialog(window, image, filter);
		d.setVisible(true);
		return d.result;
	}

	FRChromakeyDialog(FRWindow window, BufferedImage image, Chromakey filter) {
		super(window, text("CHROMAKEY_DIALOG_TITLE", "Chroma Key"), true);
		this.filter = filter;
		this.image = image;
		preview = makePreviewImage(image);
		filtered = new BufferedImage(preview.getWidth(), preview.getHeight(),
				BufferedImage.TYPE_INT_ARGB);

		// Read before any update runs, because the first update already changes the filter.
		final Color oldColor = filter.getChromaKeyColor();
		final float oldRange = filter.getChromaRange();
		final boolean oldKeying = filter.isChromaKeying();
		final boolean oldGlobal = filter.isGlobalKey();

		keyingBox = new JCheckBox(text("CHROMAKEY_ON_LABEL", "Make the key color transparent"));
		globalBox = new JCheckBox(text("CHROMAKEY_GLOBAL_LABEL", "Use on every frame"));
		colorWell = new ColorWell(oldColor);
		toleranceSlider = new FloatSlider(-1f, 1f);
		previewComponent = new PreviewComponent();

		// The controls are set while adjusting is raised; the listeners are not added yet either,
		// so nothing reaches the filter here.
		adjusting++;
		// the dialog is opened to key a color out, so keying starts on
		keyingBox.setSelected(true);
		globalBox.setSelected(oldGlobal);
		toleranceSlider.setFloatValue(oldRange);
		adjusting--;

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		};
		keyingBox.addActionListener(actionListener);
		globalBox.addActionListener(actionListener);
		colorWell.addActionListener(actionListener);
		toleranceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});

		JButton ok = new JButton(text("okButton", "OK"));
		JButton cancel = new JButton(text("cancelButton", "Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ensures the filter holds the controls' final values before the dialog closes
				// with result 1.
				update();
				result = 1;
				setVisible(false);
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// the filter was changed live for the preview: put it back
				FRChromakeyDialog.this.filter.setChromaKeyColor(oldColor);
				FRChromakeyDialog.this.filter.setChromaRange(oldRange);
				FRChromakeyDialog.this.filter.setChromaKeying(oldKeying);
				FRChromakeyDialog.this.filter.setGlobalKey(oldGlobal);
				result = 0;
				setVisible(false);
				dispose();
			}
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				// Closing the window counts as a cancel unless OK has already set result to 1.
				if (result != 1) {
					FRChromakeyDialog.this.filter.setChromaKeyColor(oldColor);
					FRChromakeyDialog.this.filter.setChromaRange(oldRange);
					FRChromakeyDialog.this.filter.setChromaKeying(oldKeying);
					FRChromakeyDialog.this.filter.setGlobalKey(oldGlobal);
				}
			}
		});

		JPanel controls = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		controls.add(keyingBox, c);
		c.gridy++;
		c.gridwidth = 1;
		controls.add(new JLabel(text("FILTER_CHROMA_COLOR_LABEL", "Key color:")), c);
		c.gridx++;
		controls.add(colorWell, c);
		c.gridx = 0;
		c.gridy++;
		controls.add(new JLabel(text("FILTER_CHROMA_TOLERANCE_LABEL", "Tolerance:")), c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		controls.add(toleranceSlider, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		controls.add(globalBox, c);
		c.gridy++;
		controls.add(new JLabel(text("CHROMAKEY_PICK_TIP", "Click the picture to pick the key color.")), c);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);

		JPanel contents = new JPanel(new BorderLayout(5, 5));
		contents.setBorder(new EmptyBorder(10, 10, 5, 10));
		contents.add(previewComponent, BorderLayout.NORTH);
		contents.add(controls, BorderLayout.CENTER);
		contents.add(buttons, BorderLayout.SOUTH);
		setContentPane(contents);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);

		// This first update writes the controls into the filter, turning keying on even if the
		// user then touches nothing, which is why cancel restores oldKeying as well.
		update();
		pack();
		setResizable(false);
		setLocationRelativeTo(window);
	}

	/** Copies the controls into the filter and shows the result. */
	void update() {
		if (adjusting > 0)
			return;
		filter.setChromaKeying(keyingBox.isSelected());
		filter.setGlobalKey(globalBox.isSelected());
		filter.setChromaKeyColor(colorWell.getColor());
		filter.setChromaRange(toleranceSlider.getFloatValue());
		colorWell.setEnabled(keyingBox.isSelected());
		toleranceSlider.setEnabled(keyingBox.isSelected());

		Graphics2D g = filtered.createGraphics();
		// Src replaces each destination pixel, alpha included, so pixels keyed out by the previous
		// update are not left transparent before the filter runs again.
		g.setComposite(java.awt.AlphaComposite.Src);
		g.drawImage(preview, 0, 0, null);
		g.dispose();
		// The filter works in place on the copy, leaving preview untouched.
		filter.filter(filtered);
		previewComponent.repaint();
	}

	/** The image scaled to fit PREVIEW_SIZE. */
	static BufferedImage makePreviewImage(BufferedImage image) {
		// The scale is capped at 1, so images are only shrunk, never enlarged: a 720x540 image
		// gives min(360/720, 270/540) = 0.5 and becomes 360x270, while a 100x50 image stays at
		// 100x50.
		double scale = Math.min(1, Math.min(((double) PREVIEW_SIZE.width) / image.getWidth(),
				((double) PREVIEW_SIZE.height) / image.getHeight()));
		// The + .5 rounds and Math.max keeps each side at least 1: a 1000x10 image at scale 0.36
		// gives 360 by (int) 4.1 = 4.
		int w = Math.max(1, (int) (image.getWidth() * scale + .5));
		int h = Math.max(1, (int) (image.getHeight() * scale + .5));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return bi;
	}

	/** The keyed picture over a checkerboard; a click picks the color under the mouse. */
	class PreviewComponent extends JComponent {
		private static final long serialVersionUID = 1L;

		PreviewComponent() {
			setPreferredSize(new Dimension(preview.getWidth(), preview.getHeight()));
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The mouse point is moved into image coordinates using the same centering
					// offsets as painting, and clicks in the margin outside the picture are
					// ignored.
					int x = e.getX() - getImageX();
					int y = e.getY() - getImageY();
					if (x < 0 || y < 0 || x >= preview.getWidth() || y >= preview.getHeight())
						return;
					// The color is read from the unkeyed preview, so a pixel that is already
					// transparent still yields its real color; masking with 0xffffff drops the
					// alpha byte.
					Color picked = new Color(preview.getRGB(x, y) & 0xffffff);
					colorWell.setColor(picked);
					// A pick also turns keying on. setSelected fires no ActionEvent, so the
					// dialog's update is called directly.
					keyingBox.setSelected(true);
					FRChromakeyDialog.this.update();
				}
			});
		}

		int getImageX() {
			// The picture is centered when the component is larger than the picture, and mouse
			// picks use the same offset.
			return (getWidth() - preview.getWidth()) / 2;
		}

		int getImageY() {
			return (getHeight() - preview.getHeight()) / 2;
		}

		protected void paintComponent(Graphics g) {
			int x0 = getImageX();
			int y0 = getImageY();
			int w = preview.getWidth();
			int h = preview.getHeight();
			int square = 8;
			for (int y = 0; y < h; y += square) {
				for (int x = 0; x < w; x += square) {
					// Squares alternate by the parity of their column plus row: the square at
					// (0,0) is light gray and the one at (8,0) is white.
					boolean dark = ((x / square) + (y / square)) % 2 == 0;
					g.setColor(dark ? Color.lightGray : Color.white);
					// The last row and column of squares are clipped to the picture: with a width
					// of 362, the square at x = 360 is 2 wide.
					g.fillRect(x0 + x, y0 + y, Math.min(square, w - x), Math.min(square, h - y));
				}
			}
			g.drawImage(filtered, x0, y0, null);
		}
	}

	static String text(String key, String defaultText) {
		// Falls back to the given English text when Strings has no entry for the key.
		String s = Strings.Get(key);
		if (s == null)
			return defaultText;
		return s;
	}
}
