/*
 * Builds a modal dialog from a collection of preferences: they are grouped by getGroup into tabs,
 * and each preference's panel is stacked in a scrollable column. The constructor and showDialog
 * never call load, so the controls show stored values only after load has run. showDialog
 * refreshes each preference's texts for the default locale, sizes the dialog to fit the screen,
 * and blocks until the dialog is hidden. It then returns confirmed, which OK sets only after
 * saveAll succeeds. saveAll saves each preference and the roaming manager, and redraws every frame
 * when any save reports a change.
 */
package com.t4l.prefs;

import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * The preferences window: one tab per preference group, each holding the panels of its
 * preferences under their titles. OK saves every preference (a preference that refuses
 * its values keeps the window open with the reason shown); Cancel drops the changes.
 */
public class PreferenceDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the constructor's preferences in their given order, which sets both the order of the
	 * tabs and the order of the saves.
	 */
	final Vector preferences = new Vector();
	final JTabbedPane tabs = new JTabbedPane();
	JButton okButton;
	JButton cancelButton;
	/**
	 * Set to true only by OK after a successful saveAll, and reset by Cancel, Escape and
	 * showDialog. showDialog reads it once setVisible returns.
	 */
	boolean confirmed = false;

	public PreferenceDialog(JFrame owner, Collection prefs) {
		// The dialog is modal, so setVisible(true) in showDialog blocks until OK, Cancel, Escape
		// or the close box hides it.
		super(owner, true);
		if (prefs != null)
			preferences.addAll(prefs);

		// groups keep the order in which their first preference came
		Map groups = new LinkedHashMap();
		// Builds a map from each group to its preferences. A group's tab comes where its first
		// preference appears, and its preferences keep their relative order.
		for (int a = 0; a < preferences.size(); a++) {
			Preference p = (Preference) preferences.get(a);
			Vector v = (Vector) groups.get(p.getGroup());
			if (v == null) {
				v = new Vector();
				groups.put(p.getGroup(), v);
			}
			v.add(p);
		}
		Iterator i = groups.keySet().iterator();
		while (i.hasNext()) {
			PreferenceGroup g = (PreferenceGroup) i.next();
			Vector v = (Vector) groups.get(g);
			JPanel panel = new JPanel(new GridBagLayout());
			// The column has a single grid column: each section fills the width and is placed at
			// the next gridy.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			c.insets = new Insets(4, 4, 4, 4);
			for (int a = 0; a < v.size(); a++) {
				Preference p = (Preference) v.get(a);
				JPanel section = p.getPanel();
				// A preference without a panel gets no section, but it is still loaded and saved.
				if (section == null)
					continue;
				// A preference with an empty or null name is added without a titled border.
				if (p.getName() != null && p.getName().length() > 0)
					section.setBorder(BorderFactory.createTitledBorder(p.getName()));
				panel.add(section, c);
				c.gridy++;
			}
			// The last cell is an empty panel with weighty 1 that takes up all spare height, so
			// the sections stay at the top. With two sections at gridy 0 and 1, the filler goes at
			// gridy 2.
			c.weighty = 1;
			panel.add(new JPanel(), c);
			JScrollPane scroll = new JScrollPane(panel);
			scroll.setBorder(null);
			// Each arrow or wheel step scrolls 16 pixels.
			scroll.getVerticalScrollBar().setUnitIncrement(16);
			tabs.addTab(g.getName(), scroll);
		}

		okButton = new JButton(text("MessageDialog.OK", "OK"));
		cancelButton = new JButton(text("MessageDialog.Cancel", "Cancel"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When saveAll fails, the dialog stays open with confirmed unchanged, so the user
				// can correct the values.
				if (saveAll()) {
					confirmed = true;
					setVisible(false);
				}
			}
		});
		// The same listener serves the Cancel button and the Escape key; the close box also hides
		// the dialog, leaving confirmed false.
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				setVisible(false);
			}
		};
		cancelButton.addActionListener(cancel);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
		buttons.add(cancelButton);
		buttons.add(okButton);
		getContentPane().setLayout(new BorderLayout());
		tabs.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The dialog is hidden rather than disposed, so it can be shown again with the same
		// panels.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}

	private static String text(String key, String fallback) {
		// Looks up a localized label and uses the fallback when the key has no string.
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/** Shows the stored values in every preference's controls. */
	public void load() {
		for (int a = 0; a < preferences.size(); a++) {
			Preference p = (Preference) preferences.get(a);
			// Each failure is logged and the loop continues, so one failing preference does not
			// keep the others from loading.
			try {
				p.load();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Saves every preference. Preferences that throw are reported together, and the result
	 * is then false.
	 */
	boolean saveAll() {
		StringBuffer errors = new StringBuffer();
		// Becomes true when any preference's save returns true, which means the windows need a
		// redraw.
		boolean updateWindows = false;
		for (int a = 0; a < preferences.size(); a++) {
			Preference p = (Preference) preferences.get(a);
			try {
				if (p.save())
					updateWindows = true;
			} catch (Exception e) {
				// An exception without a message is reported by its toString.
				String msg = e.getMessage();
				if (msg == null)
					msg = e.toString();
				if (errors.length() > 0)
					errors.append("\n");
				errors.append(msg);
			}
		}
		// The roaming manager is written at once, even when some preferences failed.
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.save();
		if (updateWindows) {
			// Revalidates and repaints every frame of the application, so changed settings show
			// without reopening windows.
			Frame[] frames = Frame.getFrames();
			for (int a = 0; a < frames.length; a++) {
				frames[a].invalidate();
				frames[a].validate();
				frames[a].repaint();
			}
		}
		if (errors.length() > 0) {
			// All error messages are joined one per line into a single error dialog.
			MessageDialog.showErrorDialog(this, errors.toString());
			return false;
		}
		return true;
	}

	/** Keeps the dialog within the usable screen; the tabs scroll when it is smaller. */
	void fitOnScreen() {
		try {
			java.awt.Rectangle screen = getGraphicsConfiguration().getBounds();
			java.awt.Insets i = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
			// The size limit is the screen size minus the screen insets minus a 40-pixel margin.
			// On a 1280-pixel-wide screen without insets, a packed width of 1400 becomes 1240.
			int maxW = screen.width - i.left - i.right - 40;
			int maxH = screen.height - i.top - i.bottom - 40;
			java.awt.Dimension d = getSize();
			setSize(Math.min(d.width, maxW), Math.min(d.height, maxH));
		} catch (Exception e) {
			// keep the packed size
		}
	}

	/**
	 * Shows the dialog over <code>owner</code> with the given title, and returns when it is
	 * closed.
	 *
	 * @return whether the user confirmed the changes.
	 */
	public boolean showDialog(JFrame owner, String title) {
		if (title != null)
			setTitle(title);
		// Refreshes every preference's texts before pack, because pack measures the labels.
		Locale l = Locale.getDefault();
		for (int a = 0; a < preferences.size(); a++)
			((Preference) preferences.get(a)).updatePreferenceLocale(l);
		confirmed = false;
		// Packs first, because fitOnScreen only shrinks the current size.
		pack();
		fitOnScreen();
		// Centers the dialog over the given owner, or over the dialog's own owner when none is
		// given.
		setLocationRelativeTo(owner == null ? (Component) getOwner() : owner);
		setVisible(true);
		return confirmed;
	}
}
