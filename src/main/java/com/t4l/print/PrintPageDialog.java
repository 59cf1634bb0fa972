/*
 * A modal page setup dialog that always offers orientation and four margins. Depending on Mode, it
 * also offers a fit-or-scale choice or a layout list with a collapse-space option. The constructor
 * builds only the panel that the mode needs, and then loadChoices fills every control from the
 * roaming preferences. Print runs storeChoices, which writes the controls back, then hides the
 * dialog and calls Print.printPaintable; Cancel, Escape and the close box only hide it. Margins
 * are shown in inches and stored in points, at 72 points per inch.
 */
package com.t4l.print;

import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * The page setup shown before printing: orientation and margins, and depending on the mode
 * the scale of the pictures (PAGE_SCALE) or the layout of several pictures on a sheet
 * (PAGES_PER_SHEET). Print stores the choices in the print preferences and prints the
 * pictures; Cancel prints nothing.
 */
public class PrintPageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** What the dialog offers besides orientation and margins. */
	public static enum Mode {
		/** Nothing more: the layout has already been chosen. */
		NONE,
		/** Fit each picture to the page, or print it at a chosen scale. */
		PAGE_SCALE,
		/** Choose a layout of several pictures per sheet. */
		PAGES_PER_SHEET
	}

	/** Remembers the layout chosen in the pages-per-sheet mode. */
	public static final String LAYOUT_DIALOG_KEY = "print.mode.dialog";
	/** Remembers the percentage chosen in the page-scale mode. */
	public static final String SCALE_DIALOG_KEY = Print.SCALE + ".dialog";

	/**
	 * Index i of this array, of LAYOUT_FALLBACKS and of the layout combo box is the number stored
	 * as PRINT_MODE and LAYOUT_DIALOG_KEY, so all three must keep the same order and length.
	 */
	static final String[] LAYOUT_KEYS = new String[] {"PrintPageDialog.FullPageButton",
		"PrintPageDialog.TableTentButton", "PrintPageDialog.GreetingCardButton", "PrintPageDialog.BookletButton",
		"PrintPageDialog.ComicBook4Button", "PrintPageDialog.ComicBook6Button", "PrintPageDialog.TradingCardButton",
		"PrintPageDialog.ThumbnailsButton"};
	static final String[] LAYOUT_FALLBACKS = new String[] {"Full Page", "Table Tent", "Greeting Card", "Booklet",
		"Comic Book (4)", "Comic Book (6)", "Trading Cards", "Thumbnails"};

	final ApplicationFrame owner;
	final Paintable[] paintables;
	final Mode mode;

	final JRadioButton portrait = new JRadioButton(text("PrintPageDialog.Portrait", "Portrait"));
	final JRadioButton landscape = new JRadioButton(text("PrintPageDialog.Landscape", "Landscape"));
	/**
	 * The order is top, left, bottom, right, matching marginNames and the key arrays in
	 * loadChoices and storeChoices.
	 */
	final JSpinner[] margins = new JSpinner[4];
	final JRadioButton fitToPage = new JRadioButton(text("PrintPageDialog.FitToPage", "Fit to page"));
	final JRadioButton customScale = new JRadioButton(text("PrintPageDialog.CustomScale", "Scale:"));
	/**
	 * A percentage from 1 to 1000 in steps of 5. It is enabled only while customScale is selected.
	 */
	final JSpinner scale = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 5));
	final JComboBox layout = new JComboBox();
	final JCheckBox collapseSpace = new JCheckBox(text("PrintPageDialog.CollapseSpace", "Leave out empty space"));

	/**
	 * Uses the given English text when Strings has no entry for the key.
	 */
	private static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	public PrintPageDialog(ApplicationFrame owner, Paintable[] paintables, Mode mode) {
		super(owner, text("PrintPageDialog.Title", "Page Setup"), true);
		this.owner = owner;
		this.paintables = paintables;
		// A null mode is treated as NONE, so only orientation and margins are shown.
		this.mode = mode == null ? Mode.NONE : mode;

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 3, 3, 3);

		JPanel orientation = new JPanel(new FlowLayout(FlowLayout.LEFT));
		orientation.setBorder(BorderFactory.createTitledBorder(text("PrintPageDialog.Orientation", "Orientation")));
		ButtonGroup og = new ButtonGroup();
		og.add(portrait);
		og.add(landscape);
		orientation.add(portrait);
		orientation.add(landscape);
		content.add(orientation, c);

		// Two rows of four cells hold label and spinner pairs: top and left in the first row,
		// bottom and right in the second.
		JPanel marginPanel = new JPanel(new GridLayout(2, 4, 4, 2));
		marginPanel.setBorder(BorderFactory.createTitledBorder(text("PrintPageDialog.Margins", "Margins (inches)")));
		String[] marginNames = new String[] {text("PrintPageDialog.Top", "Top:"), text("PrintPageDialog.Left", "Left:"),
			text("PrintPageDialog.Bottom", "Bottom:"), text("PrintPageDialog.Right", "Right:")};
		for (int a = 0; a < 4; a++) {
			// Each spinner works in inches, from 0 to 4 in steps of 0.05. It starts at a quarter
			// inch until loadChoices replaces the value.
			margins[a] = new JSpinner(new SpinnerNumberModel(0.25, 0.0, 4.0, 0.05));
			marginPanel.add(new JLabel(marginNames[a], JLabel.RIGHT));
			marginPanel.add(margins[a]);
		}
		c.gridy++;
		content.add(marginPanel, c);

		if (this.mode == Mode.PAGE_SCALE) {
			JPanel scalePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			scalePanel.setBorder(BorderFactory.createTitledBorder(text("PrintPageDialog.Scale", "Size")));
			ButtonGroup sg = new ButtonGroup();
			sg.add(fitToPage);
			sg.add(customScale);
			scalePanel.add(fitToPage);
			scalePanel.add(customScale);
			scalePanel.add(scale);
			scalePanel.add(new JLabel("%"));
			// One listener on both buttons keeps the scale spinner enabled exactly while a custom
			// scale is chosen.
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					scale.setEnabled(customScale.isSelected());
				}
			};
			fitToPage.addActionListener(l);
			customScale.addActionListener(l);
			c.gridy++;
			content.add(scalePanel, c);
		} else if (this.mode == Mode.PAGES_PER_SHEET) {
			JPanel layoutPanel = new JPanel(new GridLayout(0, 1));
			layoutPanel.setBorder(BorderFactory.createTitledBorder(text("PrintPageDialog.Layout", "Layout")));
			for (int a = 0; a < LAYOUT_KEYS.length; a++)
				layout.addItem(text(LAYOUT_KEYS[a], LAYOUT_FALLBACKS[a]));
			layoutPanel.add(layout);
			layoutPanel.add(collapseSpace);
			c.gridy++;
			content.add(layoutPanel, c);
		}

		JButton cancel = new JButton(text("PrintPageDialog.CancelButton", "Cancel"));
		JButton print = new JButton(text("PrintPageDialog.PrintButton", "Print"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The choices are stored before the dialog hides and printing starts.
				storeChoices();
				setVisible(false);
				print();
			}
		});
		getRootPane().setDefaultButton(print);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(cancel);
		buttons.add(print);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// loadChoices runs before pack, so the controls are sized with their loaded values.
		loadChoices();
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	void loadChoices() {
		PreferenceManager p = PreferenceManager.roaming;
		int orientationDefault = PageFormat.PORTRAIT;
		// When no orientation is stored, a first picture wider than it is tall makes landscape the
		// default; otherwise the default is portrait. Example: 800 by 600 gives landscape.
		if (paintables != null && paintables.length > 0 && paintables[0].getWidth() > paintables[0].getHeight())
			orientationDefault = PageFormat.LANDSCAPE;
		int o = p.getInt(Print.ORIENTATION, orientationDefault);
		// Any stored value other than PORTRAIT selects landscape.
		if (o == PageFormat.PORTRAIT)
			portrait.setSelected(true);
		else
			landscape.setSelected(true);
		String[] keys = new String[] {Print.MARGIN_TOP, Print.MARGIN_LEFT, Print.MARGIN_BOTTOM, Print.MARGIN_RIGHT};
		for (int a = 0; a < 4; a++)
			margins[a].setValue(new Double(Math.round(p.getFloat(keys[a], Print.PRINT_FULL_MARGIN) / 72.0 * 100) / 100.0));
		boolean fit = p.getBoolean(Print.SCALETOFITPAGE, true);
		fitToPage.setSelected(fit);
		customScale.setSelected(!fit);
		// The spinner shows the remembered percentage even when fit to page is chosen, but it is
		// disabled then.
		scale.setValue(new Integer(p.getInt(SCALE_DIALOG_KEY, 100)));
		scale.setEnabled(!fit);
		int l = p.getInt(LAYOUT_DIALOG_KEY, Print.PRINT_NORMAL);
		// A stored layout index outside the list is ignored. So is any index when the list was
		// never filled, as in every mode except PAGES_PER_SHEET.
		if (l >= 0 && l < LAYOUT_KEYS.length && layout.getItemCount() > l)
			layout.setSelectedIndex(l);
		collapseSpace.setSelected(p.getBoolean(Print.COLLAPSESPACE, false));
	}

	void storeChoices() {
		PreferenceManager p = PreferenceManager.roaming;
		p.setInt(Print.ORIENTATION, portrait.isSelected() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
		String[] keys = new String[] {Print.MARGIN_TOP, Print.MARGIN_LEFT, Print.MARGIN_BOTTOM, Print.MARGIN_RIGHT};
		for (int a = 0; a < 4; a++)
			p.setFloat(keys[a], (float) (((Number) margins[a].getValue()).doubleValue() * 72));
		if (mode == Mode.PAGE_SCALE) {
			// Page-scale mode always prints in the normal mode, and it stores SCALETOFITPAGE and
			// SCALING as opposite flags.
			p.setInt(Print.PRINT_MODE, Print.PRINT_NORMAL);
			p.setBoolean(Print.SCALETOFITPAGE, fitToPage.isSelected());
			p.setBoolean(Print.SCALING, !fitToPage.isSelected());
			int percent = ((Number) scale.getValue()).intValue();
			p.setInt(SCALE_DIALOG_KEY, percent);
			// SCALE is written as a factor only for a custom scale; for example, 150 percent
			// becomes 1.5. With fit to page, the earlier factor stays, but the percentage is still
			// remembered for the dialog.
			if (!fitToPage.isSelected())
				p.setFloat(Print.SCALE, percent / 100f);
		} else if (mode == Mode.PAGES_PER_SHEET) {
			// With nothing selected, index 0, the first layout, is stored.
			int l = Math.max(0, layout.getSelectedIndex());
			p.setInt(Print.PRINT_MODE, l);
			p.setInt(LAYOUT_DIALOG_KEY, l);
			p.setBoolean(Print.COLLAPSESPACE, collapseSpace.isSelected());
			// each picture is fitted to its place on the sheet
			p.setBoolean(Print.SCALING, false);
		} else {
			// the layout (print.mode) was chosen before: each picture is fitted to its place on
			// the sheet too
			p.setBoolean(Print.SCALING, false);
		}
	}

	void print() {
		try {
			// Any exception is logged and then shown to the user with its message, or with its own
			// text when it has no message.
			Print.printPaintable(owner, paintables, false, true);
		} catch (Exception e) {
			ErrorManager.println(e);
			String msg = e.getMessage();
			MessageDialog.showErrorDialog(owner, msg == null ? e.toString() : msg);
		}
	}
}
