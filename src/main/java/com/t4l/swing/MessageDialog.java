package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal message boxes: errors, warnings, questions and general dialogs with any row of
 * buttons. Every method may be called from any thread; the dialog itself is always shown
 * on the event dispatch thread and the caller waits for the answer.
 * <p>
 * Button sets given by number (see <code>interpretOptions</code>):
 * 0 = OK; 1 = Cancel, No, Yes; 2 = No, Yes; 3 = Cancel, Try Again; 4 = Cancel, OK.
 * The returned value is the index of the button chosen, or -1 when the dialog was closed.
 * <p>
 * A "don't show again" key remembers the answer in the roaming preferences
 * (<code>messageDialog.dontShowAgain.KEY</code>); later calls with the same key return it
 * without showing anything.
 */
public class MessageDialog {

	/** Icons of the current look and feel, looked up when painted. */
	public static final Icon ERROR_ICON = new LookAndFeelIcon("OptionPane.errorIcon", Color.red, "!");
	public static final Icon WARNING_ICON = new LookAndFeelIcon("OptionPane.warningIcon", new Color(230, 160, 0), "!");
	public static final Icon INFORMATION_ICON = new LookAndFeelIcon("OptionPane.informationIcon", new Color(40, 90, 200), "i");
	public static final Icon QUESTION_ICON = new LookAndFeelIcon("OptionPane.questionIcon", new Color(40, 140, 60), "?");

	private static final String DONT_SHOW_PREFIX = "messageDialog.dontShowAgain.";

	/**
	 * Draws the look and feel's icon for a key; before a look and feel supplies one, a
	 * plain round badge is painted instead.
	 */
	static class LookAndFeelIcon implements Icon {
		final String key;
		final Color color;
		final String letter;

		LookAndFeelIcon(String key, Color color, String letter) {
			this.key = key;
			this.color = color;
			this.letter = letter;
		}

		Icon getDelegate() {
			Icon i = UIManager.getIcon(key);
			if (i == this)
				return null;
			return i;
		}

		public int getIconHeight() {
			Icon i = getDelegate();
			return i == null ? 32 : i.getIconHeight();
		}

		public int getIconWidth() {
			Icon i = getDelegate();
			return i == null ? 32 : i.getIconWidth();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Icon i = getDelegate();
			if (i != null) {
				i.paintIcon(c, g, x, y);
				return;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);
			g2.fillOval(x + 1, y + 1, 30, 30);
			g2.setColor(Color.white);
			g2.setFont(new Font("Dialog", Font.BOLD, 20));
			int w = g2.getFontMetrics().stringWidth(letter);
			g2.drawString(letter, x + 16 - w / 2, y + 24);
			g2.dispose();
		}
	}

	private static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * Returns the button labels of a numbered button set (see the class comment).
	 */
	public static String[] interpretOptions(int options) {
		String ok = text("MessageDialog.OK", "OK");
		String cancel = text("MessageDialog.Cancel", "Cancel");
		String yes = text("MessageDialog.Yes", "Yes");
		String no = text("MessageDialog.No", "No");
		switch (options) {
			case 1:
				return new String[] {cancel, no, yes};
			case 2:
				return new String[] {no, yes};
			case 3:
				return new String[] {cancel, text("MessageDialog.TryAgain", "Try Again")};
			case 4:
				return new String[] {cancel, ok};
			default:
				return new String[] {ok};
		}
	}

	/** Button labels are read again from the strings after a language change. */
	public static void updateLocale(Locale l) {
		UIManager.put("OptionPane.okButtonText", text("MessageDialog.OK", "OK"));
		UIManager.put("OptionPane.cancelButtonText", text("MessageDialog.Cancel", "Cancel"));
		UIManager.put("OptionPane.yesButtonText", text("MessageDialog.Yes", "Yes"));
		UIManager.put("OptionPane.noButtonText", text("MessageDialog.No", "No"));
	}

	public static void showErrorDialog(Object owner, String message) {
		showDialog(toFrame(owner), text("MessageDialog.ErrorTitle", "Error"), ERROR_ICON, message, null,
			interpretOptions(0), null, null, null, true, false);
	}

	/** Shows a warning with an OK button. */
	public static void showWarningDialog(Object owner, String message) {
		showDialog(toFrame(owner), text("MessageDialog.WarningTitle", "Warning"), WARNING_ICON, message, null,
			interpretOptions(0), null, null, null, true, false);
	}

	/**
	 * Shows a warning that the user can turn off with a "don't show this again" box.
	 *
	 * @return true when the warning was shown, false when it had been turned off.
	 */
	public static boolean showWarningDialog(Object owner, String message, String dontShowAgainKey) {
		if (dontShowAgainKey != null && getRememberedAnswer(dontShowAgainKey) != -2)
			return false;
		showDialog(toFrame(owner), text("MessageDialog.WarningTitle", "Warning"), WARNING_ICON, message, null,
			interpretOptions(0), null, null, dontShowAgainKey, true, false);
		return true;
	}

	/**
	 * Shows a warning. With <code>askToContinue</code> there are Cancel and OK buttons and
	 * the result says whether the user chose OK; otherwise there is only OK and the result
	 * is true.
	 */
	public static boolean showWarningDialog(Object owner, String message, boolean askToContinue) {
		if (!askToContinue) {
			showWarningDialog(owner, message);
			return true;
		}
		int i = showDialog(toFrame(owner), text("MessageDialog.WarningTitle", "Warning"), WARNING_ICON, message,
			null, interpretOptions(4), null, null, null, true, false);
		return i == 1;
	}

	/** Shows a warning with a numbered button set and returns the index chosen. */
	public static int showWarningDialog(Object owner, String message, int options) {
		return showDialog(toFrame(owner), text("MessageDialog.WarningTitle", "Warning"), WARNING_ICON, message,
			null, interpretOptions(options), null, null, null, true, false);
	}

	/** Asks a question with a numbered button set and returns the index chosen. */
	public static int showQuestionDialog(Object owner, String message, int options) {
		return showQuestionDialog(owner, message, options, text("MessageDialog.QuestionTitle", "Question"));
	}

	public static int showQuestionDialog(Object owner, String message, int options, String title) {
		return showDialog(toFrame(owner), title, QUESTION_ICON, message, null, interpretOptions(options),
			null, null, null, true, false);
	}

	public static int showDialog(Frame owner, String title, Icon icon, String message, Component accessory,
		String[] options, Object defaultOption, Object escapeOption, String dontShowAgainKey, boolean modal) {
		return showDialog(owner, title, icon, message, accessory, options, defaultOption, escapeOption,
			dontShowAgainKey, modal, false);
	}

	/**
	 * Shows a message box and returns the index of the button chosen.
	 *
	 * @param accessory an extra component shown under the message, or null.
	 * @param defaultOption the option (label or Integer index) of the default button; by default
	 *            the last button.
	 * @param escapeOption the option that Escape and the close box choose; by default the close
	 *            box returns -1.
	 * @param dontShowAgainKey when not null a "don't show this again" box is offered, and a
	 *            remembered answer is returned without showing anything.
	 * @param modal when false the dialog is shown and -1 is returned at once.
	 * @param alwaysOnTop keeps the dialog above other windows.
	 */
	public static int showDialog(final Frame owner, final String title, final Icon icon, final String message,
		final Component accessory, final String[] options, final Object defaultOption, final Object escapeOption,
		final String dontShowAgainKey, final boolean modal, final boolean alwaysOnTop) {
		if (dontShowAgainKey != null) {
			int remembered = getRememberedAnswer(dontShowAgainKey);
			if (remembered != -2)
				return remembered;
		}
		final int[] result = new int[] {-1};
		Runnable r = new Runnable() {
			public void run() {
				result[0] = showNow(owner, title, icon, message, accessory, options, defaultOption, escapeOption,
					dontShowAgainKey, modal, alwaysOnTop);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result[0];
	}

	/** -2 means nothing is remembered for the key. */
	private static int getRememberedAnswer(String key) {
		if (PreferenceManager.roaming == null)
			return -2;
		return PreferenceManager.roaming.getInt(DONT_SHOW_PREFIX + key, -2);
	}

	private static Frame toFrame(Object owner) {
		if (owner instanceof Frame)
			return (Frame) owner;
		if (owner instanceof Component) {
			Window w = SwingUtilities.getWindowAncestor((Component) owner);
			if (w instanceof Frame)
				return (Frame) w;
		}
		return null;
	}

	private static int indexOf(String[] options, Object option) {
		if (option == null)
			return -1;
		if (option instanceof Number)
			return ((Number) option).intValue();
		for (int a = 0; a < options.length; a++) {
			if (option.equals(options[a]))
				return a;
		}
		return -1;
	}

	private static int showNow(Frame owner, String title, Icon icon, String message, Component accessory,
		final String[] options, Object defaultOption, Object escapeOption, String dontShowAgainKey,
		boolean modal, boolean alwaysOnTop) {
		final JDialog dialog = new JDialog(owner, title == null ? "" : title, modal);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if (alwaysOnTop) {
			try {
				dialog.setAlwaysOnTop(true);
			} catch (SecurityException e) {
			}
		}
		final int[] choice = new int[] {-1};
		final int escapeIndex = indexOf(options, escapeOption);

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 0, 0, 12);
		if (icon != null)
			content.add(new JLabel(icon), c);

		JTextArea text = new JTextArea(message == null ? "" : message);
		text.setEditable(false);
		text.setFocusable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setOpaque(false);
		text.setBorder(null);
		Font f = UIManager.getFont("Label.font");
		if (f != null)
			text.setFont(f);
		// wrap long messages at about 400 pixels
		text.setColumns(Math.min(34, Math.max(12, text.getText().length())));
		text.setSize(new Dimension(400, Short.MAX_VALUE));
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		content.add(text, c);

		if (accessory != null) {
			c.gridy++;
			c.insets = new Insets(8, 0, 0, 0);
			content.add(accessory, c);
		}

		JCheckBox dontShow = null;
		if (dontShowAgainKey != null) {
			dontShow = new JCheckBox(text("MessageDialog.DontShowAgain", "Don't show this message again"));
			c.gridy++;
			c.insets = new Insets(8, 0, 0, 0);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			content.add(dontShow, c);
		}

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		String[] labels = options == null || options.length == 0 ? interpretOptions(0) : options;
		int defaultIndex = indexOf(labels, defaultOption);
		if (defaultIndex < 0 || defaultIndex >= labels.length)
			defaultIndex = labels.length - 1;
		JButton defaultButton = null;
		for (int a = 0; a < labels.length; a++) {
			final int index = a;
			JButton b = new JButton(labels[a]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice[0] = index;
					dialog.dispose();
				}
			});
			buttons.add(b);
			if (a == defaultIndex)
				defaultButton = b;
		}
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(12, 0, 0, 0);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		content.add(buttons, c);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		if (defaultButton != null)
			dialog.getRootPane().setDefaultButton(defaultButton);
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choice[0] = escapeIndex;
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				choice[0] = escapeIndex;
			}
		});
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		if (icon == ERROR_ICON || icon == WARNING_ICON) {
			try {
				Toolkit.getDefaultToolkit().beep();
			} catch (Throwable t) {
			}
		}
		dialog.setVisible(true);
		if (!modal)
			return -1;

		if (dontShow != null && dontShow.isSelected() && choice[0] >= 0 && PreferenceManager.roaming != null) {
			PreferenceManager.roaming.setInt(DONT_SHOW_PREFIX + dontShowAgainKey, choice[0]);
			PreferenceManager.roaming.save();
		}
		return choice[0];
	}
}
